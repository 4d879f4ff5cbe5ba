package com.qualefen.autostitch.ui.tiledimageview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchManager;

import java.util.ArrayList;

/**
 * Displays a grid of preview tiles, one per input photo, and animates the tiles
 *   between their grid positions and their positions in the scaled source image.
 */
public class PrepareImagesView extends RelativeLayout {

	//	Track the tile views used to display the tiled photos.
	public ArrayList<View>  tiles = new ArrayList<View>();

	//	Preview tile size in pixels
	public int previewSize = 100;
	public RelativeLayout container;
	public boolean reversed;    // Reverse the x and y axis?
	public int tileCount;       // Number of tiles in use.
	
	private int rows;
	private int columns;
	private int tileHeight;
	private int tileWidth;	
	public int imageWidth;      // Size in pixels - image to layout.
	public int imageHeight;     // Size in pixels - image to layout.
	private int offsetX;        // Offset in pixels.  Start of image.
	private int offsetY;        // Offset in pixels.  Start of image.
	private float scale;        // Remapping scale
	
	//	Posts the layout and animation work:
	public Handler handler = new Handler();
	
	//	Lifecycle:
	public PrepareImagesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public PrepareImagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PrepareImagesView(Context context) {
		super(context);
	}

	/**
	 * Called when we're laid out
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Prepare a grid for the given number of tiles.
	 *  1) If the view is portrait:
	 *     Use the full available width.
	 *     Make the tile height the same as the width.
	 *  2) Otherwise:
	 *     Use the full available height.
	 *     Make the tile width the same as the height.
	 *     
	 * @param photoCount         - How many tiles to include in the grid.
	 *
	 */
	public final GridLayouter prepareGrid(int photoCount) {

		//	Use a square grid, dropping the last row if it would be empty.
		tileCount = photoCount;
		// The grid is square, then one row is dropped when the others can hold every photo. For
		// example, 5 photos give ceil(sqrt(5)) = 3 columns and 3 rows, and since 5 <= 3 * 2 there
		// are only 2 rows. 10 photos give 4 columns, and since 10 > 4 * 3 all 4 rows stay.
		columns = rows = (int)Math.ceil(Math.sqrt(tileCount));
		if (tileCount<= columns * (rows - 1))
			rows--;

		GridLayouter gl = new GridLayouter();
		// The tiles are built later, on the handler's looper thread, so the caller gets the
		// runnable back before any tile exists.
		handler.post(gl);
		return gl;
	}

	/**
	 * This is posted to the same handler as GridLayouter, so a swap queued after prepareGrid runs
	 * after the tiles have been created.
	 */
	public void setPreviewImage(Bitmap bitmap, int index, boolean animated) {
		TileImageSwapper swapper = new TileImageSwapper(bitmap, index, animated);
		handler.post(swapper);
	}

	//	Builds the placeholder tiles on the handler's thread, then signals
	//    that the previews are ready.
	public final class GridLayouter implements Runnable {
		private PrepareImagesView outer = PrepareImagesView.this;

		public GridLayouter() {
		}
		@Override
		public void run() {

			//	Work out the size of the tiles for the grid view:
			float width = outer.getMeasuredWidth();
			float height = outer.getMeasuredHeight();
			
			//	Not measured yet: fall back to the display size.
			if ((width == 0) || (height == 0))
			{
				WindowManager manager = (WindowManager) AutoStitch.getInstance().getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				width = size.x;
				height = size.y;
			}
			
			// A view taller than it is wide sizes the tiles by width. Any other view, including a
			// square one, sizes them by height.
			if ((height > width) || ((height > width) && (columns > rows)))
			{
				//	Portrait
				tileWidth = (int)(width / columns);
				tileHeight = tileWidth;
			}
			else
			{
				//	Landscape
				tileHeight = (int)(height / rows);
				tileWidth = tileHeight;
			}
			
			previewSize = tileWidth;
				
			//	Centre the tile grid by working out the remainder:
			float verticalMargins = height - rows * tileHeight;
			float horizontalMargins = width - columns * tileWidth;
			float topOffset = verticalMargins / 2;
			float leftOffset = horizontalMargins / 2;
				
			//	Build the grid, by creating new views for the tiles.
			//		Create the image "not-ready-yet" view
			for (int y=0; y<rows; y++)
			for (int x=0; x<columns; x++)
			{
				//	Don't build more tiles than there are photos.
				if ((y * columns + x) < tileCount)
				{
					//	Add a tile:
					View tile = LayoutInflater.from(outer.getContext()).inflate(R.layout.preview_tile, null);
					//	Initially, create an image placeholder:
					ImageView photo = tile.findViewById(R.id.preview_tile_photo);
					photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					photo.setImageDrawable(getResources().getDrawable(R.drawable.empty_tile));
					
					//	Label the tile with the frame number.
					TextView label = tile.findViewById(R.id.preview_tile_label);
					int photoIndex = y * columns + x + 1;
					// The frame number is drawn at a fifth of the tile height, for example 72 for
					// a 360 px tile.
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileHeight / 5);
					label.setText(String.valueOf(photoIndex));
					label.setVisibility(View.VISIBLE);

					//	Set the size and position in the container as a RelativeLayout
					outer.container.addView(tile);
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)tile.getLayoutParams();
					//	Fit the box to the tile:
					layout.width = tileWidth - 4;
					layout.height = tileHeight - 4;
					layout.leftMargin = (int)(leftOffset + x * tileWidth);
					layout.topMargin = (int)(topOffset + y * tileHeight);
					tile.setLayoutParams(layout);
					tile.setPadding(2, 2, 2, 2);
					
					//	Save it in the view, ready for image display
					outer.tiles.add(tile);
				}
			}

			// The flag is set and the waiters are woken while holding the lock, only after every
			// tile has been added. A thread waiting on this lock therefore sees the tiles list
			// filled, and cannot miss the notification between checking the flag and waiting.
			Object previewsCreatedLock = StitchManager.getPreviewsCreatedLock();
			synchronized (previewsCreatedLock)
			{
				StitchManager.setIsPreviewReady(true);
				previewsCreatedLock.notifyAll();
			}
		}
	}
	
	public final class PreviewGridBuilder implements Runnable {

		private PrepareImagesView outer = PrepareImagesView.this;
		private ArrayList<Rect> rects;
		private ArrayList<Bitmap> bitmaps;

		/**
		 * Only the fields are stored here; all layout work happens in run(). The frames and images
		 * lists must hold at least tileCount entries each.
		 */
		public PreviewGridBuilder(int tileCount, int width, int height, ArrayList<Rect> frames, ArrayList<Bitmap> images) {
			//	Store the source image size and the tiles' frames and images:
			imageWidth = width;
			imageHeight = height;
			rects = frames;
			bitmaps = images;
			outer.tileCount = tileCount;
		}

		@Override
		public void run() {

			//	Allocate space as a grid n by n
			outer.rows = outer.columns = (int)Math.ceil(Math.sqrt(outer.tileCount));
			if (outer.tileCount<= outer.columns * (outer.rows - 1))
				outer.rows--;

			//	Work out what the layout dimensions:
			float width = outer.getMeasuredWidth();
			float height = outer.getMeasuredHeight();
			
			//	Not measured yet: fall back to the display size.
			if ((width == 0) || (height == 0))
			{
				WindowManager manager = (WindowManager) AutoStitch.getInstance().getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				width = size.x;
				height = size.y;
			}
			
			//	Work out how big the tiles shall be:
			if ((height > width) || ((height > width) && (outer.columns > outer.rows)))
			{
				//	Portrait
				outer.tileWidth = outer.tileHeight = (int)(width / outer.columns);
			}
			else
			{
				//	Landscape
				outer.tileHeight = outer.tileWidth = (int)(height / outer.rows);
			}
			
			//	Maximise the space for the display of the tiles:
			RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams)outer.container.getLayoutParams();
			relativeLayout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			relativeLayout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			outer.container.setLayoutParams(relativeLayout);
			
			//	Scale the source image to fit the view:
			outer.scale = 1;
			// The longer side of the source image decides the scale. For example, a 4000x2000
			// image in a 1000 px wide view gives a scale of 0.25.
			if (outer.imageWidth > outer.imageHeight)
			{
				//	Landscape - scale to match width of the image
				outer.scale = width / (float)outer.imageWidth;
			}
			else
			{
				//	Portrait?
				outer.scale = height / (float)outer.imageHeight;
			}
			
			//	Centre the scaled source image:
			outer.offsetY = (int)((height - (outer.imageHeight * outer.scale)) / 2);
			outer.offsetX = (int)((width - (outer.imageWidth * outer.scale)) / 2);

			for (int i=0; i<outer.tileCount; i++)
			{
				//	Add a tile:
				View tile = LayoutInflater.from(outer.getContext()).inflate(R.layout.preview_tile, null);
				//	Attach an image to the container:
				ImageView photo = tile.findViewById(R.id.preview_tile_photo);
				photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				//	Attach text to the label:
				TextView label = tile.findViewById(R.id.preview_tile_label);

				Bitmap image = bitmaps.get(i);
				photo.setImageBitmap(image);
				label.setVisibility(View.INVISIBLE);
				
				int boundaryWidth;
				int boundaryHeight;
				// The tile box keeps the bitmap's aspect ratio and fills the tile size along its
				// longer side. For example, a 400x300 bitmap in a 200 px tile gets a 200x150 box.
				if (image.getWidth() > image.getHeight())
				{
					//	Wider than it is high - so fill the boundaries with width
					boundaryWidth = outer.tileWidth;
					boundaryHeight = (int)(outer.tileWidth * ((float)image.getHeight() / (float)image.getWidth()));
				}
				else
				{
					//	Higher than wide:
					boundaryHeight = outer.tileHeight;
					boundaryWidth = (int)(outer.tileHeight * ((float)image.getWidth() / (float)image.getHeight()));
				}
				
				//	Set the size and position in the container as a RelativeLayout
				outer.container.addView(tile);
				
				//	Place the tile at its frame's position in the scaled source image:
				Rect rect = rects.get(i);
				if (rect != null)
				{
					// This is the frame's width in source pixels. After scaling, it is the on-screen
					// width that the tile must cover.
					int cropWidth = Math.abs(rect.right - rect.left);
					int surfaceCropWidth = (int)(cropWidth * outer.scale);
					float surfaceCropX = rect.left * outer.scale;
					float surfaceCropY = rect.top * outer.scale;
					float offsetMarginX = (surfaceCropX + outer.offsetX);
					float offsetMarginY = (surfaceCropY + outer.offsetY);

					//	Fit the box to the tile:
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)tile.getLayoutParams();
					layout.leftMargin = (int)(offsetMarginX);
					layout.topMargin = (int)(offsetMarginY);
					layout.width = boundaryWidth;
					layout.height = boundaryHeight;
					tile.setLayoutParams(layout);

					//	And reduce scale on the drawn output
					float scaleFactor = (float)surfaceCropWidth / (float)boundaryWidth;
					tile.setPivotX(0); // scaled about the frame's top-left corner
					tile.setPivotY(0);
					tile.setScaleX(scaleFactor); 
					tile.setScaleY(scaleFactor);
				}
				else
				{
					tile.setPadding(0, 0, 0, 0);
					//	Fit the box to the tile:
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)tile.getLayoutParams();
					layout.width = boundaryWidth;
					layout.height = boundaryHeight;
					// Tiles without a frame are stacked diagonally in 4 px steps from the top
					// left.
					layout.leftMargin = i * 4;
					layout.topMargin = i * 4;
					tile.setLayoutParams(layout);
				}
				outer.tiles.add(tile);
			}
		}
	}

	public final class TileScaleAnimation implements Runnable {
		private PrepareImagesView outer = PrepareImagesView.this;
		private int index;
		private boolean grow;
		public TileScaleAnimation(int tileIndex, boolean growing) {
			index = tileIndex;
			grow = growing;
		}
		@Override
		public void run() {
			
			// The index must be below tiles.size(), so this must run after the tiles have been
			// built.
			View tile = outer.tiles.get(index);

			final BaseInterpolator interpolator;
			float toScaleXY;
			float fromScaleXY;
			
			if (grow)
			{
				interpolator = new AccelerateInterpolator();
				fromScaleXY = 1.0f;
				toScaleXY = 1.25f;
				
				// Only a growing tile is raised above its neighbours, so that its enlarged image
				// is not covered.
				tile.bringToFront();
				outer.container.requestLayout();
				outer.container.invalidate();
			}
			else
			{
				interpolator = new DecelerateInterpolator();
				fromScaleXY = 1.25f;
				toScaleXY = 1.0f;
			}
			//	Scale the tile
			ObjectAnimator xEnlarge = ObjectAnimator.ofFloat(tile, "scaleX", new float[] {fromScaleXY, toScaleXY});
			xEnlarge.setDuration(300);
			xEnlarge.setInterpolator(interpolator);
			ObjectAnimator yEnlarge = ObjectAnimator.ofFloat(tile, "scaleY", new float[] {fromScaleXY, toScaleXY});
			yEnlarge.setDuration(300);
			yEnlarge.setInterpolator(interpolator);
			AnimatorSet set = new AnimatorSet();
			set.play(xEnlarge).with(yEnlarge);
			set.start();
		}
	};

	/**
	 * Move a tile to its region of the scaled source image, or shrink it away
	 * 		to the top left when the top and left are both -1.
	 */
	public final class TileLayoutAnimation implements Runnable {
		private PrepareImagesView outer = PrepareImagesView.this;
		private int index;
		private int top;
		private int left;
		private int bottom;
		private int right;
		public TileLayoutAnimation(int tileIndex, int tileTop, int tileLeft, int tileBottom,
				int tileRight) {
			index = tileIndex;
			top = tileTop;
			left = tileLeft;
			bottom = tileBottom;
			right = tileRight;
		}
		@Override
		public void run() {
			
			View tile = outer.tiles.get(index);
			// A pivot at the top left makes the scale keep the tile's x,y corner fixed, so the
			// target position and size line up with the region.
			tile.setPivotX(0);
			tile.setPivotY(0);
			tile.bringToFront();
			outer.container.requestLayout();
			outer.container.invalidate();

			if ((top == -1) && (left == -1)) {
				//	Squeeze to nothing at top left
				float positionX = tile.getX();
				float positionY = tile.getY();
				
				//	Slide it to the top left
				final BaseInterpolator interpolator = new AccelerateInterpolator();

				ObjectAnimator slideX = ObjectAnimator.ofFloat(tile, "x", new float[] {positionX, 0});
				slideX.setDuration(500);
				slideX.setInterpolator(interpolator);
				ObjectAnimator slideY = ObjectAnimator.ofFloat(tile, "y", new float[] {positionY, 0});
				slideY.setDuration(500);
				slideY.setInterpolator(interpolator);
				ObjectAnimator xShrink = ObjectAnimator.ofFloat(tile, "scaleX", new float[] {1.0f, 0.0f});
				xShrink.setDuration(500);
				xShrink.setInterpolator(interpolator);
				ObjectAnimator yShrink = ObjectAnimator.ofFloat(tile, "scaleY", new float[] {1.0f, 0.0f});
				yShrink.setDuration(500);
				yShrink.setInterpolator(interpolator);
				AnimatorSet set = new AnimatorSet();
				set.play(slideX).with(slideY).with(xShrink).with(yShrink);
				set.start();

			}
			else
			{
				// The region's extent is taken from the frame's edges. When reversed, the two axes
				// are swapped before sizing.
				int frameHeight = Math.abs(bottom - top);
				int frameWidth = Math.abs(right - left);
				
				if (outer.reversed)
				{
					int tmp = frameHeight;
					frameHeight = frameWidth;
					frameWidth = tmp;
				}
				
				int width = tile.getWidth();
				int height = tile.getHeight();
				
				int newWidth = (int)(frameWidth * outer.scale);
				int newHeight = (int)(frameHeight * outer.scale);
				float scaleX = newWidth / (float)width;
				float scaleY = newHeight / (float)height;
				// The smaller of the two ratios keeps the tile's aspect ratio, so it fits inside
				// the region without stretching.
				float scaleXY = Math.min(scaleX, scaleY);
				float positionX = left * outer.scale;
				float positionY = top * outer.scale;
				// When reversed, x and y are swapped and the vertical position is mirrored within
				// the scaled image height. The subtracted newHeight keeps the tile's top edge
				// inside that image.
				if (outer.reversed)
				{
					float tmp = positionX;
					positionX = positionY;
					positionY = (outer.imageHeight * outer.scale) - tmp - newHeight;
				}
				
				ObjectAnimator xReduce;
				ObjectAnimator yReduce;
				ObjectAnimator xEnlarge;
				ObjectAnimator yEnlarge;

				//	Translate into the container's pixel space
				float newX = positionX + outer.offsetX;
				float newY = positionY + outer.offsetY;
				// The animation starts from the tile's current drawn position, which may already
				// differ from its layout margins after earlier animations.
				positionX = tile.getX();
				positionY = tile.getY();
				final BaseInterpolator interpolator = new DecelerateInterpolator();
				final BaseInterpolator bounceInterpolator = new BounceInterpolator();

				AnimatorSet set;
				//	Move to the target position
				ObjectAnimator xMove = ObjectAnimator.ofFloat(tile, "x", new float[] {positionX, newX});
				xMove.setDuration(1000);
				xMove.setInterpolator(interpolator);
				ObjectAnimator yMove = ObjectAnimator.ofFloat(tile, "y", new float[] {positionY, newY});
				yMove.setDuration(1000);
				yMove.setInterpolator(interpolator);
				//	Bounce scale down
				xReduce = ObjectAnimator.ofFloat(tile, "scaleX", new float[] {scaleXY * 1.25f, scaleXY});
				xReduce.setDuration(500);
				xReduce.setInterpolator(bounceInterpolator);
				yReduce = ObjectAnimator.ofFloat(tile, "scaleY", new float[] {scaleXY * 1.25f, scaleXY});
				yReduce.setDuration(500);
				yReduce.setInterpolator(bounceInterpolator);
				set = new AnimatorSet();
				final AnimatorSet bounceSet = set;
				set.play(xReduce).with(yReduce);
				//	Scale up first, then start the scale down when done
				xEnlarge = ObjectAnimator.ofFloat(tile, "scaleX", new float[] {1.0f, scaleXY * 1.25f});
				xEnlarge.setDuration(500);
				xEnlarge.setInterpolator(interpolator);
				yEnlarge = ObjectAnimator.ofFloat(tile, "scaleY", new float[] {1.0f, scaleXY * 1.25f});
				yEnlarge.setDuration(500);
				yEnlarge.setInterpolator(interpolator);
				set = new AnimatorSet();
				set.play(xMove).with(yMove).with(xEnlarge).with(yEnlarge);
				
				// Only xEnlarge gets the listener. It has the same duration as yEnlarge, so the
				// bounce starts once both have finished.
				xEnlarge.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						bounceSet.start();
					}
				});
				
				set.start();

			}
		}
	};
	
	/**
	 * Stack the tiles near the top left, sized to their images' aspect ratios.
	 */
	public final class TileSpreadLayout implements Runnable {

		private PrepareImagesView outer = PrepareImagesView.this;
		private boolean animated;
		
		public TileSpreadLayout(int width, int height) {
			imageWidth = width;
			imageHeight = height;
		}
		
		@Override
		public void run() {

			//	Maximise the space for the display of the tiles:
			RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams)outer.container.getLayoutParams();
			relativeLayout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			relativeLayout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			outer.container.setLayoutParams(relativeLayout);
			
			//	Work out what the layout dimensions:
			float width = outer.getMeasuredWidth();
			float height = outer.getMeasuredHeight();
			
			//	Not measured yet: fall back to the display size.
			if ((width == 0) || (height == 0))
			{
				WindowManager manager = (WindowManager) AutoStitch.getInstance().getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				width = size.x;
				height = size.y;
			}
			
			//	Scale the source image to fit the view:
			outer.scale = 1;
			if (outer.imageWidth > outer.imageHeight)
			{
				//	Landscape - scale to match width of the image
				outer.scale = width / (float)outer.imageWidth;
			}
			else
			{
				//	Portrait?
				outer.scale = height / (float)outer.imageHeight;
			}
			
			//	Centre the scaled source image:
			outer.offsetY = (int)((height - (outer.imageHeight * outer.scale)) / 2);
			outer.offsetX = (int)((width - (outer.imageWidth * outer.scale)) / 2);

			animated = true;

			//	Stack the tiles at the top left, last tile first
			for (int i=0; i<outer.tileCount; i++)
			{
				// The tiles are visited from last to first, so the repeated bringToFront() leaves
				// tile 0 on top. The last tile lands at 0,0 and tile 0 lands at (tileCount - 1) *
				// 2.
				View tile = outer.tiles.get(outer.tileCount - i - 1);
				tile.setPadding(0, 0, 0, 0);

				int boundaryWidth;
				int boundaryHeight;
				// Each tile's size comes from the drawable currently shown. That is either the
				// placeholder or the bitmap that has replaced it.
				Rect rect = ((ImageView)tile.findViewById(R.id.preview_tile_photo)).getDrawable().getBounds();
				
				//	Fill the boundary:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tile.getLayoutParams();
				if (rect.width() > rect.height())
				{
					//	Wider than it is high - so fill the boundaries with width
					boundaryWidth = outer.tileWidth;
					boundaryHeight = (int)(outer.tileWidth * ((float)rect.height() / (float)rect.width()));

					layoutParams.width = outer.tileWidth;
					layoutParams.height = boundaryHeight;
				}
				else
				{
					//	Higher than wide:
					boundaryHeight = outer.tileHeight;
					boundaryWidth = (int)(outer.tileHeight * ((float)rect.width() / (float)rect.height()));
					
					layoutParams.height = outer.tileHeight;
					layoutParams.width = boundaryWidth;
				}
				
				tile.setLayoutParams(layoutParams);
				tile.bringToFront();
				outer.container.requestLayout();
				outer.container.invalidate();
				// The layout has only been requested, not performed, so these are the tile's
				// previous left and top values. The slide starts from there.
				int startX = tile.getLeft();
				int startY = tile.getTop();
				int targetX = i * 2;
				int targetY = i * 2;
				
				if (animated)
				{
					//	Slide it to the top left
					final BaseInterpolator interpolator = new AccelerateInterpolator();
	
					ObjectAnimator slideX = ObjectAnimator.ofFloat(tile, "x", new float[] {startX, targetX});
					slideX.setDuration(300);
					slideX.setInterpolator(interpolator);
					ObjectAnimator slideY = ObjectAnimator.ofFloat(tile, "y", new float[] {startY, targetY});
					slideY.setDuration(300);
					slideY.setInterpolator(interpolator);
					AnimatorSet set = new AnimatorSet();
					set.play(slideX).with(slideY);
					set.start();
				}
				else
				{
					//	Just appear in the new location
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)tile.getLayoutParams();
					// Margins are used in this path, while the animated path moves the x,y values.
					// The two paths leave the tile positioned in different ways.
					layout.leftMargin = targetX;
					layout.topMargin = targetY;
					tile.setLayoutParams(layout);
				}
			}
		}
	}

	/**
	 * Sets a tile's image, optionally with a flip animation.
	 */
	final class TileImageSwapper implements Runnable {

		private PrepareImagesView outer = PrepareImagesView.this;
		Bitmap bitmap;
		private int position;
		private boolean animated;
		public TileImageSwapper(Bitmap newBitmap, int index, boolean animated) {
			bitmap = newBitmap;
			position = index;
			this.animated = animated;
		}
		@Override
		public void run() {
			if (bitmap == null) return;

			// The tiles are created asynchronously, so an image for an index that does not exist
			// yet is dropped.
			if ((bitmap == null) || (outer.tiles.size() <= position))
				return;
			
			if (bitmap != null) {
				if (animated)
				{
					final BaseInterpolator interpolator1 = new AccelerateInterpolator();
					final BaseInterpolator interpolator2 = new DecelerateInterpolator();
					
					View tile = outer.tiles.get(position);
					final ImageView photo = tile.findViewById(R.id.preview_tile_photo); 
					final TextView label = tile.findViewById(R.id.preview_tile_label);
					
					// The tile is edge-on at 90 degrees, where the image swap cannot be seen. The
					// second half then turns in from -90 degrees, so the new image never appears
					// mirrored.
					ObjectAnimator rotate1 = ObjectAnimator.ofFloat(tile, "rotationY", 0f, 90f);
					rotate1.setDuration(250);
					rotate1.setInterpolator(interpolator1);
					final ObjectAnimator rotate2 = ObjectAnimator.ofFloat(tile, "rotationY", -90f, 0f);
					rotate2.setDuration(250);
					rotate2.setInterpolator(interpolator2);
					
					rotate1.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animator) {
							// The label is hidden at the same moment the bitmap replaces the
							// placeholder, so the frame number only shows on placeholders.
							label.setVisibility(View.INVISIBLE);
							photo.setImageBitmap(bitmap);
							rotate2.start();
						}
					});
					rotate1.start();
				}
				else
				{
					View tile = outer.tiles.get(position);
					ImageView photo = tile.findViewById(R.id.preview_tile_photo);
					TextView label = tile.findViewById(R.id.preview_tile_label);
					photo.setImageBitmap(bitmap);
					label.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
