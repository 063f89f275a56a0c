package com.dorlera.exam.module.core.content;

/**
 * HorizontalAlignment enumeration.
 */
public enum HorizontalAlignment {
    LEFT("left"),
    LEADING("leading"),
    TRAILING("trailing");

    /**
     * Styled text reads this lower-case form, not name(), so renaming a constant leaves it
     * unchanged.
     */
    private final String styleName;

    HorizontalAlignment(final String styleName) {
        this.styleName = styleName;
    }

    /**
     * @return the name used in styled text, e.g. "leading" for LEADING
     */
    public String getStyleName() {
        return styleName;
    }
}
