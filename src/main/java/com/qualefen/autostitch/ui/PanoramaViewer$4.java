package com.qualefen.autostitch.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Handles the review dialog's "no" choice: it turns the prompt off for good.
 */
final class PanoramaViewer$4 implements DialogInterface.OnClickListener {
					private PanoramaViewer viewer;
					private final SharedPreferences preferences;
					
					PanoramaViewer$4(PanoramaViewer viewer, SharedPreferences preferences) {
						super();
						this.viewer = viewer;
						this.preferences = preferences;
					}

					public void onClick(DialogInterface dialog, int id){
							//Never show again
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("ShowReviewDialog", false);
							editor.commit();
						}
					};
