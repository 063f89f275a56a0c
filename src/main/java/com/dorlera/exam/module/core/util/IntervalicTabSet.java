/*
 * Describes an unbounded series of tab stops, one at every multiple of a fixed interval, all
 * sharing one alignment and one leader. No stops are stored; getTab, getTabAfter and the index
 * lookups compute positions from the interval and wrap them in StyledTextUtils.RoundingTabStop.
 * getTabIndex reads the unrounded source value of such stops, so stops made here map back to their
 * index. Equality and the hash code depend only on the interval, the alignment and the leader.
 */
package com.dorlera.exam.module.core.util;

import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Intervalic tab set implement.
 *
 */
public class IntervalicTabSet extends TabSet {

    /**
     * This extent is used only to derive the reported tab count.
     */
    private static final float MAX_POINTS = 1024.0f;
    private static final TabStop[] NO_TABS = {};

    private final int alignment;
    private final float interval;
    private final int leader;
    private final int tabCount;

    /**
     * Create intervalic tab set.
     *
     * @param interval tab interval
     * @param alignment tab alignment
     * @param leader tab leader
     */
    public IntervalicTabSet(final float interval,
                            final int alignment,
                            final int leader) {
        // The superclass gets an empty array because every tab is computed from the interval
        // instead.
        super(NO_TABS);
        if (interval < 0.0f) {
            throw new IllegalArgumentException("Negative: interval");
        }
        this.interval = interval;
        this.alignment = validateAlignment(alignment);
        this.leader = validateLeader(leader);
        // An interval of 36 gives 1024 / 36 = 28.4, rounded to 28; a zero interval gives infinity,
        // which Math.round turns into Integer.MAX_VALUE.
        this.tabCount = Math.round(MAX_POINTS / interval);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof IntervalicTabSet) {
            final IntervalicTabSet its = (IntervalicTabSet) o;
            // Float.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0,
            // matching floatToIntBits in hashCode.
            return (Float.compare(getInterval(), its.getInterval()) == 0)
                        && (getAlignment() == its.getAlignment())
                        && (getLeader() == its.getLeader());
        } else {
            return false;
        }
    }

    /**
     * Return tab alignement.
     *
     * @return the tab alignment
     */
    public int getAlignment() {
        return this.alignment;
    }

    /**
     * Return tab interval.
     *
     * @return the tab interval
     */
    public float getInterval() {
        return this.interval;
    }

    /**
     * Return tab leader.
     *
     * @return the tab leader
     */
    public int getLeader() {
        return this.leader;
    }

    @Override
    public TabStop getTab(final int index) {
        // Index 0 is a stop at position 0; index 3 with interval 36 is at 108.
        return new StyledTextUtils.RoundingTabStop(index * this.interval, this.alignment, this.leader);
    }

    @Override
    public TabStop getTabAfter(final float location) {
        // Next multiple of the interval past the given location.
        final float difference = (location + this.interval) % this.interval;
        // Location 50 with interval 36 gives a difference of 86 % 36 = 14 and a position of 72; a
        // location already on a stop, such as 72, moves on to 108.
        final float position = location + this.interval - difference;

        return new StyledTextUtils.RoundingTabStop(position, this.alignment, this.leader);
    }

    @Override
    public int getTabCount() {
        return this.tabCount;
    }

    @Override
    public int getTabIndex(final TabStop tab) {
        if (null == tab) {
            throw new NullPointerException("Null: tab");
        }

        // Stops made by this class are checked by their unrounded source value rather than by
        // their rounded position.
        final float position = (tab instanceof StyledTextUtils.RoundingTabStop)
                ? ((StyledTextUtils.RoundingTabStop) tab).getSourceValue()
                : tab.getPosition();

        if ((position % this.interval) != 0.0f) {
            return -1;
        } else {
            // Position 72 with interval 36 gives 2, the index getTab(2) sits at.
            return Math.round(position / this.interval);
        }
    }

    @Override
    public int getTabIndexAfter(final float location) {
        // Yields the index of the first stop strictly after the location; for example, 50 with
        // interval 36 gives index 2.
        return getTabIndex(getTabAfter(location));
    }

    @Override
    public int hashCode() {
        int result = 17;
        // floatToIntBits agrees with the Float.compare used in equals, so equal sets produce equal
        // hashes.
        result = 31 * result + Float.floatToIntBits(getInterval());
        result = 31 * result + getAlignment();
        result = 31 * result + getLeader();
        return result;
    }

    private static int validateAlignment(final int alignment) {
        switch (alignment) {
            // Only the five TabStop alignment constants are accepted and returned unchanged; any
            // other value makes construction fail.
            case TabStop.ALIGN_LEFT:
                // Fall-thru.
            case TabStop.ALIGN_RIGHT:
                // Fall-thru.
            case TabStop.ALIGN_CENTER:
                // Fall-thru.
            case TabStop.ALIGN_DECIMAL:
                // Fall-thru.
            case TabStop.ALIGN_BAR:
                break;
            default:
                throw new IllegalArgumentException("Invalid alignemnt: " + alignment);
        }
        return alignment;
    }

    private static int validateLeader(final int leader) {
        switch (leader) {
            // Only the six TabStop leader constants are accepted; anything else is rejected, with
            // the offending value in the message.
            case TabStop.LEAD_NONE:
                // Fall-thru.
            case TabStop.LEAD_DOTS:
                // Fall-thru.
            case TabStop.LEAD_EQUALS:
                // Fall-thru.
            case TabStop.LEAD_HYPHENS:
                // Fall-thru.
            case TabStop.LEAD_THICKLINE:
                // Fall-thru.
            case TabStop.LEAD_UNDERLINE:
                break;
            default:
                throw new IllegalArgumentException("Invalid leader: " + leader);
        }
        return leader;
    }
}
