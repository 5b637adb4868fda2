/*
 * Maps int keys to values using two parallel arrays, with keys kept in ascending order in the
 * first size slots so lookups are binary searches. A key larger than the last one is appended by
 * put's fast path; any other key goes through insert, which either reuses a slot marked with the
 * shared TOMBSTONE sentinel or shifts the tail right. Tombstoned slots are squeezed out by gc,
 * which size, keyAt, valueAt and indexOfValue run first whenever the garbage flag is set, so
 * indices given to keyAt and valueAt refer to the compacted arrays. Growth replaces both arrays
 * together, keeping them the same length.
 */
package app.collections;

public class SparseMap<E> implements Cloneable {
    /**
     * Sentinel stored in a value slot to mark a dead entry; it is always compared by identity with
     * ==.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * True while tombstones may sit among the first size slots; gc and clear reset it.
     */
    private boolean garbage = false;
    private int[] keys;
    /**
     * Count of used slots at the front of keys and values, tombstones included until gc runs.
     */
    private int size;
    private Object[] values;

    public SparseMap() {this(10);}

    /**
     * A capacity of 0 shares the empty arrays instead of allocating; any other value goes through
     * idealIntArraySize before both arrays are created with that length.
     */
    public SparseMap(int initialCapacity) {
        if (initialCapacity == 0) {
            this.keys = ArrayUtils.EMPTY_INTS;
            this.values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
    }

    /**
     * Compacts live entries toward the front in order, with o as the write slot and i as the read
     * slot, so keys stay sorted. Moved values are nulled at their old slot so no reference lingers
     * past the new size; e.g. values [A, T, B] with T a tombstone become [A, B, null] and size 2.
     */
    private void gc() {
        int n = this.size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        this.garbage = false;
        this.size = o;
    }

    /**
     * Appends in constant time when the map is empty or key exceeds the last key; a key at or
     * below it, duplicates included, is handed to insert to keep the order.
     */
    public void put(int key, E value) {
        int i = this.size;
        if (i != 0 && key <= this.keys[i - 1]) {
            insert(key, value);
            return;
        }

        // Compacting first may free room at the end and avoid growing the arrays.
        if (this.garbage && this.size >= this.keys.length) gc();

        i = this.size;
        // Grows both arrays together, copying all old contents, so their lengths never differ.
        if (i >= this.keys.length) {
            int n = ArrayUtils.idealIntArraySize(i + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
            this.keys = nkeys;
            this.values = nvalues;
        }

        this.keys[i] = key;
        this.values[i] = value;
        this.size = i + 1;
    }

    /**
     * Nulls only the used slots so their values can be collected; the arrays keep their capacity.
     */
    public void clear() {
        int n = this.size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {values[i] = null;}
        this.size = 0;
        this.garbage = false;
    }

    /**
     * Copies both arrays so later puts or inserts on the clone don't reach this map, but the
     * stored values themselves are shared between the two.
     */
    @Override
    public SparseMap<E> clone() {
        SparseMap<E> clone = null;
        try {
            clone = (SparseMap<E>) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            // Unreachable in practice because the class implements Cloneable.
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public E get(int key) {return get(key, null);}

    /**
     * A tombstoned slot counts as absent and yields the default; with a null default, a missing
     * key and a stored null look the same.
     */
    public E get(int key, E valueIfKeyNotFound) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        if ((i < 0) || values[i] == TOMBSTONE) {return valueIfKeyNotFound;}
        return (E) this.values[i];
    }

    /**
     * Compares with == rather than equals, so an equal but distinct object is not found; the index
     * returned is into the compacted arrays.
     */
    public int indexOfValue(E value) {
        if (this.garbage) gc();

        for (int i = 0; i < this.size; i++) if (this.values[i] == value) return i;
        return -1;
    }

    public int keyAt(int index) {
        if (this.garbage) gc();
        return this.keys[index];
    }

    /**
     * Overwrites the value of an existing key; otherwise takes a tombstone at the insertion point,
     * or compacts, grows and shifts to open a slot there.
     */
    public void insert(int key, E value) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
            return;
        }

        // A negative search result encodes the insertion point as its complement
        i = ~i;
        // A dead slot exactly where the key belongs can be taken over without shifting, since its
        // neighbours already bracket the key.
        if (i < this.size && this.values[i] == TOMBSTONE) {
            this.keys[i] = key;
            this.values[i] = value;
            return;
        }

        // gc moves entries, so the insertion point must be searched for again afterward.
        if (this.garbage && this.size >= this.keys.length) {
            gc();
            i = ~ArrayUtils.binarySearch(this.keys, this.size, key);
        }

        if (this.size >= this.keys.length) {
            int n = ArrayUtils.idealIntArraySize(this.size + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
            this.keys = nkeys;
            this.values = nvalues;
        }

        // Shifts the tail one place right to open slot i; e.g. keys [2, 5, 9] with 7 inserted give
        // i = 2, and 9 moves to index 3.
        if (this.size - i != 0) {
            System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
            System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
        }

        this.keys[i] = key;
        this.values[i] = value;
        this.size += 1;
    }

    public int size() {
        if (this.garbage) gc();
        return this.size;
    }

    public E valueAt(int index) {
        if (this.garbage) gc();
        return (E) this.values[index];
    }

    /**
     * size() runs gc first, so the loop sees only live entries; a value that is this map itself
     * prints as a placeholder instead of recursing forever.
     */
    @Override
    public String toString() {
        if (size() <= 0) return "{}";

        StringBuilder stringBuilder = new StringBuilder(this.size * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) stringBuilder.append(", ");

            stringBuilder.append(keyAt(i));
            stringBuilder.append('=');
            E value = valueAt(i);
            if (value != this) stringBuilder.append(value);
            else stringBuilder.append("(this Map)");
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
