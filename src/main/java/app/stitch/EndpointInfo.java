package app.stitch;

public final class EndpointInfo {
    public String host = null;
    String protocol = "https:";
    public final long timeStart;
    public final long timeEnd;

    /**
     * The string argument is not stored; host stays null and protocol keeps its default.
     */
    EndpointInfo(String paramString, long paramLong1, long paramLong2) {
        timeStart = paramLong1;
        timeEnd = paramLong2;
    }
}
