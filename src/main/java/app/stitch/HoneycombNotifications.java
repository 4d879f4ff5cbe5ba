package app.stitch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * The API 11-13 path of NotificationBuilder: the Notification's own fields plus title, text line
 * (subText, as on the oldest path), info, custom view, number, intents and large icon.
 */
class HoneycombNotifications {
  static Notification build(Context context, Notification n, CharSequence contentTitle, CharSequence subText,
      CharSequence contentInfo, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon) {
    // getNotification is the builder's pre-API-16 name for build().
    return fill(new Notification.Builder(context), n, contentTitle, subText, contentInfo, contentView, number, contentIntent,
        deleteIntent, largeIcon).getNotification();
  }

  /** Puts the Notification's fields and the given ones on the builder. */
  static Notification.Builder fill(Notification.Builder builder, Notification n, CharSequence contentTitle,
      CharSequence subText, CharSequence contentInfo, RemoteViews contentView, int number,
      PendingIntent contentIntent, PendingIntent deleteIntent, Bitmap largeIcon) {
    // Only the ongoing, only-alert-once and auto-cancel flags are carried over; other bits in
    // n.flags are dropped.
    return builder
        .setWhen(n.when)
        .setSmallIcon(n.icon, n.iconLevel)
        .setContent(contentView)
        .setTicker(n.tickerText)
        .setSound(n.sound, n.audioStreamType)
        .setVibrate(n.vibrate)
        .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
        .setDefaults(n.defaults)
        .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setDeleteIntent(deleteIntent != null ? deleteIntent : n.deleteIntent)
        .setContentTitle(contentTitle)
        .setContentText(subText)
        .setContentInfo(contentInfo)
        .setContentIntent(contentIntent)
        .setLargeIcon(largeIcon)
        .setNumber(number);
  }
}
