/*
 * Shows a new stitch progress fragment sized by the output width, height and block size, with the
 * rotate flag. It replaces the prepare fragment with a fade when one is present, and runs the
 * transaction at once so the progress views can be raised above it.
 */
package com.qualefen.autostitch.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.qualefen.autostitch.R;

import app.stitch.StitchProgressFragment;
import app.stitch.PrepareImagesFragment;

public final class ShowStitchProgressRunnable implements Runnable {
	    private PanoramaViewer viewer;
	    private final int totalWidth;
	    private final int totalHeight;
	    private final int blockSize;
	    private final boolean doPostRotate;
	    
		public ShowStitchProgressRunnable(PanoramaViewer viewer, int totalWidth, int totalHeight, int blockSize, boolean doPostRotate) {
			super();
			this.viewer = viewer;
			this.totalWidth = totalWidth;
			this.totalHeight = totalHeight;
			this.blockSize = blockSize;
			this.doPostRotate = doPostRotate;
		}
		
		@Override
		public void run() {
			// Each stitch gets a new fragment, which replaces one still shown from before: an
			// added fragment would keep its old view and size, and can't take new arguments.
			viewer.stitchingFragment = new StitchProgressFragment();
			viewer.stitchingFragment.setRetainInstance(true);
			
			Bundle args = new Bundle();
			args.putInt("totalWidth", totalWidth);
			args.putInt("totalHeight", totalHeight);
			args.putInt("blockSize", blockSize);
			args.putBoolean("doPostRotate", doPostRotate);
			viewer.stitchingFragment.setArguments(args);
			
			FragmentTransaction panoTransaction = viewer.getFragmentManager().beginTransaction();
			PrepareImagesFragment prepareFragment = (PrepareImagesFragment) viewer.getFragmentManager().findFragmentByTag("prepareFragment");
			// The prepare fragment stops being retained, so it is dropped once replaced.
			if(prepareFragment != null){
				panoTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				prepareFragment.setRetainInstance(false);
			}
			panoTransaction.replace(R.id.pano_viewer_relative, viewer.stitchingFragment,"stitchingFragment");
			
        	
			panoTransaction.commitAllowingStateLoss();
			// Runs the transaction now so the fragment's view is added before the progress views
			// are brought to the front.
			viewer.getFragmentManager().executePendingTransactions();
			
			//Make sure progress bar and text are in view
			viewer.progressBar.bringToFront();
			viewer.progressText.bringToFront();
		}
	}
