/*
 * A stand-in for the analytics SDK's tracker base class. A hit (a map of "&"-keyed fields) gets the
 * tracker's default fields and goes to the Dispatcher stand-in, which keeps and logs it on the
 * device; nothing is sent anywhere.
 */
package app.stitch;

import android.app.Activity;

import java.util.HashMap;

public abstract class TrackerBase {
    private String screenName;

    /** Fills the fields every hit carries; a subclass fills its own defaults. */
    abstract void fillDefaultParams(HashMap hit);

    /** Starts a screen: the following hits carry the activity's name as their screen ("&cd"). */
    public void register(Activity activity) {
        SdkState.instance.use(SdkState.REGISTER);
        screenName = activity.getClass().getSimpleName();
    }

    public void track(HashMap hit) {
        SdkState.instance.use(SdkState.TRACK);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        fillDefaultParams(hit);
        Dispatcher.instance.dispatch(hit);
    }
}
