/*
 * Checks the two CollectionToArrayKt.toArray helpers against the java.util.Collection.toArray
 * contract. The one-argument form returns a new Object array. The two-argument form reuses the
 * caller's array when it is large enough, writing null just past the last element, and otherwise
 * makes a new array of the caller's runtime type.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CollectionToArrayTest {
    /**
     * Arrays.asList gives a fixed list of three elements, so every size below is measured against
     * 3.
     */
    private final List<String> letters = Arrays.asList("a", "b", "c");

    @Test
    public void copiesIntoANewArray() {
        assertEquals(0, CollectionToArrayKt.toArray(Collections.emptyList()).length);
        Object[] copy = CollectionToArrayKt.toArray(letters);
        assertArrayEquals(new Object[] {"a", "b", "c"}, copy);
    }

    @Test
    public void fillsTheCallersArrayWhenItFitsAndMarksTheEnd() {
        String[] room = {"x", "x", "x", "x", "x"};
        assertSame(room, CollectionToArrayKt.toArray(letters, room));
        // Five slots and three elements: index 3 gets null as the end marker, and index 4 keeps
        // its "x" because nothing past the marker is written.
        assertArrayEquals(new String[] {"a", "b", "c", null, "x"}, room);

        String[] exact = new String[3];
        assertSame(exact, CollectionToArrayKt.toArray(letters, exact));
        assertArrayEquals(new String[] {"a", "b", "c"}, exact);

        String[] unused = {"x", "x"};
        // An empty collection still writes the null marker at index 0 of a non-empty array, so
        // index 0 becomes null and index 1 stays "x".
        assertSame(unused, CollectionToArrayKt.toArray(Collections.emptyList(), unused));
        assertNull(unused[0]);
        assertEquals("x", unused[1]);
    }

    @Test
    public void makesANewArrayOfTheCallersTypeWhenItDoesNotFit() {
        String[] small = {"x"};
        Object[] result = CollectionToArrayKt.toArray(letters, small);
        // The new array is String[] rather than Object[], because its type comes from the array
        // passed in.
        assertEquals(String[].class, result.getClass());
        assertArrayEquals(new String[] {"a", "b", "c"}, result);
        assertEquals("x", small[0]);
    }

    @Test
    public void rejectsANullArray() {
        // A null destination array must fail with NullPointerException rather than fall back to a
        // new array.
        assertThrows(NullPointerException.class, () -> CollectionToArrayKt.toArray(letters, null));
    }
}
