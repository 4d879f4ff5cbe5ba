/*
 * Builds an intent that navigates up from an activity to its declared parent. The parent name
 * comes from the manifest, read through a resolver picked once by SDK level. The result is null
 * when no parent is declared, a launcher-style main intent when the parent has no parent of its
 * own, and a plain explicit intent otherwise.
 */
package app.stitch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.qualefen.autostitch.AutoStitch;

public final class ParentIntents {

    static class BaseResolver {
        public String getParentName (Context context, ActivityInfo activityInfo) {
            if (null == activityInfo.metaData) {
                return null;
            }

            String parentActivity = activityInfo.metaData.getString("android.support.PARENT_ACTIVITY");
            if (null == parentActivity) {
                return null;
            }

            // A name that starts with a dot is relative to the app package, so ".Main" in package
            // com.example.app becomes "com.example.app.Main".
            return (parentActivity.charAt(0) == '.') ?
                    (context.getPackageName()+parentActivity) : parentActivity;
        }
    }

    static final class Api16Resolver extends BaseResolver {
        public final String getParentName(Context context, ActivityInfo activity) {
            // Jelly Bean and later expose the manifest parentActivityName directly; the support
            // meta-data key is only the fallback.
            String result = activity.parentActivityName;
            if (result == null) {
                result = super.getParentName(context, activity);
            }

            return result;
        }
    }

    private static final BaseResolver impl;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new Api16Resolver();
        } else {
            impl = new BaseResolver();
        }
    }

    public static Intent getParentIntent(AutoStitch app, ComponentName componentname)
            throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for an unknown component; GET_META_DATA is needed so the
        // base resolver can read the parent key.
        ActivityInfo info = app.getPackageManager().getActivityInfo(componentname, PackageManager.GET_META_DATA);

        String parentAct = impl.getParentName(app, info);
        if (parentAct == null) {
            return null;
        }

        ComponentName target = new ComponentName(componentname.getPackageName(), parentAct);
        ActivityInfo parentInfo = app.getPackageManager().getActivityInfo(target, PackageManager.GET_META_DATA);

        String ancestorParent = impl.getParentName(app, parentInfo);
        // A parent with no parent of its own is treated as the root and opened as the app's main
        // entry.
        if (ancestorParent == null) {
            return LauncherIntents.makeMainIntent(target);
        } else {
            return new Intent().setComponent(target);
        }
     }
}
