/*
 * Builds one Notification from a fixed set of fields. The constructor fills the platform builder;
 * addAction and applyStyle then add to that same builder, and build produces the result. Each
 * applyStyle overload ties a big-text, inbox or big-picture style to the shared builder, so the
 * style takes effect when build runs.
 */
package app.stitch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * The API 16+ path of NotificationBuilder: every field it is given goes into an
 * android.app.Notification.Builder. From API 26 on a notification needs a channel, so one channel
 * for the app is created (again, which does nothing once it exists) and used.
 */
class ExtendedNotificationBuilder {
  static final String CHANNEL_ID = "stitch";

  private final Notification.Builder builder;
  private final int legacyFlag;

  ExtendedNotificationBuilder(Context context, Notification n, CharSequence contentTitle,
      CharSequence subText, CharSequence contentInfo, RemoteViews contentView, int number,
      PendingIntent contentIntent, PendingIntent deleteIntent, Bitmap largeIcon, int priority,
      int progress, boolean localOnly, boolean showWhen, int legacyFlag, CharSequence contentText) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()),
              NotificationManager.IMPORTANCE_DEFAULT));
      // Notifications from this builder are posted to the channel created just above, under the
      // same id.
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    // The Notification carries what the Builder's setters put on it: icon, time, flags, sound.
    HoneycombNotifications.fill(builder, n, contentTitle, subText, contentInfo, contentView, number, contentIntent,
        deleteIntent, largeIcon)
        .setShowWhen(showWhen)
        .setContentText(contentText)
        .setSubText(subText)
        .setPriority(priority)
        .setLocalOnly(localOnly);
    // A progress of zero or below shows no bar, so zero cannot be shown as an empty bar.
    if (progress > 0) {
      // progress is a percentage
      builder.setProgress(100, progress, false);
    }
    // Kept until build, which adds the high-priority flag to the finished notification for any
    // positive value.
    this.legacyFlag = legacyFlag;
  }

  void addAction(int icon, CharSequence title, PendingIntent intent) {
    builder.addAction(icon, title, intent);
  }

  void applyStyle(CharSequence summary, boolean summarySet, CharSequence title, CharSequence bigText) {
    Notification.BigTextStyle style = new Notification.BigTextStyle(builder).setBigContentTitle(title).bigText(bigText);
    // The summary is set only when summarySet is true, so a caller can choose to set even a null
    // summary, or to leave it unset.
    if (summarySet) {
      style.setSummaryText(summary);
    }
  }

  void applyStyle(CharSequence summary, boolean summarySet, CharSequence title, ArrayList<CharSequence> lines) {
    Notification.InboxStyle style = new Notification.InboxStyle(builder).setBigContentTitle(title);
    // Lines are added in list order; an empty list gives a style with only the title.
    for (CharSequence line : lines) {
      style.addLine(line);
    }
    if (summarySet) {
      style.setSummaryText(summary);
    }
  }

  void applyStyle(CharSequence summary, boolean summarySet, CharSequence title, Bitmap bigPicture) {
    Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder).setBigContentTitle(title).bigPicture(bigPicture);
    if (summarySet) {
      style.setSummaryText(summary);
    }
  }

  Notification build() {
    Notification notification = builder.build();
    // A legacyFlag of zero or below leaves the flags exactly as the builder produced them.
    if (legacyFlag > 0) {
      notification.flags |= Notification.FLAG_HIGH_PRIORITY;
    }
    return notification;
  }
}
