package com.qualefen.autostitch;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.stitch.AlbumGridFragment;
import app.stitch.PanoGalleryFragment;
import app.stitch.PanoOptions;
import app.stitch.Panorama;
import app.stitch.PanoramaIndexFinder;
import app.stitch.SelectPhotosFragment;

import com.qualefen.autostitch.ui.PanoramaViewer;

/**
 * The main screen: the gallery of saved panoramas. Its menu leads to the albums (to start a new
 * panorama) and to the settings; those screens are stacked over the gallery, and their Up starts
 * this activity again with CLEAR_TOP.
 */
public class AutoStitchMain extends Activity implements PanoGalleryFragment.PanoSelectedListener,
        AlbumGridFragment.OnAlbumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The index is read again on every create, so changes made by other screens show up.
        PanoramaIndexFinder.loadFromDisk();

        final FragmentManager fm = getFragmentManager();
        // Up and the menu follow every back-stack change, including a Back press that pops a
        // screen.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateActionBar();
            }
        });
        // Only on a first start: after a recreation the restored gallery is already in the
        // container, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.main_container, new PanoGalleryFragment(), "gallery").commit();
        }
        // The listener fires only on later changes, so the state just created or restored is
        // applied here.
        updateActionBar();
    }

    /** Up is shown, and the main menu hidden, while another screen is stacked over the gallery. */
    private void updateActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // True only on the gallery. The new-panorama and settings items are hidden while another
        // screen is stacked over it.
        final boolean onGallery = getFragmentManager().getBackStackEntryCount() == 0;
        menu.findItem(R.id.menu_new_pano).setVisible(onGallery);
        menu.findItem(R.id.menu_settings).setVisible(onGallery);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_new_pano) {
            showScreen(new AlbumGridFragment());
            return true;
        }
        if (id == R.id.menu_settings) {
            showScreen(new PanoOptions());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each screen goes on the back stack, so Back returns to the previous one and Up is shown.
     */
    private void showScreen(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAlbumSelected(long bucketId) {
        final SelectPhotosFragment fragment = new SelectPhotosFragment();
        final Bundle args = new Bundle();
        args.putLong("albumID", bucketId);
        fragment.setArguments(args);
        showScreen(fragment);
    }

    @Override
    public void onPanoSelectedWithOptions(int panoNum, ActivityOptions options) {
        final Intent intent = new Intent(this, PanoramaViewer.class);
        intent.putExtra("panoID", panoNum);
        intent.putExtra("animateTiles", false);
        // Without options the viewer starts with no transition bundle.
        startActivity(intent, options == null ? null : options.toBundle());
    }

    @Override
    public void onPanoRemoved(int panoNum) {
        // The gallery has already taken the cell away: delete the files and drop the entry.
        final int index = PanoramaIndexFinder.indexOfPanoId(panoNum);
        final Panorama pano = PanoramaIndexFinder.getPano(index);
        // Nothing is deleted or removed when getPano finds no panorama for the index.
        if (pano != null) {
            pano.deleteFiles();
            AutoStitch.panoramaItems.remove(index);
        }
    }
}
