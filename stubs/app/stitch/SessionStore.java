/*
 * A stand-in for the analytics SDK's session store: each process is one session, numbered per
 * install in the app's preferences, and counts its hits.
 */
package app.stitch;

import android.content.Context;
import android.content.SharedPreferences;

class SessionStore {
    static final Object lock = new Object();
    static SessionStore instance;

    final int session;
    private int hitCount;

    SessionStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ClientIdStore.PREFS, Context.MODE_PRIVATE);
        session = prefs.getInt("session", 0) + 1;
        prefs.edit().putInt("session", session).apply();
    }

    /** The number of the next hit in this session, from 1. */
    synchronized int nextHit() {
        return ++hitCount;
    }
}
