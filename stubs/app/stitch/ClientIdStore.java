/*
 * A stand-in for the analytics SDK's client id store: a random id made on first use and kept in the
 * app's preferences, so every hit of this install carries the same "&cid".
 */
package app.stitch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class ClientIdStore {
    static final String PREFS = "analytics";
    static final Object lock = new Object();
    static ClientIdStore instance;

    final String clientId;

    ClientIdStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("clientId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", id).apply();
        }
        clientId = id;
    }
}
