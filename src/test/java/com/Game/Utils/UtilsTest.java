/*
 * Plain JUnit tests of the StringParse number reader and the FastArrayList container, with no
 * Android runtime involved.
 */
package com.Game.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    /** Numbers with signs, decimals and separators; counting leaves the position alone. */
    @Test
    public void stringParseReadsNumbers() {
        StringParse input = new StringParse("point [ 12.5, -3 0.25\n7 ] tail", 0);
        assertTrue(input.jumpTo("point ["));
        // Counting covers the four numbers after the position, across commas, spaces and the
        // newline, up to "]", and leaves the position unchanged.
        assertEquals(4, input.countFloats());
        float[] expected = { 12.5f, -3, 0.25f, 7 };
        for (float value : expected) {
            assertTrue(input.jumpFloat());
            assertEquals(value, input.readFloat(), 1e-6);
        }
        // jumpFloat refuses at "]" and leaves the position on it.
        assertFalse("stops at ]", input.jumpFloat());
        assertEquals(']', input.peekNext());
        assertFalse(input.jumpTo("missing"));
        // A jumpTo that fails moves the position to the end of the text.
        assertEquals(input.length(), input.getPos());
    }

    /** remove keeps the order and drops every match; remove_unordered_fast moves the last in. */
    @Test
    public void fastArrayListRemovesAndGrows() {
        // A capacity of 2 means the four adds below force the list to grow.
        FastArrayList<String> list = new FastArrayList<String>(2);
        String a = "a", b = "b", c = "c";
        list.add(a);
        list.add(b);
        list.add(a);
        list.add(c);
        // Both copies of a go: [a, b, a, c] becomes [b, c] in order, and a second remove finds
        // nothing.
        assertTrue(list.remove(a));
        assertEquals(2, list.size());
        assertEquals(b, list.get(0));
        assertEquals(c, list.get(1));
        assertFalse(list.remove(a));

        list.add(a);
        // From [b, c, a], removing b moves the last element into its slot, leaving [a, c].
        assertTrue(list.remove_unordered_fast(b));
        assertEquals(a, list.get(0));
        assertEquals(c, list.get(1));

        FastArrayList<String> many = new FastArrayList<String>();
        for (int index = 0; index < 100; index++) many.add("" + index);
        // Adding the list to itself doubles 100 entries to 200, the last again being "99".
        many.addAll(many);
        assertEquals(200, many.size());
        assertEquals("99", many.get(199));
        assertEquals("99", many.pop());
        many.reset();
        // After reset the list is empty, and pop_safe returns null instead of failing.
        assertNull(many.pop_safe());
    }
}
