/*
 * Lists the device's image albums in a grid and reports the one the user taps. onCreate queries
 * external MediaStore images newest first and folds the rows into an in-memory list with one album
 * per bucket. It then builds the adapter and a thumbnail worker. onCreateView attaches that
 * adapter to a GridView whose cell size is computed once the grid has a width. The adapter, the
 * layout listener and the click handler all read the shared albums list, and a tap hands the
 * album's bucket id to the host activity.
 */
package app.stitch;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.AutoStitchMain;
import com.qualefen.autostitch.R;

import java.util.ArrayList;

public final class AlbumGridFragment extends Fragment implements
      AdapterView.OnItemClickListener {
   /**
    * One bucket from the media query: its display name, its id, the number of images seen so far
    * and the image id used as its cover.
    */
   final class Album {
      String bucketName;
      long bucketId;
      int photoCount;
      int coverImageId;

      private AlbumGridFragment fragment = AlbumGridFragment.this;

      /**
       * photoCount starts at 1 because an Album is built for each cursor row, so the row that
       * first adds a bucket already counts one image.
       */
      public Album(final long bucketId) {
         this.bucketId = bucketId;
         this.photoCount = 1;
      }

      /**
       * Two albums are equal when their bucket ids match, regardless of name or count; onCreate
       * relies on this so contains and indexOf find an existing bucket.
       */
      @Override
      public boolean equals(final Object o) {
         final Album other = (Album) o;
         return other.bucketId == this.bucketId;
      }
   }

   /**
    * Feeds the albums list to the GridView; numColumns, itemHeight and layoutParams start unset
    * and are filled in by the global layout listener in onCreateView.
    */
   final class AlbumAdapter extends BaseAdapter {
      private final Activity activity;

      AbsListView.LayoutParams layoutParams;
      int itemHeight = 0;
      public int numColumns = 0;
      private int actionBarSize = 0;

      private AlbumGridFragment fragment = AlbumGridFragment.this;

      /**
       * layoutParams start as MATCH_PARENT in both directions until the layout listener replaces
       * them with a fixed height.
       */
      public AlbumAdapter(final Activity activity) {
         super();
         this.activity = activity;
         layoutParams = new AbsListView.LayoutParams(
               LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

         // Calculate ActionBar height
         final TypedValue tv = new TypedValue();
         // When the theme does not resolve the attribute, actionBarSize stays 0.
         if (activity.getTheme().resolveAttribute(
               android.R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data,
                  activity.getResources().getDisplayMetrics());
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int getCount() {
         return albums.size();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Object getItem(final int position) {
         // The item is the cover's MediaStore image id, boxed, not the Album itself.
         return albums.get(position).coverImageId;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public long getItemId(final int position) {
         // Ids are positions, which onItemClick depends on when it uses the id as an index into
         // albums.
         return position;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int getViewTypeCount() {
         return 1;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int getItemViewType(final int position) {
         return 0;
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public View getView(final int position, final View convertView,
            final ViewGroup container) {
         View view = convertView;

         // Now handle the main ImageView thumbnails
         if (view == null) { // if it's not recycled, instantiate and initialize
            // Inflated without a parent, so no layout params come from the grid and they must be
            // set explicitly.
            view = LayoutInflater.from(activity).inflate(
                  R.layout.album_cell, null);
            view.setLayoutParams(layoutParams);
         }

         // Check the height matches our calculated column width
         if (view.getLayoutParams().height != itemHeight) {
            // Recycled cells may still carry params from before the layout listener set
            // itemHeight; reapplying them keeps every cell at the column height.
            view.setLayoutParams(layoutParams);
         }

         final ImageView albumCellImage = view
               .findViewById(R.id.album_cell_image);
         // Each bind hands the cover id and this cell's ImageView to the thumbnail worker, so
         // rebinding a cell starts a new load for it.
         imageLoader.loadImage(albums.get(position).coverImageId,
               albumCellImage);

         final TextView albumCellName = view
               .findViewById(R.id.album_cell_name);
         final TextView albumCellCount = view
               .findViewById(R.id.album_cell_count);

         albumCellName.setText(albums.get(position).bucketName);
         // Concatenating with "" turns the count into a String; passing the int directly would be
         // taken as a string resource id by setText.
         albumCellCount.setText("" + albums.get(position).photoCount);

         return view;
      }
   }

   /**
    * The host activity must implement this, and onAttach enforces it with a cast.
    */
   public interface OnAlbumSelectedListener {
      public void onAlbumSelected(long bucketId);
   }

   /**
    * Filled once in onCreate and not changed afterwards, so adapter positions stay valid for the
    * fragment's life.
    */
   private ArrayList<Album> albums = new ArrayList<Album>();

   private AlbumAdapter adapter;
   private MediaThumbnailWorker imageLoader;
   /**
    * Both sizes are pixel values read from dimension resources in onCreate and used by the layout
    * listener to size columns.
    */
   private int thumbnailSpacing;
   private int thumbnailSize;
   private OnAlbumSelectedListener listener;

   @Override
   public void onAttach(final Activity activity) {
      super.onAttach(activity);
      try {
         // A host that does not implement the interface fails here at attach time, with a message
         // naming the activity, rather than on the first tap.
         listener = (OnAlbumSelectedListener) activity;
      } catch (final ClassCastException e) {
         throw new ClassCastException(activity.toString()
               + " must implement OnAlbumSelectedListener");
      }
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);

      final Uri queryUri = Media.EXTERNAL_CONTENT_URI;
      final String[] projection = {
            Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            Media.DATE_ADDED
      };
      // With no selection, every image in external storage is grouped.
      final String selection = null;
      final String selectionArgs[] = null;
      // Newest first is what makes the first row seen for each bucket its cover.
      final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

      ContentResolver cr = AutoStitch.getInstance().getContentResolver();
      final Cursor c = cr.query(queryUri, projection, selection,
            selectionArgs, sortOrder);

      // A null cursor leaves albums empty, which gives an empty grid.
      if (c != null) {
         final int cImageId = c.getColumnIndex(Media._ID);
         final int cBucketId = c
               .getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
         final int cBucketName = c
               .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

         // Group the images by bucket; the newest image becomes the cover
         final int count = c.getCount();
         // contains and indexOf each scan the list, so grouping costs rows times albums
         // comparisons. Example: rows from buckets A, B, A in that order give A with count 2 and
         // its first image as cover, then B with count 1.
         for (int i = 0; i < count; i++) {
            c.moveToPosition(i);
            final int imageId = c.getInt(cImageId);
            // The bucket id is read as an int and widened to long in Album.
            final int bucketId = c.getInt(cBucketId);
            final String bucketName = c.getString(cBucketName);

            final Album album = new Album(bucketId);
            if (!albums.contains(album)) {
               album.bucketName = bucketName;
               album.coverImageId = imageId;
               albums.add(album);
            } else {
               final int index = albums.indexOf(album);
               albums.get(index).photoCount++;
            }
         }
         c.close();
      }

      thumbnailSize = getResources().getDimensionPixelSize(
            R.dimen.album_thumbnail_size);
      thumbnailSpacing = getResources().getDimensionPixelSize(
            R.dimen.album_thumbnail_spacing);

      // Built here, before onCreateView runs, so the GridView always has an adapter to attach.
      adapter = new AlbumAdapter(getActivity());

      // Set up the thumbnail loader
      final ImageCache.CacheParams cacheParams =
            new ImageCache.CacheParams(getActivity(), "albumthumbs");
      cacheParams.setMemCacheSizePercent(0.1f); // Limit to 10% of app

      // The worker gets the same thumbnailSize that the layout listener uses for column sizing.
      imageLoader = new MediaThumbnailWorker(getActivity(), thumbnailSize);
      imageLoader.loadingBitmap = BitmapFactory.decodeResource(
            imageLoader.resources, R.drawable.empty_photo);
      imageLoader.initImageCache(getActivity().getFragmentManager(),
            cacheParams);
   }

   @Override
   public View onCreateView(final LayoutInflater inflater,
         final ViewGroup container, final Bundle savedInstanceState) {
      final View rootView = inflater.inflate(R.layout.album_grid_fragment,
            container, false);

      // Set up GridView
      final GridView gridView = rootView
            .findViewById(R.id.album_grid);
      gridView.setAdapter(adapter);
      // Clicks are routed to onItemClick below.
      gridView.setOnItemClickListener(this);
      gridView.setOnScrollListener(new OnScrollListener() {
         @Override
         public void onScrollStateChanged(final AbsListView view,
               final int scrollState) {
            // Pause the loader while flinging
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
               imageLoader.setPauseWork(true);
            } else {
               imageLoader.setPauseWork(false);
            }
         }

         @Override
         public void onScroll(final AbsListView view,
               final int firstVisibleItem, final int visibleItemCount,
               final int totalItemCount) {
         }
      });

      // This listener is used to get the final width of the GridView and then
      // calculate the number of columns and the width of each column. The
      // column width is used as the height of each cell.
      final ViewTreeObserver observer = gridView.getViewTreeObserver();

      observer
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                  // Global layout fires on every layout pass. This guard means sizing runs only
                  // until a positive column count is found, and later passes then do nothing.
                  if (adapter.numColumns == 0) {
                     // Integer division: a 1080 px grid with 200 px thumbnails and 10 px spacing
                     // gives 1080 / 210 = 5 columns. A grid narrower than one thumbnail plus
                     // spacing gives 0, and the next layout pass retries.
                     final int numColumns =
                           (gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
                     if (numColumns > 0) {
                        // Same example: 1080 / 5 - 10 = 206 px, used as both column width and cell
                        // height so the cells come out square.
                        final int columnWidthPixels =
                              (gridView.getWidth() / numColumns) - thumbnailSpacing;
                        adapter.numColumns = numColumns;
                        if (columnWidthPixels != adapter.itemHeight) {
                           adapter.itemHeight = columnWidthPixels;
                           adapter.layoutParams =
                                 new AbsListView.LayoutParams(
                                       LayoutParams.MATCH_PARENT,
                                       adapter.itemHeight);
                           // Forces the visible cells to rebind so getView applies the new height.
                           adapter.notifyDataSetChanged();
                        }

                        // Make sure we have the right number of columns
                        gridView.setNumColumns(numColumns);
                     }
                  }
               }
            });

      return rootView;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Reverses the flag set in onPause. The cache flushed there is still open.
      imageLoader.exitTasksEarly = false;

      // Rebinding each visible cell calls loadImage again for its cover after the pause.
      adapter.notifyDataSetChanged();
   }

   @Override
   public void onPause() {
      super.onPause();
      imageLoader.exitTasksEarly = true;
      imageLoader.flushCache();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The thumbnail cache is closed only when the fragment is destroyed. onPause sets
      // exitTasksEarly and flushes it.
      imageLoader.closeCache();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home: {
            final Intent intent =
                  new Intent(getActivity(), AutoStitchMain.class);
            // CLEAR_TOP brings an existing main activity to the front and finishes the activities
            // above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
         }
      }
      // Menu items other than Home get the default handling.
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onItemClick(final AdapterView<?> parent, final View view,
         final int position, final long id) {
      // The id equals the position here because getItemId returns the position.
      final Album album = albums.get((int) id);
      listener.onAlbumSelected(album.bucketId);
   }
}
