/*
 * Puts the prepare-images fragment into the viewer's container, creating it with the image count
 * only when the fragment manager has none by tag. The transaction runs at once, so the fragment's
 * view exists before the progress views are raised above it.
 */
package com.qualefen.autostitch.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.qualefen.autostitch.R;

import app.stitch.PanoramaImageFragment;
import app.stitch.PrepareImagesFragment;

public final class ShowPrepareImagesRunnable implements Runnable {
	    private PanoramaViewer viewer;
	    private final int numImages;
	    
		public ShowPrepareImagesRunnable(PanoramaViewer viewer, int numImages) {
			super();
			this.viewer = viewer;
			this.numImages = numImages;
		}

		@Override
		public void run() {			
			// If a fragment is found, viewer.prepareFragment is reused as it is, with the image
			// count it was first given.
			if(viewer.getFragmentManager().findFragmentByTag("prepareFragment") == null){
				viewer.prepareFragment = new PrepareImagesFragment();
	    		Bundle args = new Bundle();
	    		args.putInt("numImages", numImages);
	    		viewer.prepareFragment.setArguments(args);
			}
			viewer.prepareFragment.setRetainInstance(true);
			PanoramaImageFragment imageView = (PanoramaImageFragment) viewer.getFragmentManager().findFragmentByTag("panoFragment");
			// The image fragment stops being retained, so once replaced it is dropped at the next
			// recreation.
			if(imageView != null)
				imageView.setRetainInstance(false);
	        FragmentManager fm = viewer.getFragmentManager();
	        FragmentTransaction panoTransaction = fm.beginTransaction();
        	panoTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        panoTransaction.replace(R.id.pano_viewer_relative, viewer.prepareFragment, "prepareFragment");
	        panoTransaction.commitAllowingStateLoss();
			// Executing now adds the fragment's view before the progress views are raised, so they
			// end up above it.
			viewer.getFragmentManager().executePendingTransactions();
			
			//Make sure progress bar and text are in view
			viewer.progressBar.bringToFront();
			viewer.progressText.bringToFront();
		}
	}
