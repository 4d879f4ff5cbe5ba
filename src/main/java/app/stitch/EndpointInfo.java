/*
 * Holds an endpoint's host, a protocol defaulting to "https:", and a fixed start and end time.
 */
package app.stitch;

public final class EndpointInfo {
    public String host = null;
    String protocol = "https:";
    public final long timeStart;
    public final long timeEnd;

    EndpointInfo(String host, long timeStart, long timeEnd) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }
}
