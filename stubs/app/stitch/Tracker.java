/*
 * A stand-in for the analytics SDK's Tracker, which AnalyticsTracker.getTracker() hands out. The
 * app tracks through AnalyticsTracker itself, so this holds nothing.
 */
package app.stitch;

public class Tracker {
}
