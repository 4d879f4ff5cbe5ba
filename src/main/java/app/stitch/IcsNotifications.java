package app.stitch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * The API 14-15 path of NotificationBuilder: the Honeycomb fields plus the progress bar. Priority
 * and localOnly have no setter before API 16 and 20, so they are dropped here.
 */
class IcsNotifications {
  static Notification build(Context context, Notification n, CharSequence contentTitle, CharSequence subText,
      CharSequence contentInfo, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon, int priority, int progress, boolean localOnly) {
    // priority and localOnly are accepted but never used.
    Notification.Builder builder = HoneycombNotifications.fill(new Notification.Builder(context), n, contentTitle, subText, contentInfo,
        contentView, number, contentIntent, deleteIntent, largeIcon);
    // Maximum 100; 0 or less shows no bar.
    if (progress > 0) {
      // progress is a percentage
      builder.setProgress(100, progress, false);
    }
    // build() does not exist before API 16, hence getNotification.
    return builder.getNotification();
  }
}
