/*
 * Wraps a SortableTable in Swing panels as an exam UI component. init parses a runtime
 * configuration and a component configuration through two injected XML parsers, then builds and
 * lays out the table, while applyRuntimeConfig rebuilds only the table and keeps the parsed model.
 * The ComponentPanel that callers show reads the component's table field and forwards markup
 * requests to it; after configure it attaches one mouse adapter that turns a press and a drag into
 * contiguous regions for the table and the markup controller. Release detaches listeners and drops
 * the table; init enables the component again.
 */
package com.dorlera.exam.module.core.ui.components;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.ExamComponentListener;
import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.content.RuntimeConfigurationDocument;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTable;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableConfigurationDocument;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableModel;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.ui.UIComponent;
import com.dorlera.exam.module.ui.markup.MarkupComponent;
import com.dorlera.exam.module.ui.markup.MarkupController;
import com.dorlera.exam.module.ui.markup.MarkupRegion;
import com.dorlera.util.Validator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Collaborators are injected through the setters before init, and init must run before
 * getComponent, isFixedWidth or any markup call returns a usable result.
 */
public class SortableTableComponent implements UIComponent
{
    /**
     * Set by release and cleared by init; while it is true, checkReleased makes applyRuntimeConfig
     * and initHeadless throw IllegalStateException.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    private SimpleXMLParser componentConfigurationParser;
    /**
     * The panel handed out by getComponent; it is null before init and after release.
     */
    private ComponentPanel componentPanel;
    private LoggingService logger;
    private MarkupController markupController;
    /**
     * Replaced through setName; init and initHeadless copy it into the configuration documents
     * before parsing.
     */
    private String name = "set on spring bean";
    private RuntimeConfiguration runtimeConfiguration;
    private SimpleXMLParser runtimeConfigurationParser;
    private SortableTable table;
    /**
     * Its non-null value also tells init that the component is already built and only needs its
     * runtime configuration reapplied; release nulls it so the next init rebuilds everything.
     */
    private TablePanel tablePanel;
    /**
     * Parsed once by init and reused each time applyRuntimeConfig rebuilds the table.
     */
    private SortableTableModel tableModel;

    @Override
    public void applyRuntimeConfig(final String runtimeConfigurationString)
    {
        checkReleased();

        // The document is fetched before parsing and read after it, because parse fills this same
        // document and getRuntimeConfiguration then returns the new values.
        RuntimeConfigurationDocument runtimeConfigurationDocument = (RuntimeConfigurationDocument)runtimeConfigurationParser.getDocumentContext();

        runtimeConfigurationParser.parse(runtimeConfigurationString);

        runtimeConfiguration = runtimeConfigurationDocument.getRuntimeConfiguration();

        // Release must run while table still names the old table, since it removes the mouse
        // adapter from that table and its header.
        componentPanel.release();
        componentPanel.removeAll();
        componentPanel.invalidate();

        tablePanel.removeAll();

        // The new table gets no saved component state, only the new runtime configuration and the
        // existing model.
        table = SortableTable.make(null, runtimeConfiguration, tableModel, logger);

        // layoutTablePanel creates a fresh table panel, so the panel cleared above is dropped.
        layoutTablePanel();

        // Reattaches the mouse adapter to the new table and header when configure was called
        // earlier; otherwise it does nothing.
        componentPanel.configureTableForMarkup();
    }

    private void checkReleased()
    {
        if (released.get())
            throw new IllegalStateException(getClass().getName() + " already released.");
    }

    @Override
    public JComponent getComponent()
    {
        return componentPanel;
    }

    @Override
    public Collection<String> getFileResources()
    {
        return Collections.emptySet();
    }

    @Override
    public ComponentState getState()
    {
        return null;
    }

    @Override
    public void init(final String componentConfigurationString, final String runtimeConfigurationString,
                     final ExamComponentListener componentListener, final ComponentState componentState)
    {
        Validator.notNull("componentConfigurationString", componentConfigurationString);
        Validator.notEmpty("runtimeConfigurationString", runtimeConfigurationString);

        // Logging is switched on for both parsers because initHeadless leaves the component
        // parser's logging off.
        runtimeConfigurationParser.setLoggingEnabled(true);
        componentConfigurationParser.setLoggingEnabled(true);

        // Clearing the flag re-enables a released component, so applyRuntimeConfig and
        // initHeadless stop throwing.
        released.set(false);

        // A repeated init on a built component only reapplies the runtime configuration;
        // componentConfigurationString, componentListener and componentState are not used on this
        // path.
        if (tablePanel != null)
        {
            applyRuntimeConfig(runtimeConfigurationString);
            return;
        }

        // Any failure while parsing or building is logged and rethrown, so the caller never gets
        // a half-built component.
        try
        {
            RuntimeConfigurationDocument runtimeConfigurationDocument = (RuntimeConfigurationDocument)runtimeConfigurationParser.getDocumentContext();
            SortableTableConfigurationDocument sortableTableConfigurationDocument = (SortableTableConfigurationDocument)componentConfigurationParser.getDocumentContext();

            runtimeConfigurationDocument.setComponentName(name);
            sortableTableConfigurationDocument.setComponentName(name);

            runtimeConfigurationParser.parse(runtimeConfigurationString);

            runtimeConfiguration = runtimeConfigurationDocument.getRuntimeConfiguration();

            // The runtime configuration is parsed first; the table model read next comes only from
            // the component configuration document.
            componentConfigurationParser.parse(componentConfigurationString);

            tableModel = sortableTableConfigurationDocument.getTableModel();

            table = SortableTable.make(componentState, runtimeConfiguration, tableModel, logger);

            // The panel must exist before layoutTablePanel, which adds the table panel to it.
            componentPanel = new ComponentPanel();

            layoutTablePanel();
        }
        catch (Throwable t)
        {
            // Catching Throwable means errors as well as exceptions are logged and then wrapped,
            // with the cause kept.
            logger.error(t.getMessage());
            throw new IllegalStateException("Unable to initialise the sortable table.", t);
        }
    }

    @Override
    public List<ValidationFault> initHeadless(final String componentConfigurationString)
    {
        Validator.notEmpty("componentConfigurationString", componentConfigurationString);

        checkReleased();

        // Logging stays off after this call until init turns it back on.
        componentConfigurationParser.setLoggingEnabled(false);

        try
        {
            // Only the component configuration is parsed; no table or panel is built, so no prior
            // init is needed.
            SortableTableConfigurationDocument sortableTableConfigurationDocument = (SortableTableConfigurationDocument)componentConfigurationParser.getDocumentContext();

            sortableTableConfigurationDocument.setComponentName(name);

            componentConfigurationParser.parse(componentConfigurationString);
        }
        catch (Throwable t)
        {
            // Parse failures are only logged, so an invalid configuration yields the parser's
            // fault list instead of an exception.
            logger.error(t.getMessage());
        }

        return componentConfigurationParser.getFaults();
    }

    @Override
    public boolean isFixedHeight()
    {
        return false;
    }

    @Override
    public boolean isFixedWidth()
    {
        // Delegates to the current table's model, so it needs a prior init and fails once release
        // has set table to null.
        return table.getTableModel().isFixedWidth();
    }

    @Override
    public boolean isReleased()
    {
        return released.get();
    }

    @Override
    public boolean isViewedCompletely()
    {
        return false;
    }

    private void layoutTablePanel()
    {
        // A new TablePanel is created on every call, replacing any earlier one.
        tablePanel = new TablePanel();
        tablePanel.setLayout(new BorderLayout(0, 0));
        tablePanel.setOpaque(false);
        tablePanel.add(table, BorderLayout.CENTER);
        // The header is added by hand because a JTable shows its header automatically only inside
        // a JScrollPane.
        tablePanel.add(table.getTableHeader(), BorderLayout.NORTH);
        tablePanel.setBorder(table.makeBorder());

        // NORTH in a BorderLayout gives the table panel its preferred height instead of stretching
        // it to the component's height.
        componentPanel.add(tablePanel, BorderLayout.NORTH);
    }

    @Override
    public void release()
    {
        released.set(true);

        if (componentPanel != null)
        {
            // The panel releases its listeners before table is set to null below, since it reads
            // that field.
            componentPanel.release();
            componentPanel = null;
        }

        table = null;
        // The next init sees tablePanel as null and takes the full build path; tableModel and
        // markupController are kept.
        tablePanel = null;

        ((SortableTableConfigurationDocument)componentConfigurationParser.getDocumentContext()).clear();

        runtimeConfiguration = null;
    }

    public void setComponentConfigurationParser(final SimpleXMLParser componentConfigurationParser)
    {
        this.componentConfigurationParser = componentConfigurationParser;
    }

    public void setLogger(final LoggingService logger)
    {
        this.logger = logger;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public void setRuntimeConfigurationParser(final SimpleXMLParser runtimeConfigurationParser)
    {
        this.runtimeConfigurationParser = runtimeConfigurationParser;
    }

    /**
     * Holds the table with its header above it and the table's border.
     */
    private static final class TablePanel extends JPanel { }

    /**
     * Being an inner class, it always reads the enclosing component's current table, so after
     * applyRuntimeConfig it works on the new table without being recreated.
     */
    public final class ComponentPanel extends JPanel implements MarkupComponent
    {
        /**
         * One adapter serves both table and header, so a drag that starts in one and ends in the
         * other keeps the same start position.
         */
        private final TableMouseAdapter adapter;
        private boolean markupEnabled;
        private Color selectionColor;

        public SortableTable getTable()
        {
            return table;
        }

        ComponentPanel()
        {
            super(new BorderLayout());

            setOpaque(false);

            adapter = new TableMouseAdapter();
        }

        @Override
        public void doLayout()
        {
            // Row heights are recomputed before each layout pass; the null check covers layouts
            // after release cleared the table.
            if (table != null)
                table.configureRowHeights();

            super.doLayout();
        }

        @Override
        public void addHighlight(final Color color, final MarkupRegion region)
        {
            table.addHighlight(color, region);

            // Every markup change also clears the current drag selection on the table.
            removeExistingSelection();
        }

        @Override
        public void addStrikethrough(final MarkupRegion region)
        {
            table.addStrikethrough(region);

            removeExistingSelection();
        }

        @Override
        public void changeHighlight(final Color color, final MarkupRegion oldRegion, final MarkupRegion newRegion)
        {
            table.changeHighlight(color, oldRegion, newRegion);

            removeExistingSelection();
        }

        @Override
        public void changeStrikethrough(final MarkupRegion oldRegion, final MarkupRegion newRegion)
        {
            table.changeStrikethrough(oldRegion, newRegion);

            removeExistingSelection();
        }

        @Override
        public void configure(final MarkupController markupController, final Color selectionColor, final boolean enableHighlight, final boolean enableStrikethrough)
        {
            Validator.notNull("markupController", markupController);
            Validator.notNull("selectionColor", selectionColor);

            // Stored in the enclosing component, where the mouse adapter reads it.
            SortableTableComponent.this.markupController = markupController;
            this.selectionColor = selectionColor;
            markupEnabled = true;

            // Listeners go on at once; applyRuntimeConfig calls configureTableForMarkup again
            // after it replaces the table.
            configureTableForMarkup();
        }

        @Override
        public void configureTableForMarkup()
        {
            // Without a prior configure nothing is attached, so no mouse events reach the adapter
            // while markupController may still be null.
            if (markupEnabled)
            {
                table.setSelectionBackground(selectionColor);
                table.addMouseListener(adapter);
                table.addMouseMotionListener(adapter);

                JTableHeader tableHeader = table.getTableHeader();

                // JTable.getTableHeader returns null when the header has been removed, so the
                // header listeners are skipped then.
                if (tableHeader != null)
                {
                    tableHeader.addMouseListener(adapter);
                    tableHeader.addMouseMotionListener(adapter);
                }
            }
        }

        @Override
        public void release()
        {
            // Mirrors configureTableForMarkup, removing the listeners it added.
            if (markupEnabled)
            {
                table.removeMouseListener(adapter);
                table.removeMouseMotionListener(adapter);

                JTableHeader tableHeader = table.getTableHeader();

                if (tableHeader != null)
                {
                    tableHeader.removeMouseListener(adapter);
                    tableHeader.removeMouseMotionListener(adapter);
                }
            }
        }

        @Override
        public void removeExistingSelection()
        {
            table.removeExistingSelection();
        }

        @Override
        public void removeHighlight(final Color color, final MarkupRegion region)
        {
            table.removeHighlight(region);

            removeExistingSelection();
        }

        @Override
        public void removeStrikethrough(final MarkupRegion region)
        {
            table.removeStrikethrough(region);

            removeExistingSelection();
        }
    }

    private final class TableMouseAdapter extends MouseAdapter
    {
        /**
         * Selection ends as positions from getPositionAtComponent, with -1 meaning unset.
         */
        private int start = -1;
        private int end = -1;
        /**
         * Lets mouseReleased tell a click without movement from a drag.
         */
        private Point pressPoint;

        protected void describeEvent(final MouseEvent e, final String description)
        {
            Point point = e.getPoint();
            JComponent source = (JComponent)e.getSource();

            // The destination is whichever of table and header did not send the event.
            JComponent dest = (source instanceof JTableHeader ? table : table.getTableHeader());

            Point newPoint = SwingUtilities.convertPoint(source, e.getPoint(), dest);

            logger.debug(description + " " + source.getClass().getSimpleName() + " at (" + point.getX() + ',' + point.getY() + ")" + " or new " + newPoint.getX() + ',' + newPoint.getY() + ')' + " tableHeader height : " + table.getTableHeader().getHeight());
        }

        private int getPositionAtComponent(final MouseEvent e)
        {
            Point point = e.getPoint();
            JComponent source = (JComponent)e.getSource();

            JComponent dest = (source instanceof JTableHeader ? table : table.getTableHeader());

            Point newPoint = SwingUtilities.convertPoint(source, e.getPoint(), dest);

            // Header coordinates start at the header's top, so a y beyond its height means the
            // pointer moved down onto the table and the converted table point is used; table
            // coordinates start at the table's top, so a negative y means the pointer is up in the
            // header. Example: dragging from the table to 10 pixels above it gives y = -10, so the
            // header's columnAtPoint answers.
            if (source instanceof JTableHeader)
            {
                if (point.getY() > (table.getTableHeader().getHeight()))
                {
                    logger.debug("Get position from table");
                    return table.positionAtPoint(newPoint);
                }
                else
                {
                    logger.debug("Get position from header");
                    // In the header the result is a column index, or -1 when no column lies under
                    // the point.
                    return (table.getTableHeader().columnAtPoint(point));
                }
            }
            else
            {
                if (point.getY() < 0)
                {
                    logger.debug("Get position from header");
                    return (table.getTableHeader().columnAtPoint(newPoint));
                }
                else
                {
                    logger.debug("Get position from table");
                    return (table.positionAtPoint(point));
                }
            }
        }

        /**
         * Collects the model positions between the two selection ends and groups them into contiguous regions.
         * @param fromPosition lower end of the selection
         * @param toPosition upper end of the selection
         * @return List of contiguous regions, each with an exclusive end
         */
        private List<MarkupRegion> getSelectedModelRegions(final int fromPosition, final int toPosition)
        {
            // TreeSet keeps the positions unique and sorted
            Set<Integer> positions = new TreeSet<Integer>();

            // Both ends are inclusive, so 3 to 5 visits 3, 4 and 5; a range whose start exceeds
            // its end adds nothing and yields an empty list.
            for (int i = fromPosition; i <= toPosition; i++)
            {
                // if between column bounds in JTable view then
                if ((i >= 0) && (i < table.getColumnCount()))
                {
                    positions.add(i);
                }
                else
                {
                    // if header drag, outside of JTable.  Get the offset view position
                    int tableViewPosition = table.getViewPositionFromOffSetViewPosition(i);
                    // get the model offset position
                    int offsetModelPosition = table.getModelOffsetPosition(tableViewPosition);
                    // Different offsets can map to the same model position; the set keeps it once.
                    positions.add(offsetModelPosition);
                }
            }

            // separate selection (non-selectable) discontinuities
            List<MarkupRegion> regions = new ArrayList<MarkupRegion>(1);

            Integer[] sortedPositions = positions.toArray(new Integer[positions.size()]);

            int length = sortedPositions.length;
            int startPos = 0;
            boolean startPosSet = false;
            int distanceDelta = 0;

            // examine the gap to the next element:
            // a region ends when the gap is more than 1 or the current index is the last in the array
            for (int i = 0; i < length; i++)
            {
                // start of new region...set start position once
                if (!startPosSet)
                {
                    startPos = sortedPositions[i];
                    startPosSet = true;
                }

                // The gap is forced to 0 at the last index, which always closes the final region;
                // set entries are unique, so a gap of 0 occurs nowhere else.
                distanceDelta = (i == (length - 1)) ? 0 : sortedPositions[i + 1] - sortedPositions[i];

                // Example: positions 2, 3, 4, 7 give gaps 1, 1, 3, 0; the gap of 3 after 4 closes
                // the region [2, 5) and the last index closes [7, 8).
                if ((distanceDelta > 1) ||
                    (distanceDelta == 1) && (i == (length - 1)) ||
                    (distanceDelta == 0))
                {
                    int endPos = sortedPositions[i];
                    startPosSet = false;

                    // exclusive region range
                    MarkupRegion region = new MarkupRegion(startPos, endPos + 1);
                    regions.add(region);
                }
            }

            return regions;
        }

        /**
         * select from where mouse was pressed to where mouse was detected
         */
        @Override
        public void mouseDragged(final MouseEvent e)
        {
            describeEvent(e, "mouseDragged");

            int cell = getPositionAtComponent(e);

            // extend the selection only when a position was found
            if (cell != -1)
            {
                setSelectionEnd(cell);
            }
        }

        /**
         * Begins a selection at the pressed position
         */
        @Override
        public void mousePressed(final MouseEvent e)
        {
            describeEvent(e, "mousePressed");

            // The controller is told a selection is starting; a press alone never calls
            // setSelectionEnd.
            markupController.beginSelection();

            // Resetting end makes the first drag of a new press always count as a change, even
            // over the previous end.
            end = -1;
            pressPoint = e.getPoint();
            start = getPositionAtComponent(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e)
        {
            describeEvent(e, "mouseReleased");

            int cell = getPositionAtComponent(e);

            // extend the selection only when a position was found and the mouse moved
            if ((cell != -1) && !pressPoint.equals(e.getPoint()))
            {
                setSelectionEnd(cell);
            }
        }

        private void setSelectionEnd(final int end)
        {
            // Repeated events over the same position are skipped, so the table and controller are
            // updated only when the end changes.
            if (this.end == end)
            {
                return;
            }

            this.end = end;

            // Dragging backwards works: start 6 and end 2 give the range 2 to 6.
            int minPosition = Math.min(start, end);
            int maxPosition = Math.max(start, end);

            logger.info("Table selection (" + minPosition + ',' + maxPosition + ')');

            List<MarkupRegion> regions = getSelectedModelRegions(minPosition, maxPosition);

            // The same region list goes to the table for display and to the controller.
            table.setSelectionRegions(regions);
            markupController.setSelection(regions);
        }
    }
}
