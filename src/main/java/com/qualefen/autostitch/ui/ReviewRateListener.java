/*
 * Handles the positive button of the review dialog: it turns the dialog off for good, then opens
 * the app's store page through a market URI.
 */
package com.qualefen.autostitch.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class ReviewRateListener implements DialogInterface.OnClickListener {
					private PanoramaViewer viewer;
					private final SharedPreferences preferences;
					
					ReviewRateListener(PanoramaViewer viewer, SharedPreferences preferences) {
						super();
						this.viewer = viewer;
						this.preferences = preferences;
					}

					/**
					 * The flag is stored before the store is started, so the dialog stays off even
					 * if no app handles the URI and startActivity throws.
					 */
					public void onClick(DialogInterface dialog, int id){
							//Never show again
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("ShowReviewDialog", false);
							editor.commit();
							
							//Go to app store rating page
							viewer.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.qualefen.autostitch")));
						}
					};
