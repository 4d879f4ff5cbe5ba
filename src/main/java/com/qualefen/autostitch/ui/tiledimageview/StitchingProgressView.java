/*
 * Shows a panorama being stitched as a grid that fills in tile by tile. prepareLayout stores the
 * grid size, the rotation flag and an optional target bitmap, then posts a LayoutTask. That task
 * sizes a display ImageView, creates or reuses the merged bitmap and wraps it in a Canvas.
 * setTileImage posts TileTasks that scale each tile into that bitmap, either directly or after a
 * fade-in overlay. Both kinds of task run in posting order on one handler, and tile tasks read the
 * scale, canvas and image view set by the layout task, so a layout must be posted before its
 * tiles.
 */
package com.qualefen.autostitch.ui.tiledimageview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualefen.autostitch.AutoStitch;

import app.stitch.StitchProgressFragment;

public class StitchingProgressView extends RelativeLayout {
    public RelativeLayout container;
    public StitchProgressFragment tileSource;
    public Bitmap mergedBitmap;
    public ImageView imageView;
    public int columnCount;
    public int rowCount;
    /**
     * Merged-bitmap pixels per grid unit, set by LayoutTask and read by every TileTask.
     */
    private float scale;
    /**
     * View pixels per grid unit, used to place the fade-in overlays over the displayed image.
     */
    private float layoutScale;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * When set, tiles are turned a quarter turn counterclockwise and their positions remapped to
     * match.
     */
    private boolean rotated;
    Canvas canvas;
    private Object lock = new Object();
    /**
     * Created with the view, so tasks run on the looper of the constructing thread, normally the
     * UI thread where views may be changed.
     */
    private Handler handler = new Handler();

    public StitchingProgressView(Context context) {
        super(context);
    }

    public StitchingProgressView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public StitchingProgressView(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
    }

    /**
     * Returns the posted task; its done flag is set and its lock notified once the layout has run.
     */
    public final LayoutTask prepareLayout(int cols, int rows, boolean rotated, Bitmap bitmap) {
        columnCount = cols;
        rowCount = rows;
        this.rotated = rotated;
        mergedBitmap = bitmap;
        LayoutTask layouttask = new LayoutTask();
        handler.post(layouttask);
        return layouttask;
    }

    public void setTileImage(Bitmap bitmap, int column, int row, boolean animate) {
        TileTask tiletask = new TileTask(bitmap, column, row, animate);
        handler.post(tiletask);
    }

    // Draws a tile into the merged bitmap, optionally fading it in first.
    final class TileTask implements Runnable {

        private Bitmap tile;
        private int column;
        private int row;
        private boolean animate;

        public TileTask(Bitmap tile, int column, int row, boolean animate) {
            super();
            this.tile = tile;
            this.column = column;
            this.row = row;
            this.animate = animate;
        }

        public final void run() {
            try {
                if (null == tile) {
                    return;
                }
                // Tile size in merged-bitmap pixels, rounded up; for example, a 400 by 300 tile at
                // scale 0.5 becomes 200 by 150.
                int tileWidth = (int) Math.ceil(tile.getWidth() * scale);
                int tileHeight = (int) Math.ceil(tile.getHeight() * scale);

                Bitmap scaledTile = Bitmap.createScaledBitmap(tile, tileWidth, tileHeight, true);

                // Grid position becomes bitmap position at the same scale, so column 800 at scale
                // 0.5 lands at x 400.
                int tileBmpX = (int) Math.ceil(column * scale);
                int tileBmpY = (int) Math.ceil(row * scale);
                // Rotates by -90 degrees, swaps the size, and maps the old y to x and the old x to
                // a distance from the bottom. With a merged bitmap 2000 high, old x 400 and a
                // rotated tile 200 high, the new y is 2000 - 400 - 200 = 1400.
                if (rotated) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(-90f, scaledTile.getWidth() / 2f, scaledTile.getHeight() / 2f);

                    scaledTile = Bitmap.createBitmap
                            (scaledTile, 0, 0, scaledTile.getWidth(), scaledTile.getHeight(), matrix, true);

                    int swap = tileWidth;
                    tileWidth = tileHeight;
                    tileHeight = swap;

                    swap = tileBmpX;
                    tileBmpX = tileBmpY;
                    tileBmpY = mergedBitmap.getHeight() - swap - scaledTile.getHeight();
                }

                if (animate) {
                    // add a temporary imageview sized to match the source tile size scaled to match final output size
                    final Bitmap tileBitmap = scaledTile;
                    // The canvas of this layout: a new layout before the fade ends has its own.
                    final Canvas tileCanvas = canvas;
                    // Positions are copied into finals for the listener, which runs after this
                    // task has returned.
                    final int tileX = tileBmpX;
                    final int tileY = tileBmpY;
                    final ImageView view = new ImageView(getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if(container != null) {
                        container.addView(view);
                    }
                    RelativeLayout.LayoutParams layoutparams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Dividing bitmap pixels by scale gives grid units, and multiplying by
                    // layoutScale gives view pixels; 200 pixels at scale 0.5 and layoutScale 0.25
                    // make a 100-pixel overlay.
                    layoutparams.width = Math.round(layoutScale * tileWidth / scale);
                    layoutparams.height = Math.round(layoutScale * tileHeight / scale);
                    layoutparams.leftMargin = Math.round(layoutScale * tileBmpX / scale);
                    layoutparams.topMargin = Math.round(layoutScale * tileBmpY / scale);
                    view.setLayoutParams(layoutparams);
                    view.setImageBitmap(scaledTile);

                    AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
                    // Fades the overlay from transparent to opaque over 500 ms, speeding up toward
                    // the end.
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
                    fadeIn.setDuration(500L);
                    fadeIn.setInterpolator(accelerateInterpolator);
                    // Once faded in, draws the tile into the merged bitmap and removes the temporary view
                    fadeIn.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The tile reaches the merged bitmap only here, so during the fade it
                            // shows only through the overlay.
                            tileCanvas.drawBitmap(tileBitmap, tileX, tileY, null);
                            imageView.setImageBitmap(mergedBitmap);
                            container.removeView(view);
                        }
                    });
                    fadeIn.start();
                } else {
                    // The image view is given the merged bitmap again so it shows the newly drawn
                    // pixels.
                    canvas.drawBitmap(scaledTile, tileBmpX, tileBmpY, null);
                    imageView.setImageBitmap(mergedBitmap);
                }
            } catch (Exception exception) {
                // Failures are logged and swallowed, so one bad tile does not stop the tasks
                // queued after it.
                exception.printStackTrace();
                Log.e("SetTileRun", exception.toString());
            }
        }
    }

    public final class LayoutTask implements Runnable {

        private boolean done;
        private Object lock;
        private StitchingProgressView view;

        public LayoutTask() {
            super();
            done = false;
            view = StitchingProgressView.this;
            lock = new Object();
            done = false;
        }


        public final void run() {
            if (container != null) {
                // Clearing the container drops the previous image view and any overlays still
                // fading in.
                container.removeAllViews();
            }
            WindowManager windowmanager = (WindowManager) AutoStitch.getInstance().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowmanager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;
            float longestScreenSide = Math.max(screenWidth, screenHeight);
            // A supplied bitmap sets the scale that fits the grid into it; otherwise the grid is
            // fitted into a square of the longest screen side. For example, a 4000 by 1000 grid on
            // a 1200 by 2000 screen gives min(0.5, 2.0) = 0.5 and a 2000 by 500 bitmap.
            if (mergedBitmap != null) {
                scale = Math.min(mergedBitmap.getWidth() / (float) columnCount,
                        mergedBitmap.getHeight() / (float) rowCount);
            } else {
                scale = Math.min(longestScreenSide / columnCount, longestScreenSide / rowCount);
            }
            scaledWidth = (int) Math.ceil(scale * columnCount);
            scaledHeight = (int) Math.ceil(scale * rowCount);
            RelativeLayout.LayoutParams layoutparams;
            float viewWidth = getMeasuredWidth();
            float viewHeight = getMeasuredHeight();
            // Before the view is measured its size reads 0, so the screen size is used instead.
            if (viewWidth == 0.0F || viewHeight == 0.0F) {
                viewWidth = screenWidth;
                viewHeight = screenHeight;
            }
            // A 1000 by 600 view and a 4000 by 1000 grid give min(0.25, 0.6) = 0.25, so the image
            // view is 1000 by 250.
            layoutScale = Math.min(viewWidth / columnCount, viewHeight / rowCount);
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (container != null) {
                container.addView(imageView);
            }
            layoutparams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutparams.width = (int) Math.ceil(layoutScale * columnCount);
            layoutparams.height = (int) Math.ceil(layoutScale * rowCount);
            imageView.setLayoutParams(layoutparams);
            if (mergedBitmap == null) {
                // A fresh bitmap starts black, so areas without tiles show dark.
                mergedBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                mergedBitmap.eraseColor(Color.BLACK);
            }
            // Canvas requires a mutable bitmap, so a caller-supplied bitmap must be mutable; all
            // tile drawing goes through this canvas.
            canvas = new Canvas(mergedBitmap);
            imageView.setImageBitmap(mergedBitmap);
            // Locks the task's own lock, not the view's, and wakes every thread waiting on it.
            synchronized (lock) {
                done = true;
                lock.notifyAll();
            }
        }
    }
}
