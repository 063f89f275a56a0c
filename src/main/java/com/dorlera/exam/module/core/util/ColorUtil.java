/*
 * Formats AWT colors as "#rrggbb" strings and parses colors back from either a "#"-prefixed
 * numeric string or an HTML color name. It fails with a RuntimeException when no color can be
 * obtained.
 */
package com.dorlera.exam.module.core.util;

import com.dorlera.exam.module.core.content.BaseElementHandler;
import com.dorlera.util.Validator;

import java.awt.Color;
import java.util.Locale;

public final class ColorUtil {

    private ColorUtil() { }

    public static void appendColorHex(final StringBuilder builder, final int color) {
        Validator.notNull("builder", builder);
        // A value below 16 produces a single hex digit, so a leading zero keeps each channel two
        // characters wide; for example, 10 becomes "0A".
        if (color < 16) {
            builder.append('0'); // To ensure two character hex string.
        }
        builder.append(Integer.toHexString(color).toUpperCase());
    }

    public static String colorToString(final Color color) {
        final StringBuilder buffer = new StringBuilder(20);
        buffer.append('#');
        appendColorHex(buffer, color.getRed());
        appendColorHex(buffer, color.getGreen());
        appendColorHex(buffer, color.getBlue());
        // The hex digits are appended in upper case and lowered here, so red 10, green 255 and
        // blue 0 give "#0aff00".
        return buffer.toString().toLowerCase(Locale.US);
    }

    public static Color getColorFromName(final String colorName) {
        Validator.notEmpty("colorName", colorName);

        Color color = null;
        if (colorName.startsWith("#")) {
            try {
                // Quietly consume the exception; evaluate the result. If the
                // result is null, throw a run-time exception.
                color = Color.decode(colorName);
            } catch (final NumberFormatException e) {
                // Intentionally empty.
            }
        } else {
            // The name is upper-cased with the US locale, so the lookup is independent of the
            // input's case and of the default locale.
            final BaseElementHandler.HTMLColors htmlColor = BaseElementHandler.HTMLColors.valueOf(colorName.toUpperCase(Locale.US));
            if (null != htmlColor) {
                color = htmlColor.getColor();
            }
        }
        if (null == color) {
            throw new RuntimeException("Invalid color: '" + colorName + '\'');
        }

        return color;
    }
}
