/*
 * Builds the main activity under Robolectric and drains the main looper, so work posted during the
 * lifecycle has run before views are checked. One test saves two panoramas to disk, empties the
 * static AutoStitch.panoramaItems list and starts a fresh activity to check that they are read
 * back into the grid. The two settings tests set the device's total memory before start and then
 * count the choices the settings fragment offers. Because panoramaItems is static and shared with
 * the app, the order of save, clear and start is part of each test.
 */
package com.qualefen.autostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import app.stitch.ImageUtils;
import app.stitch.PanoOptions;
import app.stitch.Panorama;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs the tasks already due on the main looper, so anything the activity posted to itself is
     * done before assertions read its views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AutoStitchMain start() {
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call, and the idle that follows runs what those steps queued.
        AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        idle();
        return main;
    }

    /** Saves a panorama as the stitcher does: JPEG, thumbnail and metadata, minutes apart. */
    private static void savePano(int minutesAgo) {
        // The cast picks the constructor that takes a Location. A bare null would also fit the
        // constructor that reads a metadata file path, which StitchTest uses.
        Panorama p = new Panorama((Location) null);
        // The L suffix makes the product a long. For example, 10 minutes is 600000 ms before now,
        // so the two saved panoramas get distinct dates, the later call being the newer.
        p.date = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        Bitmap bmp = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        // Crop and optimal rectangles both cover the whole 400 x 100 picture, so nothing is cut
        // away.
        p.cropRect.set(0, 0, 400, 100);
        p.optimalRect.set(0, 0, 400, 100);
        ImageUtils.store.save(p.panoFileName, bmp);
        // The thumbnail and the metadata are written only after the JPEG exists at panoFileName.
        p.createThumbnail();
        p.writeFileInfo();
        // Index 0 puts each newer panorama at the front of the shared list.
        AutoStitch.panoramaItems.add(0, p);
    }

    @Test
    public void startShowsSplashWithoutPanoramasAndTheGridWithThem() {
        AutoStitchMain main = start();
        // With no panoramas the splash is VISIBLE and the grid is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mypanos_splash).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mypanos_grid).getVisibility());

        savePano(10);
        savePano(5);
        AutoStitch.panoramaItems.clear(); // the main screen reads them back from disk
        // A second activity is built on purpose, so the grid reflects what this one loads from
        // disk, not the first activity's state.
        main = start();
        GridView grid = (GridView) main.findViewById(R.id.mypanos_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mypanos_splash).getVisibility());
        // One grid cell for each of the two saved panoramas.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void settingsOpenFromMenuShowPreferencesAndKeepAChange() {
        // With 2,000,000,000 bytes the resolution list has 3 entries, while the 500,000,000-byte
        // test expects 2. The memory is set before start() in both tests.
        setTotalMemory(2000000000L);
        AutoStitchMain main = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        idle();
        // Settings are opened as a fragment in main_container, so it is looked up there instead of
        // as a new activity.
        PanoOptions options = (PanoOptions) main.getFragmentManager().findFragmentById(R.id.main_container);
        ListView list = (ListView) options.getView().findViewById(android.R.id.list);
        // Six preference rows are listed on this screen.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(3, ((ListPreference) options.findPreference("resolution_preference")).getEntries().length);

        // Tapping "Quick preview" turns it on, as the stitcher then reads it.
        int pos = 0;
        while (!"quickpreview_preference".equals(options.getPreferenceScreen().getPreference(pos).getKey())) pos++;
        // Clicks the row with its view, position and id as a tap would. The test then reads the
        // committed value from the default shared preferences.
        list.performItemClick(list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("quickpreview_preference", false));

        // Up (shown while settings are open) goes back to a new main screen.
        assertTrue((main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the item id the action bar's Up button delivers.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // getNextStartedActivity returns the intent the Up handler started.
        Intent up = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoStitchMain.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the main screen be reached by clearing the activities above it instead
        // of stacking a new one on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void settingsOfferFewerChoicesOnLowMemory() {
        // Half a gigabyte, low enough that both resolution and blending drop to two choices each.
        setTotalMemory(500000000L);
        AutoStitchMain main = start();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        idle();
        PanoOptions options = (PanoOptions) main.getFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(2, ((ListPreference) options.findPreference("resolution_preference")).getEntries().length);
        assertEquals(2, ((ListPreference) options.findPreference("blending_preference")).getEntries().length);
    }

    private static void setTotalMemory(long bytes) {
        // The shadow of the application's ActivityManager returns this MemoryInfo when the app
        // asks for memory info, so totalMem alone sets the device size the app sees.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        ShadowActivityManager shadow = shadowOf(am);
        shadow.setMemoryInfo(info);
    }
}
