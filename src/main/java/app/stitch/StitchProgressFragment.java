/*
 * Shows stitching progress as a tiled image and feeds it tiles from the stitch engine. onCreate
 * reads the total size and rotation flag from the arguments, and onCreateView builds the layout.
 * onCreateView also makes the fragment the view's tile source and registers it with
 * StitchEngineWrapper. A TileLoader for a column and row starts a TileLoadTask, which fetches a
 * tile bitmap in the background and places it in the progress view on the UI thread.
 * onSaveInstanceState keeps the view's grid size and merged bitmap in fields, and
 * onActivityCreated lays them out again.
 */
package app.stitch;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchEngineWrapper;
import com.qualefen.autostitch.ui.tiledimageview.StitchingProgressView;

public final class StitchProgressFragment extends Fragment {

    private Object lock = new Object();

    private boolean loaded = false;

    public StitchingProgressView progressView;


    private int totalWidth;
    private int totalHeight;
    private int blockSize;

    /**
     * Null until onSaveInstanceState runs, so onActivityCreated only re-prepares the layout after
     * a save.
     */
    private Bitmap savedBitmap;

    /**
     * Created in onCreate on the thread that runs it, so this field is null before onCreate.
     */
    public Handler handler;

    private boolean postRotate;

    final class TileLoadTask extends AsyncTask {

        private StitchProgressFragment fragment;

        private TileLoadTask() {
            this.fragment = StitchProgressFragment.this;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Only element 0 is read, so execute must be passed a TileRequest array holding at
            // least one request.
            TileRequest request = ((TileRequest[]) params)[0];
            request.bitmap = StitchEngineWrapper.getTileBitmap();
            return request;
        }

        @Override
        protected final void onPostExecute(Object result) {
            TileRequest request = (TileRequest) result;
            if (request != null) {
                // onPostExecute runs on the UI thread, so the view is updated there rather than in
                // doInBackground.
                fragment.progressView.setTileImage(request.bitmap, request.column, request.row, true);
            }
        }
    }

    /**
     * run must be called on the main thread, because AsyncTask.execute must be called on the main
     * thread; any exception while starting the task is dropped.
     */
    public final class TileLoader implements Runnable {

        private StitchProgressFragment fragment = StitchProgressFragment.this;

        private int column;
        private int row;

        public TileLoader(int column, int row) {
            this.column = column;
            this.row = row;
        }

        @Override
        public final void run() {
            try {
                TileRequest tr = new TileRequest(column, row, null);
                fragment.new TileLoadTask().execute(new TileRequest[]{tr});
            } catch (Exception e) {
            }
        }

    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without arguments, both sizes stay zero and postRotate stays false.
        if (this.getArguments() != null) {
            this.totalWidth = this.getArguments().getInt("totalWidth");
            this.totalHeight = this.getArguments().getInt("totalHeight");
            this.blockSize = this.getArguments().getInt("blockSize");
            this.postRotate = this.getArguments().getBoolean("doPostRotate");
        }

        this.handler = new Handler();
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.stitchingprogress_fragment, container, false);
        this.progressView = view.findViewById(R.id.pano_viewer_stitchProgressView);
        this.progressView.container = view.findViewById(R.id.stitchProgressView_contentContainer);
        this.progressView.tileSource = this;
        // Rotated output swaps the stored size here, each time a view is made.
        if (this.postRotate) {
            // For example, 4000 by 3000 with rotation becomes a 3000 by 4000 layout.
            int t = totalWidth;
            this.totalWidth = this.totalHeight;
            this.totalHeight = t;
        }
        // Passing null starts an empty layout; a saved merged bitmap is applied later in
        // onActivityCreated.
        this.progressView.prepareLayout(this.totalWidth, this.totalHeight, this.postRotate, null);
        // This static reference lets the engine wrapper reach the fragment that is currently
        // showing progress.
        StitchEngineWrapper._stitchProgressFragment = this;
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if (this.savedBitmap != null) {
            this.progressView.prepareLayout(this.totalWidth, this.totalHeight, this.postRotate, this.savedBitmap);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // The view holds the rotated size, so it is stored unrotated for onCreateView to swap
        // again when the retained fragment makes a new view.
        this.totalWidth = this.postRotate ? this.progressView.rowCount : this.progressView.columnCount;
        this.totalHeight = this.postRotate ? this.progressView.columnCount : this.progressView.rowCount;
        this.savedBitmap = this.progressView.mergedBitmap;
        super.onSaveInstanceState(bundle);
    }

    /**
     * Carries a tile's grid position to the background task, which fills in bitmap before
     * returning the same object.
     */
    static final class TileRequest {
        int column;
        int row;
        Bitmap bitmap;

        TileRequest(int column, int row, Bitmap bitmap) {
            this.column = column;
            this.row = row;
            this.bitmap = null;
        }
    }
}
