/*
 * Runs whole stitches under Robolectric. Crops of one generated scene are written as JPEGs to a
 * DCIM album, their ids are looked up in the media store, and they are handed to StitchManager,
 * whose started PanoramaViewer is built and driven. finish() alternates idling the main looper
 * with real sleeps until the manager stops stitching. The tests then inspect
 * AutoStitch.panoramaItems, the Pictures/AutoStitch folder, the app's files folder, dialogs and
 * notifications. Preferences written through pref() before start choose quick preview, blending,
 * exposure, geotagging and notifications. Other tests post the viewer's runnables directly to
 * check the progress and prepare views without the engine.
 */
package com.qualefen.autostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualefen.autostitch.stitching.StitchEngineWrapper;
import com.qualefen.autostitch.stitching.StitchManager;
import com.qualefen.autostitch.ui.PanoramaViewer;
import com.qualefen.autostitch.ui.ShowStitchProgressRunnable;
import com.qualefen.autostitch.ui.ShowPrepareImagesRunnable;
import com.qualefen.autostitch.ui.tiledimageview.PrepareImagesView;
import com.qualefen.autostitch.ui.tiledimageview.StitchingProgressView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.stitch.ImageUtils;
import app.stitch.Panorama;
import app.stitch.PrepareImagesFragment;
import app.stitch.SourceImage;
import app.stitch.TestPhotos;

/** Stitching picked photos into a panorama: the viewer's steps, the saved result and the rules. */
@RunWith(RobolectricTestRunner.class)
public class StitchTest {

    private Context app;
    private Bitmap scene;
    /**
     * Progress texts in the order shown, with consecutive repeats dropped by the watcher that
     * start() installs.
     */
    private final List<String> texts = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The "media" authority is registered before each test so the photos written later can be
        // queried for their ids.
        TestPhotos.registerMediaStore();
        // The static panorama list persists between tests, so it is emptied to make counts such as
        // "exactly one panorama" hold.
        AutoStitch.panoramaItems.clear();
        // A 720 x 240 scene with seed 7. Three 320-wide crops at a step of 200 start at x = 0, 200
        // and 400, so the last ends exactly at 720 and neighbours overlap by 120 pixels.
        scene = TestPhotos.scene(720, 240, 7);
    }

    /** w x h crops of src, one every step pixels along its longer side. */
    private static Bitmap[] crops(Bitmap src, int count, int w, int h, int step) {
        Bitmap[] out = new Bitmap[count];
        // Steps run along the longer side. For the 240 x 720 tall scene with 240 x 320 crops, the
        // tops are y = 0, 200 and 400.
        boolean across = src.getWidth() > src.getHeight();
        for (int i = 0; i < count; i++)
            out[i] = Bitmap.createBitmap(src, across ? i * step : 0, across ? 0 : i * step, w, h);
        return out;
    }

    /** Puts the shots as photos of one album; returns their media ids. */
    private ArrayList<Integer> photos(Bitmap... shots) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < shots.length; i++) {
            // Files are named IMG_0, IMG_1 and so on in shot order, so the returned ids keep the
            // order of the shots.
            String path = TestPhotos.putPhoto("DCIM/Trip", "IMG_" + i + ".jpg", shots[i]).getAbsolutePath();
            // Looks the file up by its exact DATA path. assertTrue(moveToFirst) fails the test if
            // the media store does not list the file just written.
            Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[] {path}, null);
            assertTrue(c.moveToFirst());
            ids.add(c.getInt(0));
            c.close();
        }
        return ids;
    }

    private void pref(String key, Object value) {
        // Only Boolean and String values are handled. Any other type reaches the String cast and
        // throws ClassCastException.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    /** Starts the stitch as the photo screen does and opens the viewer it starts. */
    private PanoramaViewer start(ArrayList<Integer> ids) {
        AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        // The manager is expected to accept the ids and start the viewer. The viewer is then built
        // from the intent it started, so it sees the same extras.
        assertTrue(StitchManager.getInstance().stitchImages(ids, ids.size(), main));
        // Only create runs at first, so the progress text view exists before the watcher is
        // attached.
        ActivityController<PanoramaViewer> opened = Robolectric.buildActivity(PanoramaViewer.class, shadowOf(main).getNextStartedActivity()).create();
        PanoramaViewer viewer = opened.get();
        texts.clear();
        ((TextView) viewer.findViewById(R.id.pano_viewer_progText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Skips a text equal to the last one recorded, so repeated sets of the same stage
                // appear once.
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString()))
                    texts.add(s.toString());
            }
        });
        // The remaining lifecycle steps run after the watcher is attached, so stage texts set from
        // then on are captured.
        opened.start().postCreate(null).resume().visible();
        return viewer;
    }

    /** Runs the main thread while the stitch thread works, then lets the last steps play out. */
    private static void finish() throws InterruptedException {
        // A real-time limit of 60 s bounds the wait. idleFor advances the looper's clock by 50 ms
        // and runs what became due, and the sleep gives the stitch thread real time to work.
        long end = System.currentTimeMillis() + 60000;
        while (StitchManager.getInstance().isStitching() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // After the stitch thread ends, 30 rounds of 100 ms (3 s of looper time) let posted saves,
        // dialogs and fades finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails if the 60 s limit ran out while the manager was still stitching.
        assertFalse(StitchManager.getInstance().isStitching());
    }

    private Panorama stitch(Bitmap... shots) throws InterruptedException {
        start(photos(shots));
        finish();
        // Exactly one panorama is expected, which relies on setUp emptying the list.
        assertEquals(1, AutoStitch.panoramaItems.size());
        return AutoStitch.panoramaItems.get(0);
    }

    /** Mean colour difference between the picture and src where they overlap, at the best small shift. */
    private static double difference(Bitmap picture, Bitmap src) {
        double best = Double.MAX_VALUE;
        // Tries all 81 shifts from -4 to 4 on each axis and keeps the lowest score, so an offset
        // of a few pixels in the stitched result is not counted as a difference.
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                double sum = 0;
                int n = 0;
                // Samples every third pixel with an 8-pixel margin. Since x and y are at least 8
                // and the shift is at least -4, coordinates never go negative. Only the right and
                // bottom edges of picture need the skip.
                for (int y = 8; y < src.getHeight() - 8; y += 3) {
                    for (int x = 8; x < src.getWidth() - 8; x += 3) {
                        if (x + dx >= picture.getWidth() || y + dy >= picture.getHeight()) continue;
                        int a = picture.getPixel(x + dx, y + dy), b = src.getPixel(x, y);
                        sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
                        // n counts three channels per sample, so the score is the mean absolute
                        // difference per channel on a 0 to 255 scale.
                        n += 3;
                    }
                }
                best = Math.min(best, sum / n);
            }
        }
        return best;
    }

    private static boolean noJpegSaved() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AutoStitch");
        // list() is null when the folder does not exist, which also counts as nothing saved.
        return dir.list() == null || dir.list().length == 0;
    }

    @Test
    public void stitchesPickedPhotosIntoASavedPanorama() throws Exception {
        // Three overlapping 320 x 240 crops that together span the whole 720-wide scene.
        PanoramaViewer viewer = start(photos(crops(scene, 3, 320, 240, 200)));
        finish();

        // The prepare grid showed a preview of each photo
        PrepareImagesFragment prepare = StitchEngineWrapper._prepareImagesFragment;
        // One preview and one grid tile for each of the three photos.
        assertEquals(3, prepare.previews.size());
        assertEquals(3, prepare.previewer.tiles.size());
        for (int i = 0; i < 3; i++) {
            assertNotNull(prepare.previews.get(i));
            ImageView photo = (ImageView) prepare.previewer.tiles.get(i).findViewById(R.id.preview_tile_photo);
            // The tile shows the very bitmap held in previews, not a copy.
            assertSame(prepare.previews.get(i), ((BitmapDrawable) photo.getDrawable()).getBitmap());
        }
        // The progress text went through the stages
        assertEquals(Arrays.asList(app.getString(R.string.st_preparing), app.getString(R.string.st_extracting),
                app.getString(R.string.st_aligning), app.getString(R.string.st_rendering),
                app.getString(R.string.st_saving), app.getString(R.string.st_done)), texts);
        // The tiles of the result were drawn
        Bitmap merged = StitchEngineWrapper._stitchProgressFragment.progressView.mergedBitmap;
        int lit = 0;
        for (int x = 0; x < merged.getWidth(); x += 4)
            if ((merged.getPixel(x, merged.getHeight() / 2) & 0xffffff) != 0) lit++;
        // Integer arithmetic: for a width of 720, 180 columns are sampled and more than 162 must
        // be lit along the middle row.
        assertTrue(lit > merged.getWidth() / 4 * 9 / 10);

        // The saved panorama is shown, with the first-time notice
        Panorama pano = AutoStitch.panoramaItems.get(0);
        // The manager's current panorama and the list's first entry are the same object.
        assertSame(StitchManager.getInstance().getCurrentPanorama(), pano);
        assertNotNull(viewer.getFragmentManager().findFragmentByTag("panoFragment"));
        assertEquals(pano.displayName, viewer.getActionBar().getTitle());
        // The first-time notice is the latest alert dialog, identified by its title.
        assertEquals(app.getString(R.string.savedpano_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The JPEG: in Pictures/AutoStitch, wider than any photo, the scene where the photos overlap
        File jpeg = new File(pano.panoFileName);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AutoStitch"), jpeg.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(pano.panoFileName);
        // More than 700 pixels wide, wider than any single 320-pixel photo, so all three took
        // part.
        assertTrue(saved.getWidth() > 700);
        assertTrue(difference(saved, scene) < 12);
        // The optimal rectangle covers the whole saved picture, and the crop is only slightly
        // inside the 720 x 240 scene.
        assertEquals(new Rect(0, 0, saved.getWidth(), saved.getHeight()), pano.optimalRect);
        assertTrue(pano.cropRect.width() > 690 && pano.cropRect.height() > 230);

        // Thumbnail, metadata and the photos' copies in the app's files folder
        File files = app.getExternalFilesDir(null);
        assertEquals(files, new File(pano.thumbFileName).getParentFile());
        assertTrue(new File(pano.thumbFileName).exists());
        // Reading the metadata file back must give the same crop rectangle and JPEG path.
        Panorama read = new Panorama(pano.fileInfoFileName);
        assertEquals(pano.cropRect, read.cropRect);
        assertEquals(pano.panoFileName, read.panoFileName);
        assertEquals(3, pano.originalsFileNames.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(files, new File(pano.originalsFileNames.get(i)).getParentFile());
            assertTrue(new File(pano.originalsFileNames.get(i)).exists());
            // Every photo that aligned is marked enabled.
            assertTrue(pano.originals.get(i).enabled);
        }
    }

    @Test
    public void cancelButtonStopsTheStitch() throws Exception {
        ArrayList<Integer> ids = photos(crops(scene, 3, 320, 240, 200));
        PanoramaViewer viewer = start(ids);
        View cancel = null;
        // Polls for up to 500 rounds until the action bar's custom view holds the cancel button,
        // stopping as soon as it appears.
        for (int i = 0; i < 500 && cancel == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View bar = viewer.getActionBar().getCustomView();
            cancel = bar == null ? null : bar.findViewById(R.id.stitch_cancel_button);
            Thread.sleep(2);
        }
        cancel.performClick();
        finish();

        assertTrue(AutoStitch.panoramaItems.isEmpty());
        assertTrue(noJpegSaved());
        // After cancelling, the viewer starts the main screen.
        assertEquals(AutoStitchMain.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        // A stitch from the photo files after the cancelled one is kept.
        AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        // A second stitch from the same photo files must still succeed and be kept, so the cancel
        // left the manager able to run again.
        assertTrue(StitchManager.getInstance().stitchFromImageFiles(ids, ids.size(), main));
        Robolectric.buildActivity(PanoramaViewer.class, shadowOf(main).getNextStartedActivity()).setup();
        finish();
        assertEquals(1, AutoStitch.panoramaItems.size());
        assertTrue(new File(AutoStitch.panoramaItems.get(0).panoFileName).exists());
    }

    @Test
    public void photosThatShareNothingCannotBeAligned() throws Exception {
        // Seeds 1 and 2 give scenes with nothing in common.
        ArrayList<Integer> ids = photos(TestPhotos.scene(320, 240, 1), TestPhotos.scene(320, 240, 2));
        // One photo is not enough: no stitch starts.
        AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        // With a single photo both entry points return false, and no viewer is started.
        assertFalse(StitchManager.getInstance().stitchImages(new ArrayList<Integer>(ids.subList(0, 1)), 1, main));
        assertFalse(StitchManager.getInstance().stitchFromImageFiles(new ArrayList<Integer>(ids.subList(0, 1)), 1, main));
        assertNull(shadowOf(main).getNextStartedActivity());

        start(ids);
        finish();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The align failure is reported in a dialog that is still showing, and nothing is saved.
        assertEquals(app.getString(R.string.stitch_failed_align), shadowOf(dialog).getTitle());
        assertTrue(AutoStitch.panoramaItems.isEmpty());
        assertTrue(noJpegSaved());
    }

    /** Shows the stitching screen as the engine's size report does; returns its progress view. */
    private static StitchingProgressView showProgress(PanoramaViewer viewer, int w, int h, boolean turned) {
        // The static is cleared first so the returned view is the one made by this post, not one
        // left from an earlier test or stitch.
        StitchEngineWrapper._stitchProgressFragment = null;
        viewer.handler.post(new ShowStitchProgressRunnable(viewer, w, h, 128, turned));
        shadowOf(Looper.getMainLooper()).idle();
        return StitchEngineWrapper._stitchProgressFragment.progressView;
    }

    @Test
    public void progressScreenTakesEachStitchSizeAndKeepsItTurned() {
        ActivityController<PanoramaViewer> opened = Robolectric.buildActivity(PanoramaViewer.class).setup();
        StitchingProgressView view = showProgress(opened.get(), 300, 100, false);
        // Without turning, the column count follows the width of 300.
        assertEquals(300, view.columnCount);

        // A tile still fading in when the view is laid out again stays out of the new picture.
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // A white tile is set to fade in at cell 0,0, and the view is laid out again before the
        // fade ends.
        view.setTileImage(white, 0, 0, true);
        view.prepareLayout(300, 100, false, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s the pixel at 2,2 is still black, so the pending tile did not reach the new
        // picture.
        assertEquals(Color.BLACK, view.mergedBitmap.getPixel(2, 2));

        // The next stitch, turned a quarter, shows its own size turned, also once the screen is made again.
        view = showProgress(opened.get(), 400, 100, true);
        // Turned a quarter, a 400 x 100 stitch is shown as 100 columns by 400 rows.
        assertEquals(100, view.columnCount);
        assertEquals(400, view.rowCount);
        // recreate builds a new activity, whose progress view is read from the static again and
        // must keep the turned size.
        opened.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        view = StitchEngineWrapper._stitchProgressFragment.progressView;
        assertEquals(100, view.columnCount);
        assertEquals(400, view.rowCount);
        opened.destroy(); // the next stitch gets a new viewer
    }

    @Test
    public void rebuiltPrepareGridPutsEachPreviewOnItsFrame() {
        ActivityController<PanoramaViewer> opened = Robolectric.buildActivity(PanoramaViewer.class).setup();
        PanoramaViewer viewer = opened.get();
        viewer.handler.post(new ShowPrepareImagesRunnable(viewer, 2));
        shadowOf(Looper.getMainLooper()).idle();
        PrepareImagesView grid = StitchEngineWrapper._prepareImagesFragment.previewer;
        ArrayList<Bitmap> previews = new ArrayList<Bitmap>(Arrays.asList(crops(scene, 2, 320, 240, 200)));
        // Two previews on a 600 x 200 layout. The second frame runs from x = 200 to 600, so it
        // should start at 200/600, one third of the grid's width, and reach the right edge.
        grid.new PreviewGridBuilder(2, 600, 200, new ArrayList<Rect>(Arrays.asList(new Rect(0, 0, 200, 200), new Rect(200, 0, 600, 200))), previews).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The second preview, scaled up, covers the last two thirds of the laid-out picture.
        View tile = grid.tiles.get(1);
        // The tile's bounds are mapped through its transform matrix and moved to its place in the
        // grid, giving where it is drawn, not its laid-out box.
        RectF drawn = new RectF(0, 0, tile.getWidth(), tile.getHeight());
        tile.getMatrix().mapRect(drawn);
        drawn.offset(tile.getLeft(), tile.getTop());
        // Allows 2 pixels of rounding on each edge.
        assertEquals(grid.getWidth() / 3f, drawn.left, 2);
        assertEquals(grid.getWidth(), drawn.right, 2);
        opened.destroy(); // the next stitch gets a new viewer
    }

    @Test
    public void quickPreviewIsSmallAndMarked() throws Exception {
        pref("quickpreview_preference", true);
        PanoramaViewer viewer = start(photos(crops(scene, 3, 320, 240, 200)));
        finish();

        Panorama pano = AutoStitch.panoramaItems.get(0);
        Bitmap saved = BitmapFactory.decodeFile(pano.panoFileName);
        // Under 400 x 130, against more than 700 wide for a full stitch of the same photos.
        assertTrue(saved.getWidth() < 400 && saved.getHeight() < 130);
        assertTrue(pano.options.dither);
        // The dither flag is also written to the metadata and read back.
        assertTrue(new Panorama(pano.fileInfoFileName).options.dither);
        // The title is the display name followed by the preview suffix.
        assertEquals(pano.displayName + app.getString(R.string.preview), viewer.getActionBar().getTitle());
    }

    @Test
    public void finishedStitchPostsANotificationThatOpensIt() throws Exception {
        pref("notification_preference", true);
        Panorama pano = stitch(crops(scene, 3, 320, 240, 200));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The message is formatted with 3 and 3 for this stitch of three photos.
        assertEquals(String.format(app.getString(R.string.notification_message), 3, 3), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The first saved intent opens the main screen beneath, and the last one opens the
        // panorama.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(AutoStitchMain.class.getName(), intents[0].getComponent().getClassName());
        Intent open = intents[intents.length - 1];
        // A viewer built from that last intent shows the same panorama by display name.
        PanoramaViewer viewer = Robolectric.buildActivity(PanoramaViewer.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pano.displayName, viewer.getActionBar().getTitle());
        assertNotNull(viewer.getFragmentManager().findFragmentByTag("panoFragment"));
    }

    @Test
    public void geotagOfTheFirstPhotoGoesIntoThePanorama() throws Exception {
        pref("geotagging_preference", true);
        ArrayList<Integer> ids = photos(crops(scene, 3, 320, 240, 200));
        // Photo i is tagged at latitude 48 + i and longitude 2 + i, so the first photo's place, 48
        // and 2, differs from the others.
        for (int i = 0; i < ids.size(); i++) { // each photo taken at another place
            Location at = new Location("gps");
            at.setLatitude(48 + i);
            at.setLongitude(2 + i);
            ImageUtils.store.setLocation(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/IMG_" + i + ".jpg").getPath(), at);
        }
        start(ids);
        finish();
        Panorama pano = AutoStitch.panoramaItems.get(0);

        // The first photo's place: its kept copy has the same EXIF
        float[] first = new float[2], tagged = new float[2];
        // The first photo's kept copy in the files folder is read for its coordinates and compared
        // with the panorama's EXIF.
        assertTrue(new ExifInterface(pano.originalsFileNames.get(0)).getLatLong(first));
        assertTrue(new ExifInterface(pano.panoFileName).getLatLong(tagged));
        // The tolerance of 1e-4 degrees allows for EXIF storing coordinates as rationals.
        assertEquals(first[0], tagged[0], 1e-4);
        assertEquals(first[1], tagged[1], 1e-4);
        // The place is also written to the metadata and read back from it.
        Location kept = new Panorama(pano.fileInfoFileName).location;
        assertEquals(first[0], kept.getLatitude(), 1e-4);
        assertEquals(first[1], kept.getLongitude(), 1e-4);
    }

    @Test
    public void megapixelLimitScalesLargePhotosDown() throws Exception {
        // Three 900 x 800 photos hold 2.16 MP, over the 2 MP that full resolution allows
        Panorama pano = stitch(crops(TestPhotos.scene(1600, 800, 3), 3, 900, 800, 350));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the size of the JPEG, without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pano.panoFileName, bounds);
        // Scaling the area by 2 / 2.16 scales each side by its square root: 800 x 0.962 is about
        // 770. A tolerance of 15 accepts 755 to 785, which rules out an unscaled height of 800 or
        // more.
        assertEquals(800 * Math.sqrt(2 / 2.16), bounds.outHeight, 15); // 800 or more unscaled
    }

    @Test
    public void tallPanoramaIsTurnedAndItsCropWithIt() throws Exception {
        Bitmap tall = TestPhotos.scene(240, 720, 5);
        Panorama pano = stitch(crops(tall, 3, 240, 320, 200));
        Bitmap saved = BitmapFactory.decodeFile(pano.panoFileName);
        // The result is taller than 700 and narrower than 250, so the vertical stitch keeps its
        // upright shape.
        assertTrue(saved.getHeight() > 700 && saved.getWidth() < 250);
        assertTrue(difference(saved, tall) < 12);
        assertEquals(new Rect(0, 0, saved.getWidth(), saved.getHeight()), pano.optimalRect);
        // The crop rectangle lies inside the optimal rectangle of the turned picture.
        assertTrue(pano.optimalRect.contains(pano.cropRect));
        assertTrue(pano.cropRect.height() > 690 && pano.cropRect.width() > 230);
    }

    /** Brightness of the panorama over the scene's in the columns x0..x1. */
    private double brightness(Bitmap pano, int x0, int x1) {
        double p = 0, s = 0;
        // Every second pixel of rows 20 to 218. The scene is read at the same coordinates, so the
        // panorama is taken to line up with the scene at the origin.
        for (int y = 20; y < 220; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                p += Color.red(pano.getPixel(x, y)) + Color.green(pano.getPixel(x, y)) + Color.blue(pano.getPixel(x, y));
                s += Color.red(scene.getPixel(x, y)) + Color.green(scene.getPixel(x, y)) + Color.blue(scene.getPixel(x, y));
            }
        }
        // A ratio of summed RGB. For example, 0.7 means the panorama there is 70% as bright as the
        // scene.
        return p / s;
    }

    /** Brightness where only photo 0 is, where photos 0 and 1 overlap, and where only photo 1 is. */
    private double[] stitchWith(ArrayList<Integer> ids, String blending, boolean autoExposure) throws Exception {
        pref("blending_preference", blending);
        pref("autoexposure_preference", autoExposure);
        // Each call stitches the same ids again, so the list is emptied to make index 0 this
        // call's result.
        AutoStitch.panoramaItems.clear();
        start(ids);
        finish();
        Bitmap pano = BitmapFactory.decodeFile(AutoStitch.panoramaItems.get(0).panoFileName);
        // Photo 0 spans x 0 to 320, photo 1 spans 200 to 520 and photo 2 spans 400 to 720. So 20
        // to 180 holds only photo 0, 215 to 305 holds the 0 and 1 overlap, and 330 to 390 holds
        // only photo 1.
        return new double[] {brightness(pano, 20, 180), brightness(pano, 215, 305), brightness(pano, 330, 390)};
    }

    @Test
    public void blendModesAndAutoExposureChangeTheResult() throws Exception {
        Bitmap[] shots = crops(scene, 3, 320, 240, 200);
        Bitmap dark = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        ColorMatrix m = new ColorMatrix();
        // Scales red, green and blue by 0.7 and keeps alpha.
        m.setScale(0.7f, 0.7f, 0.7f, 1);
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(dark).drawBitmap(shots[1], 0, 0, paint);
        shots[1] = dark; // the middle photo is under-exposed
        ArrayList<Integer> ids = photos(shots);

        // Blending "0" and "1" are the no-blending and averaging settings the comments below rely
        // on.
        double[] over = stitchWith(ids, "0", false);
        double[] averaged = stitchWith(ids, "1", false);
        double[] evened = stitchWith(ids, "1", true);
        // No blending: one photo covers the other in the overlap; blending averages them
        assertTrue(Math.abs(over[1] / over[0] - 0.85) > 0.1);
        assertEquals(0.85, averaged[1] / averaged[0], 0.05);
        // Without auto exposure the dark photo stays dark; with it, the photos match
        assertEquals(0.7, averaged[2] / averaged[0], 0.05);
        // With auto exposure the dark photo is brought up to match photo 0, giving a ratio near 1.
        assertEquals(1, evened[2] / evened[0], 0.05);
    }

    @Test
    public void photoThatMatchesNothingIsLeftOut() throws Exception {
        Bitmap[] shots = crops(scene, 3, 320, 240, 200);
        // The unrelated seed-99 scene is placed second, between photos 0 and 1.
        Panorama pano = stitch(shots[0], TestPhotos.scene(320, 240, 99), shots[1], shots[2]);
        int aligned = 0;
        for (SourceImage s : pano.originals)
            if (s.enabled) aligned++;
        // All four photos are kept as originals, but only three are enabled.
        assertEquals(4, pano.originals.size());
        assertEquals(3, aligned);
        // The left-out photo does not show: the result still matches the scene.
        assertTrue(difference(BitmapFactory.decodeFile(pano.panoFileName), scene) < 12);
    }
}
