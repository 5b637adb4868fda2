/*
 * Exercises SparseMap as an int-keyed map kept in key order. It covers put and insert on new and
 * repeated keys, default values from get, identity matching in indexOfValue, growth from zero
 * capacity, independent clones, clear and toString. keys joins keyAt over indices 0 to size() - 1,
 * so ordering is checked as one string.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseMapTest {

    private static String keys(SparseMap<?> map) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < map.size(); i++) keys.append(map.keyAt(i)).append(' ');
        return keys.toString().trim();
    }

    @Test
    public void keysStaySortedWhetherAppendedInsertedOrReplaced() {
        SparseMap<String> map = new SparseMap<>();
        map.put(2, "two");
        map.put(9, "nine");
        map.put(5, "five");
        map.put(-1, "minus one");
        map.put(9, "NINE");
        map.insert(7, "seven");
        map.insert(2, "TWO");

        assertEquals("-1 2 5 7 9", keys(map));
        assertEquals("minus one", map.valueAt(0));
        assertEquals("TWO", map.get(2));
        assertEquals("NINE", map.valueAt(4));
        assertEquals(5, map.size());
    }

    @Test
    public void getGivesTheDefaultForAMissingKey() {
        SparseMap<String> map = new SparseMap<>();
        map.put(4, "four");
        assertNull(map.get(3));
        assertEquals("none", map.get(5, "none"));
        assertEquals("four", map.get(4, "none"));
    }

    /**
     * The two values are equal strings but different objects, so only the one actually stored
     * matches, at index 1 for key 2.
     */
    @Test
    public void indexOfValueMatchesByIdentity() {
        SparseMap<String> map = new SparseMap<>();
        String value = new String("v");
        map.put(1, new String("v"));
        map.put(2, value);
        assertEquals(1, map.indexOfValue(value));
        assertEquals(-1, map.indexOfValue(new String("v")));
    }

    /**
     * Capacity starts at zero. The 25 even keys are each appended at the end, then the 25 odd keys
     * are added from 49 down, each landing between two existing keys, so both paths must grow the
     * storage.
     */
    @Test
    public void growsPastItsCapacityInBothDirections() {
        SparseMap<Integer> map = new SparseMap<>(0);
        for (int key = 0; key < 50; key += 2) map.put(key, key);
        for (int key = 49; key > 0; key -= 2) map.put(key, key);

        assertEquals(50, map.size());
        for (int i = 0; i < 50; i++) {
            assertEquals(i, map.keyAt(i));
            assertEquals(Integer.valueOf(i), map.valueAt(i));
        }
    }

    /**
     * Changing the copy's value and adding a key leave the original at one entry.
     */
    @Test
    public void cloneSharesNoStorageAndClearEmpties() {
        SparseMap<String> map = new SparseMap<>();
        map.put(1, "one");
        SparseMap<String> copy = map.clone();
        copy.put(1, "uno");
        copy.put(0, "zero");

        assertEquals("one", map.get(1));
        assertEquals(1, map.size());
        assertEquals("0 1", keys(copy));

        copy.clear();
        assertEquals(0, copy.size());
        assertNull(copy.get(1));
        assertEquals("{}", copy.toString());
    }

    @Test
    public void toStringListsEntriesAndNamesItself() {
        SparseMap<Object> map = new SparseMap<>();
        map.put(3, "c");
        // The map stored as its own value prints as (this Map) instead of its entries, so toString
        // ends.
        map.put(1, map);
        assertEquals("{1=(this Map), 3=c}", map.toString());
    }
}
