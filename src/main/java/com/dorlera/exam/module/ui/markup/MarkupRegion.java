package com.dorlera.exam.module.ui.markup;

/**
 * A range of positions in a component's content; the end is exclusive.
 */
public class MarkupRegion {
    private final int start;
    private final int end;

    /**
     * Creates a region.
     *
     * @param start the first position
     * @param end   the position after the last one
     */
    public MarkupRegion(final int start, final int end) {
        // Width is end minus start: a region from 3 to 7 covers positions 3 to 6, four in all.
        // Equal values give an empty region.
        this.start = start;
        this.end = end;
    }

    /**
     * @return the first position
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the position after the last one
     */
    public int getEnd() {
        return end;
    }
}
