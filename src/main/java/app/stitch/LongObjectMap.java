package app.stitch;

/**
 * <p/>
 * a long-keyed map designed to be good for storing objects.
 * <p/>
 * Keys are mapped to indices in the internal arrays with a binary search.
 */

public final class LongObjectMap<E> implements Cloneable {
    /**
     * Entries whose value is this marker count as absent. gc removes them and put can reuse their
     * slots.
     */
    public static final Object tombstone = new Object();
    private long[] keys;
    public Object[] values;
    public int size;
    public boolean garbage = false;

    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * The initial capacity is always 14, whatever is passed: idealSize(80) is 116, and 116 / 8 is
     * 14.
     */
    private LongObjectMap(int capacity) {
        capacity = idealSize(80) / 8;
        keys = new long[capacity];
        values = new Object[capacity];
        size = 0;
    }

    public LongObjectMap() {
        this(10);
    }

    /**
     * The key and value arrays are copied, so the two maps can change independently. The stored
     * values themselves are shared.
     */
    private LongObjectMap<E> copy() {
        LongObjectMap result = null;
        try {
            result = (LongObjectMap) super.clone();
            result.keys = this.keys.clone();
            result.values = this.values.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
        }
        return result;
    }

    /**
     * Returns null both for a missing key and for a tombstoned one.
     */
    public final E get(long key) {
        int index = binarySearchKeys(keys, size, key);
        if (index >= 0 && values[index] != tombstone)
            return (E) values[index];
        else
            return null;
    }

    /**
     * Slides live entries left while keeping key order. Vacated slots are nulled so their objects
     * can be collected.
     */
    public final void gc() {
        int writeIndex = 0;
        int count = size;
        long[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < count; i++) {
            Object val = values[i];
            if (val != tombstone) {
                if (i != writeIndex) {
                    keys[writeIndex] = keys[i];
                    values[writeIndex] = val;
                    values[i] = null;
                }
                writeIndex++;
            }
        }

        garbage = false;
        size = writeIndex;
    }

    public final void put(long key, E val) {
        int index = binarySearchKeys(keys, size, key);
        // Replace the value if an entry for the key already exists.
        if (index >= 0) {
            values[index] = val;
        } else {
            index = ~index;
            // Check for a tombstone; we can quickly add this in to the correct slot.
            if (index < size && values[index] == tombstone) {
                keys[index] = key;
                values[index] = val;
                return;
            }

            // Compacts only when the arrays are full, since reclaiming tombstones may free room
            // without growing.
            if (garbage && size >= keys.length) {
                // Compact the arrays first
                gc();

                // Search again because indices may have changed.
                index = ~binarySearchKeys(keys, size, key);
            }

            if (size >= keys.length) {
                // grow the arrays to make room for the value
                int n = idealSize(size + 1 << 3);
                n = n / 8;
                long[] nk = new long[n];
                Object[] nv = new Object[n];

                // Copy in the existing arrays
                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);
                keys = nk;
                values = nv;
            }

            // Move old values to the right if we need to.
            if (size - index != 0) {
                System.arraycopy(keys, index, keys, index + 1, size - index);
                System.arraycopy(values, index, values, index + 1, size - index);
            }
            keys[index] = key;
            values[index] = val;
            size++;
        }
    }

    /**
     * Capacity is kept. Only references are dropped, so the values can be collected.
     */
    public final void clear() {
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    /**
     * Searches the specified array of keys using a binary search for the indicated key.
     *
     * @param keys  the array of keys, sorted from least to greatest.
     * @param size  the number of elements in {@code keys} to consider.
     * @param value the key to search for.
     * @return the index of the key. If the key is not in the keys, then return {@code ~i}
     * where i is the index where the key should be inserted.
     */
    private static int binarySearchKeys(long[] keys, int size, long value) {
        // The loop keeps keys[lo] < value <= keys[hi], with lo = -1 and hi = size standing for the
        // ends.
        int lo = -1;
        int hi = size;
        while (hi - lo > 1) {
            int guess = (hi + lo) / 2;
            if (keys[guess] < value) {
                lo = guess;
            } else {
                hi = guess;
            }
        }
        if (hi == size)
            return ~size;
        else if (keys[hi] == value)
            return hi;
        else
            return ~hi;
    }

    /**
     * Returns the smallest 2^i - 12 that is at least n, for i from 4 to 31. For example, 80 gives
     * 116. If nothing fits, n is returned unchanged.
     */
    private static int idealSize(int n) {
        for (int i = 4; i < 32; i++) {
            if (n <= ((1 << i) - 12)) {
                return (1 << i) - 12;
            }
        }
        return n;
    }
}
