/*
 * Provides one process-wide analytics tracker, normally obtained through getInstance(Context).
 * Building it keeps the application context and lazily creates shared client-id, device-info and
 * session stores, a dispatcher and a Tracker. Before a hit is sent, fillDefaultParams adds locale
 * and "&sr" values only where they are missing, stamps the current SDK state under "&_u" and
 * resets it, then passes the hit to the dispatcher. getInstance() with no argument returns null
 * until the context overload has run.
 */
package app.stitch;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public class AnalyticsTracker extends TrackerBase {
    private final HashMap params = new HashMap();
    volatile Boolean dryRun;
    private Dispatcher dispatcher;
    private Context appContext;
    public static AnalyticsTracker instance;
    boolean enabled;

    Tracker tracker;

    private AnalyticsTracker(Context context, Dispatcher dispatcher) {
        this.dryRun = false;
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // The shared stores below are built with the application context, not with the context
        // passed in.
        appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        // Each store is created under its own lock, so concurrent construction yields at most one
        // of each.
        synchronized (ClientIdStore.lock) {
            if (ClientIdStore.instance == null) {
                ClientIdStore.instance = new ClientIdStore(appContext);
            }
        }
        synchronized (DeviceInfo.lock) {
            if (DeviceInfo.instance == null) {
                DeviceInfo.instance = new DeviceInfo(appContext);
            }
        }

        synchronized (SessionStore.lock) {
            if (SessionStore.instance == null) {
                SessionStore.instance = new SessionStore(appContext);
            }
        }

        tracker = new Tracker();
    }

    public AnalyticsTracker(Context context) {
        this(context, dispatcherFor(context));
    }

    private static Dispatcher dispatcherFor(Context context) {
        // Once set, Dispatcher.instance is reused, so every tracker built this way shares one
        // dispatcher.
        if (Dispatcher.instance == null) {
            Dispatcher.instance = new Dispatcher(context);
        }
        return Dispatcher.instance;
    }

    /**
     * Initialises an instance of the AnalyticsTracker.
     *
     * @param context the Context associated with this tracker
     * @return an instance of the AnalyticsTracker.
     */
    public static AnalyticsTracker getInstance(Context context) {
        // The class lock makes the check and the creation one step, and later calls ignore their
        // context once an instance exists.
        synchronized (AnalyticsTracker.class) {
            if (instance == null) {
                instance = new AnalyticsTracker(context);
            }
            return instance;
        }
    }

    public static AnalyticsTracker getInstance() {
        synchronized (AnalyticsTracker.class) {
            return instance;
        }
    }

    @Override
    final void fillDefaultParams(HashMap hit) {
        synchronized (this) {
            if (hit == null) {
                throw new IllegalArgumentException("hit cannot be null");
            }
            String str = LocaleFormatter.formatter.format(Locale.getDefault());
            if (!hit.containsKey("&ul")) {
                hit.put("&ul", str);
            }
            str = DeviceInfo.getInstance().get("&sr");
            if (!hit.containsKey("&sr")) {
                hit.put("&sr", str);
            }
            // This key is overwritten on every hit and the state is then reset, so each recorded
            // SDK state is reported on one hit only.
            hit.put("&_u", SdkState.instance.getState());
            SdkState.instance.reset();
            dispatcher.fillDefaultParams(hit);
        }
    }

    public final Tracker getTracker() {
        return tracker;
    }
}
