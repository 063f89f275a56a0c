/*
 * Parses runtime-configuration XML through a SimpleXMLParser that holds a
 * RuntimeConfigurationDocument, then reads the resulting RuntimeConfiguration back through the
 * parser's document context or the document itself. The first test reads zoom, text direction, one
 * font and one colour, and expects the settings the XML does not name to keep their defaults. The
 * second test feeds a bad zoom, an unknown colour category and an unknown element after a valid
 * parse. It then checks each fault's source, its line, the logged warnings, and that the second
 * parse drops everything the first one set.
 */
package com.dorlera.exam.module.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.RuntimeConfiguration.ColorCategory;
import com.dorlera.exam.module.core.content.RuntimeConfiguration.FontCategory;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class RuntimeConfigurationDocumentTest {

    /**
     * Zoom 1.5 scales every size read below, and rtl makes the text right-to-left.
     */
    private static final String CONFIGURATION = "<runtime_configuration zoom=\"1.5\" text_direction=\"rtl\">\n"
        + "  <font category=\"item_text\" face=\"Serif\" size=\"12\"/>\n"
        + "  <color category=\"border\" value=\"#123456\"/>\n"
        + "</runtime_configuration>";

    @Test
    public void readsZoomDirectionFontAndColourAndKeepsDefaultsForTheRest() {
        SimpleXMLParser parser = new SimpleXMLParser(new RuntimeConfigurationDocument());
        parser.parse(CONFIGURATION);
        RuntimeConfiguration configuration =
            ((RuntimeConfigurationDocument) parser.getDocumentContext()).getRuntimeConfiguration();

        assertTrue(parser.getFaults().toString(), parser.getFaults().isEmpty());
        // scale multiplies by the zoom: 10 × 1.5 = 15.
        assertEquals(15, configuration.scale(10));
        Font font = configuration.getFont(FontCategory.ITEM_TEXT);
        assertEquals("Serif", font.getName());
        // The declared size is scaled too: 12 × 1.5 = 18. The style stays PLAIN because the XML
        // gives none.
        assertEquals(18, font.getSize());
        assertEquals(Font.PLAIN, font.getStyle());
        assertEquals(new Color(0x123456), configuration.getColor(ColorCategory.BORDER));
        assertFalse(configuration.isLTRText());

        // Settings absent from the XML fall back to defaults: the US locale and the white, black
        // and orange colours checked here.
        assertEquals(Locale.US, configuration.getLocale());
        assertEquals(Color.WHITE, configuration.getColor(ColorCategory.CONTENT_BACKGROUND));
        assertEquals(Color.BLACK, configuration.getColor(ColorCategory.CONTROL_FOREGROUND));
        assertEquals(Color.ORANGE, configuration.getColor(ColorCategory.HIGHLIGHT_FOREGROUND));

        // A 20×10 image becomes 30×15 at zoom 1.5.
        ImageIcon icon = configuration.scaleImageIcon(new ImageIcon(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB)));
        assertEquals(30, icon.getIconWidth());
        assertEquals(15, icon.getIconHeight());
    }

    @Test
    public void badValuesAreFaultsOfTheComponentAndANewParseStartsFromTheDefaults() {
        RuntimeConfigurationDocument document = new RuntimeConfigurationDocument();
        // Faults about attribute values are expected to carry this name as their source. The fault
        // for the unknown element carries the document's own name.
        document.setComponentName("dragdrop");
        SimpleXMLParser parser = new SimpleXMLParser(document);
        parser.setLoggingEnabled(true);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures the parser's log4j output so the warnings can be counted. The appender is
        // removed in finally so it cannot leak into other tests.
        Logger.getLogger(SimpleXMLParser.class).addAppender(appender);
        try {
            // The first parse is valid and sets zoom, direction, font and colour. The second must
            // start again from the defaults, not build on the first.
            parser.parse(CONFIGURATION);
            parser.parse("<runtime_configuration zoom=\"x\">\n"
                + "  <color category=\"glow\" value=\"red\"/>\n"
                + "  <shadow/>\n"
                + "</runtime_configuration>");
        } finally {
            Logger.getLogger(SimpleXMLParser.class).removeAppender(appender);
        }

        List<ValidationFault> faults = parser.getFaults();
        assertEquals(faults.toString(), 3, faults.size());
        assertEquals("Runtime Configuration Document", faults.get(0).getSource());
        assertTrue(faults.get(0).getMessage(), faults.get(0).getMessage().startsWith("line: 3,"));
        assertTrue(faults.get(0).getMessage(), faults.get(0).getMessage().contains("shadow"));
        assertEquals("dragdrop", faults.get(1).getSource());
        assertTrue(faults.get(1).getMessage(), faults.get(1).getMessage().contains("'x'"));
        assertTrue(faults.get(2).getMessage(), faults.get(2).getMessage().contains("'glow'"));
        // Each fault is logged once as a WARN. Splitting on WARN gives one more piece than there
        // are matches, hence the minus one.
        assertEquals(3, log.toString().split("WARN").length - 1);

        RuntimeConfiguration configuration = document.getRuntimeConfiguration();
        // The invalid zoom leaves the default scale, so 10 stays 10. Nothing from the first parse
        // survives: the direction is left-to-right again, the border is black and the font size is
        // back to 12.
        assertEquals(10, configuration.scale(10));
        assertTrue(configuration.isLTRText());
        assertEquals(Color.BLACK, configuration.getColor(ColorCategory.BORDER));
        assertEquals(12, configuration.getFont(FontCategory.ITEM_TEXT).getSize());
    }
}
