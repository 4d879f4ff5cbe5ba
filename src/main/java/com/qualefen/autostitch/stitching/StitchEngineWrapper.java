package com.qualefen.autostitch.stitching;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.ui.PanoramaViewer;
import com.qualefen.autostitch.ui.ShowStitchProgressRunnable;
import com.qualefen.autostitch.ui.ShowPrepareImagesRunnable;
import com.qualefen.autostitch.ui.tiledimageview.PrepareImagesView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.stitch.BlendMode;
import app.stitch.PrepareImagesFragment;
import app.stitch.StitchProgressFragment;
import app.stitch.StitchStatus;
import app.stitch.stub.StitchEngine;

/**
 * The Java side of the stitching engine: it keeps the screens the engine reports to, hands the
 * engine its input images, runs it on the stitch thread, and turns the engine's reports into the
 * viewer's steps: progress texts, the prepare grid's animations, the stitching fragment and its
 * tiles, and the geometry, crop and alignment results kept by StitchManager.
 */
public class StitchEngineWrapper implements StitchEngine.Listener {
	public static PanoramaViewer _panoramaViewer;
	public static PrepareImagesFragment _prepareImagesFragment;
	public static StitchProgressFragment _stitchProgressFragment;
	public static int _numImages;

	private static StitchEngineWrapper _instance;
	private static final Object _viewerLock = new Object();
	/**
	 * Volatile because cancelNativeStitch and setInputImage read it from threads other than the
	 * one that sets and clears it.
	 */
	private static volatile StitchEngine _engine;
	// Rendered tiles waiting for the progress fragment's TileLoadTask, in the order they were posted
	private static final ConcurrentLinkedQueue<Bitmap> _tiles = new ConcurrentLinkedQueue<Bitmap>();

	// The engine's stages and their share of the progress bar; preparing (StitchManager) has the first .1
	private static final StitchStatus[] STAGES = {StitchStatus.ST_EXTRACTING, StitchStatus.ST_ALIGNING, StitchStatus.ST_RENDERING, StitchStatus.ST_SAVING};
	/**
	 * Index i belongs to STAGES[i]. Each start is the previous start plus its weight, and the last
	 * ends at 1 (.98 + .02). For example, rendering half done gives .44 + .54 * .5 = .71.
	 */
	private static final float[] STAGE_START = {.1f, .28f, .44f, .98f};
	private static final float[] STAGE_WEIGHT = {.18f, .16f, .54f, .02f};

	private static final int SIFT_MIN_SIZE = 360;

	private StitchEngineWrapper() { }

	/**
	 * Synchronized, so first calls made at the same time create only one instance.
	 */
	public static synchronized StitchEngineWrapper getInstance() {
		if (_instance == null)
			_instance = new StitchEngineWrapper();
		return _instance;
	}

	public static void setPanoramaViewer(PanoramaViewer viewer) {
		synchronized (_viewerLock) {
			_panoramaViewer = viewer;
			// Wakes threads blocked in waitForPanoramaViewer.
			_viewerLock.notifyAll();
		}
	}

	public static boolean isViewerReady() {
		return _panoramaViewer != null;
	}

	/** Waits until a viewer is set or ms have passed. */
	public static void waitForPanoramaViewer(long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (_viewerLock) {
			long left;
			// Time left is computed again after every wake-up, so spurious wake-ups don't extend
			// the total wait. On interrupt it returns at once, and the viewer may still be null.
			while (_panoramaViewer == null && (left = end - System.currentTimeMillis()) > 0) {
				try {
					_viewerLock.wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public static int getCPUCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** Shorter side of the feature-detection copies. */
	public static int getSIFTMinSize() {
		return SIFT_MIN_SIZE;
	}

	/** The device's memory in bytes. */
	public static long getTotalMemory() {
		ActivityManager am = (ActivityManager) AutoStitch.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.totalMem;
	}

	/** Starts a new input set of n images and shows the prepare screen. */
	public void initInputImages(int n) {
		startEngine(n);
		// Up to 5 s for the viewer's activity to set itself. If none appears, the engine still
		// runs without a prepare screen.
		waitForPanoramaViewer(5000);
		PanoramaViewer viewer = _panoramaViewer;
		if (viewer != null)
			viewer.handler.post(new ShowPrepareImagesRunnable(viewer, n));
	}

	private static void startEngine(int n) {
		_engine = new StitchEngine(n);
		_numImages = n;
		// The previous stitch's tiles and fragments are dropped, so reports from this engine never
		// reach old screens.
		_tiles.clear();
		_prepareImagesFragment = null;
		_stitchProgressFragment = null;
	}

	/** Sets image index: the full-size input, or with featureCopy its feature-detection copy. */
	public static void setInputImage(Bitmap bitmap, int index, boolean featureCopy) {
		// Local copy, since _engine may be cleared meanwhile. With no engine the image is dropped.
		StitchEngine engine = _engine;
		if (engine != null)
			engine.setImage(index, bitmap, featureCopy);
	}

	/** Stitches the images set since initInputImages into outputPath; false if it failed. */
	public boolean stitchImages(int resolution, BlendMode blendMode, boolean autoExposure, boolean downsized, String outputPath) {
		StitchEngine engine = _engine;
		boolean done = engine != null && engine.stitch(resolution, blendMode.getValue(), autoExposure, outputPath, this);
		// Cleared even after a failure. setInputImage and cancelNativeStitch do nothing until an
		// engine is started again.
		_engine = null; // the inputs are not needed any more
		return done;
	}

	/** Stitches the image files at paths, reading them itself. */
	public boolean stitchImagesFromFiles(ArrayList<String> paths, int n, int resolution, BlendMode blendMode, boolean autoExposure, boolean downsized, String outputPath) {
		startEngine(n);
		StitchEngine engine = _engine;
		// Stops at the shorter of n and paths. An unreadable file leaves its slot unset and adds
		// no progress step.
		for (int i = 0; i < n && i < paths.size(); i++) {
			Bitmap image = BitmapFactory.decodeFile(paths.get(i));
			if (image == null)
				continue;
			engine.setImage(i, image, false);
			// Shorter side scaled to SIFT_MIN_SIZE, e.g. 1280x960 gives ratio 360/960 = .375 and a
			// 480x360 copy.
			float ratio = SIFT_MIN_SIZE / (float) Math.min(image.getWidth(), image.getHeight());
			engine.setImage(i, Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * ratio), Math.round(image.getHeight() * ratio), true), true);
			// Reading fills the first .1 of the bar, e.g. the second of 4 images reaches .05.
			stitchStatusUpdate(.1f * (i + 1) / n, StitchStatus.ST_PREPARING.toString());
		}
		return stitchImages(resolution, blendMode, autoExposure, false, outputPath);
	}

	public void cancelNativeStitch() {
		StitchEngine engine = _engine;
		if (engine != null)
			engine.cancel();
	}

	/** Shows progress (0 to 1) and the stage's text in the viewer. */
	public static void stitchStatusUpdate(float progress, String message) {
		PanoramaViewer viewer = _panoramaViewer;
		if (viewer != null)
			viewer.handler.post(viewer.new ProgressUpdateRunnable(progress, message));
	}

	/** The next rendered tile, for StitchProgressFragment.TileLoadTask. */
	public static Bitmap getTileBitmap() {
		// Null when the queue is empty. Tiles come out in the order tile() queued them.
		return _tiles.poll();
	}

	// The engine's reports

	@Override
	public void stage(int stage, float done) {
		// stage indexes all three arrays, so it must be 0 to 3.
		stitchStatusUpdate(STAGE_START[stage] + STAGE_WEIGHT[stage] * done, STAGES[stage].toString());
	}

	@Override
	public void extracting(int index) {
		PrepareImagesView previewer = previewer();
		// Reports for images beyond the grid's tiles are ignored.
		if (previewer != null && index < previewer.tileCount)
			previewer.handler.post(previewer.new TileScaleAnimation(index, true));
	}

	@Override
	public void featuresFound(int index, int count) {
		PrepareImagesView previewer = previewer();
		if (previewer != null && index < previewer.tileCount)
			previewer.handler.post(previewer.new TileScaleAnimation(index, false));
	}

	@Override
	public void aligned(boolean[] aligned, final int numAligned, final Rect[] frames, final int width, final int height, final boolean postRotate) {
		// aligned.length is the total number of images.
		StitchManager.getInstance().updateSourceImageInfo(aligned, aligned.length, numAligned);

		// Move the prepare tiles to their places in the panorama, or squeeze away those left out
		final PrepareImagesView previewer = previewer();
		if (previewer == null)
			return;
		final ArrayList<Bitmap> previews = _prepareImagesFragment.previews;
		final CountDownLatch shown = new CountDownLatch(1);
		previewer.handler.post(new Runnable() {
			@Override
			public void run() {
				previewer.reversed = postRotate;
				// The view has shown no grid (it was made again): lay the previews out in place
				if (previewer.tiles.size() < frames.length) {
					ArrayList<Rect> gridFrames = new ArrayList<Rect>();
					for (int i = 0; i < frames.length; i++) {
						Rect f = frames[i];
						// One missing preview stops the whole layout, and no grid is shown.
						if (previews.size() <= i || previews.get(i) == null)
							return;
						// Rotated frames swap axes. With width 1000, (left 100, top 20, right 300,
						// bottom 220) becomes (20, 700, 220, 900).
						gridFrames.add(f == null || !postRotate ? f : new Rect(f.top, width - f.right, f.bottom, width - f.left));
					}
					previewer.new PreviewGridBuilder(frames.length, postRotate ? height : width, postRotate ? width : height, gridFrames, previews).run();
					return;
				}
				// Spread first. The moves below start 400 ms later, and a null frame squeezes its
				// tile away.
				previewer.new TileSpreadLayout(postRotate ? height : width, postRotate ? width : height).run();
				for (int i = 0; i < frames.length; i++) {
					Rect f = frames[i];
					previewer.handler.postDelayed(f == null ? previewer.new TileLayoutAnimation(i, -1, -1, -1, -1)
							: previewer.new TileLayoutAnimation(i, f.top, f.left, f.bottom, f.right), 400);
				}
			}
		});
		// The engine goes on (and the viewer on to the stitching screen) once the tiles have moved
		previewer.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Counted down on the UI thread 2 s after the layout was posted. The 5 s cap lets
				// the engine go on even if that thread is stalled.
				shown.countDown();
			}
		}, 2000);
		try {
			shown.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is set again for the engine thread's caller.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void geometry(int width, int height, int blockSize, boolean postRotate) {
		StitchManager.getInstance().reportGeometry(width, height, 1, postRotate);
		PanoramaViewer viewer = _panoramaViewer;
		if (viewer == null)
			return;
		// Cleared so the wait below sees the new fragment, not the previous stitch's.
		_stitchProgressFragment = null;
		viewer.handler.post(new ShowStitchProgressRunnable(viewer, width, height, blockSize, postRotate));
		// The tiles go to the fragment's view, which the viewer makes on its own thread
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s and stops early if the viewer goes away. Tiles sent before the
		// fragment is set are dropped by tile().
		while (_stitchProgressFragment == null && _panoramaViewer != null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	public void tile(Bitmap tile, int x, int y) {
		StitchProgressFragment fragment = _stitchProgressFragment;
		if (fragment != null) {
			// Queued before the loader is posted, so each loader finds a tile waiting.
			_tiles.add(tile);
			fragment.handler.post(fragment.new TileLoader(x, y));
		}
	}

	@Override
	public void crop(int top, int left, int bottom, int right) {
		StitchManager.getInstance().reportCropRect(top, left, bottom, right);
	}

	private static PrepareImagesView previewer() {
		PrepareImagesFragment fragment = _prepareImagesFragment;
		// Null while either the fragment or its previewer is missing.
		return fragment == null ? null : fragment.previewer;
	}
}
