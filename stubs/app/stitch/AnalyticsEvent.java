/*
 * A stand-in for the analytics SDK's event builder: an event hit's fields, type "&t" = "event" with
 * category "&ec" and action "&ea", to be handed to AnalyticsTracker.track.
 */
package app.stitch;

import java.util.HashMap;

public class AnalyticsEvent {
    public final HashMap<String, String> params = new HashMap<String, String>();

    public static AnalyticsEvent create(String category, String action) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.params.put("&t", "event");
        event.params.put("&ec", category);
        event.params.put("&ea", action);
        return event;
    }
}
