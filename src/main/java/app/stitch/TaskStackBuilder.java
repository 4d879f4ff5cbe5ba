package app.stitch;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qualefen.autostitch.AutoStitch;

import java.util.ArrayList;

/**
 * A stack of intents for a notification to start: the activity's parents (from the manifest,
 * root first) below the activity itself.
 */
public final class TaskStackBuilder {
  public static final Impl IMPL = new Impl();

  public final Context sourceContext;
  public final ArrayList<Intent> intents = new ArrayList<Intent>();

  private TaskStackBuilder(Context context) {
    sourceContext = context;
  }

  public static TaskStackBuilder create(Context context) {
    return new TaskStackBuilder(context);
  }

  /**
   * Adds the parents of the given activity, walking up the manifest's parent declarations, so the
   * root ends first.
   */
  public TaskStackBuilder addParentStack(ComponentName child) {
    // The application context must be AutoStitch, or the cast throws.
    AutoStitch app = (AutoStitch) sourceContext.getApplicationContext();
    // Every parent is inserted at the same index, which pushes later-found ones to the front.
    // Example: for C with parent B and B with parent A, the list becomes [B] and then [A, B].
    int at = intents.size();
    try {
      Intent parent = ParentIntents.getParentIntent(app, child);
      // The walk ends at an activity that declares no parent.
      while (parent != null) {
        intents.add(at, parent);
        parent = ParentIntents.getParentIntent(app, parent.getComponent());
      }
    } catch (PackageManager.NameNotFoundException e) {
      // An activity name that is not in the package becomes an IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  public static class Impl {
    /**
     * UPDATE_CURRENT puts the new extras (e.g. another panorama's id) into an already issued
     * PendingIntent for the same activities.
     */
    public PendingIntent getPendingIntent(Context context, Intent[] intents) {
      // Request code 0 is used for every stack, so stacks with the same activities share one
      // PendingIntent.
      return PendingIntent.getActivities(context, 0, intents,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
  }
}
