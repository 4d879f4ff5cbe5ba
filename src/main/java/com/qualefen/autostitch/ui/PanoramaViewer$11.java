package com.qualefen.autostitch.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.qualefen.autostitch.R;

import app.stitch.StitchProgressFragment;
import app.stitch.PrepareImagesFragment;

/**
 * Switches the viewer to the stitch progress fragment, passing the output size and block layout as
 * arguments.
 */
public final class PanoramaViewer$11 implements Runnable {
	    private PanoramaViewer viewer;
	    private final int val$totalWidth;
	    private final int val$totalHeight;
	    private final int val$blockSize;
	    private final boolean val$doPostRotate;
	    
		public PanoramaViewer$11(PanoramaViewer viewer, int totalWidth, int totalHeight, int blockSize, boolean doPostRotate) {
			super();
			this.viewer = viewer;
			val$totalWidth = totalWidth;
			val$totalHeight = totalHeight;
			val$blockSize = blockSize;
			val$doPostRotate = doPostRotate;
		}
		
		@Override
		public void run() {
			// Each stitch gets a new fragment, which replaces one still shown from before: an
			// added fragment would keep its old view and size, and can't take new arguments.
			viewer.stitchingFragment = new StitchProgressFragment();
			viewer.stitchingFragment.setRetainInstance(true);
			
			Bundle args = new Bundle();
			args.putInt("totalWidth", val$totalWidth);
			args.putInt("totalHeight", val$totalHeight);
			args.putInt("blockSize", val$blockSize);
			args.putBoolean("doPostRotate", val$doPostRotate);
			viewer.stitchingFragment.setArguments(args);
			
			FragmentTransaction panoTransaction = viewer.getFragmentManager().beginTransaction();
			PrepareImagesFragment prepareFragment = (PrepareImagesFragment) viewer.getFragmentManager().findFragmentByTag("prepareFragment");
			if(prepareFragment != null){
				panoTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				prepareFragment.setRetainInstance(false);
			}
			panoTransaction.replace(R.id.pano_viewer_relative, viewer.stitchingFragment,"stitchingFragment");
			
        	
			panoTransaction.commitAllowingStateLoss();
			// The transaction runs at once, so the progress views can be brought to the front
			// above the new fragment.
			viewer.getFragmentManager().executePendingTransactions();
			
			//Make sure progress bar and text are in view
			viewer.progressBar.bringToFront();
			viewer.progressText.bringToFront();
		}
	}
