/*
 * Shows one panorama and follows a stitch while it runs. The panorama comes either from the saved
 * index, by an ID passed in the intent, or from StitchManager's current job, and it is displayed
 * in a retained image fragment. While stitching runs, the Runnable classes update the screen: they
 * swap the prepare, progress and image fragments in one container and switch the cancel button,
 * keep-screen-on and the image options on or off. StitchEngineWrapper is given this activity in
 * onResume and null in onDestroy. Menu items open crop (an ActionMode whose callback rewrites the
 * panorama file), re-stitch settings, delete, rename and info.
 */
package com.qualefen.autostitch.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.AutoStitchMain;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchEngineWrapper;
import com.qualefen.autostitch.stitching.StitchManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import app.stitch.PanoramaSettings;
import app.stitch.Panorama;
import app.stitch.PanoramaIndexFinder;
import app.stitch.ImageUtils;
import app.stitch.StitchProgressFragment;
import app.stitch.BlendMode;
import app.stitch.PrepareImagesFragment;
import app.stitch.InfoDialogFragment;
import app.stitch.ReStitchDialogFragment;
import app.stitch.SceneNode;
import app.stitch.PanoramaImageFragment;
import app.stitch.AnalyticsTracker;
import app.stitch.AnalyticsEvent;
import app.stitch.PanoramaGLView;

/**
 * Implements SettingsListener so the re-stitch dialog can hand back the chosen settings through
 * onSettingsChanged.
 */
public class PanoramaViewer extends Activity implements ReStitchDialogFragment.SettingsListener {
	//UI members 
	ProgressBar progressBar;
	TextView progressText;
	/**
	 * Set only from Jelly Bean on, in onCreateOptionsMenu; below that the share item is removed
	 * and this stays null.
	 */
	private ShareActionProvider shareActionProvider;
	/**
	 * Kept from onCreateOptionsMenu so the enable and disable helpers can change items later; null
	 * until the menu is first built.
	 */
	private Menu menu;
	/**
	 * Set while the stitch_cancel layout is the action bar's custom view; resetActionBar clears
	 * it.
	 */
	private Button stitchCancelButton;
	/**
	 * The container every fragment is swapped into; its keep-screen-on flag is saved and restored
	 * with the instance state.
	 */
	RelativeLayout viewerLayout;
	
	//Crop members
	private ActionMode cropActionMode;
	/**
	 * True from onCreateActionMode until onDestroyActionMode; it is saved so a recreated activity
	 * starts the crop mode again.
	 */
	private boolean cropInProgress = false;
	
	//Image members
	private Panorama panorama;
	private boolean panoWasLoaded; //Flag for whether pano was loaded by its ID or from StitchManager
	/**
	 * -1 when the intent carried no panoID; it is only used for lookups when panoWasLoaded is
	 * true.
	 */
	private int loadedPanoID;

	//Callbacks
	private ActionMode.Callback cropCallback = new ActionMode.Callback () {
		// Once the panorama has been cropped, the menu without the auto item is used, so auto crop
		// is offered only on an uncropped image.
		public boolean onCreateActionMode(ActionMode mode, Menu menu){
			MenuInflater inflater = mode.getMenuInflater();
			if(panorama.wasCropped)
				inflater.inflate(R.menu.crop_options_noauto, menu);
			else
				inflater.inflate(R.menu.crop_options, menu);
			cropInProgress = true;
			return true;
		}
		// Returning false tells the framework the menu was not changed.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if(id == R.id.menu_crop_cancel){
				mode.finish();
				return true;
			}
			else if(id == R.id.menu_crop_auto){
				// Auto crop only moves the overlay rectangle; nothing is written to disk until the
				// crop item is chosen.
				PanoramaImageFragment fragment = panoFragment;
				//Move the crop rectangle to the automatic crop, in coordinates relative to the image size
				if(fragment.autoCropRect != null){
					// Divides each pixel edge by the image size. For example, a left edge of 200
					// in a 4000 wide image gives 0.05.
					RectF relativeRect = new RectF((float)fragment.autoCropRect.left / fragment.imageWidth, (float)fragment.autoCropRect.top / fragment.imageHeight,
							(float)fragment.autoCropRect.right / fragment.imageWidth, (float)fragment.autoCropRect.bottom / fragment.imageHeight);
					// set copies the values into the overlay's own rectangle; the render below is
					// requested only when the overlay already has a view.
					fragment.cropOverlay.cropRect.set(relativeRect);
					PanoramaGLView glView = fragment.cropOverlay.view;
					if(glView != null)
						glView.requestRender();
				}
				return true;
			}
			else if(id == R.id.menu_crop_crop){
				Panorama pano = panorama;
				PanoramaImageFragment fragment = panoFragment;
				Rect cropRect;
				//The first flag bit marks the crop overlay as hidden
				if((fragment.cropOverlay.flags & SceneNode.FLAG_HIDDEN) != 0)
					cropRect = null;
				else{
					RectF relativeRect = fragment.cropOverlay.cropRect;
					// Turns the 0..1 crop fractions back into pixels, rounding to the nearest pixel
					// so float error does not lose one. For example, 0.05 of 4000 gives 200.
					cropRect = new Rect(Math.round(relativeRect.left * fragment.imageWidth), Math.round(relativeRect.top * fragment.imageHeight),
							Math.round(relativeRect.right * fragment.imageWidth), Math.round(relativeRect.bottom * fragment.imageHeight));
				}
				if(cropRect == null){ //No crop rectangle shown, so the image stays as it is
					mode.finish();
					return true;
				}
				// Decodes only the chosen region and then replaces the file under the same name,
				// so the crop is written over the stored panorama.
				Bitmap croppedBitmap = pano.decodeRegion(cropRect);
				ImageUtils.store.delete(pano.panoFileName);
				ImageUtils.store.save(pano.panoFileName, croppedBitmap);
				// The cropped image now fills the whole file, so the rectangle starts at the
				// origin. A 3600 by 1200 crop gives (0,0,3600,1200).
				pano.cropRect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
				pano.wasCropped = true;
				// The thumbnail, info file and media store are updated only after the new file is
				// saved, so each of them is based on the cropped image.
				pano.createThumbnail();
				pano.writeFileInfo();
				pano.updateMediaStore();
				mode.finish();
				return true;
			}
			// Other items are not handled here.
			return false;
		}
		
		// Runs on every way out of the crop mode (cancel, crop or Back) and resets the state the
		// crop menu item set up.
		public void onDestroyActionMode(ActionMode mode) {
			cropActionMode = null;
			cropInProgress = false;
			PanoramaImageFragment fragment = panoFragment;
			fragment.cropping = false;
			
			//Hide the crop overlay and remove it from the scene
			SceneNode overlay = fragment.cropOverlay;
			// Hides the overlay only if it is still shown, and tells it about the flag change
			// before redrawing.
			if((overlay.flags & SceneNode.FLAG_HIDDEN) == 0){
				overlay.flags |= SceneNode.FLAG_HIDDEN;
				overlay.onFlagsChanged(SceneNode.FLAG_HIDDEN);
				PanoramaGLView glView = overlay.view;
				if(glView != null)
					glView.requestRender();
			}
			SceneNode root = fragment.rootNode;
			PanoramaImageFragment.CropOverlay cropOverlay = fragment.cropOverlay;
			// remove returns false when the overlay was not in the scene; onChildRemoved is called
			// only when it was removed.
			if(root.children != null && root.children.remove(cropOverlay))
				root.onChildRemoved(cropOverlay);
			
			// Redraws the image once the overlay is gone or the file has been replaced.
			if(panorama != null)
				panoFragment.renderer.refresh();
		}		
	};

	/**
	 * All three fragments share viewerLayout. onCreate finds them again by tag after recreation,
	 * and the Show runnables and showImageViewer replace one with another.
	 */
	PanoramaImageFragment panoFragment;
	PrepareImagesFragment prepareFragment;
	StitchProgressFragment stitchingFragment;
	public boolean animateTiles; //Whether the tiles should be animated when they are added
	
	/**
	 * Created in onCreate on the main thread; the delete confirmation posts its work here.
	 */
	public Handler handler;
	
	/**
	 * Guards the enable and disable helpers so each one acts only on a real change. It is set true
	 * in onCreate, so the first disable call does the work and a first enable call does nothing.
	 */
	private boolean menuEnabled;

	
	/**
	 * Fragments are looked up first. If any exists, the activity is being recreated and
	 * onRestoreInstanceState picks the panorama. Otherwise the panorama comes from the intent's
	 * panoID or, without one, from StitchManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panorama_viewer);
		
		// Set up the action bar.
		// Show the Up button in the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		viewerLayout = this.findViewById(R.id.pano_viewer_relative);
		progressText = this.findViewById(R.id.pano_viewer_progText);
		progressBar = this.findViewById(R.id.pano_viewer_progBar);
		handler = new Handler();
		
		//Load fragments
		FragmentManager fm = getFragmentManager();
		// The fragment manager keeps fragments across recreation, so finding any of these by tag
		// means this is not a first start.
		panoFragment = (PanoramaImageFragment) fm.findFragmentByTag("panoFragment");
		prepareFragment = (PrepareImagesFragment) fm.findFragmentByTag("prepareFragment");
		stitchingFragment = (StitchProgressFragment) fm.findFragmentByTag("stitchingFragment");
		
		//Force custom action bar on 4.0 devices
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			// Below Jelly Bean the title is drawn by the custom action_bar_top view, and
			// setActionBarTitle writes into that view.
			actionBar.setCustomView(R.layout.action_bar_top);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		
		//Load panoramas from file if we haven't already
		if(!PanoramaIndexFinder.loaded)
			PanoramaIndexFinder.loadFromDisk();
		
		//Check if the image viewer is already loaded or we're already stitching
		if(stitchingFragment != null || prepareFragment != null || panoFragment != null){
			//Set progressbar
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		else{ //Nothing is loaded yet
			//Initialization parameters
			animateTiles = getIntent().getBooleanExtra("animateTiles", true);

			//Check where we got the image from
			loadedPanoID = getIntent().getIntExtra("panoID", -1);
			// -1 is the default when the intent has no panoID; in that case the panorama being
			// stitched is shown.
			if(loadedPanoID != -1){ //We were passed a panorama

				//Load it
				panorama = PanoramaIndexFinder.getPano(PanoramaIndexFinder.indexOfPanoId(loadedPanoID));
				// When the ID is not found, the main screen is started; loadPanorama below does
				// nothing for a null panorama.
				if(panorama == null){
					Log.e("PanoramaViewer", "Could not load pano with ID: " + loadedPanoID);
					
					//Return to the main screen
					Intent returnIntent = new Intent(this, com.qualefen.autostitch.AutoStitchMain.class);
					returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(returnIntent);
				}
				panoWasLoaded = true;
				loadPanorama();
			}
			else{ //We load it from the StitchManager
				// No fragment is created on this path. The image fragment appears only when
				// loadPanorama runs, as it does from OnLoadRunnable or StitchFinishedRunnable.
				panorama = StitchManager.getInstance().getCurrentPanorama();
				panoWasLoaded = false;	
			}	
		}
		
		menuEnabled = true;
		
		// The tracker is created lazily; the same null check comes before every tracking call in
		// this class.
		if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
		AnalyticsTracker.instance.register(this);
	}
	
	//onclick for the panorama title
	public void PanoTitleClicked(View v){
		// Acts like Back, so a running stitch is cancelled here as well.
		onBackPressed();
	}
	
	public void ShareButtonClicked(View v){
		// When there is no panorama, the intent still opens the chooser, only without a stream or
		// caption.
		Intent shareIntent = createShareIntent();
		if(shareIntent != null)
			startActivity(Intent.createChooser(shareIntent, "Choose External App"));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Raises the progress views above any fragment view added to the container since.
		progressBar.bringToFront();
		progressText.bringToFront();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		//We do this so that the engine does not hold a reference to this activity any longer
		StitchEngineWrapper.setPanoramaViewer(null);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//Tell the stitch engine wrapper to listen for changes in this class (like completion)
		StitchEngineWrapper.setPanoramaViewer(this);
	}
	@Override
	public void onBackPressed(){
		//Cancel stitch if needed
		if(StitchManager.getInstance().isStitching()){
			Toast toast = Toast.makeText(this, R.string.stitch_cancelled, Toast.LENGTH_SHORT);
			toast.show();
			StitchManager.getInstance().cancelStitch();
		}
		super.onBackPressed();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.activity_panorama_viewer, menu);
		this.menu = menu;
		//The share action provider is only used from 4.1 on
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			MenuItem shareItem = menu.findItem(R.id.menu_pano_share);
			shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
			// This intent is swapped for an empty one while stitching and restored by
			// enableOptionsMenu.
			shareActionProvider.setShareIntent(createShareIntent());
		}else
			menu.removeItem(R.id.menu_pano_share);
		
		// The menu is rebuilt after every invalidateOptionsMenu, so this brings the action bar and
		// menu back in line with the current stitch state each time.
		if(StitchManager.getInstance().isStitching()){
			this.showStitchCancelButton();
			this.disableOptionsMenu();
		}
		else{
			this.resetActionBar();
			this.enableOptionsMenu();
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Each branch first logs a ui_action event and then acts. The crop branch falls through to
		// the super call; the other branches return true.
		int id = item.getItemId();
		
		// This ID represents the Home or Up button; it returns to the main screen.
		if(id == android.R.id.home){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "homeOption" );
			tracker.track(new HashMap(event.params));
		    
			Intent returnIntent = new Intent(this, com.qualefen.autostitch.AutoStitchMain.class);
			// With CLEAR_TOP, an existing main screen in the task is brought forward and the
			// activities above it are closed, instead of a new one being stacked on top.
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(returnIntent);
			return true;
		}
		else if(id == R.id.menu_pano_settings){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "settingsOption" );
			tracker.track(new HashMap(event.params));
		    
			//show re-stitch dialog
			ReStitchDialogFragment reStitchFragment = new ReStitchDialogFragment();
			Bundle args = new Bundle();
			PanoramaSettings settings = panorama.options;
			
			args.putBoolean("autoexposure", settings.autoExposure);
			args.putInt("resolution", settings.resolution);
			
			// Maps multiband to 2, standard to 1 and any other mode to 0; onSettingsChanged
			// compares settings using the same mapping.
			int blendingInt = (settings.blendMode == BlendMode.BLEND_MULTIBAND) ? 2 
					: (settings.blendMode == BlendMode.BLEND_STANDARD) ? 1 : 0;
			args.putInt("blending", blendingInt);

			reStitchFragment.setArguments(args);
            reStitchFragment.show(getFragmentManager(), "ReStitchFragment");
            return true;
		}
		else if(id == R.id.menu_pano_crop){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "cropOption" );
			tracker.track(new HashMap(event.params));
		    
			// Crop is offered only once the image fragment exists.
			if(panoFragment != null){
				//Start from the previous crop rectangle, or from the whole image if there is none
				Rect prevCroppedRect = panorama.cropRect;
				Rect origRect = panorama.optimalRect;
				boolean hadPreviousCrop = panorama.wasCropped;
				
				// Starting the mode sets cropInProgress through onCreateActionMode; the rectangle
				// is then placed on the image fragment.
				cropActionMode = this.startActionMode(cropCallback);
				
				if(hadPreviousCrop)
					panoFragment.setCropRect(prevCroppedRect);
				else
					panoFragment.setCropRect(origRect);
			}
		}
		else if(id == R.id.menu_pano_delete){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "deleteOption" );
			tracker.track(new HashMap(event.params));
		    
			//Show dialog to delete image
			AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
			deleteBuilder.setTitle(R.string.delete_dialog_title);
			deleteBuilder.setMessage(R.string.delete_dialog_message);
			deleteBuilder.setIcon(R.drawable.stat_sys_warning);
			deleteBuilder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					DeleteRunnable deleteRunnable = new DeleteRunnable();
					// Deletion is posted to the handler rather than run inside the click callback,
					// so it runs after the click has returned.
					handler.post(deleteRunnable);
				}
			});
			deleteBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               //Do nothing
	           }
	       });
			AlertDialog deleteDialog = deleteBuilder.create();
			deleteDialog.show();
			return true;
		}
		else if(id == R.id.menu_pano_rename){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "renameOption" );
			tracker.track(new HashMap(event.params));
		    
			//Show dialog to rename image
			AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
			renameBuilder.setTitle(R.string.rename_title);
			final EditText editText = new EditText(this);
			editText.setText(panorama.displayName);
			renameBuilder.setView(editText);
			renameBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// The text is stored as typed, including an empty name.
					String newName = editText.getText().toString();
					panorama.displayName = newName;
					panorama.writeFileInfo();
					// Rebuilding the menu calls resetActionBar when no stitch is running, and that
					// writes the new name into the title.
					invalidateOptionsMenu();
				}
			});
			renameBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               //Do nothing
	           }
	       });
			AlertDialog renameDialog = renameBuilder.create();
			renameDialog.show();
			return true;
		}
		else if(id == R.id.menu_pano_info){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "infoOption" );
			tracker.track(new HashMap(event.params));
		    
			//Show info
			InfoDialogFragment infoFragment= new InfoDialogFragment();
            Bundle args = new Bundle();
            // Passes panoNum under the panoID key; it is the same number that indexOfPanoId is
            // given elsewhere in this class.
            args.putInt("panoID", panorama.panoNum);
            infoFragment.setArguments(args);
            infoFragment.show(getFragmentManager(), "InfoFragment");
            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle out){
		out.putString("title", (String)getActionBar().getTitle());
		
		out.putBoolean("animate", animateTiles);
		
		out.putInt("progressPosition", progressBar.getProgress());
		out.putInt("progressBarVisibility", progressBar.getVisibility());
		
		// The keys are spelled progessText and progressTextVisiblity here and in
		// onRestoreInstanceState; both places must match.
		out.putString("progessText", progressText.getText().toString());
		out.putInt("progressTextVisiblity", progressText.getVisibility());
		
		out.putInt("loadedPanoID", loadedPanoID);
		out.putBoolean("panoWasLoaded", panoWasLoaded);
		out.putBoolean("cropInProgress", cropInProgress);
		
		out.putBoolean("keepScreenOn", viewerLayout.getKeepScreenOn());
		
		super.onSaveInstanceState(out);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle in){		
		setActionBarTitle(in.getString("title"));
		animateTiles = in.getBoolean("animate");
		
		progressBar.setProgress(in.getInt("progressPosition"));
		progressBar.setVisibility(in.getInt("progressBarVisibility"));
		
		progressText.setText(in.getString("progessText"));
		progressText.setVisibility(in.getInt("progressTextVisiblity"));
		
		cropInProgress = in.getBoolean("cropInProgress");
		viewerLayout.setKeepScreenOn(in.getBoolean("keepScreenOn"));
		
		loadedPanoID = in.getInt("loadedPanoID");
		panoWasLoaded = in.getBoolean("panoWasLoaded");
		if(panoWasLoaded)
			panorama = PanoramaIndexFinder.getPano(PanoramaIndexFinder.indexOfPanoId(loadedPanoID));
		else
			panorama = StitchManager.getInstance().getCurrentPanorama();
		
		if(panorama != null && panoFragment != null){
			// The dither option marks a preview, and the image fragment is told about it.
			boolean preview = panorama.options.dither;
			panoFragment.preview = preview;
			if(preview){
				panoFragment.setPreviewMode(false);
			}
		}
		
		if(cropInProgress){
			// Restarts the crop mode; its onCreateActionMode sets cropInProgress again.
			cropActionMode = this.startActionMode(cropCallback);
		}	
		
		super.onRestoreInstanceState(in);
	}
	 
	
	private Intent createShareIntent(){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		if(panorama != null){
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( new File(panorama.panoFileName)));
			shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_caption));
		}
		return shareIntent;
	}
	
	/**
	 * Deletes the panorama's files and returns to the main screen; it is posted from the delete
	 * dialog.
	 */
	class DeleteRunnable implements Runnable{
		private PanoramaViewer viewer;
		
		public DeleteRunnable(){
			this.viewer = PanoramaViewer.this;
		}
		
		@Override
		public void run() {
			viewer.panorama.deleteFiles();
			
			Intent returnIntent = new Intent(viewer, com.qualefen.autostitch.AutoStitchMain.class);
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewer.startActivity(returnIntent);
		}
	}
	
	/**
	 * Puts the screen into stitching mode: cancel button in the action bar, image options off and
	 * the screen kept on. OnLoadRunnable and StitchFinishedRunnable undo each of these.
	 */
	public class EnableKeepScreenRunnable implements Runnable{
		private PanoramaViewer viewer;
		
		public EnableKeepScreenRunnable(){
			this.viewer = PanoramaViewer.this;
		}
		
		@Override
		public void run() {
			viewer.showStitchCancelButton();
			viewer.disableOptionsMenu();
			viewer.viewerLayout.setKeepScreenOn(true);
		}
	}
	
	/**
	 * Shows a progress fraction and a message. Progress is read as 0..1, and a value of 1 or more
	 * hides the bar after drawing it full.
	 */
	public class ProgressUpdateRunnable implements Runnable
	{
		private float progress;
		private String message;
		private PanoramaViewer viewer;
		
		public ProgressUpdateRunnable(float progress, String message)
		{
			this.progress=progress;
			this.message=message;
			this.viewer = PanoramaViewer.this;
		}
		public void run()
		{
			try
			{
				// Below 1, both views are made visible again in case an earlier completed update
				// hid the bar.
				if(progress<1)
				{
					if(viewer.progressBar.getVisibility() != ProgressBar.VISIBLE)
					{
						viewer.progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					if(viewer.progressText.getVisibility() != ProgressBar.VISIBLE){
						viewer.progressText.setVisibility(ProgressBar.VISIBLE);
					}
				}
				
				viewer.progressText.setText(message);			
				int max = viewer.progressBar.getMax();
				// Scales the fraction to the bar's maximum. For example, 0.25 with a maximum of
				// 100 gives 25; values above 1 exceed the maximum, which the bar clamps.
				int barProgress = (int)(progress * max);
				viewer.progressBar.setProgress(barProgress);
				
				// At completion only the bar is hidden; the message stays visible.
				if(progress>=1 && viewer.progressBar.getVisibility()!=ProgressBar.INVISIBLE)
				{
					viewer.progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
			}
			catch(Exception e)
			{
				//Progress updates are best effort
			}
			
		}
		
	}
	
	/**
	 * Swaps in a new image fragment for the panorama file, hides the progress views and sets the
	 * title, adding the preview suffix when dither is set. Does nothing without a panorama.
	 */
	public void loadPanorama(){
		if(panorama != null){
			//Analytics
			if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
			AnalyticsTracker tracker = AnalyticsTracker.instance;
			AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "loadPano" );
			tracker.track(new HashMap(event.params));
		    
			showImageViewer(panorama.panoFileName);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			progressText.setVisibility(TextView.INVISIBLE);
			if(panorama.options.dither)
				setActionBarTitle(panorama.displayName + this.getString(R.string.preview));
			else
				setActionBarTitle(panorama.displayName);
			// panoFragment was just assigned by showImageViewer, so it is not null here.
			panoFragment.preview = panorama.options.dither;
		}
	}
	 
	/**
	 * From Jelly Bean on, the normal title is set. Below that, the text view in the custom action
	 * bar is set, and nothing happens if that view is missing.
	 */
	private void setActionBarTitle(String title){
		ActionBar bar = this.getActionBar();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			bar.setTitle(title);
		}
		else
		{
			if(getActionBar().getCustomView() != null){
				View root =  getActionBar().getCustomView();
				View titleText = root.findViewById(R.id.pano_title_text);
				if(titleText != null){
					((TextView)titleText).setText(title);
				}
				
			}
		}
	}
	
	private void disableOptionsMenu(){
		// Does nothing before the menu is built or when it is already disabled, so repeated calls
		// during a stitch are harmless.
		if(menu != null && menuEnabled){
			//Disable image management options
			menu.findItem(R.id.menu_pano_crop).setEnabled(false);
			menu.findItem(R.id.menu_pano_delete).setEnabled(false);
			menu.findItem(R.id.menu_pano_settings).setEnabled(false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// An empty intent leaves the share provider with no image to send while stitching.
				shareActionProvider.setShareIntent(new Intent());
			}
			super.onPrepareOptionsMenu(menu);
			
			menuEnabled = false;
		}
	}
	
	/**
	 * Mirrors disableOptionsMenu and gives the share provider an intent for the current panorama
	 * again.
	 */
	private void enableOptionsMenu(){
		if(menu != null && !menuEnabled){
			//enable image management options
			menu.findItem(R.id.menu_pano_crop).setEnabled(true);
			menu.findItem(R.id.menu_pano_delete).setEnabled(true);
			menu.findItem(R.id.menu_pano_settings).setEnabled(true);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				shareActionProvider.setShareIntent(createShareIntent());
			}
			
			super.onPrepareOptionsMenu(menu);
			menuEnabled = true;
		}
	}
	
	private void showStitchCancelButton(){
		// Replaces the whole action bar, title and Up included, with the stitch_cancel layout; its
		// button cancels the same way Back does.
		this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getActionBar().setCustomView(R.layout.stitch_cancel);
		// This must follow setCustomView, since the button is looked up in the newly inflated
		// view.
		stitchCancelButton = this.getActionBar().getCustomView().findViewById(R.id.stitch_cancel_button);
				
		//Set click listener
		stitchCancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast toast = Toast.makeText(PanoramaViewer.this, R.string.stitch_cancelled, Toast.LENGTH_SHORT);
				toast.show();
				StitchManager.getInstance().cancelStitch();
			}
		});
	}
	
	/**
	 * Undoes showStitchCancelButton with the same version split as onCreate, then rewrites the
	 * title with the preview suffix when dither is set.
	 */
	private void resetActionBar(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			getActionBar().setCustomView(null);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
		else
		{
			getActionBar().setCustomView(R.layout.action_bar_top);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		stitchCancelButton = null;
		if(panorama != null){
			if(panorama.options.dither)
				setActionBarTitle(panorama.displayName + this.getString(R.string.preview));
			else
				setActionBarTitle(panorama.displayName);
		}
	}
	
	/**
	 * Replaces whatever is in the container with a new retained image fragment for filePath;
	 * commitAllowingStateLoss lets this run even after the state has been saved.
	 */
	private void showImageViewer(String filePath){
		//Analytics
		if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
		AnalyticsTracker tracker = AnalyticsTracker.instance;
		AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "loadImageViewer" );
		tracker.track(new HashMap(event.params));
	    
		
		panoFragment = new PanoramaImageFragment();
		panoFragment.setRetainInstance(true);
    	Bundle args = new Bundle();
		args.putString("filePath", filePath);
		panoFragment.setArguments(args);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction panoTransaction = fm.beginTransaction();
		StitchProgressFragment stitchProgress = (StitchProgressFragment) getFragmentManager().findFragmentByTag("stitchingFragment");
		// If we have a stitch progress from before, have it go away on retain
		if(stitchProgress != null){
        	panoTransaction.setCustomAnimations(R.anim.pause_in, R.anim.pause_out );
			// Clearing the retain flag lets the replaced progress fragment be dropped at the next
			// recreation instead of kept.
			stitchProgress.setRetainInstance(false);
		}
		panoTransaction.replace(R.id.pano_viewer_relative, panoFragment, "panoFragment");
		panoTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * Ends a stitch that produced a panorama: shows it, restores the normal bar and menu, then
	 * handles the first-time and review prompts stored in PanoPrefsFile.
	 */
	public class OnLoadRunnable implements Runnable{
		private PanoramaViewer viewer;
		
		public OnLoadRunnable(){
			this.viewer = PanoramaViewer.this;
		}
		
		@Override
		public void run() {
			viewer.viewerLayout.setKeepScreenOn(false);
			viewer.loadPanorama();
			viewer.resetActionBar();
			viewer.enableOptionsMenu();
			
			//Warn user the first time
			SharedPreferences prefs = viewer.getSharedPreferences("PanoPrefsFile", Context.MODE_PRIVATE);
			// The default of true shows the dialog once; the flag is set to false before the
			// dialog is shown.
			if(prefs.getBoolean("ShowSavedPanoDialog", true)){
				AlertDialog.Builder loadBuilder = new AlertDialog.Builder(viewer);
				loadBuilder.setTitle(R.string.savedpano_title);
				loadBuilder.setMessage(R.string.savedpano_text);
				loadBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						//Do nothing
					}
				});
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ShowSavedPanoDialog", false);
				editor.commit();
				
				AlertDialog loadDialog = loadBuilder.create();
				loadDialog.show();
			}
			
			//Show review dialog if enough saved panoramas have been shown
			int savedImages = prefs.getInt("numSuccessfulStitches", 0) + 1; //Also count this one
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("numSuccessfulStitches", savedImages);
			editor.commit();
			
			// From the fifteenth count on, the dialog can appear on every load until No or Rate
			// clears ShowReviewDialog; Later only holds it back for a week.
			if(savedImages >= 15){
				boolean showReviewDialog = true;
				
				// Same preferences file as prefs above.
				SharedPreferences reviewPrefs = viewer.getSharedPreferences("PanoPrefsFile", Context.MODE_PRIVATE);
				showReviewDialog = reviewPrefs.getBoolean("ShowReviewDialog", true);
				
				long reminderDate = reviewPrefs.getLong("ReviewReminderDate", 0);
				// For example, Later chosen three days ago leaves the difference below
				// WEEK_IN_MILLIS, so the dialog stays hidden; a reminder date of 0 means Later was
				// never chosen.
				long currentDate = new Date().getTime();
				
				//Make sure reminder date is at least one week later
				if(showReviewDialog && reminderDate != 0 && currentDate - reminderDate < DateUtils.WEEK_IN_MILLIS)
					showReviewDialog = false;
				
				if(showReviewDialog){
					AlertDialog.Builder reviewBuilder = new AlertDialog.Builder(viewer);
					reviewBuilder.setTitle(R.string.review_title);
					reviewBuilder.setMessage(R.string.review_message);
					
					// Each listener gets the same preferences, so its choice is read back here on
					// the next load.
					reviewBuilder.setPositiveButton(R.string.review_title, new ReviewRateListener(viewer, reviewPrefs));
		
					reviewBuilder.setNegativeButton(R.string.review_no, new ReviewNoListener(viewer, reviewPrefs));
					
					reviewBuilder.setNeutralButton(R.string.review_later, new ReviewLaterListener(viewer, reviewPrefs));
					
					AlertDialog reviewDialog = reviewBuilder.create();
					reviewDialog.show();
				}
			}
		}
	}
	
	/**
	 * Ends stitching mode and takes one of three outcomes: an alignment failure dialog, reloading
	 * a saved panorama, or going back to the main screen.
	 */
	public class StitchFinishedRunnable implements Runnable{
		private boolean alignmentFailed;
		private boolean reloadPanorama;
		public StitchFinishedRunnable(boolean alignmentFailed, boolean reloadPanorama){
			this.alignmentFailed = alignmentFailed;
			this.reloadPanorama = reloadPanorama;
		}
		
		@Override
		public void run() {
			viewerLayout.setKeepScreenOn(false);
			resetActionBar();
			enableOptionsMenu();
			
			if(alignmentFailed){
				//Show a dialog warning users that the images could not be aligned
				AlertDialog.Builder builder = new AlertDialog.Builder(getViewer());
					builder.setMessage(R.string.stitch_failed).setTitle(R.string.stitch_failed_align);
					
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
							//Return to main screen
							Intent returnIntent = new Intent(getViewer(), com.qualefen.autostitch.AutoStitchMain.class);
							returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getViewer().startActivity(returnIntent);
					}
				});
				
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			else if(reloadPanorama){ //Showing a saved panorama, refresh
				//Load it anew from Panorama index
				panorama = PanoramaIndexFinder.getPano(PanoramaIndexFinder.indexOfPanoId(panorama.panoNum));
				loadPanorama();
			}
			else{ //Return to main screen
				Intent returnIntent = new Intent(getViewer(), com.qualefen.autostitch.AutoStitchMain.class);
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getViewer().startActivity(returnIntent);
			}
		}

		/**
		 * Gives the anonymous click listener access to the enclosing activity.
		 */
		final PanoramaViewer getViewer() {
			return PanoramaViewer.this;
		}
	}


	//When the settings change, re-create the panorama from the raw images
	@Override
	public void onSettingsChanged(PanoramaSettings newSettings) {
		PanoramaSettings currentSettings = panorama.options;
		int currentBlend = (currentSettings.blendMode == BlendMode.BLEND_MULTIBAND) ? 2 
				: (currentSettings.blendMode == BlendMode.BLEND_STANDARD) ? 1 : 0;
		int newBlend = (newSettings.blendMode == BlendMode.BLEND_MULTIBAND) ? 2 
				: (newSettings.blendMode == BlendMode.BLEND_STANDARD) ? 1 : 0;
		
		//If we didn't actually make any changes, don't restitch / reset the crop rectangles
		if(currentSettings.autoExposure == newSettings.autoExposure &&
				currentSettings.resolution == newSettings.resolution &&
				currentBlend == newBlend){
			return;
		}
		
		//Analytics
		if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
		AnalyticsTracker tracker = AnalyticsTracker.instance;
		AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "RestitchFromSettingsMenu" );
		tracker.track(new HashMap(event.params));
	    
		panorama.options = newSettings;
		// The panorama carries the new settings into the re-stitch.
		StitchManager.getInstance().reStitch(panorama);
	}

	/**
	 * Re-stitches with the user's default preferences instead of the dialog's values.
	 */
	public void ForceRestitchView(View v){
		//Analytics
		if(AnalyticsTracker.instance == null) AnalyticsTracker.instance = new AnalyticsTracker(this);
		AnalyticsTracker tracker = AnalyticsTracker.instance;
		AnalyticsEvent event = AnalyticsEvent.create( "ui_action", "FullResRestitch" );
		tracker.track(new HashMap(event.params));
	    
		//Restitch the preview image using the Stitch Manager
		
		//Get user's settings for desired resolution, blending mode, and autoexposure
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutoStitch.getInstance());
		PanoramaSettings settings = new PanoramaSettings();
		PanoramaSettings currentSettings = panorama.options;
		// The preference is stored as a string; the default "1" parses to 1.
		settings.resolution = Integer.parseInt(prefs.getString("resolution_preference", "1"));
		// The parsed number is used as an index into BlendMode.values(), so the default "1" picks
		// the second constant.
		settings.blendMode = BlendMode.values()[Integer.parseInt(prefs.getString("blending_preference", "1"))];
		settings.autoExposure = prefs.getBoolean("autoexposure_preference", true);
		
		int currentBlend = (currentSettings.blendMode == BlendMode.BLEND_MULTIBAND) ? 2 
				: (currentSettings.blendMode == BlendMode.BLEND_STANDARD) ? 1 : 0;
		int newBlend = (settings.blendMode == BlendMode.BLEND_MULTIBAND) ? 2 
				: (settings.blendMode == BlendMode.BLEND_STANDARD) ? 1 : 0;
		
		//If we didn't actually make any changes, don't restitch / reset the crop rectangles. A
		//preview is always restitched, since it was stitched smaller whatever its settings.
		if(!currentSettings.dither && currentSettings.autoExposure == settings.autoExposure &&
				currentSettings.resolution == settings.resolution &&
				currentBlend == newBlend){
			return;
		}
		
		StitchManager stitchManager = StitchManager.getInstance();
		// A re-stitch is started only when no stitch is running, and only then are the settings
		// changed, so a later request still sees the difference.
		if(!stitchManager.isStitching()){
			panorama.options = settings;
			stitchManager.reStitch(panorama);
		}
	}
}
