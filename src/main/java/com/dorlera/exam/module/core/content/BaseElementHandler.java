package com.dorlera.exam.module.core.content;

import com.dorlera.exam.module.core.util.ColorUtil;
import com.dorlera.util.Validator;

import java.awt.Color;

/**
 * Base of the element handlers: keeps the element and converts colour values.
 */
public abstract class BaseElementHandler implements ElementHandler {

    /**
     * The sixteen colour names of HTML 4.
     */
    public enum HTMLColors {
        BLACK(0x000000),
        SILVER(0xC0C0C0),
        GRAY(0x808080),
        WHITE(0xFFFFFF),
        MAROON(0x800000),
        RED(0xFF0000),
        PURPLE(0x800080),
        FUCHSIA(0xFF00FF),
        GREEN(0x008000),
        LIME(0x00FF00),
        OLIVE(0x808000),
        YELLOW(0xFFFF00),
        NAVY(0x000080),
        BLUE(0x0000FF),
        TEAL(0x008080),
        AQUA(0x00FFFF);

        private final Color color;

        HTMLColors(final int rgb) {
            // Color(int) reads the value as 0xRRGGBB and makes the colour opaque. MAROON,
            // 0x800000, gives red 128, green 0 and blue 0.
            this.color = new Color(rgb);
        }

        /**
         * @return the colour of the name
         */
        public Color getColor() {
            return color;
        }
    }

    private final Element element;

    /**
     * Creates a handler.
     *
     * @param element the element the handler reads
     */
    protected BaseElementHandler(final Element element) {
        // Refused when null, so getElement never returns null.
        Validator.notNull("element", element);
        this.element = element;
    }

    /**
     * @return the element the handler reads
     */
    protected Element getElement() {
        return element;
    }

    /**
     * Converts a colour value, "#rrggbb" or an HTML colour name.
     *
     * @param value the value, or null when there is none
     * @return the colour, or null when there is no value
     * @throws RuntimeException if the value names no colour
     */
    protected Color toColor(final String value) {
        // Only null is turned away here. Any other text, including an empty string, goes to
        // ColorUtil, which decides whether it names a colour.
        return value == null ? null : ColorUtil.getColorFromName(value);
    }
}
