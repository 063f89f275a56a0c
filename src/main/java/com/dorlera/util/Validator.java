package com.dorlera.util;

/**
 * Checks on method arguments. Each check throws an {@link IllegalArgumentException} naming the
 * argument when the value does not pass.
 */
public final class Validator {

    private Validator() { }

    /**
     * Checks that a value is not null.
     *
     * @param name  the name of the argument, used in the message
     * @param value the value to check
     * @throws IllegalArgumentException if {@code value} is null
     */
    public static void notNull(final String name, final Object value) {
        if (value == null) {
            // The message carries only the argument's name, never its value, e.g. "Null: items".
            throw new IllegalArgumentException("Null: " + name);
        }
    }

    /**
     * Checks that a string is neither null nor empty.
     *
     * @param name  the name of the argument, used in the message
     * @param value the value to check
     * @throws IllegalArgumentException if {@code value} is null or empty
     */
    public static void notEmpty(final String name, final String value) {
        // The null check must come first, or isEmpty would throw a NullPointerException instead of
        // the named IllegalArgumentException.
        notNull(name, value);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Empty: " + name);
        }
    }

    /**
     * Checks that a number is not negative.
     *
     * @param name  the name of the argument, used in the message
     * @param value the value to check
     * @throws IllegalArgumentException if {@code value} is less than zero
     */
    public static void notNegative(final String name, final int value) {
        // Zero passes; only values below zero are refused.
        if (value < 0) {
            throw new IllegalArgumentException("Negative: " + name);
        }
    }
}
