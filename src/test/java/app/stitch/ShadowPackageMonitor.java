package app.stitch;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The viewer's ShareActionProvider watches packages, a call Robolectric's package manager does not
 * take; as on a device, registering succeeds (no packages change here).
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    /**
     * Does nothing: registration succeeds and no package change is ever reported.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    /**
     * Matches register; there is nothing to undo.
     */
    @Implementation
    protected void unregister() {
    }
}
