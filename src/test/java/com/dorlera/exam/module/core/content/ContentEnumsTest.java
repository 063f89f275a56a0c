/*
 * Pins the text forms of two content enums: parsing a view mode from a string, and the inline CSS
 * declaration each vertical alignment gives.
 */
package com.dorlera.exam.module.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ViewMode.valueFromString and VerticalAlignment.getStyle. */
public class ContentEnumsTest {

    @Test
    public void viewModeFromString() {
        // Padding spaces and lower case still resolve to REVIEWER.
        assertEquals(ViewMode.REVIEWER, ViewMode.valueFromString(" reviewer "));
        // An unknown name and null must both be refused with IllegalArgumentException. fail throws
        // an AssertionError, which this catch does not take, so a value that is wrongly accepted
        // ends the test.
        for (final String bad : new String[] {"judge", null}) {
            try {
                ViewMode.valueFromString(bad);
                fail("accepted " + bad);
            } catch (final IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void verticalAlignmentStyle() {
        assertEquals("vertical-align:text-top;", VerticalAlignment.TOP.getStyle());
        assertEquals("vertical-align:middle;", VerticalAlignment.MIDDLE.getStyle());
        assertEquals("vertical-align:text-bottom;", VerticalAlignment.BOTTOM.getStyle());
    }
}
