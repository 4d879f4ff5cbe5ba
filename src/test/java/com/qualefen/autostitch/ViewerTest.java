/*
 * Robolectric tests drive PanoramaViewer through its menu, dialogs, touch input and intents, then
 * check the files on disk, the Panorama fields, the re-read metadata and the main screen. Before
 * each test, setUp empties the shared in-memory index and fixes memory info and preferences.
 * savePano then writes one panorama and puts it at the front of that index, and open starts the
 * viewer with its id. Helpers idle the main looper after each start or click so that posted work
 * runs before the asserts. Re-stitch tests poll with awaitReStitch, because the stitch runs on
 * another thread while the test keeps idling the main looper.
 */
package com.qualefen.autostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import app.stitch.BlendMode;
import app.stitch.ImageUtils;
import app.stitch.PanoramaImageFragment;
import app.stitch.Panorama;
import app.stitch.PanoramaIndexFinder;
import app.stitch.SourceImage;
import app.stitch.TestPhotos;

import com.qualefen.autostitch.stitching.StitchManager;
import com.qualefen.autostitch.ui.PanoramaViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/**
 * AutoStitch.panoramaItems and the StitchManager singleton are static and carry over between
 * tests, which is why setUp clears the list and the asserts compare against the panorama each test
 * created.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {


    @Before
    public void setUp() {
        // The index in memory is the one the main screen read from disk.
        AutoStitch.panoramaItems.clear();
        // Set right after the list is cleared, so each test starts from an empty index that counts
        // as loaded.
        PanoramaIndexFinder.loaded = true;
        // Gives the ActivityManager shadow a fixed MemoryInfo, so any code that reads total memory
        // through it sees the same value on every host.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 2000000000L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // The first-time notice is not part of these jobs.
        prefs().edit().putBoolean("ShowSavedPanoDialog", false).commit();
    }

    /**
     * The app's own flag file, holding the first-time notice, the stitch count and the review
     * state. It is separate from the default preferences, which hold the resolution, blending and
     * auto-exposure settings.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PanoPrefsFile", 0);
    }

    /**
     * Runs every task queued on the main looper, so work posted by an activity start, a click or a
     * dialog button takes effect before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a 600x200 panorama as the stitcher does (JPEG, three source copies that overlap,
     * thumbnail, metadata) with its automatic crop (30, 20, 570, 180).
     */
    private static Panorama savePano(boolean preview) {
        Panorama p = new Panorama((Location) null);
        // The stored panorama is 600x200; the automatic crop and the optimal rect below are in its
        // pixels.
        ImageUtils.store.save(p.panoFileName, TestPhotos.scene(600, 200, 3));
        p.cropRect = new Rect(30, 20, 570, 180);
        p.optimalRect = new Rect(0, 0, 600, 200);
        // The tests treat dither as the preview mark: with it set, the title gets " (Preview)" and
        // the full-resolution button is shown.
        p.options.dither = preview;
        Bitmap scene = TestPhotos.scene(800, 260, 7);
        // Cuts three 360-wide copies at x = 0, 220 and 440 from one 800x260 scene. Neighbours
        // share 140 columns (220..360, 440..580), and together they cover the whole 800, which
        // gives the stitcher overlaps to match.
        for (int i = 0; i < 3; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                    "SavedPanorama_" + p.panoNum + "_Source_" + i + ".jpg");
            ImageUtils.store.save(f.getPath(), Bitmap.createBitmap(scene, i * 220, 0, 360, 260));
            p.originalsFileNames.add(f.getPath());
            SourceImage s = new SourceImage();
            s.index = i;
            s.enabled = true;
            s.changed = true;
            p.originals.add(s);
        }
        // The thumbnail and metadata are written before the panorama is listed. Index 0 is the
        // front, so it becomes the first grid cell on the main screen.
        p.createThumbnail();
        p.writeFileInfo();
        AutoStitch.panoramaItems.add(0, p);
        return p;
    }

    /**
     * animateTiles false is passed so the viewer is opened without tile animation; setup runs
     * create, start and resume before the looper is idled.
     */
    private static PanoramaViewer open(int panoID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaViewer.class);
        intent.putExtra("panoID", panoID);
        intent.putExtra("animateTiles", false);
        PanoramaViewer viewer = Robolectric.buildActivity(PanoramaViewer.class, intent).setup().get();
        idle();
        return viewer;
    }

    /**
     * A re-stitch puts a new fragment under this tag, so callers look it up again rather than keep
     * one, and awaitReStitch compares by identity.
     */
    private static PanoramaImageFragment fragment(PanoramaViewer v) {
        return (PanoramaImageFragment) v.getFragmentManager().findFragmentByTag("panoFragment");
    }

    /**
     * A latest dialog that was dismissed yields null, so assertNull(dialog()) means no alert is on
     * screen.
     */
    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Decodes only the JPEG header, reading the stored size without loading pixels.
     */
    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    /** The first view under root showing text (the action mode's menu buttons). */
    private static View find(View root, String text) {
        // The search is depth-first in child order and skips hidden views, so a null result means
        // no visible view shows that text (used to prove a button is gone). cropMenu dereferences
        // the result, so it needs the button to be visible.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    private static void cropMenu(PanoramaViewer v, String title) {
        find(v.getWindow().getDecorView(), title).performClick();
        idle();
    }

    /** Idles the main looper while the stitch thread runs, until the viewer shows a new image. */
    private static PanoramaImageFragment awaitReStitch(PanoramaViewer v, PanoramaImageFragment old) throws Exception {
        // Allows up to 120 seconds. The loop returns only when the fragment is new and the
        // stitcher is idle, so a half-done stitch that already swapped the image does not count.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            idle();
            PanoramaImageFragment f = fragment(v);
            if (f != null && f != old && !StitchManager.getInstance().isStitching())
                return f;
            // Leaves time for the stitch thread between idles.
            Thread.sleep(20);
        }
        throw new AssertionError("re-stitch did not finish");
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All four events share down time t and step 50 ms apart. The single midpoint move means
        // the view sees a motion between DOWN and UP rather than a jump.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void viewShowsPanoramaWithItsNameAndPreviewButton() {
        Panorama p = savePano(false);
        p.displayName = "Harbour";
        PanoramaViewer v = open(p.panoNum);
        assertEquals("Harbour", v.getActionBar().getTitle());
        // imageWidth is the stored JPEG's pixel width, not the crop's.
        assertEquals(600, fragment(v).imageWidth);
        assertFalse(v.findViewById(R.id.pano_image_fullres).isShown());

        // The same viewer class with a dithered panorama shows the preview title and button.
        Panorama q = savePano(true);
        v = open(q.panoNum);
        assertEquals(q.displayName + " (Preview)", v.getActionBar().getTitle());
        assertTrue(v.findViewById(R.id.pano_image_fullres).isShown());

        // An unknown id goes back to the main screen.
        v = open(999);
        // The viewer starts the main screen instead of showing anything; CLEAR_TOP drops the
        // viewer from the back stack.
        Intent back = shadowOf(v).getNextStartedActivity();
        assertEquals(AutoStitchMain.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void cropDragsAutoAndReplacesImage() {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        PanoramaImageFragment f = fragment(v);
        long thumbBefore = new File(p.thumbFileName).length();

        // Crop starts at the whole image; dragging the left edge to a quarter moves it there.
        shadowOf(v).clickMenuItem(R.id.menu_pano_crop);
        idle();
        RectF crop = f.cropOverlay.cropRect;
        assertEquals(new RectF(0, 0, 1, 1), crop);
        View gl = v.findViewById(R.id.pano_image_view);
        // The image is fitted into the view keeping its 3:1 aspect and centred. For a 480x800
        // view, s = min(0.8, 4) = 0.8, the image is drawn 480x160, and left = 0. A drag to left +
        // 150*s then ends at image pixel 150, which is 150/600 = 0.25.
        float s = Math.min(gl.getWidth() / 600f, gl.getHeight() / 200f);
        float left = (gl.getWidth() - 600 * s) / 2;
        // Starting 2 px inside the left edge grabs that edge rather than the whole rect.
        drag(gl, left + 2, gl.getHeight() / 2f, left + 150 * s, gl.getHeight() / 2f);
        assertEquals(0.25f, crop.left, 0.01f);
        assertEquals(1f, crop.right, 0f);

        // Auto moves it to the stitcher's crop; Crop keeps that region.
        cropMenu(v, "Auto");
        // The automatic crop in fractions is 30/600 = 0.05, 20/200 = 0.1, 570/600 = 0.95 and
        // 180/200 = 0.9.
        assertEquals(new RectF(30 / 600f, 20 / 200f, 570 / 600f, 180 / 200f), crop);
        cropMenu(v, "Crop");
        // The JPEG is rewritten to the crop: 570 - 30 = 540 by 180 - 20 = 160.
        assertTrue(Arrays.equals(new int[] {540, 160}, size(p.panoFileName)));
        assertTrue(p.wasCropped);
        // After cropping, the stored crop covers the whole new image at the origin.
        assertEquals(new Rect(0, 0, 540, 160), p.cropRect);
        // A changed file length shows the thumbnail was redrawn from the cropped image.
        assertTrue(new File(p.thumbFileName).length() != thumbBefore);
        // Reading the metadata file back shows the crop was saved, not just held in memory.
        Panorama saved = new Panorama(p.fileInfoFileName);
        assertTrue(saved.wasCropped);
        assertEquals(540, saved.cropRect.width());
        assertEquals(540, f.imageWidth);
        assertTrue((f.cropOverlay.flags & 1) != 0);

        // Next time it starts at that crop (now the whole image), and Cancel changes nothing.
        shadowOf(v).clickMenuItem(R.id.menu_pano_crop);
        idle();
        assertEquals(new RectF(0, 0, 1, 1), crop);
        // With the stored crop now the whole image, the Auto button is not shown.
        assertNull(find(v.getWindow().getDecorView(), "Auto"));
        drag(gl, left + 2, gl.getHeight() / 2f, left + 150 * s, gl.getHeight() / 2f);
        // Cancel after a drag leaves the file at 540x160 and ends cropping.
        cropMenu(v, "Cancel");
        assertTrue(Arrays.equals(new int[] {540, 160}, size(p.panoFileName)));
        assertFalse(f.cropping);
    }

    @Test
    public void settingsChangeReStitchesFromSourceCopies() throws Exception {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);

        // The dialog shows the panorama's settings; OK without a change does nothing.
        shadowOf(v).clickMenuItem(R.id.menu_pano_settings);
        idle();
        AlertDialog d = dialog();
        Spinner blending = (Spinner) d.findViewById(R.id.restitch_blending);
        // The dialog is filled from the panorama's options, not from the preferences.
        assertEquals("Half", ((Spinner) d.findViewById(R.id.restitch_resolution)).getSelectedItem());
        assertEquals("Standard", blending.getSelectedItem());
        assertTrue(((CheckBox) d.findViewById(R.id.restitch_autoexposure)).isChecked());
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The stitcher's current panorama is not this one, so OK with unchanged settings started
        // no stitch.
        assertTrue(StitchManager.getInstance().getCurrentPanorama() != p);

        shadowOf(v).clickMenuItem(R.id.menu_pano_settings);
        idle();
        d = dialog();
        ((Spinner) d.findViewById(R.id.restitch_blending)).setSelection(2);
        click(d, DialogInterface.BUTTON_POSITIVE);
        // Passes the current fragment as the one to wait past.
        PanoramaImageFragment f = awaitReStitch(v, fragment(v));

        assertEquals(BlendMode.BLEND_MULTIBAND, p.options.blendMode);
        int[] wh = size(p.panoFileName);
        // The three 360x260 photos span 800x260 (halved at this resolution).
        assertTrue(wh[0] + "x" + wh[1], wh[0] != 600 && wh[0] > 2.5f * wh[1]);
        assertEquals(wh[0], f.imageWidth);
        // The new blend mode also reaches the metadata file.
        assertEquals(BlendMode.BLEND_MULTIBAND, new Panorama(p.fileInfoFileName).options.blendMode);
    }

    @Test
    public void previewButtonReStitchesWithPreferredSettings() throws Exception {
        // These are the default preferences the preview button reads: resolution "1", blending
        // code "0" (none) and auto-exposure off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("resolution_preference", "1").putString("blending_preference", "0")
                .putBoolean("autoexposure_preference", false).commit();
        Panorama p = savePano(true);
        PanoramaViewer v = open(p.panoNum);
        PanoramaImageFragment old = fragment(v);
        v.findViewById(R.id.pano_image_fullres).performClick();
        awaitReStitch(v, old);

        assertEquals(1, p.options.resolution);
        assertEquals(BlendMode.BLEND_NONE, p.options.blendMode);
        assertFalse(p.options.autoExposure);
        // Dither is cleared, so the title loses " (Preview)".
        assertFalse(p.options.dither);
        assertEquals(p.displayName, v.getActionBar().getTitle());
        // More than 700 of the 800-wide source span survives, well past the 600 stored preview.
        assertTrue(size(p.panoFileName)[0] > 700);
    }

    @Test
    public void renameShowsInTitleGalleryAndIndex() {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        shadowOf(v).clickMenuItem(R.id.menu_pano_rename);
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("Lake");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lake", v.getActionBar().getTitle());

        // A fresh main screen builds its grid from the shared list, so cell 0 is this panorama.
        AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        idle();
        GridView grid = (GridView) main.findViewById(R.id.mypanos_grid);
        assertEquals("Lake", ((TextView) grid.getChildAt(0).findViewById(R.id.mypanos_cell_name)).getText());
        // Reloading from disk shows the new name was written to the index file, not only to
        // memory.
        PanoramaIndexFinder.loadFromDisk();
        assertEquals("Lake", PanoramaIndexFinder.getPano(PanoramaIndexFinder.indexOfPanoId(p.panoNum)).displayName);
    }

    @Test
    public void deleteAsksThenRemovesFilesAndReturnsToMain() {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        shadowOf(v).clickMenuItem(R.id.menu_pano_delete);
        // The negative button keeps every file and starts no activity.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(p.panoFileName).exists());
        assertNull(shadowOf(v).getNextStartedActivity());

        shadowOf(v).clickMenuItem(R.id.menu_pano_delete);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The JPEG, thumbnail, metadata and the first source copy are all removed.
        for (String path : new String[] {p.panoFileName, p.thumbFileName, p.fileInfoFileName, p.originalsFileNames.get(0)})
            assertFalse(path, new File(path).exists());
        Intent back = shadowOf(v).getNextStartedActivity();
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Built from the viewer's own intent. With the only panorama gone, the main screen shows
        // its splash.
        AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class, back).setup().get();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mypanos_splash).getVisibility());
        assertEquals(-1, PanoramaIndexFinder.indexOfPanoId(p.panoNum));
    }

    @Test
    public void infoShowsNameDateSizeAndSourceCount() {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        shadowOf(v).clickMenuItem(R.id.menu_pano_info);
        idle();
        ShadowAlertDialog info = shadowOf(dialog());
        assertEquals(p.displayName, info.getTitle());
        String text = info.getMessage().toString();
        // The date is formatted as a medium date with a short time, the same format the dialog is
        // expected to use.
        assertTrue(text, text.contains(java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(p.date)));
        // The size uses the multiplication sign, not the letter x.
        assertTrue(text, text.contains("600 × 200") && text.contains("Source photos: 3"));
    }

    @Test
    public void shareIntentCarriesJpegAndCaption() {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        // Called directly with a null view. The started activity is a chooser that wraps the send
        // intent in EXTRA_INTENT.
        v.ShareButtonClicked(null);
        Intent share = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(p.panoFileName)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(v.getString(R.string.share_caption), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewPromptFromFifteenthStitch() {
        // Starts the success count at 13, so the next load counts as the 14th.
        prefs().edit().putInt("numSuccessfulStitches", 13).commit();
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        // Posting and idling runs the load on the main looper as the viewer itself would; the 14th
        // load shows nothing.
        v.handler.post(v.new OnLoadRunnable()); // the 14th
        idle();
        assertNull(dialog());

        // Later: again only after a week.
        v.handler.post(v.new OnLoadRunnable());
        idle();
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // Run directly, without posting, so it executes at once on the test thread. Right after
        // "later" the prompt stays hidden.
        v.new OnLoadRunnable().run();
        assertNull(dialog());
        // Puts the reminder 8 days back (8 × 24 × 3600 × 1000 = 691,200,000 ms), past the week, so
        // the next load shows the prompt again.
        prefs().edit().putLong("ReviewReminderDate", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        v.new OnLoadRunnable().run();

        // No: never again.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        v.new OnLoadRunnable().run();
        assertNull(dialog());

        // Rate: the store page, never again.
        prefs().edit().putBoolean("ShowReviewDialog", true).commit();
        v.new OnLoadRunnable().run();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.qualefen.autostitch", store.getDataString());
        // Rating turns the flag off as well.
        assertFalse(prefs().getBoolean("ShowReviewDialog", true));
    }

    @Test
    public void cropFractionsTurnBackIntoTheSamePixels() {
        Panorama p = savePano(false);
        // 510 - 63 = 447 and 150 - 53 = 97, so the final size is exact only if both fractions turn
        // back into 63 and 53.
        p.cropRect = new Rect(63, 53, 510, 150); // 63/600 and 53/200 lose a pixel when truncated
        PanoramaViewer v = open(p.panoNum);
        shadowOf(v).clickMenuItem(R.id.menu_pano_crop);
        idle();
        // autoCropRect must equal the stored pixels exactly before any crop happens.
        assertEquals(p.cropRect, fragment(v).autoCropRect);
        cropMenu(v, "Auto");
        cropMenu(v, "Crop");
        assertTrue(Arrays.equals(new int[] {447, 97}, size(p.panoFileName)));
    }

    @Test
    public void cropRestoredAfterARestartWithNoRectangleKeepsTheImage() {
        Panorama p = savePano(false);
        // Unlike open, this intent has no animateTiles extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaViewer.class).putExtra("panoID", p.panoNum);
        ActivityController<PanoramaViewer> opened = Robolectric.buildActivity(PanoramaViewer.class, intent).setup();
        idle();
        shadowOf(opened.get()).clickMenuItem(R.id.menu_pano_crop);
        idle();
        Bundle saved = new Bundle();
        // Pause, save and stop, as when the system ends the app while cropping; the bundle carries
        // the crop mode into the new activity.
        opened.pause().saveInstanceState(saved).stop();

        // The app was ended: the crop bar comes back, with no rectangle shown to crop to.
        PanoramaViewer v = Robolectric.buildActivity(PanoramaViewer.class, intent).setup(saved).get();
        idle();
        cropMenu(v, "Crop");
        // With no rectangle restored, Crop keeps the image at 600x200 and leaves the panorama
        // uncropped, and the crop bar closes.
        assertTrue(Arrays.equals(new int[] {600, 200}, size(p.panoFileName)));
        assertFalse(p.wasCropped);
        assertNull(find(v.getWindow().getDecorView(), "Crop"));
    }

    @Test
    public void blendingCodesAndUnchangedSettings() throws Exception {
        Panorama p = savePano(false);
        PanoramaViewer v = open(p.panoNum);
        BlendMode[] modes = {BlendMode.BLEND_NONE, BlendMode.BLEND_STANDARD, BlendMode.BLEND_MULTIBAND};
        for (int code = 0; code < 3; code++) {
            // The options are changed under the open viewer, so each dialog must read them when it
            // opens; the spinner position then equals the code.
            p.options.blendMode = modes[code];
            shadowOf(v).clickMenuItem(R.id.menu_pano_settings);
            idle();
            AlertDialog d = dialog();
            assertEquals(code, ((Spinner) d.findViewById(R.id.restitch_blending)).getSelectedItemPosition());
            // Unchanged settings start no re-stitch, whatever the blending.
            click(d, DialogInterface.BUTTON_POSITIVE);
            assertTrue(StitchManager.getInstance().getCurrentPanorama() != p);
        }

        // A preview whose settings are those of the preferences is still stitched in full.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("resolution_preference", "2").putString("blending_preference", "1")
                .putBoolean("autoexposure_preference", true).commit();
        Panorama q = savePano(true);
        v = open(q.panoNum);
        PanoramaImageFragment old = fragment(v);
        v.findViewById(R.id.pano_image_fullres).performClick();
        // The stitch starts on the click itself, before any idle: the stitcher's current panorama
        // is already q.
        assertTrue(StitchManager.getInstance().getCurrentPanorama() == q);
        awaitReStitch(v, old);
        // After the full stitch, q is no longer marked as a preview.
        assertFalse(q.options.dither);
    }
}
