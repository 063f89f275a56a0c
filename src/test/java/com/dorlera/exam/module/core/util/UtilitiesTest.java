/*
 * Tests the colour, tab-stop, cursor and DPI helpers, each in its own method with no shared state.
 * The DPI test reads the screen resolution at run time, so its expected values follow the machine
 * it runs on.
 */
package com.dorlera.exam.module.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;

import javax.swing.text.TabStop;

import org.junit.Test;

/** The colour, tab, cursor and DPI helpers. */
public class UtilitiesTest {

    @Test
    public void colorNamesAndHex() {
        assertEquals(new Color(0xFF8000), ColorUtil.getColorFromName("#FF8000"));
        assertEquals(new Color(0x000080), ColorUtil.getColorFromName("Navy"));
        assertEquals("#0aabff", ColorUtil.colorToString(new Color(10, 171, 255)));
        // Each bad string must throw a RuntimeException. fail throws an AssertionError, which this
        // catch does not take, so a string that is accepted fails the test.
        for (final String bad : new String[] {"#zz", "nocolor", ""}) {
            try {
                ColorUtil.getColorFromName(bad);
                fail("accepted " + bad);
            } catch (final RuntimeException expected) {
                // refused
            }
        }
    }

    @Test
    public void intervalicTabSet() {
        final IntervalicTabSet tabs = new IntervalicTabSet(36, TabStop.ALIGN_LEFT, TabStop.LEAD_NONE);
        // With a 36-point interval, tab 2 sits at 2 × 36 = 72.
        assertEquals(72, (int) tabs.getTab(2).getPosition());
        assertEquals(2, tabs.getTabIndex(tabs.getTab(2)));
        // 40 is not a multiple of 36, so a stop there is not one of the set's own and has no
        // index.
        assertEquals(-1, tabs.getTabIndex(new TabStop(40)));
        // The next stop past 40 is 72, the same stop as index 2.
        assertEquals(72, (int) tabs.getTabAfter(40).getPosition());
        assertEquals(2, tabs.getTabIndexAfter(40));
        assertEquals(28, tabs.getTabCount());
        try {
            new IntervalicTabSet(36, 99, TabStop.LEAD_NONE);
            fail("accepted alignment 99");
        } catch (final IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void cursorsLoad() {
        assertEquals("Cursor Drop Allowed", CursorUtil.CURSOR_DROP_ALLOWED.getName());
        assertEquals("Cursor Drop Not Allowed", CursorUtil.CURSOR_DROP_NOT_ALLOWED.getName());
        assertEquals("Cursor Grabber", CursorUtil.CURSOR_GRABBER.getName());
        assertEquals(Cursor.CUSTOM_CURSOR, CursorUtil.CURSOR_GRABBER.getType());
    }

    @Test
    public void dpiConversions() {
        final int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        // 72 points is one inch, which at the screen's resolution is dpi dots.
        assertEquals(dpi, StyledTextUtils.toWindowsDPISize(72));
        assertEquals(72, StyledTextUtils.toJava72DPISize(dpi));
        // Converting 12 out and back must give 12 exactly.
        assertEquals(12, StyledTextUtils.toJava72DPISize(StyledTextUtils.toWindowsDPISize(12)));
        assertEquals(2f * dpi, StyledTextUtils.inchesToDots(2), 0f);
        // dpi / 2 dots is half an inch. The tolerance allows for float rounding.
        assertEquals(0.5f, StyledTextUtils.dotsToInches(dpi / 2f), 1e-6f);
    }
}
