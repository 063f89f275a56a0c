package com.dorlera.exam.module.core.content;

import com.dorlera.util.Validator;

import java.util.Locale;

/**
 * Enumeration of modes the content can have.  Certain visual behaviors will change based on the mode that is
 * currently applied.
 *
 */
public enum ViewMode {

    CANDIDATE,
    REVIEWER,
    AUTHOR;

    /**
     * Parsing ignores case and surrounding whitespace, so " reviewer " gives REVIEWER; null is
     * rejected and unknown names throw IllegalArgumentException.
     */
    public static ViewMode valueFromString(final String mode) {
        Validator.notNull("mode", mode);
        return ViewMode.valueOf(mode.trim().toUpperCase(Locale.US));
    }
}
