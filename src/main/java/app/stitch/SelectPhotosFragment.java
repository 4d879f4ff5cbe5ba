/*
 * Shows a grid of thumbnails for one media-store album and lets the user toggle photos to stitch.
 * onCreate queries the image ids in the album bucket, newest first, and builds one unselected
 * PhotoItem per id. It also sets up a MediaThumbnailWorker with a cache named thumbs. The inner
 * ThumbnailAdapter draws from the shared items list. A one-time layout listener sizes the grid's
 * columns and cell height. onItemClick flips an item's selection, keeps selectedCount in step and
 * enables the stitch menu button only when more than one photo is selected. The stitch action
 * passes the selected media ids to StitchManager.
 */
package app.stitch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.AutoStitchMain;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchManager;

import java.util.ArrayList;

public final class SelectPhotosFragment extends Fragment implements AdapterView.OnItemClickListener {

    private Menu optionsMenu;
    private TextView stitchButton;

    /**
     * Number of items whose selected flag is true; it starts at 0 in onCreate, where every item is
     * created unselected, and onItemClick changes it by one per tap.
     */
    private int selectedCount;
    /**
     * Holds the enabled state last applied to stitchButton, so setEnabled is called only on a
     * change. Each menu build sets it to true, as its new action view starts enabled, so a build
     * with fewer than two selections disables the button.
     */
    private boolean stitchEnabled;

    private MediaThumbnailWorker imageFetcher;

    /**
     * One PhotoItem per image id in query order; adapter positions and click ids index this list
     * directly.
     */
    private ArrayList<PhotoItem> items = new ArrayList<>();

    private ThumbnailAdapter adapter;
    private GridView gridView;
    /**
     * Zero means no album, and onCreate then skips the query.
     */
    private long albumId;

    /**
     * Thumbnail edge size in pixels, used both by the worker and by the column calculation in the
     * layout listener.
     */
    private int thumbnailSize;
    private int thumbnailSpacing;

    public SelectPhotosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments, albumId stays 0, no query is run and the grid stays empty.
        if (getArguments()!=null) {
            albumId = getArguments().getLong("albumID");
        }

        //find all photos associated with this album
        selectedCount = 0;

        Cursor cursor;
        // Starts empty, so without an album the item loop below adds nothing.
        int[] imageIds = new int[0];

        //read ids associated with this album
        ArrayList <Integer> ids = new ArrayList<>();

        if (albumId !=0 ) {
            // The album id is placed in the selection text as a quoted literal, which is why
            // selectionArgs stays null.
            String selection = MediaStore.Images.Media.BUCKET_ID + " = \"" + albumId + "\"";
            String[] selectionArgs = null;

            // Newest images come first, and items keep this order.
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

            // Only _ID is read below; DATE_ADDED is requested alongside the sort column.
            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED};
            cursor = AutoStitch.getInstance().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);


            // For an empty result moveToFirst is false, ids stays empty and imageIds gets length
            // 0.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    ids.add(id);
                } while (cursor.moveToNext());

            }

            imageIds = new int[ids.size()];

            for (int i=0; i<imageIds.length; i++) {
                imageIds[i] = ids.get(i);
            }

            cursor.close();
        }


        // Each item starts unselected, which matches selectedCount being reset to 0 above.
        for (int i=0; i<imageIds.length; i++) {
            PhotoItem photo = new PhotoItem(this);
            photo.mediaId = imageIds[i];
            photo.selected = false;
            items.add(photo);
        }

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);

        imageFetcher = new MediaThumbnailWorker(getActivity(), thumbnailSize);
        imageFetcher.pauseWork = false;
        // The worker's loadingBitmap is set to the decoded empty_photo drawable.
        imageFetcher.loadingBitmap = BitmapFactory.decodeResource(imageFetcher.resources, R.drawable.empty_photo);
        imageFetcher.initImageCache(getActivity().getFragmentManager(), cacheParams);

        // Set before any menu exists; onCreateOptionsMenu sets it again when it builds the button.
        stitchEnabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter is created here because the layout listener, onResume and onItemClick all
        // use it.
        adapter = new ThumbnailAdapter(getActivity());

        View v = inflater.inflate(R.layout.image_grid_fragment, container, false);

        gridView = v.findViewById(R.id.image_grid);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // The listener fires on every layout pass; the numColumns == 0 check means sizing runs
        // only until a layout gives the grid a usable width.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (adapter.numColumns == 0) {

                    // Example: a width of 1080 with size 200 and spacing 16 gives 1080 / 216 = 5
                    // columns and a columnWidth of 1080 / 5 - 16 = 200.
                    int numColumns = gridView.getWidth() / (thumbnailSize + thumbnailSpacing);

                    // A width narrower than one cell plus spacing gives 0 columns, so numColumns
                    // stays 0 and a later layout pass tries again.
                    if (numColumns > 0) {
                        final int columnWidth = (gridView.getWidth() / numColumns) - thumbnailSpacing;

                        adapter.numColumns = numColumns;

                        // Cell height is set to the column width; the params are rebuilt and the
                        // grid redrawn only when that height actually changes.
                        if (columnWidth != adapter.itemHeight) {

                            adapter.itemHeight = columnWidth;
                            adapter.layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adapter.itemHeight);
                            adapter.notifyDataSetChanged();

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
        // Lets the worker's tasks run again after onPause stopped them; the redraw makes cells
        // request their thumbnails anew.
        imageFetcher.exitTasksEarly = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending work while the fragment is not visible and writes out the cache contents.
        imageFetcher.exitTasksEarly = true;
        imageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageFetcher.closeCache();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        // The click id comes from getItemId, which equals the position, so it indexes items
        // directly.
        PhotoItem item = items.get((int)id);

        item.selected = !item.selected;

        if (item.selected) {
            selectedCount++;
        } else {
            selectedCount--;
        }

        // Two or more selections enable the button; one or none disable it. stitchButton is null
        // until the menu is built, and stitchEnabled changes only when setEnabled is actually
        // called.
        if (selectedCount>1) {
            if (stitchButton!=null) {
                if (!stitchEnabled) {
                    stitchButton.setEnabled(true);
                    stitchEnabled = true;
                }
            }
        } else {
            if (stitchButton!=null) {
                if (stitchEnabled) {
                    stitchButton.setEnabled(false);
                    stitchEnabled = false;
                }
            }
        }

        // Redraws the grid so the tapped cell shows or hides its checkmark and highlight.
        adapter.notifyDataSetChanged();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        inflater.inflate(R.menu.activity_select_photos, menu);

        final MenuItem stitchItem = menu.findItem(R.id.menu_stitch);


        // Taps on a custom action view do not go through the normal menu item callback, so the
        // click is forwarded to onOptionsItemSelected to reach the same stitch path.
        stitchItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(stitchItem);
            }});

        stitchButton = (TextView) stitchItem.getActionView();
        stitchEnabled = true;

        // Applies the same two-selection rule as onItemClick to the newly built button, for
        // example after the menu is rebuilt with one photo selected.
        if (selectedCount>1) {
            if (stitchButton!=null) {
                if (!stitchEnabled) {
                    stitchButton.setEnabled(true);
                    stitchEnabled = true;
                }
            }
        } else {
            if (stitchButton!=null) {
                if (stitchEnabled) {
                    stitchButton.setEnabled(false);
                    stitchEnabled = false;
                }
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing AutoStitchMain in
            // the task and returns to it.
            Intent intent = new Intent(getActivity(), AutoStitchMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        if (id == R.id.menu_stitch) {

            // Stitching runs only with two or more selections, matching the button state;
            // otherwise the tap does nothing here.
            if (selectedCount>1) { //stitch

                ArrayList<Integer> assetIds = getSelectedIds();

                int photoCount = assetIds.size();

                StitchManager job = StitchManager.getInstance();
                job.stitchImages(assetIds, photoCount, getActivity());
            }
        }
        // After handling the stitch item, the result still comes from the superclass rather than
        // returning true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects media ids of selected items in the items list's newest-first order, not the order
     * they were tapped.
     */
    private ArrayList<Integer> getSelectedIds() {

        ArrayList<Integer> assetIds = new ArrayList<>();
        for (PhotoItem item: items) {
            if (item.selected) {
                assetIds.add(item.mediaId);
            }
        }


        return assetIds;
    }

    /**
     * Reads the fragment's items and imageFetcher; the layout listener sets numColumns, itemHeight
     * and layoutParams once the grid width is known.
     */
    final class ThumbnailAdapter extends BaseAdapter {
        private final Activity activity;
        int itemHeight = 0;
        int numColumns = 0;
        private int actionBarHeight = 0;
        AbsListView.LayoutParams layoutParams;

        public ThumbnailAdapter(Activity a) {
            activity = a;
            // Until the layout listener replaces them, cells use MATCH_PARENT for both width and
            // height.
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            TypedValue tv = new TypedValue();
            // The action bar height is resolved from the theme into pixels and stays 0 if the
            // attribute cannot be resolved.
            if (a.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, a.getResources().getDisplayMetrics());
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the boxed media id, not the PhotoItem.
            return items.get(pos).mediaId;
        }

        @Override
        public long getItemId(int pos) {
            // Ids are positions and count as stable, since items is only filled in onCreate.
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            PhotoItem item = items.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.photo_cell, null);
                convertView.setLayoutParams(layoutParams);
            }

            // Recycled cells made before the listener set itemHeight still carry the old params.
            // For example, a MATCH_PARENT height of -1 differs from 200, so those cells get the
            // current params.
            if (convertView.getLayoutParams().height != itemHeight) {
                convertView.setLayoutParams(layoutParams);
            }

            ImageView photoView = convertView.findViewById(R.id.photo_cell_photo);
            // A thumbnail is requested on every bind, because a recycled cell may now show a
            // different media id.
            imageFetcher.loadImage(item.mediaId, photoView);

            ImageView photoCheckmarkView = convertView.findViewById(R.id.photo_cell_checkmark);
            View photoHighlight = convertView.findViewById(R.id.photo_cell_highlight);
            // The checkmark and highlight are shown together for selected items and made INVISIBLE
            // otherwise, so the cell keeps its layout.
            if (item.selected) {
                photoCheckmarkView.setVisibility(View.VISIBLE);
                photoHighlight.setVisibility(View.VISIBLE);
            } else {
                photoCheckmarkView.setVisibility(View.INVISIBLE);
                photoHighlight.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }


}
