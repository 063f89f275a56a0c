package com.dorlera.exam.module.core.content;

import com.dorlera.util.Validator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The settings of the exam driver that apply to every component: zoom, text direction, locale, fonts and
 * colours. {@link RuntimeConfigurationDocument} reads them; a new configuration holds the defaults.
 */
public class RuntimeConfiguration {

    /**
     * The kinds of text that have their own font.
     */
    public enum FontCategory {
        ITEM_TEXT
    }

    /**
     * The kinds of colour a component paints with.
     */
    public enum ColorCategory {
        BORDER,
        CONTENT_BACKGROUND,
        CONTROL_FOREGROUND,
        HIGHLIGHT_FOREGROUND
    }

    /** Zoom used when the document gives none. */
    private static final double DEFAULT_ZOOM = 1.0;
    /** Locale used when the document gives none. */
    private static final Locale DEFAULT_LOCALE = Locale.US;
    /** Font face used when the document gives none. */
    private static final String DEFAULT_FONT_FACE = "Dialog";
    /** Font size, unscaled, used when the document gives none. */
    private static final int DEFAULT_FONT_SIZE = 12;

    /**
     * The constructor fills every category, so getColor returns null only if setColor was given
     * null.
     */
    private final Map<ColorCategory, Color> colors = new EnumMap<ColorCategory, Color>(ColorCategory.class);
    /** Fonts at their unscaled size. */
    private final Map<FontCategory, Font> fonts = new EnumMap<FontCategory, Font>(FontCategory.class);
    private Locale locale = DEFAULT_LOCALE;
    private boolean ltrText = true;
    private double zoom = DEFAULT_ZOOM;

    /**
     * Creates a configuration with the defaults: zoom 1, left to right, US locale, a plain Dialog 12 font, black
     * foreground and border, white background and an orange highlight.
     */
    public RuntimeConfiguration() {
        // Every category needs a font here: getFont and the font handler call getSize on the
        // stored font without a null check.
        for (FontCategory category : FontCategory.values()) {
            fonts.put(category, new Font(DEFAULT_FONT_FACE, Font.PLAIN, DEFAULT_FONT_SIZE));
        }
        colors.put(ColorCategory.BORDER, Color.BLACK);
        colors.put(ColorCategory.CONTENT_BACKGROUND, Color.WHITE);
        colors.put(ColorCategory.CONTROL_FOREGROUND, Color.BLACK);
        colors.put(ColorCategory.HIGHLIGHT_FOREGROUND, Color.ORANGE);
    }

    /**
     * Returns the colour of a category.
     *
     * @param category the category
     * @return the colour
     */
    public Color getColor(final ColorCategory category) {
        Validator.notNull("category", category);
        return colors.get(category);
    }

    /**
     * Returns the font of a category at its scaled size, e.g. size 12 at zoom 1.5 gives 18.
     *
     * @param category the category
     * @return the font
     */
    public Font getFont(final FontCategory category) {
        Validator.notNull("category", category);
        Font font = fonts.get(category);
        // The stored font stays at its unscaled size, so each call scales from it and the zoom is
        // never applied twice.
        return font.deriveFont((float) scale(font.getSize()));
    }

    /**
     * @return the locale of the exam
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return true when text runs left to right, false for right to left
     */
    public boolean isLTRText() {
        return ltrText;
    }

    /**
     * Scales a size by the zoom, rounded to the nearest whole number: 10 at zoom 1.5 gives 15.
     *
     * @param value the unscaled size
     * @return the scaled size
     */
    public int scale(final int value) {
        // Halves round up: 2 at zoom 1.25 is 2.5 and gives 3, while 5 at zoom 1.25 is 6.25 and
        // gives 6.
        return (int) Math.round(value * zoom);
    }

    /**
     * Returns an icon at its scaled size. An icon of the scaled size already, or with no size (an image that
     * did not load), is returned as it is.
     *
     * @param icon the icon
     * @return the scaled icon
     */
    public ImageIcon scaleImageIcon(final ImageIcon icon) {
        Validator.notNull("icon", icon);
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        if (width <= 0 || height <= 0) {
            return icon;
        }
        // The scaled size is at least one pixel, so a small icon at a small zoom does not vanish.
        int scaledWidth = Math.max(1, scale(width));
        int scaledHeight = Math.max(1, scale(height));
        // At zoom 1 the size does not change, so the same icon comes back and no smoothed copy is
        // made.
        if (scaledWidth == width && scaledHeight == height) {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH));
    }

    void setColor(final ColorCategory category, final Color color) {
        colors.put(category, color);
    }

    /**
     * Sets the unscaled font of a category.
     */
    void setFont(final FontCategory category, final Font font) {
        fonts.put(category, font);
    }

    /**
     * @return the unscaled font of a category
     */
    Font getUnscaledFont(final FontCategory category) {
        return fonts.get(category);
    }

    void setLocale(final Locale locale) {
        this.locale = locale;
    }

    void setLTRText(final boolean ltrText) {
        this.ltrText = ltrText;
    }

    /**
     * Not checked here; the document reader rejects a zoom that is not positive, or is NaN, before
     * calling this.
     */
    void setZoom(final double zoom) {
        this.zoom = zoom;
    }
}
