package com.dorlera.util;

import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() { }

    /**
     * Joins the items of a collection, in iteration order, with a separator between each two.
     * Each item is written through {@link String#valueOf(Object)}.
     *
     * @param items     the items to join
     * @param separator the text put between two items
     * @return the joined string; empty for an empty collection
     * @throws IllegalArgumentException if {@code items} or {@code separator} is null
     */
    public static String toListString(final Collection<?> items, final String separator) {
        Validator.notNull("items", items);
        Validator.notNull("separator", separator);
        final StringBuilder builder = new StringBuilder();
        // The separator goes before every item but the first. Items a, b, c with ", " give "a, b,
        // c"; a single item gives no separator.
        boolean first = true;
        for (final Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            // A null item is appended as the text "null".
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }
}
