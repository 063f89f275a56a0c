/*
 * Maps three vertical positions to CSS vertical-align values; getStyle yields a declaration such
 * as "vertical-align:middle;" for inline styles.
 */
package com.dorlera.exam.module.core.content;

/**
 * VerticalAlignment enumeration.
 *
 */
public enum VerticalAlignment {
    TOP("text-top"),
    MIDDLE("middle"),
    BOTTOM("text-bottom");

    private final String styleName;

    VerticalAlignment(final String styleName) {
        this.styleName = styleName;
    }

    public String getStyle() {
        return "vertical-align:" + styleName + ";";
    }
}
