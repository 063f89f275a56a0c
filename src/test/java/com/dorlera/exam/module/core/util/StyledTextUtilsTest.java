/*
 * Tests StyledTextUtils, which converts between the application's paragraph markup and a Swing
 * StyledDocument. Markup is appended to a fresh JTextPane document and written back with
 * convertToXML, so most checks are round trips. Further checks cover plain text, substrings,
 * splitting, component references, data-URI images with their alignment, and rendering to line
 * bounds and images. The helpers build documents, make JPEG img elements of a known 6 by 40 size,
 * and count pixels that differ from a background colour.
 */
package com.dorlera.exam.module.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class StyledTextUtilsTest {

    /**
     * The paragraph opening that convertToXML writes for a paragraph with no attributes of its
     * own, used to build expected strings.
     */
    private static final String P = "<p style=\"white-space: pre-wrap; \">";

    private static StyledDocument append(final String xml) throws Exception {
        final StyledDocument doc = new JTextPane().getStyledDocument();
        StyledTextUtils.appendDocument(doc, xml, null);
        return doc;
    }

    /** A 6x40 JPEG as a data URI: JPEG takes no alpha, so writing it back needs an RGB image. */
    private static String jpegImg(final String align) throws Exception {
        return jpegImg(align, "jpg");
    }

    /**
     * The bytes are always encoded as "jpg"; type only sets the MIME subtype in the URI, so "jpeg"
     * exercises a four-letter subtype with the same image.
     */
    private static String jpegImg(final String align, final String type) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 40, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        return "<img src=\"data:image/" + type + ";base64," + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\""
                + (align == null ? "" : " align=\"" + align + "\"") + "/>";
    }

    /**
     * getRGB gives ARGB ints, so a background of 0 means transparent black and 0xFFFFFFFF means
     * opaque white.
     */
    private static int inked(final BufferedImage image, final int background) {
        int count = 0;
        for (final int pixel : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            count += pixel == background ? 0 : 1;
        }
        return count;
    }

    /** Styles, alignment, margins, tab stops and several paragraphs come back as written. */
    @Test
    public void appendDocumentThenConvertToXMLGivesTheTextBack() throws Exception {
        // The same string is both input and expected output, so its attribute order, spacing and
        // trailing "; " must match what convertToXML writes.
        final String xml = "<p align=\"center\" style=\"white-space: pre-wrap; text-indent: 9pt; margin-left: 36pt; "
                + "margin-right: 18pt; margin-top: 6pt; margin-bottom: 4pt; \" tab_stops=\"tabset: 1, 2; "
                + "alignment: left, center; leader: none, dots\"><b>b</b><i>i</i><u>u</u>x<sub>2</sub><sup>3</sup>"
                + "<strike>s</strike></p><p/>"
                + "<p style=\"white-space: pre-wrap; \" tab_stops=\"interval: 0.5; alignment: right; leader: hyphens\">"
                + "<font color=\"#ff0000\" face=\"Serif\" size=\"12\">red</font><span id=\"n1\">named</span>"
                + "<dyn>dd</dyn>\tt</p>";
        final StyledDocument doc = append(xml);
        // Offsets: "biux23s" fills 0 to 6, the two paragraph breaks are 7 and 8, and offset 9 is
        // the "r" of the 12-point "red".
        assertEquals("biux23s\n\nrednameddd\tt", doc.getText(0, doc.getLength()));
        // The document holds sizes at screen resolution.
        assertEquals(StyledTextUtils.toWindowsDPISize(12), StyleConstants.getFontSize(doc.getCharacterElement(9).getAttributes()));
        assertEquals(xml, StyledTextUtils.convertToXML(doc));
        assertEquals(P + "plain</p>", StyledTextUtils.convertToXML(append("plain")));
        // sup merges like sub, and every font size survives the screen-resolution round trip.
        assertEquals(P + "x<sup>2<u>3</u></sup></p>", StyledTextUtils.convertToXML(append(P + "x<sup>2<u>3</u></sup></p>")));
        // Each size from 6 to 36 inclusive must map to a screen size and back without changing.
        for (int size = 6; size <= 36; size++) {
            final String font = P + "<font size=\"" + size + "\">a</font></p>";
            assertEquals(font, StyledTextUtils.convertToXML(append(font)));
        }
    }

    @Test
    public void plainTextSubStringAndSplit() throws Exception {
        final String xml = "<p><b>a,b</b>,c</p><p>de</p>";
        // Paragraphs are joined with a newline in the plain text.
        assertEquals("a,b,c\nde", StyledTextUtils.getPlainText(xml));
        // The plain text "a,b,c\nde" has b at 2 and e at 7, so the range 2 to 7 takes "b,c\nd"
        // with the end excluded, and each paragraph keeps its own styling.
        assertEquals(P + "<b>b</b>,c</p>" + P + "d</p>", StyledTextUtils.getSubString(xml, 2, 7));
        // The comma inside the bold run splits as well, separators are dropped, and "c" and "de"
        // stay in one piece spanning two paragraphs.
        assertEquals(Arrays.asList(P + "<b>a</b></p>", P + "<b>b</b></p>", P + "c</p>" + P + "de</p>"),
                StyledTextUtils.split(xml, ","));
        // A negative start and a start past the end are both refused.
        for (final int[] bad : new int[][] {{-1, 2}, {3, 2}}) {
            try {
                StyledTextUtils.getSubString(xml, bad[0], bad[1]);
                fail("accepted " + Arrays.toString(bad));
            } catch (final IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void componentReferencesAreFoundAndWrittenBack() throws Exception {
        final String xml = "<p>x<component ident=\"c1\" align=\"top\"/>y</p>";
        final ComponentReference ref = StyledTextUtils.getComponentReferences(xml).iterator().next();
        assertEquals("c1", ref.getId());
        assertEquals("top", ref.getValign());
        // When written back, the attributes appear as align then ident, so the expected string
        // differs from the input.
        assertEquals(P + "x<component align=\"top\" ident=\"c1\"/>y</p>", StyledTextUtils.convertToXML(append(xml)));
    }

    /** An image without align is centred; changeAlignment rewrites only the image it is given. */
    @Test
    public void imagesAndChangeAlignment() throws Exception {
        final StyledDocument doc = append("<p>a" + jpegImg(null) + "b</p>");
        // getImages maps each icon to its alignment string, and an image without align reports
        // "center".
        final ImageIcon icon = StyledTextUtils.getImages(doc).keySet().iterator().next();
        assertEquals("center", StyledTextUtils.getImages(doc).get(icon));
        // An icon that is not in the document changes nothing and returns false.
        assertFalse(StyledTextUtils.changeAlignment(doc, new ImageIcon(new BufferedImage(1, 1, 1)), "top"));
        assertTrue(StyledTextUtils.changeAlignment(doc, icon, "top"));

        // The changed alignment and the 6 by 40 size must survive writing the document out and
        // reading it back in.
        final Map<ImageIcon, String> again = StyledTextUtils.getImages(append(StyledTextUtils.convertToXML(doc)));
        final ImageIcon copy = again.keySet().iterator().next();
        assertEquals("top", again.get(copy));
        assertEquals(6, copy.getIconWidth());
        assertEquals(40, copy.getIconHeight());

        // a four-letter type is read and written back whole
        final String jpeg = StyledTextUtils.convertToXML(append("<p>a" + jpegImg("top", "jpeg") + "b</p>"));
        assertTrue(jpeg, jpeg.contains("src=\"data:image/jpeg;base64,"));
        assertEquals(40, StyledTextUtils.getImages(append(jpeg)).keySet().iterator().next().getIconHeight());
    }

    /** One bounds entry per line, the image's line has room for it, and the images are drawn. */
    @Test
    public void renderingGivesLinesAndImages() throws Exception {
        final List<StyledTextUtils.TextLineAttributes> lines = StyledTextUtils.getTextLineBounds("<p>one</p><p>two</p>", "Dialog", 12, 400);
        assertEquals(2, lines.size());
        // At 400 wide the four words fit on one line; at 50 wide they must wrap.
        assertEquals(1, StyledTextUtils.getTextLineBounds("<p>aaaa aaaa aaaa aaaa</p>", "Dialog", 12, 400).size());
        assertTrue(StyledTextUtils.getTextLineBounds("<p>aaaa aaaa aaaa aaaa</p>", "Dialog", 12, 50).size() > 1);
        final List<StyledTextUtils.TextLineAttributes> imageLine = StyledTextUtils.getTextLineBounds("<p>a" + jpegImg(null) + "b</p>", "Dialog", 12, 400);
        assertEquals(1, imageLine.size());
        // The line holding the 40-pixel image is at least that tall.
        assertTrue(imageLine.get(0).getHeight() >= 40);

        final BufferedImage text = StyledTextUtils.getTextImage("<p>one</p><p>two</p>", "Dialog", 12, 400, true);
        // The drawn text is one pixel taller than the sum of its line heights and as wide as its
        // widest line.
        assertEquals(1 + lines.get(0).getHeight() + lines.get(1).getHeight(), text.getHeight());
        assertEquals(Math.max(lines.get(0).getWidth(), lines.get(1).getWidth()), text.getWidth());
        // The text image is counted against transparent black, and getImage against opaque white.
        assertTrue(inked(text, 0) > 0);
        final BufferedImage image = StyledTextUtils.getImage("<p>Hello</p>", "Dialog", 12);
        assertTrue(inked(image, 0xFFFFFFFF) > 0);

        // An unresolved component has no image and takes no room, in the bounds and in the drawing.
        final String slot = "<p>Drop <component ident=\"slotX\"/> here</p>";
        final List<StyledTextUtils.TextLineAttributes> slotLine = StyledTextUtils.getTextLineBounds(slot, "Monospaced", 12, 400);
        assertEquals(1, slotLine.size());
        // Monospaced keeps the widths comparable; "Drop  here" holds the two spaces that surround
        // the component.
        assertEquals(StyledTextUtils.getTextLineBounds("<p>Drop  here</p>", "Monospaced", 12, 400).get(0).getWidth(), slotLine.get(0).getWidth());
        final BufferedImage slotImage = StyledTextUtils.getTextImage(slot, "Monospaced", 12, 400, true);
        final BufferedImage plainImage = StyledTextUtils.getTextImage("<p>Drop  here</p>", "Monospaced", 12, 400, true);
        // The drawings must match pixel for pixel, so the empty component draws nothing.
        assertArrayEquals(plainImage.getRGB(0, 0, plainImage.getWidth(), plainImage.getHeight(), null, 0, plainImage.getWidth()),
                slotImage.getRGB(0, 0, slotImage.getWidth(), slotImage.getHeight(), null, 0, slotImage.getWidth()));
    }
}
