package app.stitch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

final class ResourceReader {
    final Context context;

    public ResourceReader(Activity paramActivity) {
        if (paramActivity == null) {
            throw new NullPointerException("Context cannot be null");
        }
        context = paramActivity.getApplicationContext();
    }

    /**
     * Falls back to paramInt when the resource is missing or its text is not an integer, for
     * example "12" gives 12 but "1.5" keeps the default.
     */
    public final int getInteger(String paramString, int paramInt) {
        int i;
        if (context == null) {
            i = 0;
        } else {
            String str = context.getPackageName();
            i = context.getResources().getIdentifier(paramString, "integer", str);
        }
        // getIdentifier returns 0 when no resource of that name exists.
        if (i != 0) {
            try {
                paramInt = Integer.parseInt(context.getString(i));
            } catch (NumberFormatException e) {
                StringBuilder sb = new StringBuilder("NumberFormatException parsing ");
                sb.append(context.getString(i));
                DebugLog.instance.log();
            }
        }
        return paramInt;

    }

    /**
     * Reads a string resource, not a number resource; returns null when it is missing, empty or
     * not parseable, for example "0.25" gives 0.25.
     */
    public final Double getDouble(String paramString) {
        Double result = null;
        int i;
        if (context == null) {
            i = 0;
        } else {
            String str = context.getPackageName();
            i = context.getResources().getIdentifier(paramString, "string", str);
        }
        String value = null;
        if (i != 0) {
            value = context.getString(i);
        }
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
