/*
 * Tests the store of saved panoramas. savePano writes a pano the way a stitch ends (JPEG through
 * ImageUtils.store, then thumbnail, then metadata) and reloads the index, so
 * AutoStitch.panoramaItems reflects what is on disk. The gallery tests build AutoStitchMain, whose
 * onCreate reloads the index again, and wait until no cell still shows an
 * ImageWorker.AsyncDrawable. Other tests round-trip every metadata field, check that deleting asks
 * first and removes each related file, check that bad or missing metadata is skipped, and drive
 * the thumbnail cache's flush, clear and close through BackgroundImageTask's serial executor.
 */
package app.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.AutoStitchMain;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.ui.PanoramaViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Saved panoramas: kept as JPEG, thumbnail and metadata; listed, opened and deleted in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaStoreTest {

    @Before
    public void clearIndex() {
        // The index is a static list, so it is emptied here to keep panos from an earlier test out
        // of the counts.
        AutoStitch.panoramaItems.clear();
    }

    /** Saves a pano of the given date the way a stitch ends, and indexes it. */
    private static Panorama savePano(long date) {
        final Panorama p = new Panorama((Location) null);
        p.date = new Date(date);
        // The crop sits inside the 600 by 200 image that is saved below: 580 wide and 190 high.
        p.cropRect = new Rect(10, 5, 590, 195);
        p.optimalRect = new Rect(0, 0, 600, 200);
        // The scene is seeded with panoNum, so two saved panos hold different pictures.
        ImageUtils.store.save(p.panoFileName, TestPhotos.scene(600, 200, p.panoNum));
        p.createThumbnail();
        p.writeFileInfo();
        // Reloading from disk puts the pano into panoramaItems in newest-first order.
        PanoramaIndexFinder.loadFromDisk();
        return p;
    }

    private static void idleUntilLoaded(GridView grid) throws InterruptedException {
        // Gives up after 400 rounds of about 10 ms each without failing, which leaves the test's
        // own assertions to report a load that never finished.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A grid with no children yet counts as still loading.
            boolean loading = grid.getChildCount() == 0;
            for (int c = 0; c < grid.getChildCount(); c++) {
                loading |= image(grid, c).getDrawable() instanceof ImageWorker.AsyncDrawable;
            }
            if (!loading) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static ImageView image(GridView grid, int cell) {
        return (ImageView) grid.getChildAt(cell).findViewById(R.id.mypanos_cell_image);
    }

    private static String text(GridView grid, int cell, int id) {
        return ((TextView) grid.getChildAt(cell).findViewById(id)).getText().toString();
    }

    private static GridView showGallery() throws InterruptedException {
        // setup() runs onCreate, which reloads the index and adds the gallery fragment.
        final AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        final GridView grid = (GridView) main.findViewById(R.id.mypanos_grid);
        idleUntilLoaded(grid);
        return grid;
    }

    @Test
    public void keepReadsBackEveryField() {
        final Location here = new Location("gps");
        here.setLatitude(48.8584);
        here.setLongitude(-2.2945);
        final Panorama p = new Panorama(here);
        p.displayName = "Harbour";
        p.wasCropped = true;
        p.cropRect = new Rect(5, 6, 105, 56);
        p.optimalRect = new Rect(1, 2, 120, 70);
        p.options.resolution = 4;
        p.options.autoExposure = false;
        p.options.dither = true;
        p.options.blendMode = BlendMode.BLEND_MULTIBAND;
        // The stored path names a different root directory on purpose, to test where it is read
        // back.
        p.originalsFileNames.add("/old/root/SavedPanorama_1_Source_0.jpg");
        for (int i = 0; i < 2; i++) {
            final SourceImage s = new SourceImage();
            s.index = 7 + i;
            s.enabled = i == 0;
            s.changed = i == 1;
            p.originals.add(s);
        }
        assertTrue(p.writeFileInfo());

        final Panorama q = new Panorama(p.fileInfoFileName);
        assertEquals(p.panoNum, q.panoNum);
        assertEquals("Harbour", q.displayName);
        // Compared in whole seconds, so the saved date may drop milliseconds. For example,
        // 1500000000123 and 1500000000999 both give 1500000000.
        assertEquals(p.date.getTime() / 1000, q.date.getTime() / 1000);
        assertEquals(p.panoFileName, q.panoFileName);
        assertEquals(p.thumbFileName, q.thumbFileName);
        assertEquals(p.fileInfoFileName, q.fileInfoFileName);
        final File files = AutoStitch.getInstance().getExternalFilesDir(null);
        // Only the file name is kept: the path is read back under this device's external files
        // directory.
        assertEquals(new File(files, "SavedPanorama_1_Source_0.jpg").getPath(), q.originalsFileNames.get(0));
        assertTrue(q.wasCropped);
        assertEquals(p.cropRect, q.cropRect);
        assertEquals(p.optimalRect, q.optimalRect);
        assertEquals(4, q.options.resolution);
        assertFalse(q.options.autoExposure);
        assertTrue(q.options.dither);
        assertEquals(BlendMode.BLEND_MULTIBAND, q.options.blendMode);
        assertEquals(2, q.originals.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(7 + i, q.originals.get(i).index);
            assertEquals(i == 0, q.originals.get(i).enabled);
            assertEquals(i == 1, q.originals.get(i).changed);
        }
        assertEquals(48.8584, q.location.getLatitude(), 1e-9);
        assertEquals(-2.2945, q.location.getLongitude(), 1e-9);

        // The saved JPEG carries the location as its EXIF geotag, where a new stitch reads it.
        ImageUtils.store.save(p.panoFileName, TestPhotos.scene(60, 20, 3));
        p.updateMediaStore();
        final Location tagged = ImageUtils.store.getLocation(p.panoFileName);
        // The tolerance here is 1e-4 degrees, looser than the 1e-9 used for the metadata fields.
        assertEquals(48.8584, tagged.getLatitude(), 1e-4);
        assertEquals(-2.2945, tagged.getLongitude(), 1e-4);
    }

    @Test
    public void listShowsSavedPanosNewestFirstWithThumbnails() throws Exception {
        final long now = System.currentTimeMillis();
        // One hour older, so it must appear second in the gallery.
        final Panorama older = savePano(now - 3600000);
        final Panorama newer = savePano(now);

        final GridView grid = showGallery();
        assertEquals(2, grid.getChildCount());
        final Panorama[] expected = { newer, older };
        final BitmapFactory.Options thumb = new BitmapFactory.Options();
        // Reads only the thumbnail file's dimensions, without decoding its pixels. Both panos are
        // 600 by 200, so one size serves both cells.
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(newer.thumbFileName, thumb);
        for (int c = 0; c < 2; c++) {
            assertEquals(expected[c].displayName, text(grid, c, R.id.mypanos_cell_name));
            // The expected date comes from the metadata read back from disk rather than from
            // p.date, since the stored value can lose milliseconds.
            final Date saved = new Panorama(expected[c].fileInfoFileName).date;
            assertEquals(DateFormat.getDateTimeInstance().format(saved), text(grid, c, R.id.mypanos_cell_date));
            Drawable d = image(grid, c).getDrawable();
            if (d instanceof TransitionDrawable) {
                d = ((TransitionDrawable) d).getDrawable(1);
            }
            final Bitmap shown = ((BitmapDrawable) d).getBitmap();
            assertEquals(thumb.outWidth, shown.getWidth());
            assertEquals(thumb.outHeight, shown.getHeight());
        }
    }

    @Test
    public void tappingACellOpensThatPano() throws Exception {
        savePano(System.currentTimeMillis() - 60000);
        final Panorama newest = savePano(System.currentTimeMillis());
        final GridView grid = showGallery();

        // Cell 0 holds the newest pano.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        final Intent started = shadowOf(AutoStitch.getInstance()).getNextStartedActivity();
        assertEquals(PanoramaViewer.class.getName(), started.getComponent().getClassName());
        // The viewer is given the pano's own number, not its position in the grid.
        assertEquals(newest.panoNum, started.getIntExtra("panoID", -1));
    }

    @Test
    public void deleteAsksFirstThenRemovesPanoAndFiles() throws Exception {
        final Panorama kept = savePano(System.currentTimeMillis() - 60000);
        // As the newest pano, it sits in cell 0, which is the cell whose delete button is pressed
        // below.
        final Panorama gone = savePano(System.currentTimeMillis());
        final File files = AutoStitch.getInstance().getExternalFilesDir(null);
        final File source = new File(files, "SavedPanorama_" + gone.panoNum + "_Source_0.jpg");
        ImageUtils.store.copyFile(new File(gone.panoFileName), source);
        // A copied source file and a non-empty results directory are added so that deletion must
        // reach both as well.
        gone.originalsFileNames.add(source.getPath());
        final File results = new File(files, "results/SavedPanorama_" + gone.panoNum);
        results.mkdirs();
        new FileOutputStream(new File(results, "part.bin")).close();
        // The metadata is written again because the gallery reloads the index from disk, and the
        // pano it later deletes is the one read from this file.
        gone.writeFileInfo();
        final GridView grid = showGallery();

        grid.getChildAt(0).findViewById(R.id.button_delete_pano).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button must leave the grid, the index and the files untouched.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs main-thread work posted with a delay of up to one second, so nothing pending from
        // the dialog is missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, AutoStitch.panoramaItems.size());
        assertTrue(new File(gone.panoFileName).exists());

        grid.getChildAt(0).findViewById(R.id.button_delete_pano).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Once confirmed, both the adapter and panoramaItems drop to one entry, and that entry is
        // the kept pano.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, AutoStitch.panoramaItems.size());
        assertEquals(kept.panoNum, AutoStitch.panoramaItems.get(0).panoNum);
        for (String path : new String[] { gone.panoFileName, gone.thumbFileName, gone.fileInfoFileName,
                source.getPath(), results.getPath() }) {
            // Each path is passed as the message, so a failure names the file that survived. The
            // list includes the non-empty results directory.
            assertFalse(path, new File(path).exists());
        }

        // A fresh gallery re-reads the disk, which shows the deletion lasted beyond the in-memory
        // list.
        final GridView again = showGallery();
        assertEquals(1, again.getChildCount());
        assertEquals(kept.displayName, text(again, 0, R.id.mypanos_cell_name));
    }

    @Test
    public void indexOfPanoIdFindsByNumberNotPosition() {
        final Panorama first = savePano(System.currentTimeMillis() - 60000);
        final Panorama second = savePano(System.currentTimeMillis());
        // The older pano is at index 1 in the newest-first list, even though it was saved first.
        assertEquals(1, PanoramaIndexFinder.indexOfPanoId(first.panoNum));
        assertEquals(0, PanoramaIndexFinder.indexOfPanoId(second.panoNum));
        // A number with no saved pano gives -1.
        assertEquals(-1, PanoramaIndexFinder.indexOfPanoId(second.panoNum + 1));
        // getPano(-1) returns null, which is what AutoStitchMain.onPanoRemoved checks before it
        // deletes anything.
        assertNull(PanoramaIndexFinder.getPano(-1));
    }

    @Test
    public void missingOrBrokenMetadataIsLeftOut() throws Exception {
        final Panorama good = savePano(System.currentTimeMillis());
        final File files = AutoStitch.getInstance().getExternalFilesDir(null);
        final FileOutputStream out = new FileOutputStream(new File(files, "SavedFileInfo_9.xml"));
        // Truncated XML that cannot be parsed.
        out.write("<plist version=\"1.0\"><dict><key>appVersion</key><string>x".getBytes("UTF-8"));
        out.close();
        final FileOutputStream wrong = new FileOutputStream(new File(files, "SavedFileInfo_8.xml"));
        // Well-formed XML that carries only a blend key, with none of the fields a pano needs.
        wrong.write("<plist><dict><key>blend</key><integer>1</integer></dict></plist>".getBytes("UTF-8"));
        wrong.close();

        PanoramaIndexFinder.loadFromDisk();
        // Both bad files are skipped during loading, which leaves only the good pano.
        assertEquals(1, AutoStitch.panoramaItems.size());
        assertEquals(good.panoNum, AutoStitch.panoramaItems.get(0).panoNum);
        final Panorama missing = new Panorama(new File(files, "none.xml").getPath());
        // A path with no file builds a Panorama with panoNum -1 and no originals, instead of
        // throwing.
        assertEquals(-1, missing.panoNum);
        assertEquals(0, missing.originals.size());

        // Metadata that can't be opened loads nothing, without failing.
        final File unreadable = new File(files, "SavedFileInfo_7.xml");
        // A directory with a metadata-like name cannot be read as a file.
        assertTrue(unreadable.mkdir());
        assertEquals(-1, new Panorama(unreadable.getPath()).panoNum);

        // A date in another form is left out; the fields after it still load.
        final File info = new File(good.fileInfoFileName);
        final String text = new String(java.nio.file.Files.readAllBytes(info.toPath()), "UTF-8");
        final FileOutputStream odd = new FileOutputStream(info);
        // Every date element is replaced with text that is not a date.
        odd.write(text.replaceAll("<date>[^<]*</date>", "<date>today</date>").getBytes("UTF-8"));
        odd.close();
        final Panorama undated = new Panorama(info.getPath());
        // Only the date is lost; panoNum and cropRect after it still load, so one bad field does
        // not stop the parse.
        assertNull(undated.date);
        assertEquals(good.panoNum, undated.panoNum);
        assertEquals(good.cropRect, undated.cropRect);
    }

    /** Waits until everything queued on the serial executor before this call has run. */
    private static void drainSerial() throws Exception {
        // An empty task used as a marker. Because the executor is serial, this task finishing
        // means that every task queued before it has finished too.
        final FutureTask<Void> mark = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        BackgroundImageTask.serialExecutor.execute(mark);
        // Waiting more than 10 seconds throws TimeoutException, which fails the test.
        mark.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void thumbnailCacheClearsFlushesAndCloses() throws Exception {
        final AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        // Thumbnails are 64 by 32.
        final ThumbnailWorker worker = new ThumbnailWorker(main, 64, 32);
        final ImageCache.CacheParams params = new ImageCache.CacheParams(main, "testThumbs");
        params.setMemCacheSizePercent(0.1f);
        worker.initImageCache(main.getFragmentManager(), params);
        shadowOf(Looper.getMainLooper()).idle();
        // Asking again with the same fragment manager must return the very cache the worker
        // already holds.
        assertSame(worker.imageCache, ImageCache.findOrCreateImageCache(main.getFragmentManager(), params));
        // Waits for any setup work the worker queued on the serial executor.
        drainSerial();

        final ImageCache cache = worker.imageCache;
        cache.addBitmapToCache("/a/thumb.jpg", TestPhotos.scene(64, 32, 1));
        worker.flushCache(); // flushes the journal
        drainSerial();
        final File journal = new File(main.getCacheDir(), "testThumbs/journal");
        // The journal must contain a CLEAN line after the flush, which shows the entry was written
        // to disk.
        assertTrue(new String(java.nio.file.Files.readAllBytes(journal.toPath()), "UTF-8").contains("CLEAN"));
        assertNotNull(cache.get("/a/thumb.jpg"));
        assertNotNull(cache.getBitmapFromDiskCache("/a/thumb.jpg"));

        worker.clearCache(); // clears memory and disk
        drainSerial();
        assertNull(cache.get("/a/thumb.jpg"));
        // Clearing must empty both the memory cache and the disk cache.
        assertNull(cache.getBitmapFromDiskCache("/a/thumb.jpg"));

        worker.closeCache(); // closes the disk cache and drops it from the worker
        drainSerial();
        // After closing, the worker no longer holds a cache. Reading from disk gives null, and
        // processing a missing file gives null rather than throwing.
        assertNull(worker.imageCache);
        assertNull(cache.getBitmapFromDiskCache("/a/thumb.jpg"));
        assertNull(worker.processBitmap("/no/such/thumb.jpg"));
    }
}
