package app.stitch;

import android.content.ComponentName;
import android.content.Intent;

/**
 * The API 11+ launcher intent: Intent.makeMainActivity gives ACTION_MAIN with CATEGORY_LAUNCHER.
 */
class LauncherIntentsHoneycomb {
  /**
   * Only the component is given; Intent.makeMainActivity supplies the action and category.
   */
  static Intent makeMainActivity(ComponentName component) {
    return Intent.makeMainActivity(component);
  }
}
