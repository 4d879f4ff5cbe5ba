/*
 * A stand-in for the analytics SDK's dispatcher and the server it sends to. It adds the fields the
 * sending side adds (client id, app id, hit time, session and hit number) and, instead of sending,
 * keeps every hit in `hits` and logs it. Nothing leaves the device.
 */
package app.stitch;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Dispatcher {
    public static Dispatcher instance;

    /** Every hit dispatched in this process, oldest first. */
    public final List<HashMap> hits = new ArrayList<HashMap>();
    private final String appId;

    Dispatcher(Context context) {
        appId = context.getPackageName();
    }

    void fillDefaultParams(HashMap hit) {
        hit.put("&cid", ClientIdStore.instance.clientId);
        hit.put("&aid", appId);
        hit.put("&ht", String.valueOf(System.currentTimeMillis()));
        hit.put("&_sn", String.valueOf(SessionStore.instance.session));
        hit.put("&_s", String.valueOf(SessionStore.instance.nextHit()));
    }

    synchronized void dispatch(HashMap hit) {
        hits.add(hit);
        Log.i("Analytics", "hit kept: " + hit);
    }
}
