/*
 * Reads named resources from the application's own package and turns missing or unparseable values
 * into a default or null.
 */
package app.stitch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

final class ResourceReader {
    final Context context;

    public ResourceReader(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("Context cannot be null");
        }
        // Only the application context is kept, and a null activity fails at once with
        // NullPointerException.
        context = activity.getApplicationContext();
    }

    /**
     * Falls back to defaultValue when the resource is missing or its text is not an integer, for
     * example "12" gives 12 but "1.5" keeps the default.
     */
    public final int getInteger(String name, int defaultValue) {
        int resId;
        // A null context is treated like a missing resource, since getIdentifier also returns 0
        // when no match exists.
        if (context == null) {
            resId = 0;
        } else {
            String str = context.getPackageName();
            resId = context.getResources().getIdentifier(name, "integer", str);
        }
        if (resId != 0) {
            try {
                // defaultValue is replaced only if parsing succeeds, so a failed parse leaves it
                // as the caller passed it.
                defaultValue = Integer.parseInt(context.getString(resId));
            } catch (NumberFormatException e) {
                StringBuilder sb = new StringBuilder("NumberFormatException parsing ");
                sb.append(context.getString(resId));
                DebugLog.instance.log();
            }
        }
        return defaultValue;

    }

    /**
     * Reads a string resource and parses it as a Double: "2.5" gives 2.5, while a missing, empty
     * or non-numeric value gives null.
     */
    public final Double getDouble(String name) {
        Double result = null;
        int resId;
        if (context == null) {
            resId = 0;
        } else {
            String str = context.getPackageName();
            resId = context.getResources().getIdentifier(name, "string", str);
        }
        String value = null;
        if (resId != 0) {
            value = context.getString(resId);
        }
        // isEmpty covers both the unset null value and an empty resource string.
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                DebugLog.instance.log();
            }
        }
        return result;
    }
}
