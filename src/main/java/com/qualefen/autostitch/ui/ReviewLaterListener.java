/*
 * Handles the neutral button of the review dialog: it saves the current time as
 * ReviewReminderDate, which OnLoadRunnable uses to keep the dialog hidden for a week after that
 * time.
 */
package com.qualefen.autostitch.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Date;

final class ReviewLaterListener implements DialogInterface.OnClickListener {
					private PanoramaViewer viewer;
					private final SharedPreferences preferences;
					ReviewLaterListener(PanoramaViewer viewer, SharedPreferences preferences) {
						super();
						this.viewer = viewer;
						this.preferences = preferences;
					}

					/**
					 * commit writes synchronously, so the date is stored by the time the dialog
					 * closes.
					 */
					public void onClick(DialogInterface dialog, int id){
							//Reset reminding date
							long date = new Date().getTime();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong("ReviewReminderDate", date);
							editor.commit();
						}
					};
