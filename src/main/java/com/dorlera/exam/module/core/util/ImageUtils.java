package com.dorlera.exam.module.core.util;

import com.dorlera.util.Validator;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Image helpers.
 */
public final class ImageUtils {

    private ImageUtils() { }

    /**
     * Gives a {@link BufferedImage} holding the image, so that it can be written with
     * {@link javax.imageio.ImageIO#write}. A buffered image is returned as it is; any other image
     * is loaded fully and drawn into a new image of its size: ARGB where it has a pixel that is
     * not fully opaque, else RGB, which every writer (JPEG and BMP too) takes.
     *
     * @param image the image to convert
     * @return the buffered image
     * @throws IllegalArgumentException if {@code image} is null, or if it has no size once loaded
     */
    public static BufferedImage convert(final Image image) {
        Validator.notNull("image", image);
        if (image instanceof BufferedImage) {
            // The same instance is returned, not a copy, so drawing on the result changes the
            // caller's image.
            return (BufferedImage) image;
        }
        // ImageIcon waits until the image is loaded (scaled instances are produced lazily), so
        // its size is known and drawing it is complete.
        final Image loaded = new ImageIcon(image).getImage();
        final int width = loaded.getWidth(null);
        final int height = loaded.getHeight(null);
        // The constructor refuses a size below one, as an image that failed to load has.
        final BufferedImage argb = draw(loaded, width, height, BufferedImage.TYPE_INT_ARGB);
        // getRGB gives ARGB ints, so the top 8 bits are alpha and 0xFF means fully opaque. One
        // pixel below 0xFF keeps the ARGB image.
        for (final int pixel : argb.getRGB(0, 0, width, height, null, 0, width)) {
            if ((pixel >>> 24) != 0xFF) {
                return argb;
            }
        }
        // The RGB image is drawn from the ARGB copy, so the source is not read twice. Every alpha
        // is 0xFF here, so dropping alpha loses nothing.
        return draw(argb, width, height, BufferedImage.TYPE_INT_RGB);
    }

    private static BufferedImage draw(final Image image, final int width, final int height, final int type) {
        final BufferedImage buffered = new BufferedImage(width, height, type);
        final Graphics2D g = buffered.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
        } finally {
            // The graphics context is released even when drawing throws.
            g.dispose();
        }
        return buffered;
    }
}
