package app.stitch;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchEngineWrapper;
import com.qualefen.autostitch.ui.tiledimageview.PrepareImagesView;

import java.util.ArrayList;

/**
 * The prepare screen of a stitch: a grid with one tile per input image, which shows each image's
 * preview as StitchManager prepares it and then the engine's feature and alignment steps.
 */
public final class PrepareImagesFragment extends Fragment {

    public PrepareImagesView previewer;

    // One slot per image, filled by StitchManager as the previews are made
    public ArrayList<Bitmap> previews = new ArrayList<Bitmap>();

    private int numImages;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments numImages stays 0.
        if (getArguments() != null)
            numImages = getArguments().getInt("numImages");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.prepare_images_fragment, container, false);
        previewer = view.findViewById(R.id.prepare_images_view);
        previewer.container = view.findViewById(R.id.prepare_images_container);
        // A retained fragment gets a new view after a configuration change: show the grid again
        if (!previews.isEmpty()) {
            previewer.prepareGrid(previews.size());
            for (int i = 0; i < previews.size(); i++)
                previewer.setPreviewImage(previews.get(i), i, false);
        }
        // Set on every view creation, so the wrapper always holds the fragment that has a live
        // view.
        StitchEngineWrapper._prepareImagesFragment = this;
        return view;
    }

    /** Makes an empty slot and a grid tile for each of n images. */
    public void setupImages(int n) {
        // Call only after onCreateView; previewer is null before that.
        numImages = n;
        // n null slots give indices 0..n-1 that can later be set by position.
        previews.clear();
        for (int i = 0; i < n; i++)
            previews.add(null);
        // The grid signals StitchManager's preview lock once it is laid out
        previewer.prepareGrid(n);
    }
}
