/*
 * Drives the album and photo-picking screens of AutoStitchMain under Robolectric. Each test writes
 * photos with chosen modification times into named album folders, opens the screens through the
 * new-panorama menu item, and checks what the grids show. Thumbnails load on background threads
 * and are scaled, so they are matched to their source files by mean green difference rather than
 * by bitmap identity. Picks are checked through each cell's checkmark and highlight and through
 * the stitch action's enabled state. The stitch test reads the queued paths from StitchManager's
 * thread by reflection, then cancels and joins that thread so no stitch outlives the test.
 */
package app.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualefen.autostitch.AutoStitchMain;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchManager;
import com.qualefen.autostitch.ui.PanoramaViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** The albums grid and picking photos of one album for a stitch. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
   /**
    * Set by openAlbums; stitchAction and every later lookup read it, so they only work after a
    * screen has been opened.
    */
   private AutoStitchMain main;

   @Before
   public void setUp() {
      // Runs before every test, so the photos written with TestPhotos are in place before any
      // screen is built.
      TestPhotos.registerMediaStore();
   }

   /** A photo of the given album taken the given minutes after a fixed time. */
   private static File photo(String album, String name, int minute) {
      // Seeding the scene with the name's hash gives differently named photos different pictures,
      // which assertShows depends on.
      final File f = TestPhotos.putPhoto(album, name, TestPhotos.scene(160, 120, name.hashCode()));
      // Times are a fixed base plus whole minutes. For example, minute 30 gives 1500001800000,
      // which is 29 minutes after minute 1, so the minute argument alone sets the newest-first
      // order.
      f.setLastModified(1500000000000L + minute * 60000L);
      return f;
   }

   private static void idle() {
      // Fragment transactions and posted work only run when the main looper is idled, so every
      // click is followed by this call.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private GridView openAlbums() {
      main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
      // This goes through onOptionsItemSelected, which replaces the gallery with an
      // AlbumGridFragment on the back stack.
      shadowOf(main).clickMenuItem(R.id.menu_new_pano);
      idle();
      return (GridView) main.findViewById(R.id.album_grid);
   }

   /** The photos grid of the album named name, reached through the albums grid. */
   private GridView openAlbum(String name) {
      final GridView albums = openAlbums();
      // Only cells that are laid out are checked. If no name matches, nothing is clicked and the
      // image_grid lookup below finds no grid.
      for (int i = 0; i < albums.getChildCount(); i++) {
         final View cell = albums.getChildAt(i);
         if (name.equals(text(cell, R.id.album_cell_name))) {
            albums.performItemClick(cell, i, albums.getItemIdAtPosition(i));
         }
      }
      idle();
      return (GridView) main.findViewById(R.id.image_grid);
   }

   private static String text(View cell, int id) {
      return ((TextView) cell.findViewById(id)).getText().toString();
   }

   private void tap(GridView grid, int position) {
      grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
      idle();
   }

   /** The stitch menu item's action view, as the action bar shows it. */
   private TextView stitchAction() {
      return (TextView) main.findViewById(R.id.menu_stitch);
   }

   /** The bitmap the cell's image shows once its thumbnail has loaded (waits for it). */
   private static Bitmap thumbnail(View cell, int id) throws InterruptedException {
      final ImageView view = (ImageView) cell.findViewById(id);
      // Thumbnails load on background threads; allow for a busy machine.
      final long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         idle();
         Drawable d = view.getDrawable();
         if (d instanceof TransitionDrawable) {
            // Layer 1 of the fade is the loaded picture; layer 0 is what was shown before it.
            d = ((TransitionDrawable) d).getDrawable(1);
         }
         // An AsyncDrawable marks a load still in progress, so it is skipped even when it counts
         // as a BitmapDrawable.
         if (d instanceof BitmapDrawable && !(d instanceof ImageWorker.AsyncDrawable)) {
            return ((BitmapDrawable) d).getBitmap();
         }
         Thread.sleep(10);
      }
      throw new AssertionError("no thumbnail shown");
   }

   /** Mean difference of green between a thumbnail and the photo in the file, scaled alike. */
   private static int difference(Bitmap thumb, File photo) {
      // The photo is scaled to the thumbnail's size first so that pixel (x, y) lines up in both.
      final Bitmap p = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photo.getPath()),
            thumb.getWidth(), thumb.getHeight(), true);
      long sum = 0;
      for (int y = 0; y < thumb.getHeight(); y++) {
         for (int x = 0; x < thumb.getWidth(); x++) {
            // (pixel >> 8) & 255 takes the green byte of an ARGB int. For example, 0xFF12AB34
            // gives 0xAB, which is 171.
            sum += Math.abs(((thumb.getPixel(x, y) >> 8) & 255) - ((p.getPixel(x, y) >> 8) & 255));
         }
      }
      // Integer division truncates: a sum of 1799 over 150 pixels gives 11, which still passes the
      // under-12 check.
      return (int) (sum / (thumb.getWidth() * thumb.getHeight()));
   }

   private static void assertShows(Bitmap thumb, File photo, File other) {
      // The gap between 12 and 24 keeps a borderline match from passing either way: the thumbnail
      // must be close to its photo and far from the other one.
      assertTrue(difference(thumb, photo) < 12);
      assertTrue(difference(thumb, other) > 24);
   }

   @Test
   public void albumsGridShowsEachFolderWithCountAndNewestCover() throws Exception {
      final File old = photo("Camera", "c1.jpg", 1);
      final File newest = photo("Camera", "c2.jpg", 30);
      photo("Camera", "c3.jpg", 2);
      final File trip = photo("Trip", "t1.jpg", 10);
      final GridView grid = openAlbums();

      // Camera and Trip are the only folders written, so exactly two cells are expected.
      assertEquals(2, grid.getChildCount());
      // Newest first: Camera's newest photo is newer than Trip's.
      final View camera = grid.getChildAt(0);
      assertEquals("Camera", text(camera, R.id.album_cell_name));
      assertEquals("3", text(camera, R.id.album_cell_count));
      // The cover must be c2 (minute 30), the newest of Camera's three, and not c1. So the cover
      // is chosen by time, not by file name or by the order the files were written.
      assertShows(thumbnail(camera, R.id.album_cell_image), newest, old);
      final View tripCell = grid.getChildAt(1);
      assertEquals("Trip", text(tripCell, R.id.album_cell_name));
      assertEquals("1", text(tripCell, R.id.album_cell_count));
      // Compared against Camera's cover, which shows that each album gets its own cover.
      assertShows(thumbnail(tripCell, R.id.album_cell_image), trip, newest);
   }

   @Test
   public void pickedPhotosAreStitched() throws Exception {
      final File a = photo("Camera", "a.jpg", 1);
      final File b = photo("Camera", "b.jpg", 3);
      final File c = photo("Camera", "c.jpg", 2);
      photo("Other", "o.jpg", 9);
      // The Other album's photo must not appear, which leaves three cells in the order b (minute
      // 3), c (2), a (1).
      final GridView grid = openAlbum("Camera");

      // Newest first, each with its own thumbnail.
      assertEquals(3, grid.getChildCount());
      assertShows(thumbnail(grid.getChildAt(0), R.id.photo_cell_photo), b, c);
      assertShows(thumbnail(grid.getChildAt(1), R.id.photo_cell_photo), c, a);
      assertShows(thumbnail(grid.getChildAt(2), R.id.photo_cell_photo), a, b);

      // No photo picked: stitching stays off.
      assertFalse(stitchAction().isEnabled());
      tap(grid, 0);
      assertPicked(grid, 0, true);
      assertFalse(stitchAction().isEnabled());
      // Positions 0 and 2 are b and a, so the middle cell c must stay unpicked.
      tap(grid, 2);
      assertPicked(grid, 2, true);
      assertPicked(grid, 1, false);
      // Two picks are the first count that enables the action.
      assertTrue(stitchAction().isEnabled());

      stitchAction().performClick();
      final Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(PanoramaViewer.class.getName(), started.getComponent().getClassName());
      final StitchManager stitch = StitchManager.getInstance();
      // Private fields are read by name, so renaming _stitchThread or _imagePaths breaks this
      // test.
      final Object thread = ReflectionHelpers.getField(stitch, "_stitchThread");
      final ArrayList<String> paths = ReflectionHelpers.getField(thread, "_imagePaths");
      assertEquals(2, paths.size());
      // Only membership is checked, not the order of the paths.
      assertTrue(paths.contains(a.getAbsolutePath()) && paths.contains(b.getAbsolutePath()));
      stopStitch(stitch, (Thread) thread);
   }

   private static void assertPicked(GridView grid, int position, boolean picked) {
      // An unpicked cell must use INVISIBLE; GONE would fail this check.
      final int shown = picked ? View.VISIBLE : View.INVISIBLE;
      final View cell = grid.getChildAt(position);
      assertEquals(shown, cell.findViewById(R.id.photo_cell_checkmark).getVisibility());
      assertEquals(shown, cell.findViewById(R.id.photo_cell_highlight).getVisibility());
   }

   @Test
   public void stitchNeedsTwoPickedPhotosAsTheCountGoesUpAndDown() {
      for (int i = 0; i < 3; i++) {
         photo("Camera", "p" + i + ".jpg", i);
      }
      final GridView grid = openAlbum("Camera");
      tap(grid, 0);
      tap(grid, 1);
      tap(grid, 2);
      // Tapping a picked cell again unpicks it: three picks drop to two, and two still enable the
      // action.
      tap(grid, 1);
      assertPicked(grid, 1, false);
      assertTrue(stitchAction().isEnabled());
      tap(grid, 0);
      // One pick is left, so the action turns off again.
      assertFalse(stitchAction().isEnabled());
      // One photo left: pressing the action anyway starts nothing.
      stitchAction().performClick();
      assertNull(shadowOf(main).getNextStartedActivity());
      tap(grid, 0);
      // Picking a second photo again turns the action back on, so the rule follows the current
      // count both up and down.
      assertTrue(stitchAction().isEnabled());
   }

   @Test
   public void emptyAlbumShowsNoPhotosAndUpLeadsToTheMainScreen() {
      final File only = photo("Gone", "g.jpg", 1);
      final GridView albums = openAlbums();
      // The album was listed while its only photo existed. Deleting the file before the tap makes
      // the photo query come back empty.
      only.delete();
      albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
      idle();
      assertEquals(0, ((GridView) main.findViewById(R.id.image_grid)).getCount());
      assertFalse(stitchAction().isEnabled());
      // Without an album to show, the photos screen is empty too.
      main.getFragmentManager().beginTransaction().replace(R.id.main_container, new SelectPhotosFragment()).commit();
      idle();
      assertEquals(0, ((GridView) main.findViewById(R.id.image_grid)).getCount());

      // Up from the photos screen must start AutoStitchMain with CLEAR_TOP rather than only pop
      // the back stack.
      shadowOf(main).clickMenuItem(android.R.id.home);
      final Intent up = shadowOf(main).getNextStartedActivity();
      assertEquals(AutoStitchMain.class.getName(), up.getComponent().getClassName());
      assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
   }

   @Test
   public void menuBuiltAfterPickingKeepsTheTwoPhotoRule() {
      photo("Camera", "m1.jpg", 1);
      photo("Camera", "m2.jpg", 2);
      final GridView grid = openAlbum("Camera");
      tap(grid, 0);
      // Rebuilding the menu must restore the enabled state from the current pick count, not only
      // from updates made on each tap.
      main.invalidateOptionsMenu();
      idle();
      assertFalse(stitchAction().isEnabled());
      tap(grid, 1);
      main.invalidateOptionsMenu();
      idle();
      assertTrue(stitchAction().isEnabled());
   }

   /** Cancels the stitch once its thread runs and waits for the thread to end. */
   private static void stopStitch(StitchManager stitch, Thread thread) throws InterruptedException {
      // Cancelling is held back until the thread reports that it is stitching, or has ended, so
      // the cancel is not lost before the work starts.
      while (thread.isAlive() && !stitch.isStitching()) {
         Thread.sleep(1);
      }
      stitch.cancelStitch();
      // The main looper is pumped while joining because the stitch thread may be waiting on work
      // posted to the main thread. The 10 ms timeout on join keeps this loop running.
      while (thread.isAlive()) {
         idle();
         thread.join(10);
      }
   }
}
