/*
 * Shows the saved panoramas as a grid of thumbnail cells, each with a title, date and delete
 * button, or a splash image when there are none. onCreate reads the thumbnail sizes and sets up
 * the thumbnail worker and its cache. onCreateView wires the grid to the adapter and sizes the
 * columns on the first layout pass. Each onResume rebuilds the items list from the shared
 * panoramaItems list, while onPause flushes the thumbnail cache and onDestroy closes it. Taps and
 * deletions are passed to the hosting activity, which must implement PanoSelectedListener.
 */
package app.stitch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * This fragment has a big {@link GridView} that shows PanoItems by
 * their thumbnail. Each thumbnail is loaded and cached by
 * ThumbnailWorker.
 */
public class PanoGalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Listener for GridView item selection and deletion.
     */
    public interface PanoSelectedListener {
        /**
         * Called after the pano with the given number was removed from the grid.
         *
         * @param panoNum number of the removed pano
         */
        public void onPanoRemoved(int panoNum);

        /**
         * Notifies listener that a pano has been selected.
         *
         * @param panoNum number of the selected pano
         * @param options ActivityOptions to control animations.
         */
        public void onPanoSelectedWithOptions(int panoNum, ActivityOptions options);
    }

    /**
     * The host activity, cast in onAttach; it receives selections and removal notices.
     */
    PanoSelectedListener listener;
    GridView gridView;
    private ImageView splashView;

    PanoAdapter adapter;
    /**
     * Rebuilt on every onResume. The adapter and the delete listeners index into it by grid
     * position.
     */
    ArrayList<PanoItem> items = new ArrayList<PanoItem>();
    private HashMap<Long, Integer> idToPosition = new HashMap<Long, Integer>();

    private ThumbnailWorker thumbnailWorker;
    private int thumbWidth, thumbHeight, spacing;
    private boolean initialized = false;
    private boolean pendingRefresh = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity.
            listener = (PanoSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnPanoSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_width);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_height);
        spacing = getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_spacing);
        final int rawWidth = getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_raw_width);
        final int rawHeight = getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_raw_height);

        adapter = new PanoAdapter(getActivity());
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), "panoThumbs");
        cacheParams.setMemCacheSizePercent(0.25f);

        // Thumbnails are decoded at the raw dimensions, while grid cells are sized separately from
        // thumbWidth and thumbHeight; empty_pano becomes the worker's loadingBitmap.
        thumbnailWorker = new ThumbnailWorker(getActivity(), rawWidth, rawHeight);
        thumbnailWorker.loadingBitmap = BitmapFactory.decodeResource(thumbnailWorker.resources, R.drawable.empty_pano);
        thumbnailWorker.initImageCache(getActivity().getFragmentManager(), cacheParams);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.mypanos_grid_fragment, container, false);
        gridView = v.findViewById(R.id.mypanos_grid);
        splashView = v.findViewById(R.id.mypanos_splash);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires repeatedly. A columns value of 0 means sizing has not run,
                // so the column count and row height are set only on the first pass.
                if (adapter.columns == 0) {
                    // For example, a 1080 px grid with 300 px thumbnails and 20 px spacing gives
                    // floor(1080/320) = 3 columns. A grid narrower than one cell still gets 1
                    // column.
                    int numColumns = (int) Math.floor((float) gridView.getWidth() / (thumbWidth + spacing));
                    if (numColumns <= 0) {
                        numColumns = 1;
                    }
                    if (numColumns > 0) {
                        // Continuing the example, each column is 1080/3 - 20 = 340 px wide. The
                        // row keeps the thumbnail's aspect, so a 300x150 thumbnail gives a 170 px
                        // row.
                        int columnWidth = (gridView.getWidth() / numColumns) - spacing;
                        adapter.columns = numColumns;
                        gridView.setNumColumns( numColumns );
                        int rowHeight = (int)(Math.floor(columnWidth * ((double)thumbHeight / thumbWidth))) ;
                        // New params are made only when the height changes; getView compares each
                        // cell's height with rowHeight to decide whether to reapply them.
                        if (rowHeight != adapter.rowHeight) {
                            adapter.rowHeight = rowHeight;
                            adapter.layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adapter.rowHeight);
                        }
                    }
                }
            }
        });

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A pending reload clears the thumbnail cache once. The flag is then cleared so later
        // resumes keep the cache.
        if (PanoramaIndexFinder.reloadPending) {
            thumbnailWorker.clearCache();
            PanoramaIndexFinder.reloadPending = false;
        }

        // Items are rebuilt in list order, so grid positions match indices in the shared
        // panoramaItems list.
        items.clear();
        PanoItem panoItem;
        for (int i = 0; i < AutoStitch.panoramaItems.size(); i++) {
            Panorama pano = PanoramaIndexFinder.getPano(i);
            // The item id is the pano number, which getItemId returns and onItemClick passes to
            // the listener.
            panoItem = new PanoItem(pano.panoNum);
            panoItem.date = pano.date;
            panoItem.title = pano.displayName;
            panoItem.path = pano.thumbFileName;
            items.add(panoItem);
        }

        // An empty list shows the splash image and hides the grid. Otherwise the splash drawable
        // is released and the grid is shown.
        if (AutoStitch.panoramaItems.size() == 0) {
            splashView.setImageDrawable(getResources().getDrawable(R.drawable.mypanos_background));
            splashView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            splashView.setImageDrawable(null);
            splashView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
        // Paired with onPause, which sets this to true and flushes the cache.
        thumbnailWorker.exitTasksEarly = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // exitTasksEarly stays true until the next onResume, and the cache is flushed on each
        // pause.
        thumbnailWorker.exitTasksEarly = true;
        thumbnailWorker.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        thumbnailWorker.closeCache();
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ActivityOptions options = null;
        // The scale-up launch animation starts from the tapped cell's bounds. On releases up to
        // JELLY_BEAN, options stay null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            options = ActivityOptions.makeScaleUpAnimation(v, 0,
                    0, v.getWidth(), v.getHeight());
        }
        // id is the pano number from getItemId, not the grid position.
        listener.onPanoSelectedWithOptions((int) id, options);
    }
    /**
     * Binds items to grid cells. rowHeight, columns and layoutParams are set by the fragment's
     * layout listener.
     */
    final class PanoAdapter extends BaseAdapter {
        PanoGalleryFragment owner;
        final Activity activity;
        int rowHeight = 0;
        public int columns = 0;
        AbsListView.LayoutParams layoutParams;

        public PanoAdapter(Activity activity) {
            owner = PanoGalleryFragment.this;
            this.activity = activity;
            // Until the first layout pass sets rowHeight, cells fill their grid slot.
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).path;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are pano numbers, which stay the same for a given pano across list rebuilds.
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.activity);
                convertView = inflater.inflate(R.layout.mypanos_cell, null);
                convertView.setLayoutParams(layoutParams);
            }

            // Recycled cells may carry params from before the row height was computed, so they are
            // reset to the shared params.
            if (convertView.getLayoutParams().height != rowHeight) {
                convertView.setLayoutParams(layoutParams);
            }
            ImageView imageView = convertView.findViewById(R.id.mypanos_cell_image);
            String imagePath = items.get(position).path;
            thumbnailWorker.loadImage(imagePath, imageView);
            TextView nameView = convertView.findViewById(R.id.mypanos_cell_name);
            nameView.setText(items.get(position).title);


            TextView dateView = convertView.findViewById(R.id.mypanos_cell_date);
            // Dates use the default locale's date-time format.
            dateView.setText(DateFormat.getDateTimeInstance().format(items.get(position).date));
            ImageButton deleteButton = convertView.findViewById(R.id.button_delete_pano);
            // A new listener on each bind captures this cell's current position, so a recycled
            // cell deletes the item it now shows.
            deleteButton.setOnClickListener(new DeleteClickListener(this, convertView, position));
            return convertView;
        }
    }

    final class PanoItem {
        int id;
        String path;
        Date date;
        String title;

        public PanoItem(int id) {
            this.id = id;
        }

        @Override
        public final boolean equals(Object other) {
            // Two items are equal when their ids match; path, date and title are not compared.
            PanoItem that = (PanoItem) other;
            return that.id == this.id;
        }
    }
}
