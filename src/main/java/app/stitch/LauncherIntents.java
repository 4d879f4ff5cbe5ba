/*
 * Builds an intent that opens a given activity as a launcher entry point. The static initializer
 * picks one implementation from the running SDK level, once, and makeMainIntent forwards every
 * call to it.
 */
package app.stitch;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public class LauncherIntents {
    private static final LauncherImpl impl;

    static {
        final int version = Build.VERSION.SDK_INT;
        // Levels are checked from newest down, so API 15 and up gets Api15LauncherImpl, 11 to 14
        // gets Api11LauncherImpl, and anything older gets the base one.
        if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            impl = new Api15LauncherImpl();
        } else if (version >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new Api11LauncherImpl();
        } else {
            impl = new BaseLauncherImpl();
        }
    }

    interface LauncherImpl {
        public Intent makeMainIntent(ComponentName component);
    }

    static class BaseLauncherImpl implements LauncherImpl {
        public Intent makeMainIntent(ComponentName component) {
            // The component fixes the target, and the launcher category marks the intent as a main
            // entry point.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(component);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }
    }

    static class Api11LauncherImpl extends BaseLauncherImpl {
        @Override
        public Intent makeMainIntent(ComponentName component) {
            return LauncherIntentsHoneycomb.makeMainActivity(component);
        }
    }

    /**
     * Adds nothing of its own, so API 15 and up takes the same Honeycomb path as API 11.
     */
    static class Api15LauncherImpl extends Api11LauncherImpl {
    }

    public static Intent makeMainIntent(ComponentName component) {
        return impl.makeMainIntent(component);
    }
}
