/*
 * Runs one panorama stitch at a time through a single shared manager, from picking the source
 * images to telling the viewer the result. stitchImages, stitchFromImageFiles and reStitch each
 * read or reuse settings and a Panorama, reset the per-stitch flags, and start a StitchThread,
 * which reads those fields as it works. That thread computes a downscale factor, prepares every
 * image in a thread pool and hands it to StitchEngineWrapper, copies the sources into app storage,
 * runs the engine and then calls stitchFinished. While the engine runs, reportGeometry must come
 * before reportCropRect, since the crop mapping reads the stored width and rotation flag.
 */
package com.qualefen.autostitch.stitching;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.ui.PanoramaViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.stitch.PanoramaSettings;
import app.stitch.Panorama;
import app.stitch.NotificationBuilder;
import app.stitch.PanoramaIndexFinder;
import app.stitch.ImageUtils;
import app.stitch.BitmapUtils;
import app.stitch.BlendMode;
import app.stitch.TaskStackBuilder;
import app.stitch.SourceImage;
import app.stitch.StitchStatus;

/**
 * Holds the per-stitch state shared by the starting methods, the background thread and the report
 * callbacks; only one instance is kept in the static field below.
 */
public class StitchManager {
	public static final String TAG = "StitchManager";
	
	// Singleton
	private static StitchManager 	 _stitchManager = null;
	/**
	 * Static and refreshed on every InitInstance call, so it is set even when the singleton
	 * already existed.
	 */
	private static StitchEngineWrapper _engineWrapper;
	
	/**
	 * Monitor for the preview handshake in prepareImages: that thread waits on it, and the flag
	 * below records whether the previews were already created.
	 */
	private static Object _previewsCreatedLock = new Object();
	private static boolean _isPreviewReady = false;

	/**
	 * A new Panorama for stitchImages and stitchFromImageFiles, an existing one for reStitch; the
	 * thread and every report callback write into it.
	 */
	private Panorama _currentPanorama; // Currently stitching panorama
	
	/**
	 * Set only by updateSourceImageInfo and used for the notification text; inside
	 * StitchThread.run the thread's own _numImages field hides this one.
	 */
	private int  _numImages;
	/**
	 * Reset to 0 by both prepareImages and saveSourceImages; pool tasks increment it under the
	 * manager's lock.
	 */
	private int  _numImagesPrepared;
	private int  _numImagesAligned;
	/**
	 * Panorama size from reportGeometry; reportCropRect uses the width to map the crop when the
	 * panorama is rotated.
	 */
	private int  _currentPanoWidth;
	private int  _currentPanoHeight;
	/**
	 * Set to true before each stitch starts; only a successful engine call in StitchThread clears
	 * it.
	 */
	private boolean _stitchFailed;
	/**
	 * Set by cancelStitch; it stops crop reporting and selects the failure path in stitchFinished.
	 */
	private boolean _stitchCancelled;
	private boolean _isReStitch;       // Currently re-stiching an existing panorama
	private boolean _doPostRotate;     // Panorama is rotated after stitching
	/**
	 * Each stitch creates a new thread and replaces this reference; isStitching and cancelStitch
	 * act only on the latest one.
	 */
	StitchThread  _stitchThread;
	
	/**
	 * Performs one stitch off the UI thread, either preparing the bitmaps itself or letting the
	 * engine read the files, and always ends by calling stitchFinished.
	 */
	class StitchThread extends Thread {
		/**
		 * Serves both as a status flag and as the cancel signal; run and every pool task in
		 * prepareImages check it between steps.
		 */
		private boolean _isRunning = false;
		public int _numImages;
		public Bitmap[] _images;
		/**
		 * When true the scale, prepare and copy steps are skipped and the engine decodes the files
		 * itself.
		 */
		public boolean _stitchFromFiles;
		ArrayList<String> _imagePaths;
		ArrayList<Integer> _imageOrientations;

		private StitchThread() { }

		/**
		 * Read by isStitching and by the early-return checks in prepareImages.
		 */
		public boolean isRunning() { return _isRunning; }
		/**
		 * Only clears the flag; running steps stop at their next check of isRunning.
		 */
		public void cancel()       { _isRunning = false; }
		@Override
		public void run() {
			_isRunning = true;
			
			// A scale of 1 keeps full size; on the file path it stays 1.
			float scale = 1;
			if (! _stitchFromFiles) {
				
				// computeScale reads _currentPanorama.options, so the settings must be in place
				// before start() is called.
				scale = computeScale(_imagePaths, _numImages);
				
				if (_isRunning) {
					try {
						// The engine is sized for the image count before prepareImages stores each
						// image by its index.
						_engineWrapper.initInputImages(_numImages);
						
						prepareImages(_imagePaths, _imageOrientations, scale);
	
						// A re-stitch already works on copies in app storage, so they are not
						// copied again.
						if (! _isReStitch) { // Re-stitching already saved source images
	
							if (_isRunning) {
								saveSourceImages(_imagePaths);
							}
						}
					} catch(Exception ex) {
						// An exception may have no message, so a null message is not logged.
						if (ex.getLocalizedMessage() != null)
							Log.e(TAG, ex.getLocalizedMessage());
						_isRunning = false; // the inputs are not ready, so the stitch fails
					}
				}

			} // ! stitchFromFiles
			PanoramaSettings settings = _currentPanorama.options;

			// After a cancel or a failed preparation the engine is never called and _stitchFailed
			// stays true from the starting method.
			if (_isRunning) {
				// The engine wrapper's static count is set before either stitch call.
				StitchEngineWrapper._numImages = _numImages;
				
				if (_stitchFromFiles) {
					// The engine receives the original paths and decodes them itself.
					_stitchFailed = ! _engineWrapper.stitchImagesFromFiles(_imagePaths, _numImages, settings.resolution, settings.blendMode, settings.autoExposure, false, _currentPanorama.panoFileName);
										
				} else {
					// The last argument tells the engine whether the prepared images were scaled
					// down, e.g. true when scale is 0.41.
					_stitchFailed = ! _engineWrapper.stitchImages(settings.resolution, settings.blendMode, settings.autoExposure, (scale < 1), _currentPanorama.panoFileName);
				}
			}

			// Reached on every path, including a cancel, so the viewer always hears how the stitch
			// ended.
			stitchFinished();
			
			// The flag is cleared only after stitchFinished, so isStitching stays true while the
			// result is being saved.
			_isRunning = false;
		}
		
	}
    
    /**
     * Private so that instances come only from InitInstance or getInstance.
     */
    private StitchManager() { }
    
    /**
     * Creates the manager the first time it is called; later calls return the same object and only
     * refresh the engine wrapper.
     */
    public static StitchManager InitInstance() {
    	if (_stitchManager == null)
    		_stitchManager = new StitchManager();
    	
    	_engineWrapper = StitchEngineWrapper.getInstance();
    	
    	return _stitchManager;
    }
    
    /**
     * Drops the shared instance; the next getInstance builds a new manager with all per-stitch
     * fields at their defaults.
     */
    public static void DestroyInstance() {
        if (_stitchManager != null)
      	  _stitchManager = null;
    }
    
    /**
     * Creates the instance on first use, so callers never get null.
     */
    public static StitchManager getInstance() {
  	  if (_stitchManager == null) {
  		  InitInstance();
  	  }

      return _stitchManager;
    }
    
    /**
     * Clears the static reference when this object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            DestroyInstance();        // clear our instance
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Accessors for the preview handshake between prepareImages and the preview fragment.
     */
    public static boolean isPreviewReady() { return _isPreviewReady; }
    public static void    setIsPreviewReady(boolean ready) { _isPreviewReady = ready; }
    public static Object  getPreviewsCreatedLock() { return _previewsCreatedLock; }

	/**
	 * Returns false and starts nothing when there are no paths or orientations, or fewer than two
	 * images; otherwise it opens the viewer, starts the thread and returns true at once, with the
	 * result arriving through stitchFinished.
	 */
	public boolean stitchImages (ArrayList<String> imagePaths, ArrayList<Integer> imageOrientations, int numImages, Context c) {
		if (imagePaths == null || imagePaths.size() <= 0 || imageOrientations.size() <= 0 || numImages < 2) { 
    		  Log.e(TAG, "Stitch Failed - No source images");
    		  return false;
    	}
    	
    	// Launch PanoramaViewer activity
		Intent panoramaIntent = new Intent(c, PanoramaViewer.class);
		// The viewer is told to animate its tiles while the stitch runs.
		panoramaIntent.putExtra("animateTiles", true);
		c.startActivity(panoramaIntent);
    	
    	// Get settings of this panorama
    	PanoramaSettings settings = new PanoramaSettings();
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    	// Quick preview is off unless set; when on, it forces resolution 2, standard blending and
    	// auto exposure and ignores the other preferences.
    	settings.dither = preferences.getBoolean("quickpreview_preference", false);

    	if (settings.dither) {
        	settings.resolution = 2;
        	settings.blendMode  = BlendMode.BLEND_STANDARD;
        	settings.autoExposure = true;
    	} else {
            // List preferences are stored as strings; the blending value indexes
            // BlendMode.values(), so "1" selects the second constant.
            settings.resolution 	= Integer.parseInt( preferences.getString("resolution_preference", "1"));
            settings.blendMode  	= BlendMode.values()[Integer.parseInt( preferences.getString("blending_preference", "1"))];
            settings.autoExposure   = preferences.getBoolean("autoexposure_preference", true);
    	}
    	Location location = null;
    	// Only the first image's location is used, and only when geotagging is on.
    	if (preferences.getBoolean("geotagging_preference", false)) {
			location = ImageUtils.store.getLocation(imagePaths.get(0));
    	}
    	
		// Stored as a field before the thread exists, because the thread reads it right away.
		_currentPanorama = new Panorama(location);
		_currentPanorama.options = settings;

		// Assume failure until the stitch thread reports a result
		_currentPanoWidth  = 0;
		// Width, height and rotation are cleared so that values from an earlier stitch are not
		// reused for the crop mapping.
		_currentPanoHeight = 0;
		_doPostRotate = false;
		_isReStitch = false;
		_stitchFailed = true;
		_stitchCancelled = false;

    	// Launch background thread to prepare the images for alignment
    	_stitchThread = new StitchThread();
    	// prepareImages pairs entry i of the paths with entry i of the orientations, so both lists
    	// must be in the same order.
    	_stitchThread._imagePaths = imagePaths;
    	_stitchThread._imageOrientations = imageOrientations;
    	_stitchThread._numImages = numImages;
    	// The thread sees every field set above because they are assigned before start().
    	_stitchThread.start();
    	
    	return true;
	}
	
	/**
	 * Turns MediaStore IDs into paths and orientations through two separate queries, then
	 * continues as the path-based overload.
	 */
	public boolean stitchImages (ArrayList<Integer> imageIds, int numImages, Context c) {
		return stitchImages(getPathsfromImageIDs(imageIds), getOrientationsfromImageIDs(imageIds), numImages, c);
		
	}
    

	/**
	 * The engine decodes the files itself here; quick preview is on unless set, and then uses
	 * resolution 1.
	 */
	public boolean stitchFromImageFiles (ArrayList<Integer> imageIds, int numImages, Context c) {
		
		// Null when fewer than two IDs are given or none match.
		ArrayList<String> sourcePaths = getPathsfromImageIDs(imageIds);
		// As in stitchImages: with fewer than two IDs, or none found, no viewer is opened
		if (sourcePaths == null) return false;

		// Launch PanoramaViewer activity
		Intent panoramaIntent = new Intent(c, PanoramaViewer.class);
		panoramaIntent.putExtra("animateTiles", true);
		c.startActivity(panoramaIntent);

		// Get settings of this panorama
    	PanoramaSettings settings = new PanoramaSettings();
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    	// Same preference keys as stitchImages, but with a different default and a lower
    	// quick-preview resolution.
    	settings.dither = preferences.getBoolean("quickpreview_preference", true);
    	
    	if (settings.dither) {
    		settings.resolution = 1;
    		settings.blendMode  = BlendMode.BLEND_STANDARD;
    		settings.autoExposure = true;
    	} else {
    		settings.resolution 	= Integer.parseInt( preferences.getString("resolution_preference", "1"));
    		settings.blendMode  	= BlendMode.values()[Integer.parseInt( preferences.getString("blending_preference", "1"))];
    		settings.autoExposure   = preferences.getBoolean("autoexposure_preference", true);
    	}
    	Location location = null;
    	if (preferences.getBoolean("geotagging_preference", false)) {
			location = ImageUtils.store.getLocation(sourcePaths.get(0));
    	}

		// A fresh Panorama receives this stitch's settings, as in stitchImages.
		_currentPanorama = new Panorama(location);
		_currentPanorama.options = settings;
		// A new stitch: nothing left over from an earlier cancelled stitch or re-stitch
		_isReStitch = false;
		_stitchFailed = true;
		_stitchCancelled = false;
		
		// Unlike stitchImages, the width, height and rotation are not reset here.
		_stitchThread = new StitchThread();
		_stitchThread._imagePaths = sourcePaths;
		_stitchThread._imageOrientations = getOrientationsfromImageIDs(imageIds);
		_stitchThread._numImages = numImages;
		// Makes run() skip computeScale, prepareImages and saveSourceImages.
		_stitchThread._stitchFromFiles = true;
		_stitchThread.start();

		return true;
    }
    
    /**
     * Returns null for a null list, fewer than two IDs, or no matching rows; otherwise the paths
     * in the order the cursor returns them.
     */
    private ArrayList<String> getPathsfromImageIDs(ArrayList<Integer> imageIds) {
    	if (imageIds == null || imageIds.size() < 2) return null;

    	// Construct a selection string 
    	// "_id = 12345 OR _id = 12345"
    	
    	String selectionString = "";
    	// For IDs 5 and 9 this builds "_id = 5 OR _id = 9 OR ", and the substring below cuts the
    	// four-character trailing " OR ".
    	for (int i=0; i < imageIds.size(); i++) {
    		selectionString += MediaStore.Images.Media._ID + " = " + imageIds.get(i) + " OR ";
    	}
    	selectionString = selectionString.substring(0, selectionString.length() - 4);
    	
    	String[] projection = {
    	   MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATA
    	};
    	
    	// Queries external images for the ID and DATA columns; only DATA, the file path, is read.
    	Cursor cur = AutoStitch.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selectionString, null, null);

    	int pathColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);      	
        int numSelected = cur.getCount();
        ArrayList<String> sourcePaths = null;
        // The list stays null when no row matched, and callers treat null as failure.
        if (numSelected > 0) {
        	sourcePaths = new ArrayList<String>();
	        for (int i=0; i < numSelected; i++) {
	        	cur.moveToPosition(i);
	        	String p = cur.getString(pathColumn);
	        	sourcePaths.add(p);
	        }
        }
        // The cursor is closed once every row has been copied.
        cur.close();
        
        return sourcePaths;
    }
    
    /**
     * Builds the same OR selection as getPathsfromImageIDs and reads one orientation per row, in
     * cursor order; returns null when no rows match.
     */
    private ArrayList<Integer> getOrientationsfromImageIDs(ArrayList<Integer> imageIds) {
    	String selectionString = null;
    	if (imageIds != null && imageIds.size()>0 ) {
	    	// Construct a selection string 
	    	// "_id = 12345 OR _id = 12345"
	    	
	    	selectionString = "";
	    	for (int i=0; i < imageIds.size(); i++) {
	    		selectionString += MediaStore.Images.Media._ID + " = " + imageIds.get(i) + " OR ";
	    	}
	    	selectionString = selectionString.substring(0, selectionString.length() - 4);
    	}
    	
    	String[] projection = { MediaStore.Images.Media.ORIENTATION };
    	
    	Cursor cur = AutoStitch.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selectionString, null, null);

    	// Orientation is in degrees; prepareImages rotates only when it is greater than zero.
    	int orientationColumn = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);      	
        int numSelected = cur.getCount();
        ArrayList<Integer> orientations = null;
        if (numSelected > 0) {
        	orientations = new ArrayList<Integer>();
	        for (int i=0; i < numSelected; i++) {
	        	cur.moveToPosition(i);
	        	orientations.add(cur.getInt(orientationColumn));
	        }
        }
        cur.close();
        
        return orientations;
    }

    
    /**
     * Stitches an existing panorama again from its saved source copies, keeping its settings but
     * turning quick preview off, and returns true as soon as the thread starts.
     */
    public boolean reStitch(Panorama panoramaToReStitch) {
    	
    	_currentPanorama = panoramaToReStitch;
    	// Stops the thread from copying the sources again and keeps stitchFinished from adding a
    	// second list entry.
    	_isReStitch = true;

		// Assume failure until the stitch thread reports a result
		_currentPanoWidth  = 0;
		_currentPanoHeight = 0;
		_doPostRotate = false;
		_stitchFailed = true;
		_stitchCancelled = false;
		
		// wait for the PanoramaViewer activity to get created
		StitchEngineWrapper.waitForPanoramaViewer(5000);

		// Animate tiles in the viewer
		if (StitchEngineWrapper.isViewerReady()) {
			// The viewer is used only when it became ready within the five-second wait.
			StitchEngineWrapper._panoramaViewer.animateTiles = true;
		}
		
		// Launch background thread to re-stitch the panorama
    	_stitchThread = new StitchThread();

    	// Use the saved source image paths from the panorama object
    	_stitchThread._imagePaths = _currentPanorama.originalsFileNames;

    	// Construct orientation array
    	ArrayList<Integer> orientations   = new ArrayList<Integer>();
		// Orientation is read from each saved file, since there are no MediaStore IDs for these
		// copies.
		for (int i =0; i < _currentPanorama.originalsFileNames.size(); i++) {
			orientations.add(BitmapUtils.getOrientation(_currentPanorama.originalsFileNames.get(i)));
		}

    	_stitchThread._imageOrientations = orientations;
    	// The image count is the number of saved copies.
    	_stitchThread._numImages = _currentPanorama.originalsFileNames.size();
		
    	// With quick preview off, computeScale takes its limit from the panorama's own resolution
    	// setting.
    	_currentPanorama.options.dither = false;
    	// Started once the settings are final, since the thread reads them in computeScale
    	_stitchThread.start();
    	
    	return true;
    }
    
    /**
     * False when no stitch was ever started or the latest thread has finished run().
     */
    public boolean isStitching() {
    	return (_stitchThread != null && _stitchThread.isRunning());
    }

    /**
     * The cancel flag is set before the engine and the thread are stopped, so stitchFinished and
     * reportCropRect already see the cancel when they run.
     */
    public void cancelStitch() {
		_stitchCancelled = true;
		_engineWrapper.cancelNativeStitch();
    	if (_stitchThread.isRunning()) 
    		_stitchThread.cancel();
    }

    /**
     * Called on the stitch thread; a stitch counts as successful only when the engine succeeded
     * and no cancel was requested.
     */
    public void stitchFinished() {
		boolean success = (! _stitchFailed && ! _stitchCancelled);
    	
		if (success) {
			if (_currentPanorama != null) {
				// The thumbnail, the info file and the MediaStore entry are written only after a
				// successful stitch.
				_currentPanorama.createThumbnail();
				_currentPanorama.writeFileInfo();
				_currentPanorama.updateMediaStore();
			}

			// A new panorama goes to index 0 of the shared list; a re-stitched one is already in
			// it.
			if (! _isReStitch) {
				// Add to global panorama collection
				AutoStitch.panoramaItems.add(0, _currentPanorama);
			}

			// Notify viewer that pano is ready
			StitchEngineWrapper.waitForPanoramaViewer(5000);
			// Waits up to five seconds for the viewer, then posts the load to its handler because
			// this code runs off the UI thread.
			if (StitchEngineWrapper.isViewerReady()) {
				PanoramaViewer viewer = StitchEngineWrapper._panoramaViewer;
				viewer.handler.post(viewer.new OnLoadRunnable());
			}

			// Create Notification
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AutoStitch.getInstance());
			// Notifications are off unless the preference is set.
			boolean showNotification = preferences.getBoolean("notification_preference", false);
			if (showNotification) {
				createNotification();
			}
			// Reports full progress with the done status.
			StitchEngineWrapper.stitchStatusUpdate( 1, StitchStatus.ST_DONE.toString());
		} else {
			// A cancelled re-stitch replaces its list entry with a new Panorama at the same
			// location; an index of -1 or one out of range leaves the list as it is.
			if (_isReStitch && _stitchCancelled) {
		    	// Replace the cancelled panorama with a new one at the same location
				int i = PanoramaIndexFinder.indexOfPanoId(_currentPanorama.panoNum);
		    	Panorama p = new Panorama(_currentPanorama.location);
		    	if (AutoStitch.panoramaItems != null && i >= 0 && i < AutoStitch.panoramaItems.size()) {
	    			AutoStitch.panoramaItems.set(i, p);
				}
			}
	
			// Unlike the success path there is no wait here; if the viewer is not ready, nothing
			// is posted.
			if (StitchEngineWrapper.isViewerReady()) {
				PanoramaViewer viewer = StitchEngineWrapper._panoramaViewer;
				viewer.handler.post(viewer.new StitchFinishedRunnable(!_stitchCancelled, _isReStitch));
			}
		}
    }	

	
	/**
	 * Builds a status-bar notification with the aligned and total image counts from
	 * updateSourceImageInfo and two thumbnails of the panorama file, 64 and 512 in size.
	 */
	private void createNotification() {
		
    	// Post a notification to the status bar
		String notificationMessage = String.format(AutoStitch.getInstance().getString(R.string.notification_message), _numImagesAligned, _numImages);

    	NotificationBuilder.Builder mBuilder =  new NotificationBuilder.Builder(AutoStitch.getInstance())
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(AutoStitch.getInstance().getString(R.string.notification_title))
		.setContentText(notificationMessage)
		.setAutoCancel(true)
		.setLargeIcon(BitmapUtils.getThumbnail(_currentPanorama.panoFileName, 64));

    	// Creates an explicit intent for an Activity in your app
    	Intent resultIntent = new Intent(AutoStitch.getInstance(), PanoramaViewer.class );
    	// The panorama number lets the viewer open this panorama, and tile animation is turned
    	// off.
    	resultIntent.putExtra("panoID", _currentPanorama.panoNum);
		resultIntent.putExtra("animateTiles", false);

		// Construct a task stack for the viewer
		TaskStackBuilder taskBuilder = TaskStackBuilder.create(AutoStitch.getInstance());

		// Adds the back stack for the Intent (but not the Intent itself)
	    taskBuilder.addParentStack(new ComponentName(taskBuilder.sourceContext, PanoramaViewer.class));

	    // Adds the Intent that starts the Activity to the top of the stack
	    taskBuilder.intents.add(resultIntent);
	    if (taskBuilder.intents.isEmpty()) {
	    	throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
	    }
	    // The first intent in the stack gets NEW_TASK, CLEAR_TASK and TASK_ON_HOME, so a tap
	    // starts a fresh task with the parent activities below the viewer.
	    Intent[] intents = taskBuilder.intents.toArray(new Intent[taskBuilder.intents.size()]);
	    intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

    	mBuilder.setContentIntent(TaskStackBuilder.IMPL.getPendingIntent(taskBuilder.sourceContext, intents));
    	
		NotificationManager mNotificationManager =
			    (NotificationManager) AutoStitch.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

		// Display the full size image as a "big picture" in the notification
		NotificationBuilder.BigPictureStyle bigPictureStyle = new NotificationBuilder.BigPictureStyle();

		bigPictureStyle.setBigPicture(BitmapUtils.getThumbnail(_currentPanorama.panoFileName, 512) );
		mBuilder.setStyle(bigPictureStyle);
		
		// Posting with ID 0 replaces any earlier notification from this code that has the same ID.
		mNotificationManager.notify(0, mBuilder.build());
	}
	
	
	/**
	 * Returns the panorama being stitched, or the last one stitched.
	 */
	public Panorama getCurrentPanorama() {
		return _currentPanorama;
	}
	
	/**
	 * Stores the size and rotation for reportCropRect; with post-rotation the optimal rect swaps
	 * the sides, so 4000x1000 becomes 0,0,1000,4000.
	 */
	public void reportGeometry(int width, int height, int doTrueShow, boolean doPostRotate)
	{
		_currentPanoWidth = width;
		_currentPanoHeight = height;
		_doPostRotate = doPostRotate;
		_currentPanorama.wasCropped = false;
		
		if (_doPostRotate)
			_currentPanorama.optimalRect = new Rect(0, 0, height, width);
		else
			_currentPanorama.optimalRect = new Rect(0, 0, width, height);		
	}
	
	/**
	 * Takes the crop in top, left, bottom, right order and converts it to a Rect; nothing is
	 * stored after a cancel.
	 */
	public void reportCropRect(int top, int left, int bottom, int right)
	{
		if (_stitchCancelled)
		{
			return;
		}
		Rect cropRect = new Rect(left, top, right, bottom);
		
		if (_doPostRotate) {

	        // Maps the crop into the rotated frame: for width 4000, left 100, top 50, right 3900,
	        // bottom 950, w is 3800 and h is 900, giving left 50, top 100, right 950, bottom 3900.
	        final Point cropOffset = new Point(cropRect.top, _currentPanoWidth - cropRect.left - cropRect.width());

			float w = cropRect.width();
			float h = cropRect.height();

			cropRect.left = cropOffset.x;
			cropRect.top  = cropOffset.y;

			cropRect.right  = cropOffset.x + (int)h;
			cropRect.bottom = cropOffset.y + (int)w;
		}
		
		_currentPanorama.cropRect = cropRect;
	}
	
	/**
	 * Records the counts for the notification and the enabled flag of each source; checklist
	 * entries past the end of originals are ignored.
	 */
	public void updateSourceImageInfo(boolean[] sourceImagesChecklist, int numImages, int numImagesAligned)
	{
		_numImages = numImages;
		_numImagesAligned = numImagesAligned;
		
		for (int i=0; i < sourceImagesChecklist.length; i++)
		{
			if (i < _currentPanorama.originals.size())
				_currentPanorama.originals.get(i).enabled = sourceImagesChecklist[i];
		}
	}
	
	/**
	 * Reads only image bounds to total the pixels of every source and returns a per-side factor
	 * that keeps the total within 2 MP times the resolution setting, or within 2 MP for quick
	 * preview.
	 */
	private float computeScale(ArrayList<String> sourcePaths, int numSelected) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inJustDecodeBounds = true;
    	
    	// Max stitching resolution in megapixels
    	float maxStitchingResolution = 2 * _currentPanorama.options.resolution;
    	if (_currentPanorama.options.dither)
		{
    		maxStitchingResolution = 2; // 2-megapixels
    	}

    	float totalPixels = 0;
		for (int i=0; i < numSelected; i++) {

			try {
				BitmapFactory.decodeFile(sourcePaths.get(i) , opts);
				
				// With inJustDecodeBounds no bitmap is allocated; only outWidth and outHeight are
				// filled.
				totalPixels += opts.outWidth * opts.outHeight;
				
	
			} catch (Exception ex) {

				ex.printStackTrace();
				android.util.Log.e("SelectPhotos", ex.toString());
	        				
				// Any decode error falls back to full size rather than stopping the stitch.
				return 1;
			}
		}

		// Scale the source images down if the panorama is too large
		float scale = 1;
		// The pixel total is divided by one million to compare against the megapixel limit. For example, 4 images of 3000x2000 give 24 MP; with
		// a 4 MP limit the scale is sqrt(4/24), about 0.41 per side.
		if (totalPixels/1000000f > maxStitchingResolution)
			scale = FloatMath.sqrt(maxStitchingResolution / (totalPixels/1000000f));	
		
		return scale;
	}
	
	private void testImageDecode(List<String> sourcePaths) {
		for (int i = 0; i < sourcePaths.size(); i++) {
			String path = sourcePaths.get(i);

			Bitmap imageBitmap;
			try {
				if (! _stitchThread.isRunning()) return;
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				imageBitmap = BitmapFactory.decodeFile(path, opts);
				imageBitmap.getWidth();
				imageBitmap.getHeight();
				
			} catch (Exception ex) {
				ex.printStackTrace();
				android.util.Log.e("prepareImages", ex.toString());				
				
				return;
			}		
			
		}
	}

	/**
	 * Uses a pool sized to the CPU count to decode, scale and rotate every image, hand a full copy
	 * and a SIFT-sized copy to the engine and show a preview, waiting first for the viewer and the
	 * preview slots.
	 */
	private void prepareImages (final List<String> sourcePaths, final List<Integer> imageOrientations, final float scale) throws InterruptedException {
		
		// Process Images in parallel
    	ExecutorService pool = Executors.newFixedThreadPool(StitchEngineWrapper.getCPUCount());

    	// Used as final inside submitted Runnables
    	final int     numImages = sourcePaths.size();
    	
    	// The counter restarts at 0 for this run's progress.
    	_numImagesPrepared = 0;
    	final int SIFTImageDim  = StitchEngineWrapper.getSIFTMinSize();

		// Each of these checks ends preparation at once when the stitch has been cancelled.
		if (! _stitchThread.isRunning()) return;
		
		// Enable keepscreenon
    	StitchEngineWrapper.waitForPanoramaViewer(5000);

    	// Keep-screen-on is enabled through the viewer's handler, only when the viewer is ready.
    	if (StitchEngineWrapper.isViewerReady()) {
    		PanoramaViewer viewer = StitchEngineWrapper._panoramaViewer;
    		viewer.handler.post(viewer.new EnableKeepScreenRunnable());
    	}

    	if (! _stitchThread.isRunning()) return;

        // The flag is cleared before the UI is asked to build the previews, so an earlier true
        // value cannot skip the wait below.
        setIsPreviewReady(false); // to be notified by fragment's setupImages method 
        StitchEngineWrapper._panoramaViewer.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				StitchEngineWrapper._prepareImagesFragment.setupImages(numImages);
			}
		});
        
        // Wait for PreviewImages Panel to finish creating preview images
        synchronized (StitchManager.getPreviewsCreatedLock()) {
          	// Waits only when the previews are not ready yet, until it is notified or five seconds
          	// pass; an interrupt just ends the wait.
          	if (! StitchManager.isPreviewReady())
          		try {
					StitchManager.getPreviewsCreatedLock().wait(5000);
				} catch (InterruptedException e) {}
        }
        
    	// Side length used for the preview thumbnails built in each task.
    	final int thumbSize      = StitchEngineWrapper._prepareImagesFragment.previewer.previewSize;

		for (int i = 0; i < numImages; i++) {
			
			// Need pointers to the source image path and orientation to distribute across the thread pool
			// References to List objects are passed as `final` arguments, but referenced elements are not
			final String imagePath  = sourcePaths.get(i);
			// The path, orientation and index are copied into final locals so that each task keeps
			// its own values.
			final int    orientation = imageOrientations.get(i);
			
    		final int    imageNum = i;

			pool.submit(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					
					Bitmap previewImage;
					
					try {
		        		 
						if (! _stitchThread.isRunning()) return;

			        	BitmapFactory.Options opts = new BitmapFactory.Options();
			        	opts.inScaled = false;
			        	// The first decode reads only the bounds needed to size the real decode.
			        	opts.inJustDecodeBounds=true;

			        	
						BitmapFactory.decodeFile(imagePath, opts);
						
						// Target size at the computed scale, e.g. 3000x2000 at 0.41 gives
						// 1230x820.
						int bmWidth  = Math.round(opts.outWidth * scale);
						int bmHeight = Math.round(opts.outHeight * scale);
						
						// The sample size lowers the decode cost; the matrix below then brings the
						// bitmap to exactly bmWidth.
						opts.inSampleSize = BitmapUtils.calcInSampleSize(opts, bmWidth, bmHeight);

						opts.inJustDecodeBounds=false;

						Bitmap inputImage = BitmapFactory.decodeFile(imagePath, opts);

						// An unreadable file throws, so the catch logs it and the task ends for
						// that image.
						if (inputImage == null)
							throw new Exception();

						// Scale the input image to panorama resolution
						float resizeRatio = bmWidth / (float)inputImage.getWidth();

						Matrix m = new Matrix();
				        m.postScale(resizeRatio, resizeRatio);

				        inputImage = Bitmap.createBitmap(inputImage, 0, 0, inputImage.getWidth(), inputImage.getHeight(), m, true);
						
						if (! _stitchThread.isRunning()) return;

				        // The rotation follows the scaling, so bmWidth and bmHeight are still in
				        // the unrotated frame.
				        if (orientation > 0) {
				        	m = new Matrix();
				    		m.postRotate(orientation);
				            inputImage = Bitmap.createBitmap(inputImage, 0, 0, inputImage.getWidth(), inputImage.getHeight(), m, true);
					    }

				        // false stores the full prepared image; the call below stores the SIFT
				        // copy with true.
				        StitchEngineWrapper.setInputImage(inputImage, imageNum, false);
						
				        // Scale the shorter side to the SIFT image size
				        resizeRatio = SIFTImageDim / (float)(inputImage.getWidth() < inputImage.getHeight() ? inputImage.getWidth() : inputImage.getHeight());
				        
				        m = new Matrix();
				        m.postScale(resizeRatio, resizeRatio);

				        StitchEngineWrapper.setInputImage(Bitmap.createBitmap(inputImage, 0, 0, inputImage.getWidth(), inputImage.getHeight(), m, true), imageNum, true);
						
						if (! _stitchThread.isRunning()) return;
						
						// Scale using a separate object
						if (inputImage.getWidth() > inputImage.getHeight()) {
							bmWidth  = thumbSize;
							bmHeight = (int) (thumbSize * inputImage.getHeight()/ (float)inputImage.getWidth());
						} else {
							bmHeight = thumbSize;
							bmWidth  = (int) (thumbSize * inputImage.getWidth()/ (float)inputImage.getHeight());
						}
				        
						// Fragment may be null
				        if (StitchEngineWrapper._prepareImagesFragment != null) {
				        	previewImage = Bitmap.createScaledBitmap(inputImage,  bmWidth, bmHeight, true);
				        	
				        	StitchEngineWrapper._prepareImagesFragment.previews.set(imageNum, previewImage);
				        	StitchEngineWrapper._prepareImagesFragment.previewer.setPreviewImage(previewImage, imageNum, true);
				        }

						// The counter is incremented from several pool threads, one at a time.
						synchronized (StitchManager.this) {
							// Counts the finished images; the lock keeps increments from separate
							// tasks from being lost.
							_numImagesPrepared++;
						}

						// Update status bar
						float progress = (float)(_numImagesPrepared+1)/numImages;
						float weight = 0;
						StitchStatus status = StitchStatus.ST_PREPARING;

						// status is set to ST_PREPARING just above, so weight comes out as 0.1.
						if (status == StitchStatus.ST_SAVING) 
							weight = .02F;
						else if (status == StitchStatus.ST_PREPARING)
							weight = .1F;
						else if (status == StitchStatus.ST_DONE)
							weight = 0;
						else if (status == StitchStatus.ST_RENDERING)
							weight = .54F;
						else if (status == StitchStatus.ST_ALIGNING)
							weight = .16F;
						else if (status == StitchStatus.ST_EXTRACTING)
							weight = .18F;
						
						// The progress is scaled by the weight before it is shown, e.g. 0.4 times
						// 0.1 gives 0.04.
						StitchEngineWrapper.stitchStatusUpdate( progress*weight,
														        	  StitchStatus.ST_PREPARING.toString());			        
					} catch (Exception ex) {
						// A failure in one task is logged and affects no other image.
						ex.printStackTrace();
						android.util.Log.e("prepareImages", ex.toString());				        
					}		
				}
			});
		}

		// shutdown lets the queued tasks finish; awaitTermination then blocks for up to three
		// minutes and returns even if tasks are still running.
		pool.shutdown();
		pool.awaitTermination(3, TimeUnit.MINUTES);

	}
	
	/**
	 * Copies each source into the app's external files directory and records the copy in the
	 * panorama; a failed copy is logged and skipped, so the next one takes its number.
	 */
	private void saveSourceImages(List<String> sourcePaths) {
		int numSelected = sourcePaths.size();
		// The counter is reset again here, after preparation.
		_numImagesPrepared = 0;

		for (int i = 0; i < numSelected; i++ ) {
			
			String path = sourcePaths.get(i);
			try {
				
				File source = new File(path);
				
				// The file number is the current count of saved copies, e.g. the third source of
				// panorama 7 becomes SavedPanorama_7_Source_2.jpg.
				int sourceNum = _currentPanorama.originalsFileNames.size();
				String outputPath = "SavedPanorama_" + _currentPanorama.panoNum + "_Source_" + sourceNum + ".jpg";
				
				File outDir = AutoStitch.getInstance().getExternalFilesDir(null);
				outputPath = new File(outDir, outputPath).getPath();
				
				File output = new File (outputPath);
				
				ImageUtils.store.copyFile(source, output);
				// The path is recorded only after the copy succeeds, and reStitch later reads this
				// list.
				_currentPanorama.originalsFileNames.add(output.getPath());
			
		        SourceImage sourceImage = new SourceImage();
		        sourceImage.enabled = true;
		        sourceImage.changed = true;
		        // The index equals the SourceImage's position in originals, which is the index
		        // updateSourceImageInfo uses for the checklist.
		        sourceImage.index = _currentPanorama.originals.size();
		        
		        _currentPanorama.originals.add(sourceImage);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				android.util.Log.e("saveSourceImages", ex.toString());				
			}
		}
	}
}
