/*
 * Tests SortableTableConfigurationDocument driven by SimpleXMLParser. A full sample table is read
 * into a SortableTableModel covering header and body rows, raw cell markup, column groups, colours
 * and nth-child rules. Incomplete or broken tables produce ValidationFault entries with a source,
 * message and line. Each parse uses a fresh document built from the schema path and named
 * "sortabletable", and that name is what the faults report as their source.
 */
package com.dorlera.exam.module.core.ui.components.sortabletable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.content.VerticalAlignment;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableModel.TableRowData;

import java.awt.Color;
import java.util.List;

import org.junit.Test;

public class SortableTableConfigurationDocumentTest {

    /**
     * Schema path given to every document; the faults test depends on it to reject the caption
     * element.
     */
    private static final String SCHEMA = "com/dorlera/exam/module/core/ui/components/sortabletable/SortableTable.xsd";

    /** Parses with a new document, as each component holds its own, and returns the parser. */
    private static SimpleXMLParser parse(final String xml) {
        SortableTableConfigurationDocument document = new SortableTableConfigurationDocument(SCHEMA);
        document.setComponentName("sortabletable");
        SimpleXMLParser parser = new SimpleXMLParser(document);
        parser.parse(xml);
        return parser;
    }

    @Test
    public void readsTheSampleTableWithCellMarkupAsWritten() {
        SimpleXMLParser parser = parse("<table version=\"1.0\" border=\"1\" frame=\"box\" rules=\"all\" bgcolor=\"#ffffff\">\n"
            + "  <colgroup sort_rule=\"dictionary\" width=\"120\"/>\n"
            + "  <colgroup sort_rule=\"numeric\" valign=\"top\"/>\n"
            + "  <nth-child count=\"even\" bgcolor=\"#eef3fb\"/>\n"
            + "  <nth-child count=\"3\" bgcolor=\"red\"/>\n"
            + "  <thead rollover_color=\"#ffe9a8\">\n"
            + "    <tr bgcolor=\"#dde4ee\"><th><p><b>Country</b></p></th><th>Population</th></tr>\n"
            + "  </thead>\n"
            + "  <tbody>\n"
            + "    <tr><td>Italy</td><td><p><b>12</b></p></td></tr>\n"
            + "    <tr><td bgcolor=\"lime\">A &amp; B<br/></td><td>9</td></tr>\n"
            + "    <tr><td>Spain</td><td>48</td></tr>\n"
            + "  </tbody>\n"
            + "</table>");
        SortableTableModel model = ((SortableTableConfigurationDocument) parser.getDocumentContext()).getTableModel();

        // Passing the fault list as the message shows every fault if the list is not empty.
        assertTrue(parser.getFaults().toString(), parser.getFaults().isEmpty());
        assertEquals("1.0", model.getVersion());
        assertEquals(TableFrameType.BOX, model.getTableFrameType());

        List<TableRowData> header = model.getHeaderRowData();
        assertEquals(1, header.size());
        assertEquals(new Color(0xdde4ee), header.get(0).getBackgroundColor());
        // Cell content is kept as the markup written inside the cell, not as plain text.
        assertEquals("<p><b>Country</b></p>", header.get(0).getColumnData().get(0).getContent());
        assertEquals(new Color(0xffe9a8), model.getRolloverColor());

        List<TableRowData> rows = model.getRowData();
        assertEquals(3, rows.size());
        assertEquals(2, model.getColumnCount());
        assertEquals("<p><b>12</b></p>", rows.get(0).getColumnData().get(1).getContent());
        // Entities stay escaped and the br element is kept, so the cell text comes back exactly as
        // it was in the source.
        assertEquals("A &amp; B<br/>", rows.get(1).getColumnData().get(0).getContent());
        // The named colour "lime" becomes 0x00FF00.
        assertEquals(new Color(0x00FF00), rows.get(1).getColumnData().get(0).getBackgroundColor());

        assertEquals(2, model.getColumnGroups().size());
        assertEquals(SortType.DICTIONARY, model.getColumnGroup(0).getSortType());
        // The width is kept as the string from the attribute, not parsed to a number.
        assertEquals("120", model.getColumnGroup(0).getWidth());
        assertEquals(SortType.NUMERIC, model.getColumnGroup(1).getSortType());
        assertEquals(VerticalAlignment.TOP, model.getColumnGroup(1).getVerticalAlignment());

        // Row 0 matches no rule and falls back to the table's white bgcolor, row 1 is the second
        // row and takes the "even" colour, and row 2 is the third row and takes count="3", which
        // gives red.
        assertEquals(Color.WHITE, model.getNthChildBackgroundColor(0));
        assertEquals(new Color(0xeef3fb), model.getNthChildBackgroundColor(1));
        assertEquals(Color.RED, model.getNthChildBackgroundColor(2));
    }

    @Test
    public void reportsMissingCellsMissingHeadersAndBadXmlAsFaults() {
        // The header sets two columns; the second body row has one cell, so exactly one fault is
        // reported for it.
        List<ValidationFault> faults = parse("<table>\n<thead><tr><th>A</th><th>B</th></tr></thead>\n<tr><td>1</td><td>2</td></tr>\n"
            + "<tr><td>3</td></tr>\n</table>").getFaults();
        assertEquals(faults.toString(), 1, faults.size());
        assertEquals("sortabletable", faults.get(0).getSource());
        // The row number counts body rows from zero, so the second row is row '1'.
        assertEquals("Expected '2' columns in row '1' but found '1'.", faults.get(0).getMessage());

        // A table with no thead yields this one fault and no column-count fault.
        faults = parse("<table>\n<tr><td>1</td></tr>\n</table>").getFaults();
        assertEquals(faults.toString(), 1, faults.size());
        assertEquals("Table headers are required", faults.get(0).getMessage());

        // Schema error, handler error and broken markup each carry their line; reading goes on until the break.
        faults = parse("<table>\n<caption/>\n<nth-child count=\"x\"/>\n<thead><tr><th>A</th></tr></thead>\n"
            + "<tr><td>1</td></tr>\n<tr><td>2</tr>\n</table>").getFaults();
        // The faults are joined into one string, so each line check only needs a substring match.
        String text = faults.toString();
        assertTrue(text, text.contains("Sortable Table Document: line: 2,"));
        assertTrue(text, text.contains("Sortable Table Document: line: 3, element 'nth-child'"));
        assertTrue(text, text.contains("Sortable Table Document: line: 6,"));
    }
}
