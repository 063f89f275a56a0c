/*
 * Exercises SortableTableComponent the way the host wires it. Each test builds one through make,
 * with a shared Log capturing info and error messages, initialises it from table XML and a runtime
 * configuration, and usually shows it in a frame. The tests cover cell and header colours and
 * markup, header clicks that sort by each column's sort rule and log the result, and mouse
 * selection reported to a markup controller as offset regions. They also cover highlight and
 * strikethrough markup, headless faults, rebuilding at a new zoom, release, and the borders drawn
 * for the frame and the rules. Cells and headers are inspected through their renderers rather than
 * by painting.
 */
package com.dorlera.exam.module.core.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlera.exam.module.ExamComponentListener;
import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.RuntimeConfigurationDocument;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.ui.components.common.StyledTextPane;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTable;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableConfigurationDocument;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.ui.markup.MarkupComponent;
import com.dorlera.exam.module.ui.markup.MarkupController;
import com.dorlera.exam.module.ui.markup.MarkupRegion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.table.JTableHeader;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * The sortable table component wired and driven the way the host does it.
 */
public class SortableTableComponentTest {

    /**
     * Column one sorts by dictionary, column two by number, and column three has no sort rule.
     * Even rows and the third row get their own backgrounds, one cell overrides its row, and the
     * header row has its own colour.
     */
    private static final String TABLE = "<table version=\"1.0\" border=\"2\" rules=\"all\" cellspacing=\"0\" cellpadding=\"2\""
            + " bgcolor=\"#ffffff\" frame=\"box\" height=\"300\">"
            + "<colgroup sort_rule=\"dictionary\" width=\"100\"/><colgroup sort_rule=\"numeric\" valign=\"top\" width=\"80\"/><colgroup/>"
            + "<nth-child count=\"even\" bgcolor=\"#eeeeee\"/><nth-child count=\"3\" bgcolor=\"#dddddd\"/>"
            + "<thead rollover_color=\"#ffff00\"><tr bgcolor=\"#cccccc\"><th><p><b>Name</b></p></th><th>Count</th><th>Note</th></tr></thead>"
            + "<tbody><tr><td>cherry</td><td>10</td><td>c</td></tr>"
            + "<tr><td>Date</td><td><p><b>100</b></p></td><td>d</td></tr>"
            + "<tr><td>apple</td><td>9</td><td bgcolor=\"#ff0000\">a</td></tr>"
            + "<tr><td>Banana</td><td>2</td><td>b</td></tr></tbody></table>";
    /**
     * Zoom 1 keeps the content sizes as written; tests swap in zoom 2 with replace.
     */
    private static final String RUNTIME = "<runtime_configuration zoom=\"1\" locale=\"en-US\"/>";
    /**
     * A highlight colour that none of the table's own colours use.
     */
    private static final Color HL = Color.GREEN;

    @Rule
    public final EventThreadRule onEdt = new EventThreadRule();

    private final Log log = new Log();
    private JFrame frame;
    /**
     * Set by show and read by the helpers, so each test has one live shown component at a time.
     */
    private SortableTableComponent component;

    @After
    public void tearDown() {
        // frame stays null in a test that never calls show.
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void initShowsStyledTableAndHeaderClickSortsBySortType() {
        SortableTable table = show(TABLE);
        assertTrue(log.errors.isEmpty());
        // colours: table, even row, 3rd row, cell, header row; the bold cell keeps its markup
        assertEquals(Color.WHITE, cell(table, 0, 0).getBackground());
        // Counting rows from one, index 1 is the second row and so takes the even colour, while
        // index 2 is the third row and takes the third-row colour.
        assertEquals(new Color(0xeeeeee), cell(table, 1, 0).getBackground());
        assertEquals(new Color(0xdddddd), cell(table, 2, 0).getBackground());
        // The cell's own bgcolor takes precedence over its row's colour.
        assertEquals(Color.RED, cell(table, 2, 2).getBackground());
        assertEquals(new Color(0xcccccc), header(table, 0).getBackground());
        // Model row 1 is Date, whose count cell holds bold markup.
        assertTrue(StyleConstants.isBold(attrs(cell(table, 1, 1))));
        // The header is placed in the same container as the table.
        assertSame(table.getParent(), table.getTableHeader().getParent());

        // Column index 1 is Count, sorted by number. The values 2, 9, 10 and 100 order the names
        // Banana, apple, cherry, Date.
        click(table, 1);
        assertEquals(Arrays.asList("Banana", "apple", "cherry", "Date"), column(table));
        // Log messages count columns from one.
        assertEquals("Table sorted by column 2 in ascending order", log.last());
        // the sort icon shows on the sorted header only, also when an unsortable one is drawn next
        assertTrue(icon(header(table, 1)) != null && icon(header(table, 2)) == null && icon(header(table, 0)) == null);
        // A second click on the same header reverses the order.
        click(table, 1);
        assertEquals(Arrays.asList("Date", "cherry", "apple", "Banana"), column(table));
        assertEquals("Table sorted by column 2 in descending order", log.last());
        // Dictionary order ignores case here: apple, Banana, cherry, Date.
        click(table, 0);
        assertEquals(Arrays.asList("apple", "Banana", "cherry", "Date"), column(table));
        int logged = log.infos.size();
        // The third column has no sort rule, so clicking it changes neither the rows nor the log.
        click(table, 2);
        assertEquals(Arrays.asList("apple", "Banana", "cherry", "Date"), column(table));
        assertEquals(logged, log.infos.size());

        // a table of headers alone shows them; one that cannot be built fails init
        frame.dispose();
        // A table of headers alone yields zero rows but a header with real height.
        table = show("<table><thead><tr><th>A</th><th>B</th></tr></thead></table>");
        assertEquals(0, table.getRowCount());
        assertTrue(table.getTableHeader().getPreferredSize().height > 0);
        // A non-numeric column width makes init throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> make().init(TABLE.replace("width=\"80\"", "width=\"wide\""), RUNTIME,
                new ExamComponentListener() { }, null));
    }

    @Test
    public void sortIconsComeFromALookAndFeelWhoseIconsAreNotImages() throws Exception {
        // Keeps the current look and feel so the finally block can restore it for other tests.
        LookAndFeel metal = UIManager.getLookAndFeel();
        // Nimbus, loaded by class name, supplies the sort icons for this test.
        UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        try {
            SortableTable table = show(TABLE);
            click(table, 0);
            assertTrue(icon(header(table, 0)) != null);
        } finally {
            UIManager.setLookAndFeel(metal);
        }
    }

    @Test
    public void mouseSelectionReachesControllerAndMarkupShowsInCellsAndHeaders() {
        SortableTable table = show(TABLE);
        click(table, 1); // view rows: Banana (model 3), apple (model 2), cherry, Date
        Controller controller = new Controller();
        // The component's root is a MarkupComponent. configure hands it the controller, cyan as
        // the selection colour and two flags.
        MarkupComponent markup = (MarkupComponent) component.getComponent();
        markup.configure(controller, Color.CYAN, true, true);

        // Press on view row 0, column 1, drag to column 2, then drag down to row 1, column 0, and
        // release there.
        mouse(table, MouseEvent.MOUSE_PRESSED, centre(table.getCellRect(0, 1, true)));
        mouse(table, MouseEvent.MOUSE_DRAGGED, centre(table.getCellRect(0, 2, true)));
        mouse(table, MouseEvent.MOUSE_DRAGGED, centre(table.getCellRect(1, 0, true)));
        mouse(table, MouseEvent.MOUSE_RELEASED, centre(table.getCellRect(1, 0, true)));
        assertEquals(1, controller.begun);
        // The press only begins the selection; each drag reports the full current list of regions,
        // and the release adds nothing.
        assertEquals(Arrays.asList("[13,15)", "[9,10) [13,15)"), controller.selections);
        // View row 1, column 0 (apple) is drawn in the selection colour.
        assertEquals(Color.CYAN, cell(table, 1, 0).getBackground());

        JTableHeader head = table.getTableHeader();
        mouse(head, MouseEvent.MOUSE_PRESSED, centre(head.getHeaderRect(0)));
        mouse(head, MouseEvent.MOUSE_DRAGGED, centre(head.getHeaderRect(1)));
        assertEquals(2, controller.begun);
        // A drag across headers begins a new selection of its own, reported as [0,2).
        assertEquals("[0,2)", controller.selections.get(2));

        // Markup uses the same offsets as selection. 12 to 15 highlights every cell of view row 0,
        // 9 to 10 strikes view row 1, column 0, and 0 to 2 reaches the headers.
        markup.addHighlight(HL, new MarkupRegion(12, 15));
        markup.addStrikethrough(new MarkupRegion(9, 10));
        markup.addHighlight(HL, new MarkupRegion(0, 1));
        markup.addStrikethrough(new MarkupRegion(1, 2));
        for (int c = 0; c < 3; c++) {
            assertEquals(HL, cell(table, 0, c).getBackground());
        }
        // The struck cell is not highlighted.
        assertFalse(HL.equals(cell(table, 1, 0).getBackground()));
        assertTrue(struck(cell(table, 1, 0)));
        assertFalse(struck(cell(table, 0, 0)));
        assertEquals(HL, header(table, 0).getBackground());
        assertTrue(struck(header(table, 1)));
        assertFalse(struck(header(table, 0)));

        // Removing over 0 to 15 clears both kinds of markup, bringing back the white cells, the
        // header colour and unstruck text.
        markup.removeHighlight(HL, new MarkupRegion(0, 15));
        markup.removeStrikethrough(new MarkupRegion(0, 15));
        assertEquals(Color.WHITE, cell(table, 0, 0).getBackground());
        assertFalse(struck(cell(table, 1, 0)));
        assertEquals(new Color(0xcccccc), header(table, 0).getBackground());
        assertFalse(struck(header(table, 1)));
    }

    @Test
    public void initHeadlessGivesTheDocumentFaults() {
        // Each fault string is the component name, a colon and the message; a valid table yields
        // none.
        assertEquals(Arrays.asList(), headless(TABLE));
        assertEquals(Arrays.asList("sortabletable: Table headers are required"),
                headless("<table><tr><td>a</td></tr></table>"));
        // The second body row has one cell where the header has two; the message names it row '1'.
        assertEquals(Arrays.asList("sortabletable: Expected '2' columns in row '1' but found '1'."),
                headless("<table><thead><tr><th>A</th><th>B</th></tr></thead>"
                        + "<tbody><tr><td>1</td><td>2</td></tr><tr><td>3</td></tr></tbody></table>"));
        // The unclosed tr on the third line makes the XML malformed, and the fault reports that
        // line.
        List<String> malformed = headless("<table>\n<thead><tr><th>A</th></tr></thead>\n<tr><td>1</td></table>");
        assertTrue(malformed.toString(), malformed.get(0).contains("line: 3"));
        // the schema refuses what Format 3 does not name
        List<String> unknown = headless("<table><caption>x</caption><thead><tr><th>A</th></tr></thead><tr><td>1</td></tr></table>");
        // Exactly one fault, and it names the caption element.
        assertTrue(unknown.toString(), unknown.size() == 1 && unknown.get(0).contains("caption"));
    }

    @Test
    public void applyRuntimeConfigRebuildsAtZoomAndReleaseEnds() {
        SortableTable before = show(TABLE);
        // At zoom 1 the font is 12 and the frame border is 2 on each side.
        assertEquals(12, before.getFont().getSize());
        assertEquals(new Insets(2, 2, 2, 2), frameInsets());

        // applyRuntimeConfig builds a new SortableTable, so table() must be called again to see
        // it.
        component.applyRuntimeConfig(RUNTIME.replace("zoom=\"1\"", "zoom=\"2\""));
        SortableTable after = table();
        assertNotSame(before, after);
        // Sizes double: font 24, frame border 4, and the first column's width from 100 to 200.
        assertEquals(24, after.getFont().getSize());
        assertEquals(new Insets(4, 4, 4, 4), frameInsets());
        // With rules all, the grid line of a cell not in the first row or column is on its top and
        // left only, 2 wide at zoom 2.
        assertEquals(new Insets(2, 2, 0, 0), gridInsets(after, 1, 1));
        assertEquals(200, after.getColumnModel().getColumn(0).getWidth());

        component.release();
        assertTrue(component.isReleased());
        // After release, applyRuntimeConfig throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> component.applyRuntimeConfig(RUNTIME));
    }

    @Test
    public void frameAndRulesDrawTheirSides() {
        // hsides keeps only the frame's top and bottom, each 2 wide from the border attribute.
        // Rules of rows put a 1-wide line only above the cell.
        SortableTable table = show(TABLE.replace("box", "hsides").replace("rules=\"all\"", "rules=\"rows\""));
        assertEquals(new Insets(2, 0, 2, 0), frameInsets());
        assertEquals(new Insets(1, 0, 0, 0), gridInsets(table, 1, 1));
        frame.dispose();
        // vsides with rules of cols gives the mirror case: left and right frame sides, and a line
        // to the left of the cell.
        table = show(TABLE.replace("box", "vsides").replace("rules=\"all\"", "rules=\"cols\""));
        assertEquals(new Insets(0, 2, 0, 2), frameInsets());
        assertEquals(new Insets(0, 1, 0, 0), gridInsets(table, 1, 1));
    }

    // ---------------------------------------------------------------- wiring and helpers

    private SortableTableComponent make() {
        // Each call builds a fresh component sharing the test's Log. The configuration parser uses
        // the SortableTable schema at that classpath resource.
        SortableTableComponent c = new SortableTableComponent();
        c.setName("sortabletable");
        c.setLogger(log);
        c.setRuntimeConfigurationParser(new SimpleXMLParser(new RuntimeConfigurationDocument()));
        c.setComponentConfigurationParser(new SimpleXMLParser(new SortableTableConfigurationDocument(
                "com/dorlera/exam/module/core/ui/components/sortabletable/SortableTable.xsd")));
        return c;
    }

    private SortableTable show(final String xml) {
        component = make();
        // An empty anonymous listener is enough because these tests read their results from the
        // table and the log.
        component.init(xml, RUNTIME, new ExamComponentListener() { }, null);
        frame = new JFrame();
        frame.getContentPane().add(component.getComponent());
        frame.pack();
        return table();
    }

    private SortableTable table() {
        // The component's root is a ComponentPanel that holds the table.
        return ((SortableTableComponent.ComponentPanel) component.getComponent()).getTable();
    }

    private List<String> headless(final String xml) {
        List<String> faults = new ArrayList<String>();
        for (ValidationFault fault : make().initHeadless(xml)) {
            faults.add(fault.toString());
        }
        return faults;
    }

    private Insets frameInsets() {
        // The first child of the component's root is the panel that carries the frame border.
        JComponent tablePanel = (JComponent) component.getComponent().getComponent(0);
        return tablePanel.getBorder().getBorderInsets(tablePanel);
    }

    private static Insets gridInsets(final SortableTable table, final int row, final int col) {
        JComponent c = (JComponent) cell(table, row, col);
        // Each cell's border is a compound border whose outside part is the grid line.
        return ((CompoundBorder) c.getBorder()).getOutsideBorder().getBorderInsets(c);
    }

    private static Component cell(final SortableTable table, final int row, final int col) {
        // prepareRenderer applies the row, cell and markup styling that painting would, without
        // painting.
        return table.prepareRenderer(table.getCellRenderer(row, col), row, col);
    }

    private static Component header(final SortableTable table, final int col) {
        // Row -1 and a null value ask the header renderer for the cell of the given column.
        return table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, null, false, false, -1, col);
    }

    private static AttributeSet attrs(final Component rendered) {
        for (Component c : ((Container) rendered).getComponents()) {
            if (c instanceof StyledTextPane) {
                // The first character's attributes stand for the whole cell text.
                return ((StyledTextPane) c).getStyledDocument().getCharacterElement(0).getAttributes();
            }
        }
        throw new AssertionError("no text pane");
    }

    private static Icon icon(final Component rendered) {
        for (Component c : ((Container) rendered).getComponents()) {
            // A header shows its sort icon on a JLabel child; without such a child there is no
            // icon.
            if (c instanceof JLabel) {
                return ((JLabel) c).getIcon();
            }
        }
        return null;
    }

    private static boolean struck(final Component rendered) {
        return StyleConstants.isStrikeThrough(attrs(rendered));
    }

    private static List<String> column(final SortableTable table) {
        List<String> names = new ArrayList<String>();
        for (int r = 0; r < table.getRowCount(); r++) {
            // Reads in view order, so the result follows the current sort.
            names.add(table.getValueAt(r, 0).toString());
        }
        return names;
    }

    private static void click(final SortableTable table, final int col) {
        JTableHeader head = table.getTableHeader();
        Point p = centre(head.getHeaderRect(col));
        mouse(head, MouseEvent.MOUSE_PRESSED, p);
        mouse(head, MouseEvent.MOUSE_RELEASED, p);
        mouse(head, MouseEvent.MOUSE_CLICKED, p);
    }

    private static void mouse(final Component c, final int id, final Point p) {
        // Sent straight to the table or header rather than through the window. Every event, the
        // release included, carries button 1 down.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false,
                MouseEvent.BUTTON1));
    }

    private static Point centre(final Rectangle r) {
        // Truncating the centre to int keeps the point inside the rectangle.
        return new Point((int) r.getCenterX(), (int) r.getCenterY());
    }

    private static final class Log implements LoggingService {
        private final List<String> infos = new ArrayList<String>();
        private final List<String> errors = new ArrayList<String>();

        public void debug(final String message) { }

        public void info(final String message) {
            infos.add(message);
        }

        public void warn(final String message) { }

        public void error(final String message) {
            errors.add(message);
        }

        /**
         * The most recent info message. get throws IndexOutOfBoundsException if nothing has been
         * logged.
         */
        String last() {
            return infos.get(infos.size() - 1);
        }
    }

    private static final class Controller implements MarkupController {
        private int begun;
        private final List<String> selections = new ArrayList<String>();

        public void beginSelection() {
            begun++;
        }

        public void setSelection(final List<MarkupRegion> regions) {
            StringBuilder text = new StringBuilder();
            // Writes each region as half-open [start,end), separated by single spaces, in the
            // order given.
            for (MarkupRegion region : regions) {
                text.append(text.length() == 0 ? "" : " ").append('[').append(region.getStart()).append(',')
                        .append(region.getEnd()).append(')');
            }
            selections.add(text.toString());
        }
    }
}
