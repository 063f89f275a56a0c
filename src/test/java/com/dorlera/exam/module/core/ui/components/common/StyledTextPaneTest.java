/*
 * Tests that StyledTextPane shows its markup under a RuntimeConfiguration: font sizes are scaled
 * by the zoom and converted to screen size, the leading alignment follows the text direction, and
 * the content is rebuilt when the configuration is replaced. The second test builds the pane's
 * view tree to check how component references and data-URI images are sized and aligned. It then
 * checks that a plain string and a non-data image source end up as plain text. The helpers parse a
 * configuration from an attribute string, walk the laid-out views breadth-first and return the
 * first view of a requested class.
 */
package com.dorlera.exam.module.core.ui.components.common;

import static org.junit.Assert.assertEquals;

import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.content.RuntimeConfigurationDocument;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.util.ComponentReferenceView;
import com.dorlera.exam.module.core.util.StyledTextUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

import org.junit.Test;

/**
 * Styled text shown at the runtime zoom and direction, with images and component
 * references laid out by their views.
 */
public class StyledTextPaneTest {

    /** Parses a runtime configuration the way the host's components do. */
    private static RuntimeConfiguration config(final String attributes) {
        final SimpleXMLParser parser = new SimpleXMLParser(new RuntimeConfigurationDocument());
        // The attributes are spliced into a self-closing runtime_configuration element, so callers
        // must pass well-formed attributes with escaped quotes.
        parser.parse("<runtime_configuration " + attributes + "/>");
        return ((RuntimeConfigurationDocument) parser.getDocumentContext()).getRuntimeConfiguration();
    }

    /** Collects the pane's views, after sizing the pane so that they are built and laid out. */
    private static List<View> layOut(final StyledTextPane pane) {
        pane.setSize(300, 200);
        // The root view is sized as well, so its children are laid out at 300 by 200 before any
        // span or allocation is read.
        pane.getUI().getRootView(pane).setSize(300, 200);
        final List<View> views = new ArrayList<View>();
        views.add(pane.getUI().getRootView(pane));
        // Breadth-first walk: the list grows while it is scanned, so n keeps going until the
        // children of every added view have been appended, with the root first and then each level
        // in order.
        for (int n = 0; n < views.size(); n++) {
            for (int i = 0; i < views.get(n).getViewCount(); i++) {
                views.add(views.get(n).getView(i));
            }
        }
        return views;
    }

    /**
     * Returns the first match in breadth-first order, so the shallowest view of the type wins.
     */
    private static <T> T find(final List<View> views, final Class<T> type) {
        for (final View view : views) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        // Failing with the whole view list shows which views were built when the expected one is
        // absent.
        throw new AssertionError("no " + type.getSimpleName() + " in " + views);
    }

    @Test
    public void showsStyledTextAtZoomAndDirection() throws Exception {
        // rtl turns the paragraph's "leading" alignment into right alignment, and zoom 2 scales
        // the font size.
        final RuntimeConfiguration zoom2 = config("zoom=\"2\" text_direction=\"rtl\"");
        final StyledTextPane pane = new StyledTextPane(zoom2);
        pane.setContent("<p align=\"leading\"><font size=\"10\" color=\"red\">x</font></p>");
        StyledDocument doc = pane.getStyledDocument();
        assertEquals("x", doc.getText(0, doc.getLength()));
        final AttributeSet x = doc.getCharacterElement(0).getAttributes();
        // The expected size goes through the same zoom scaling and screen-size conversion as the
        // pane, so the test holds no pixel constant of its own.
        assertEquals(StyledTextUtils.toWindowsDPISize(zoom2.scale(10)), StyleConstants.getFontSize(x));
        assertEquals(Color.RED, StyleConstants.getForeground(x));
        assertEquals(StyleConstants.ALIGN_RIGHT,
                StyleConstants.getAlignment(doc.getParagraphElement(0).getAttributes()));

        // another zoom shows the same content again at its size
        final RuntimeConfiguration zoom3 = config("zoom=\"3\"");
        pane.setRuntimeConfiguration(zoom3);
        // The document is read again so the checks see the content as rebuilt at zoom 3.
        doc = pane.getStyledDocument();
        assertEquals(StyledTextUtils.toWindowsDPISize(zoom3.scale(10)),
                StyleConstants.getFontSize(doc.getCharacterElement(0).getAttributes()));
        // zoom3 sets no text_direction, so the same "leading" paragraph now resolves to left.
        assertEquals(StyleConstants.ALIGN_LEFT,
                StyleConstants.getAlignment(doc.getParagraphElement(0).getAttributes()));
    }

    @Test
    public void laysOutComponentsAndImagesAndShowsPlainText() throws Exception {
        // An 8 by 8 image: at zoom 2 its preferred height is 8 × 2 = 16, as asserted below.
        final BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final String src = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        final StyledTextPane pane = new StyledTextPane(config("zoom=\"2\""));
        pane.setContent("<p>a<component ident=\"c1\" align=\"top\"/><img src=\"" + src + "\" align=\"top\"/>b</p>");
        final List<View> views = layOut(pane);
        // the unresolved component has no height: bottom-aligned, not divided by zero
        assertEquals(1, find(views, ComponentReferenceView.class).getAlignment(View.Y_AXIS), 0);
        final ImageView imageView = find(views, ImageView.class);
        // zoomed to 16 pixels; aligned "top", its top meets the top of the text
        assertEquals(16, (int) imageView.getPreferredSpan(View.Y_AXIS));
        // The image's parent is taken as its row; its index is found by identity so that the
        // allocation of the row's first child can be compared with the image's.
        final View row = imageView.getParent();
        final Rectangle area = new Rectangle(300, 200);
        int i = 0;
        while (row.getView(i) != imageView) {
            i++;
        }
        // Equal y values mean the top-aligned image starts at the same height as the row's first
        // child.
        assertEquals(row.getChildAllocation(0, area).getBounds().y, row.getChildAllocation(i, area).getBounds().y);

        // A string with no markup is shown as it is.
        pane.setContent("Paris");
        assertEquals("Paris", pane.getText());

        // a four-letter type is zoomed too; a source that is not a data URI is left to the text
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        pane.setContent("<p>a<img src=\"data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\"/>b</p>");
        assertEquals(16, (int) find(layOut(pane), ImageView.class).getPreferredSpan(View.Y_AXIS));
        pane.setContent("<p>a<img src=\"pictures/a.png\"/>b</p>");
        // The relative source adds no characters, so only the surrounding text "ab" remains.
        assertEquals("ab", pane.getText());
    }
}
