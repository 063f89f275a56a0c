/*
 * Visits an HTML-like DOM tree and rewrites attributes in place when each node is entered. Font
 * sizes and inline base64 image data go through the runtime configuration's scale methods.
 * Paragraph alignments resolve LEADING and TRAILING into left or right by text direction. Color
 * and bgcolor on any element are rewritten through ColorUtil. Both callbacks return true, so the
 * traversal reaches every node.
 */
package com.dorlera.exam.module.core.content.dispatch;

import com.dorlera.dispatch.Visitor;
import com.dorlera.exam.module.core.content.HorizontalAlignment;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.util.ColorUtil;
import com.dorlera.exam.module.core.util.ImageUtils;
import com.dorlera.exam.module.core.util.StyledTextUtils;
import com.dorlera.security.Base64Encoder;
import com.dorlera.security.Base64InputStream;
import com.dorlera.security.Base64StringEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.text.html.HTML;

import org.w3c.dom.Node;

public final class ZoomFontsAndImagesVisitor implements Visitor<Node> {

    /**
     * Supplies the text direction used for alignment, and the scale and scaleImageIcon calls used
     * for fonts and images.
     */
    private final RuntimeConfiguration runtimeConfiguration;

    /**
     * Constructor.
     *
     * @param runtimeConfiguration The configuration.
     */
    public ZoomFontsAndImagesVisitor(final RuntimeConfiguration runtimeConfiguration) {
        this.runtimeConfiguration = runtimeConfiguration;
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, then closes it and returns every
     * byte, so the caller's stream is consumed and closed here.
     */
    public static byte[] convert(final InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        int len = 0;
        while ((len = in.read(buf)) >= 0) {
            baos.write(buf, 0, len);
        }
        in.close();
        baos.close();
        return baos.toByteArray();
    }

    @Override
    public boolean enter(final Node entity) {
        // Tag names are compared exactly against the lowercase HTML.Tag names, so an element named
        // "FONT" gets no tag-specific handling.
        if (HTML.Tag.FONT.toString().equals(entity.getNodeName())) {
            zoomFont(entity);
        } else if (HTML.Tag.IMG.toString().equals(entity.getNodeName())) {
            zoomImage(entity);
        } else if (HTML.Tag.P.toString().equals(entity.getNodeName())) {
            transformHorizontalAlignment(entity);
        }

        // Text, comment and other non-element DOM nodes return null attributes, so only elements
        // reach the color rewriting, whatever their tag.
        if (entity.getAttributes() != null) {
            //foreground color
            Node colorAttrib = entity.getAttributes().getNamedItem(HTML.Attribute.COLOR.toString());
            if (colorAttrib != null) {
                String colorName = colorAttrib.getTextContent();
                colorAttrib.setTextContent(ColorUtil.colorToString(ColorUtil.getColorFromName(colorName)));
            }
            //background color
            Node bgColorAttrib = entity.getAttributes().getNamedItem(HTML.Attribute.BGCOLOR.toString());
            if (bgColorAttrib != null) {
                String colorName = bgColorAttrib.getTextContent();
                bgColorAttrib.setTextContent(ColorUtil.colorToString(ColorUtil.getColorFromName(colorName)));
            }
        }

        // Returning true lets the dispatcher descend into every child.
        return true;
    }

    @Override
    public boolean leave(final Node entity) {
        return true;
    }

    private void transformHorizontalAlignment(final Node node) {
        Node alignment = node.getAttributes().getNamedItem(HTML.Attribute.ALIGN.toString());
        if (alignment != null) {
            // String.valueOf turns missing text into "null", and values are lowercased before
            // comparison. Any value other than the LEADING or TRAILING style names is written back
            // lowercased, e.g. "CENTER" becomes "center". With left-to-right text LEADING becomes
            // "left" and TRAILING becomes "right"; right-to-left text swaps them.
            String type = String.valueOf(alignment.getTextContent()).toLowerCase(Locale.ENGLISH);
            if (HorizontalAlignment.LEADING.getStyleName().equals(type)) {
                type = runtimeConfiguration.isLTRText() ? "left" : "right";
            } else if (HorizontalAlignment.TRAILING.getStyleName().equals(type)) {
                type = runtimeConfiguration.isLTRText() ? "right" : "left";
            }
            alignment.setNodeValue(type);
        }
    }

    private void zoomFont(final Node node) {
        Node sizeNode = node.getAttributes().getNamedItem(HTML.Attribute.SIZE.toString());
        if (sizeNode != null) {
            // A non-numeric size throws NumberFormatException and stops the traversal. A signed
            // size such as "+1" is read as the absolute size 1, as StyledXMLVisitor reads it.
            int fontSize = Integer.parseInt(sizeNode.getTextContent());
            sizeNode.setNodeValue(String.valueOf(runtimeConfiguration.scale(fontSize)));
        }
    }

    private void zoomImage(final Node node) {
        Node sourceNode = node.getAttributes().getNamedItem(HTML.Attribute.SRC.toString());
        if (sourceNode != null) {
            try {
                String src = sourceNode.getTextContent();
                // Only inline data URIs are zoomed; any other source is left as written.
                if (!src.startsWith(StyledTextUtils.BASE64_IMG_PREFIX1)) {
                    return;
                }
                // The type runs up to the ';' and the payload follows the ','; with
                // "data:image/jpeg;base64,AAAA" they are "jpeg" and "AAAA".
                String typeAndData = src.substring(StyledTextUtils.BASE64_IMG_PREFIX1.length());
                // A data URI with no ';' after the prefix makes substring throw
                // StringIndexOutOfBoundsException, which is not caught here.
                String type = typeAndData.substring(0, typeAndData.indexOf(';'));
                String base64 = src.substring(src.indexOf(',') + 1);

                // The payload is decoded back to raw image bytes, loaded as an icon and scaled
                // before being re-encoded.
                InputStream is = new Base64InputStream(new ByteArrayInputStream(base64.getBytes()));
                ImageIcon icon = new ImageIcon(convert(is));
                ImageIcon zoomedIcon = runtimeConfiguration.scaleImageIcon(icon);
                StringBuilder builder = new StringBuilder();
                Base64Encoder encoder = new Base64StringEncoder(builder, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                BufferedImage bufferedImage = ImageUtils.convert(zoomedIcon.getImage());
                // The type from the URI serves as the ImageIO format name; if no writer handles
                // it, write returns false and the new payload is empty.
                ImageIO.write(bufferedImage, type, baos);
                baos.flush();
                byte[] bytes = baos.toByteArray();
                encoder.encode(bytes);
                encoder.flush();
                // The rebuilt URI keeps the type it was read with.
                String newSrc = StyledTextUtils.BASE64_IMG_PREFIX1 + type + StyledTextUtils.BASE64_IMG_PREFIX2 + builder;
                sourceNode.setNodeValue(newSrc);
            } catch (IOException ex) {
                // Visitor methods cannot throw checked exceptions, so I/O failures surface
                // unchecked and end the traversal.
                throw new RuntimeException(ex);
            }
        }
    }
}
