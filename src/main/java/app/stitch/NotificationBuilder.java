/*
 * Assembles an android.app.Notification through a fluent Builder, then hands the Builder to one of
 * four Impl strategies chosen once from the running SDK level. Builder setters only record values
 * or flip bits on the Notification the Builder owns. Nothing is applied until build(), which
 * passes the whole Builder to the shared impl. Each Impl reads the Builder's package-private
 * fields directly, and newer Impls forward more of them. Styles and Builders point at each other
 * through setStyle and setBuilder.
 */
package app.stitch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationBuilder {
  /**
   * Each implementation reads the Builder's fields and returns the finished Notification; which
   * one runs is fixed for the process by the static initializer at the end of the class.
   */
  interface Impl {
    Notification build(Builder b);
  }

  static class ImplApi16 implements Impl {

    @Override
    public Notification build(final Builder b) {
      // All Builder fields, including contentText and legacyFlag, go into the base builder;
      // actions and style are applied on top of it afterwards.
      final ExtendedNotificationBuilder builder =
          new ExtendedNotificationBuilder(b.context, b.notification, b.contentTitle, b.subText, b.contentInfo,
              b.contentView, b.number, b.contentIntent, b.deleteIntent, b.largeIcon, b.priority, b.progress,
              b.localOnly, b.showWhen, b.legacyFlag, b.contentText);
      // Actions are added in the order they sit in the Builder's list.
      for (final Action action : b.actions) {
        builder.addAction(action.actionIcon, action.actionTitle, action.actionIntent);
      }

      // Only the three Style subclasses tested here are applied, so any other Style, or none,
      // leaves the notification unstyled. Each branch passes summary, summarySet and title plus
      // that style's own payload.
      if (b.style != null) {
        if (b.style instanceof BigTextStyle) {
          final BigTextStyle style = (BigTextStyle) b.style;
          builder.applyStyle(style.summary, style.summarySet, style.title, style.bigText);
        } else if (b.style instanceof InboxStyle) {
          final InboxStyle style = (InboxStyle) b.style;
          builder.applyStyle(style.summary, style.summarySet, style.title, style.lines);
        } else if (b.style instanceof BigPictureStyle) {
          final BigPictureStyle style = (BigPictureStyle) b.style;
          builder.applyStyle(style.summary, style.summarySet, style.title, style.bigPicture);
        }

      }

      return builder.build();
    }

  }

  static class ImplApi14 implements Impl {

    @Override
    public Notification build(final Builder b) {
      // Forwards fewer fields than the Jelly Bean path: no actions, style, showWhen, legacyFlag or
      // contentText.
      return IcsNotifications.build(b.context, b.notification, b.contentTitle, b.subText, b.contentInfo, b.contentView,
          b.number, b.contentIntent, b.deleteIntent, b.largeIcon, b.priority, b.progress, b.localOnly);
    }

  }

  static class ImplApi11 implements Impl {

    @Override
    public Notification build(final Builder b) {
      // Also omits priority, progress and localOnly.
      return HoneycombNotifications.build(b.context, b.notification, b.contentTitle, b.subText, b.contentInfo,
          b.contentView, b.number, b.contentIntent, b.deleteIntent, b.largeIcon);
    }

  }

  static class ImplBase implements Impl {

    @Override
    public Notification build(final Builder b) {
      // Edits the Builder's own Notification in place, so the returned object is the one the
      // Builder holds; subText, not contentText, is passed as the event text.
      final Notification notification = b.notification;
      notification.setLatestEventInfo(b.context, b.contentTitle, b.subText, b.contentIntent);

      // legacyFlag starts at 0 in the Builder constructor, so the high-priority bit is added only
      // once it is set above zero.
      if (b.legacyFlag > 0) {
        notification.flags |= Notification.FLAG_HIGH_PRIORITY;
      }

      return notification;
    }

  }

  public static class Action {
    public int actionIcon;
    public CharSequence actionTitle;
    public PendingIntent actionIntent;
  }

  public static class BigPictureStyle extends Style {

    Bitmap bigPicture;

    public BigPictureStyle setBigPicture(final Bitmap bp) {
      bigPicture = bp;
      return this;
    }

  }

  public static class BigTextStyle extends Style {

    CharSequence bigText;

  }

  public static class Builder {
    CharSequence subText;
    int priority;
    int progress;
    boolean showWhen;
    int number;
    boolean localOnly;
    PendingIntent deleteIntent;
    int legacyFlag;
    RemoteViews contentView;
    Bitmap largeIcon;
    CharSequence contentInfo;
    Style style;
    CharSequence contentText;
    Context context;
    Notification notification;
    PendingIntent contentIntent;
    CharSequence contentTitle;
    final ArrayList<Action> actions = new ArrayList<Action>();

    /**
     * The Notification is created up front so setSmallIcon and setAutoCancel can write to it
     * directly; when is stamped at construction time, not build time.
     */
    public Builder(final Context context) {
      this.context = context;
      notification = new Notification();
      notification.when = System.currentTimeMillis();
      notification.audioStreamType = Notification.STREAM_DEFAULT;
      legacyFlag = 0;

    }

    public Builder setAutoCancel(final boolean autoCancel) {
      setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
      return this;
    }

    public Builder setContentIntent(final PendingIntent contentIntent) {
      this.contentIntent = contentIntent;
      return this;
    }

    public Builder setContentText(final CharSequence contentText) {
      this.contentText = contentText;
      return this;
    }

    public Builder setContentTitle(final CharSequence contentTitle) {
      this.contentTitle = contentTitle;
      return this;
    }

    public Builder setLargeIcon(final Bitmap largeIcon) {
      this.largeIcon = largeIcon;
      return this;
    }

    public Builder setSmallIcon(final int resource) {
      notification.icon = resource;
      return this;
    }

    public Builder setSubText(final CharSequence text) {
      subText = text;
      return this;
    }

    /**
     * setStyle and Style.setBuilder call each other, and the identity checks end the recursion.
     * Example: setStyle(s) stores s and calls s.setBuilder(this), which stores the builder and
     * calls setStyle(s) again; that call sees the same style and returns. Passing null clears the
     * field without telling the old style.
     */
    public Builder setStyle(final Style style) {
      if (this.style != style) {
        this.style = style;
        if (this.style != null) {
          this.style.setBuilder(this);
        }
      }
      return this;
    }

    public Notification build() {
      return impl.build(this);
    }

    /**
     * Changes only the bits in mask: with FLAG_AUTO_CANCEL, true ORs it in and false ANDs with its
     * complement, so other flags are left as they were.
     */
    private void setFlag(final int mask, final boolean value) {
      if (value) {
        notification.flags |= mask;
      } else {
        notification.flags &= ~mask;
      }
    }
  }

  public static class InboxStyle extends Style {

    ArrayList<CharSequence> lines = new ArrayList<CharSequence>();

  }

  public static abstract class Style {
    CharSequence summary;
    Builder builder;
    CharSequence title;
    boolean summarySet = false;

    public void setBuilder(final Builder b) {
      if (builder != b) {
        builder = b;
        if (builder != null) {
          builder.setStyle(this);
        }
      }
    }
  }

  private static Impl impl;
  static {
    // Checked newest first. Example: SDK 15 is below JELLY_BEAN (16) but at least
    // ICE_CREAM_SANDWICH (14), so ImplApi14 is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      impl = new ImplApi16();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      impl = new ImplApi14();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      impl = new ImplApi11();
    } else {
      impl = new ImplBase();
    }
  }

}
