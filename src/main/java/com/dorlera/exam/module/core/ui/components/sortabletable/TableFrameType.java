package com.dorlera.exam.module.core.ui.components.sortabletable;

/**
 * The frame values of an HTML table. Each value tells which outer sides of the table are drawn.
 */
public enum TableFrameType {
    /**
     * No sides.
     */
    VOID(false, false, false, false),

    /**
     * The top side only.
     */
    ABOVE(true, false, false, false),

    /**
     * The bottom side only.
     */
    BELOW(false, true, false, false),

    /**
     * The top and bottom sides.
     */
    HSIDES(true, true, false, false),

    /**
     * The left-hand side only.
     */
    LHS(false, false, true, false),

    /**
     * The right-hand side only.
     */
    RHS(false, false, false, true),

    /**
     * The left and right sides.
     */
    VSIDES(false, false, true, true),

    /**
     * All four sides.
     */
    BOX(true, true, true, true),

    /**
     * All four sides.
     */
    BORDER(true, true, true, true);

    /**
     * BOX and BORDER carry the same flags. Code that reads only the sides treats them alike;
     * compare the constants themselves where they must differ.
     */
    private final boolean top;
    private final boolean bottom;
    private final boolean left;
    private final boolean right;

    /**
     * The flags are given in the order top, bottom, left, right, so LHS and RHS set the third and
     * fourth.
     */
    private TableFrameType(final boolean top, final boolean bottom, final boolean left, final boolean right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    /**
     * @return true when the top side is drawn.
     */
    public boolean isTop() {
        return top;
    }

    /**
     * @return true when the bottom side is drawn.
     */
    public boolean isBottom() {
        return bottom;
    }

    /**
     * @return true when the left side is drawn.
     */
    public boolean isLeft() {
        return left;
    }

    /**
     * @return true when the right side is drawn.
     */
    public boolean isRight() {
        return right;
    }
}
