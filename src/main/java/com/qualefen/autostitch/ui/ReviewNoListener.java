/*
 * Handles the negative button of the review dialog by setting ShowReviewDialog to false, so
 * OnLoadRunnable never shows the dialog again.
 */
package com.qualefen.autostitch.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ReviewNoListener implements DialogInterface.OnClickListener {
					private PanoramaViewer viewer;
					private final SharedPreferences preferences;
					
					ReviewNoListener(PanoramaViewer viewer, SharedPreferences preferences) {
						super();
						this.viewer = viewer;
						this.preferences = preferences;
					}

					/**
					 * commit writes synchronously, so the choice is stored before the next check.
					 */
					public void onClick(DialogInterface dialog, int id){
							//Never show again
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("ShowReviewDialog", false);
							editor.commit();
						}
					};
