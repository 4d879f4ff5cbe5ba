/*
 * Maps int keys to objects in parallel arrays, marking removed slots with the DELETED sentinel and
 * compacting them lazily. size, keyAt and valueAt run gc first whenever gcNeeded is set, so the
 * indices they take refer to live entries only.
 */
package app.stitch;

public class SparseObjectArray<E> {
    private static final Object DELETED = new Object();
    private int[] keys;
    private int count;
    private Object[] values;
    private boolean gcNeeded;

    public SparseObjectArray() {
        this(10);
    }

    public SparseObjectArray(int initialCapacity) {
        this.gcNeeded = false;
        initialCapacity = idealIntArraySize(initialCapacity);
        this.keys = new int[initialCapacity];
        this.values = new Object[initialCapacity];
        this.count = 0;
    }

    /**
     * Shifts live entries down over DELETED slots, keeping their order, and shrinks count to the
     * number kept.
     */
    private void gc() {
        int n = this.count;
        int j = 0;
        int[] keys = this.keys;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != j) {
                    keys[j] = keys[i];
                    values[j] = val;
                }
                j++;
            }
        }
        this.gcNeeded = false;
        this.count = j;
    }

    public int size() {
        if (this.gcNeeded) {
            gc();
        }
        return this.count;
    }

    public int keyAt(int i) {
        if (this.gcNeeded) {
            gc();
        }
        return this.keys[i];
    }

    public E valueAt(int i) {
        if (this.gcNeeded) {
            gc();
        }
        return (E) this.values[i];
    }

    public void clear() {
        int n = this.count;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            // Values are nulled so they can be collected. Keys are left in place, since count
            // bounds every read.
            values[i] = null;
        }
        this.count = 0;
        this.gcNeeded = false;
    }

    static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            // Picks the smallest 2^i - 12 that fits. For example, idealIntArraySize(10) asks for
            // 40 bytes, gets 52, and so allocates 13 ints.
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        return need;
    }

    static int idealIntArraySize(int need) {
        return idealByteArraySize(need << 2) / 4;
    }
}
