/*
 * A stand-in for the analytics SDK's usage field ("&_u"): which SDK calls were made since the last
 * hit, as a hex bit set, reset after each hit takes it.
 */
package app.stitch;

class SdkState {
    static final int TRACK = 1;
    static final int REGISTER = 2;
    static final SdkState instance = new SdkState();

    private int used;

    synchronized void use(int call) {
        used |= call;
    }

    synchronized String getState() {
        return Integer.toHexString(used);
    }

    synchronized void reset() {
        used = 0;
    }
}
