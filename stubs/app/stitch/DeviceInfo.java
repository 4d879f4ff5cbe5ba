/*
 * A stand-in for the analytics SDK's device fields: the screen resolution ("&sr", width x height in
 * pixels) read from the display.
 */
package app.stitch;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;

class DeviceInfo {
    static final Object lock = new Object();
    static DeviceInfo instance;

    private final HashMap<String, String> fields = new HashMap<String, String>();

    DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        fields.put("&sr", metrics.widthPixels + "x" + metrics.heightPixels);
    }

    static DeviceInfo getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /** The field's value, or null for a field this device store does not have. */
    String get(String key) {
        return fields.get(key);
    }
}
