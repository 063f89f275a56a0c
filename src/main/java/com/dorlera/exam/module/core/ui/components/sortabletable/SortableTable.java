package com.dorlera.exam.module.core.ui.components.sortabletable;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.content.VerticalAlignment;
import com.dorlera.exam.module.core.ui.components.common.StyledTextPane;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.ui.markup.MarkupRegion;
import com.dorlera.util.Validator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A JTable with sortable columns and cell markup, where
 * left/right alignment and fonts and sizes are handled.
 *
 */
@SuppressWarnings("PMD.GodClass")
public final class SortableTable extends JTable {

    /**
     * Cell renderer for contents and headers.
     */
    private CellDataRenderer headerRenderer;

    /**
     * A logger to log sort events.
     */
    private final LoggingService logger;

    /**
     * Runtime configuration for the table.
     */
    private RuntimeConfiguration runtimeConfiguration;

    /**
     * Default table model.
     */
    private SortableTableModel tableModel;

    /**
     * Map of position to markup.
     */
    private Map<Integer, CellMarkup> positionToMarkup = new HashMap<Integer, CellMarkup>();

    /**
     * Constructor for SortableTable.
     *
     * @param aLogger logger
     */
    private SortableTable(final LoggingService aLogger) {
        // Row heights set here are only a starting value; configureRowHeights later replaces them
        // with measured ones.
        this.logger = aLogger;

        setMinimumSize(new Dimension(100, 100));
        setLayout(new BorderLayout());
        // Column widths are fixed from the column groups, and cell markup is keyed by column
        // index, so the header must not let users resize or reorder columns.
        this.getTableHeader().setResizingAllowed(false);
        this.getTableHeader().setReorderingAllowed(false);
        this.setRowHeight(20);
        // Selection is drawn from CellMarkup flags, not from JTable's own selection model, so the
        // built-in cell and row selection are turned off.
        this.setCellSelectionEnabled(false);
        this.setRowSelectionAllowed(false);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    /**
     * Add a highlight.
     *
     * @param aBgHighlight highlight color
     * @param aRegion      area to highlight
     */
    public void addHighlight(final Color aBgHighlight, final MarkupRegion aRegion) {
        // Regions use the header-offset model position: (row + 1) * columnCount + column, with the
        // header at 0..columnCount-1. Every position in [start, end) must be a key in
        // positionToMarkup, or get returns null and the dereference throws.
        for (int i = aRegion.getStart(); i < aRegion.getEnd(); i++) {
            CellMarkup cellMarkup = this.positionToMarkup.get(i);
            // An update is fired only when the color actually changes, which avoids extra repaints
            // when the same region is highlighted again.
            if (cellMarkup.getHighlight() == null || !aBgHighlight.equals(cellMarkup.getHighlight())) {
                cellMarkup.setHighlight(aBgHighlight);
                fireTableCellUpdated(i);
            }
        }
    }

    /**
     * Add strikethrough.
     *
     * @param aRegion area for strikethrough
     */
    public void addStrikethrough(final MarkupRegion aRegion) {
        for (int i = aRegion.getStart(); i < aRegion.getEnd(); i++) {
            CellMarkup cellMarkup = this.positionToMarkup.get(i);
            // An update is fired only on a change, so strikethrough that is already set causes no
            // repaint.
            if (!cellMarkup.isStrikethrough()) {
                cellMarkup.setStrikethrough(true);
                fireTableCellUpdated(i);
            }
        }
    }

    /**
     * Get which regions changed.
     *
     * @param aBgHighlight Highlight to add/remove
     * @param aRegionOld   old Markup
     * @param aRegionNew   New Markup
     */
    public void changeHighlight(final Color aBgHighlight, final MarkupRegion aRegionOld, final MarkupRegion aRegionNew) {
        // Find the old and new words. The old words are the base of the
        // comparison. New Markup changed data goes forward
        // removed markup changed data goes backwards.
        int removedStart = aRegionOld.getStart() == aRegionNew.getStart() ? aRegionNew.getEnd() : aRegionOld.getStart();
        int removedEnd = aRegionOld.getStart() == aRegionNew.getStart() ? aRegionOld.getEnd() : aRegionNew.getStart();
        // Only removal is done here. Cells covered by the new region keep their highlight.
        removeHighlight(new MarkupRegion(removedStart, removedEnd));
    }

    /**
     * Get which regions changed.
     *
     * @param aRegionOld old Markup
     * @param aRegionNew New Markup
     */
    public void changeStrikethrough(final MarkupRegion aRegionOld, final MarkupRegion aRegionNew) {
        // Find the old and new words. The old words are the base of the
        // comparison. New Markup changed data goes forward
        // removed markup changed data goes backwards.
        int removedStart = aRegionOld.getStart() == aRegionNew.getStart() ? aRegionNew.getEnd() : aRegionOld.getStart();
        int removedEnd = aRegionOld.getStart() == aRegionNew.getStart() ? aRegionOld.getEnd() : aRegionNew.getStart();
        removeStrikethrough(new MarkupRegion(removedStart, removedEnd));
    }

    /**
     * Configure the component.
     *
     * @param aRuntimeConfiguration runtime configuration for the table
     * @param aTableModel           default table model
     */
    public void configure(final SortableTableModel aTableModel, final RuntimeConfiguration aRuntimeConfiguration) {

        Validator.notNull("tableModel", aTableModel);
        Validator.notNull("runtimeConfiguration", aRuntimeConfiguration);

        // The field must be set before configureRuntimeConfiguration, which reads the model's
        // background color.
        this.tableModel = aTableModel;

        setBorder(null);
        // The model is installed before the sorter is built, because TableRowSorter and the column
        // loops read its column count.
        this.setModel(aTableModel);
        configureRuntimeConfiguration(aRuntimeConfiguration);
        // Sorters need runtimeConfiguration for the comparator locale, so they must come after
        // configureRuntimeConfiguration.
        configureSorters();

        // The header renderer must exist before configureRowHeights and the mouse listeners, which
        // both use it.
        this.headerRenderer = new CellDataRenderer(aTableModel, this, aRuntimeConfiguration, true);
        this.getTableHeader().setDefaultRenderer(this.headerRenderer);

        this.setDefaultRenderer(SortableTableModel.TableColumnData.class,
                new CellDataRenderer(aTableModel, this, aRuntimeConfiguration, false));

        // A model background color takes precedence. configureRuntimeConfiguration applies the
        // runtime content background only when the model has none.
        if (aTableModel.getBackgroundColor() != null) {
            setBackground(aTableModel.getBackgroundColor());
            getTableHeader().setBackground(aTableModel.getBackgroundColor());
        }

        // Widths must be final before rows are measured, because wrapped text height depends on
        // the column width.
        configureInitialColumnWidths();
        configureTableRules();

        // Resize and repaint after the table rules and initial column widths are set.
        resizeAndRepaint();
        // Rows are measured after the resize, so each cell uses its final column width.
        configureRowHeights();
        configureMouseListeners();
        // Markup entries are created last. Until then prepareRenderer finds no markup, which it
        // tolerates because of its null check.
        configureMarkup();
    }

    /**
     * Configure column widths based off the column group.
     */
    private void configureInitialColumnWidths() {

        for (int col = 0; col < this.tableModel.getColumnCount(); col++) {

            // Columns without a matching column group keep JTable's automatic width.
            if (this.tableModel.getColumnGroups().size() > col) {
                ColumnGroup colgroup = this.tableModel.getColumnGroups().get(col);
                String widthString = colgroup.getWidth();
                if (widthString != null) {
                    // A value like "25%" becomes 25 and is scaled as pixels, not as a share of the
                    // table width. The remaining text must be an integer, or Integer.parseInt
                    // throws NumberFormatException.
                    if (widthString.endsWith("%")) {
                        // percents are treated as plain widths
                        widthString = widthString.substring(0, widthString.indexOf("%"));
                    }

                    if (widthString != null && widthString.length() != 0) {
                        int width = scale(Integer.parseInt(widthString));
                        // Setting min and max to the same width stops AUTO_RESIZE_ALL_COLUMNS from
                        // changing this column.
                        getColumnModel().getColumn(col).setWidth(width);
                        // force the width and do not resize based off the size
                        // of the data at any time.
                        getColumnModel().getColumn(col).setMaxWidth(width);
                        getColumnModel().getColumn(col).setMinWidth(width);
                    }
                }
            }
        }
    }

    /**
     * Configured the markup.
     */
    private void configureMarkup() {
        // One entry per cell, plus one row of entries for the header. For example, 4 rows and 3
        // columns give (4 + 1) * 3 = 15 positions, 0..14. Positions 0..2 belong to the header.
        int cells = (getTableModel().getRowCount() + 1) * getTableModel().getColumnCount();
        for (int i = 0; i < cells; i++) {
            this.positionToMarkup.put(i, new CellMarkup(false, false, null));
        }
    }

    /**
     * Configures rollover highlighting on column headers.
     */
    private void configureMouseListeners() {

        this.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseEntered(final MouseEvent aMouseEvent) {
                final int column = getTableHeader().columnAtPoint(aMouseEvent.getPoint());
                // columnAtPoint returns -1 outside any column. Only sortable columns get the
                // rollover highlight.
                if (column >= 0 && tableModel.isColumnSortable(column)) {
                    headerRenderer.setHighlighted(column, true);
                    getTableHeader().repaint();
                }
            }

            public void mouseExited(final MouseEvent aMouseEvent) {
                // Every column is cleared, so no highlight stays behind once the pointer leaves
                // the header.
                for (int col = 0; col < SortableTable.this.getColumnModel().getColumnCount(); col++) {
                    headerRenderer.setHighlighted(col, false);
                }

                getTableHeader().repaint();
            }
        });

        this.getTableHeader().addMouseMotionListener(new MouseAdapter() {
                                                         public void mouseMoved(final MouseEvent aMouseEvent) {
                                                             for (int col = 0; col < SortableTable.this
                                                                     .getColumnModel().getColumnCount(); col++) {
                                                                 // The loop variable is not used. Each pass marks the
                                                                 // same column under the pointer. setHighlighted
                                                                 // keeps a single rolloverColumn, so moving to a new
                                                                 // column replaces the old one.
                                                                 final int column = getTableHeader().columnAtPoint(aMouseEvent.getPoint());
                                                                 // A column that is not sortable clears the highlight.
                                                                 headerRenderer.setHighlighted(column, column >= 0 && tableModel.isColumnSortable(column));
                                                             }

                                                             // A repaint happens on every move so the rollover
                                                             // follows the pointer.
                                                             getTableHeader().repaint();
                                                         }
                                                     }
        );
    }

    /**
     * Adjust row heights based on size of content since our components will get
     * scaled.
     */
    public void configureRowHeights() {

        // Calculate the max height of any cell in a row
        // and use that as the row height
        for (int row = 0; row < this.tableModel.getRowCount(); row++) {

            // A row's height is its tallest cell. Text is wrapped to the column width in the
            // renderer, so multi-line cells make the row taller.
            int maxRowHeight = 0;
            for (int col = 0; col < this.tableModel.getColumnCount(); col++) {
                // Inject component in the cell
                TableCellRenderer renderer = getCellRenderer(row, col);
                Component comp = prepareRenderer(renderer, row, col);
                // Force validation here so that heights are correct
                comp.validate();
                int h = comp.getPreferredSize().height;
                maxRowHeight = Math.max(maxRowHeight, h);
            }

            // The row height is never less than 0. A row whose cells all prefer a height of 0
            // collapses.
            this.setRowHeight(row, maxRowHeight);
        }

        // Header height
        {
            int maxHeaderRowHeight = 0;
            for (int col = 0; col < this.tableModel.getColumnCount(); col++) {
                // Inject component in the cell header
                TableCellRenderer renderer = this.headerRenderer;
                // Header cells are measured through the header renderer directly, since the
                // table may have no row 0 to prepare; the header renderer ignores the value.
                Component comp = renderer.getTableCellRendererComponent(this, null, false, false, 0, col);
                // Force validation here so that heights are correct
                comp.validate();
                int h = comp.getPreferredSize().height;
                maxHeaderRowHeight = Math.max(maxHeaderRowHeight, h);
            }
            // The header keeps its current preferred width and takes only the measured height.
            Dimension headerDim = new Dimension(this.getTableHeader().getPreferredSize().width, maxHeaderRowHeight);
            this.getTableHeader().setSize(headerDim);
            this.getTableHeader().setPreferredSize(headerDim);
        }

        // The header and row sizes are changed outside normal layout, so a revalidate is needed to
        // apply them.
        revalidate();
    }

    /**
     * Get the runtime configuration.
     *
     * @param aRuntimeConfiguration runtime configuration for the table
     */
    private void configureRuntimeConfiguration(final RuntimeConfiguration aRuntimeConfiguration) {

        this.runtimeConfiguration = aRuntimeConfiguration;

        // Get fonts
        this.setFont(aRuntimeConfiguration.getFont(RuntimeConfiguration.FontCategory.ITEM_TEXT));

        // Get background
        if (this.tableModel.getBackgroundColor() == null) {
            // This is used only when the model gives no background color; configure applies the
            // model color afterwards.
            Color cellBgColor = aRuntimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.CONTENT_BACKGROUND);
            this.getTableHeader().setBackground(cellBgColor);
            this.setBackground(cellBgColor);
        }

        // Foreground
        this.setForeground(aRuntimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.CONTROL_FOREGROUND));

        // Text direction
        ComponentOrientation orientation = aRuntimeConfiguration.isLTRText() ?
                ComponentOrientation.LEFT_TO_RIGHT : ComponentOrientation.RIGHT_TO_LEFT;


        // The override of setComponentOrientation in this class ignores calls, so the orientation
        // is set through super. Otherwise containers pushing their orientation down could change
        // it.
        super.setComponentOrientation(orientation);
        // The header is a separate component and needs its own orientation.
        this.getTableHeader().setComponentOrientation(orientation);
    }

    /**
     * Configure the column sorters.
     */
    private void configureSorters() {

        TableRowSorter<SortableTableModel> sorter = new TableRowSorter<SortableTableModel>(this.tableModel);

        for (int col = 0; col < this.tableModel.getColumnCount(); col++) {

            // make sure we have colgroup information for this column count
            if (this.tableModel.getColumnGroups().size() > col) {
                // The column group list may contain null entries. Such a column stays unsortable.
                ColumnGroup colGroup = this.tableModel.getColumnGroups().get(col);
                // make defaults
                sorter.setSortable(col, false);

                if (colGroup != null) {
                    SortType sortType = colGroup.getSortType();
                    if (sortType != null) {
                        // A column becomes sortable only if its group declares a SortType. That
                        // type's comparator, built for the runtime locale, orders the values.
                        sorter.setSortable(col, true);
                        sorter.setComparator(col, sortType.getComparator(this.runtimeConfiguration.getLocale()));
                    }
                }
            }
            else {
                // Columns beyond the column group list are never sortable.
                sorter.setSortable(col, false);
            }

        }
        // sorters are set
        this.setRowSorter(sorter);
        // The listener is added after setRowSorter, so it only sees events from user sorting.
        sorter.addRowSorterListener(new RowSorterListener() {
            public void sorterChanged(final RowSorterEvent aRowSorterEvent) {
                // Invalidate existing text selections.
                removeExistingSelection();

                // Other event types, such as SORT_ORDER_CHANGED, only clear the selection. Row
                // sizes are recomputed only once rows have actually moved.
                if (RowSorterEvent.Type.SORTED.equals(aRowSorterEvent.getType())) {

                    // The height of rows may need recalculation due to rendering of selected stuff.
                    configureRowHeights();

                    // Resizing rows triggers a revalidate so we need to validate again
                    // here or the UI will not update until next time the screen flips.
                    SortableTable.this.validate();

                    // A SORTED event implies at least one sort key. Only the primary key is
                    // logged, with its column shown 1-based, for example "column 2 in ascending
                    // order".
                    RowSorter.SortKey sortKey = aRowSorterEvent.getSource().getSortKeys().get(0);
                    logger.info("Table sorted by column " + (sortKey.getColumn() + 1) + " in " + sortKey.getSortOrder().toString().toLowerCase(Locale.US) + " order");
                }
            }
        });
    }

    /**
     * Configure the table rules.
     */
    private void configureTableRules() {

        // Spacing and grid lines come from each cell's GridBorder (see getBorder). JTable's own
        // grid would draw them twice.
        this.setIntercellSpacing(new Dimension(0, 0));
        this.setShowGrid(false);
    }

    /**
     * Fires a table cell update.
     *
     * @param position cell model position
     */
    private void fireTableCellUpdated(final int position) {

        // The header occupies the positions before the first row
        int columnCount = getColumnCount();
        // Header positions are 0..columnCount-1 and are repainted through the header, because the
        // table model has no row for them.
        if (position < columnCount) {
            // Repaint the header
            this.tableHeader.resizeAndRepaint();
        }
        else {

            // Get row and column.
            int r = position / columnCount - 1; // Adjust the row for the added header
            int c = position % columnCount;

            // r is always 0 or more here, since position >= columnCount. The check also guards
            // against negative positions.
            if (r >= 0 && c >= 0) {
                tableModel.fireTableCellUpdated(r, c);
            }
        }
    }

    /**
     * Overridden in order to tell JTable which class to use by default when
     * rendering cells.
     *
     * @param c column index
     * @return table column data class
     */
    public Class getColumnClass(final int c) {
        // Every column reports the same class, so the single CellDataRenderer registered in
        // configure handles all cells.
        return SortableTableModel.TableColumnData.class;
    }

    /**
     * Gets the position on the model being rendered on the view.
     *
     * @param viewPos position on the view
     * @return position on the model
     */
    public int getModelOffsetPosition(final int viewPos) {

        int columnCount = getColumnCount();
        int r = viewPos / columnCount;
        int c = viewPos % columnCount;

        // Conv the row and column to model
        int row = this.convertRowIndexToModel(r);
        int col = this.convertColumnIndexToModel(c);

        return ((row + 1) * columnCount) + col; // Add offset for header
    }

    /**
     * Translates a model position into a view position.
     *
     * @param modelPos model row
     * @return view position
     */
    public int getViewOffsetPosition(final int modelPos) {

        int columnCount = getColumnCount();
        int r = modelPos / columnCount;
        int c = modelPos % columnCount;

        // Conv the row and column to view
        int row = this.convertRowIndexToView(r);
        int col = this.convertColumnIndexToView(c);

        // Adjust for header. @see positionAtPoint
        return ((row + 1) * columnCount) + col; // Add offset for header
    }

    /**
     * Get table model.
     *
     * @return table model
     */
    public SortableTableModel getTableModel() {

        return this.tableModel;
    }

    /**
     * Get the instance of this class.
     *
     * @param aComponentState       recreation state for creating this component's children
     * @param aRuntimeConfiguration runtime configuration for the table
     * @param aTableModel           default table model
     * @param aLogger               logger for any logging
     * @return instance of this class
     */
    public static SortableTable make(final ComponentState aComponentState, final RuntimeConfiguration aRuntimeConfiguration, final SortableTableModel aTableModel, final LoggingService aLogger) {

        Validator.notNull("runtimeConfiguration", aRuntimeConfiguration);
        Validator.notNull("tableModel", aTableModel);

        final SortableTable table = new SortableTable(aLogger);
        table.configure(aTableModel, aRuntimeConfiguration);

        return table;
    }

    /**
     * Make a border representing the table frame.
     *
     * @return a border representing the table frame.
     */
    public Border makeBorder() {

        Color c = this.runtimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.BORDER);
        // A scaled width of 0 with no frame type gives an empty border, not a zero-width line.
        int w = this.runtimeConfiguration.scale(this.tableModel.getBorderWidth());

        Border b;
        TableFrameType frameType = this.tableModel.getTableFrameType();
        if (frameType == null) {
            if (w == 0) {
                b = BorderFactory.createEmptyBorder();
            }
            else {
                b = BorderFactory.createLineBorder(c, w);
            }
        }
        else {

            int top, left, bottom, right;

            top = frameType.isTop() ? w : 0;
            left = frameType.isLeft() ? w : 0;
            bottom = frameType.isBottom() ? w : 0;
            right = frameType.isRight() ? w : 0;

            b = BorderFactory.createMatteBorder(top, left, bottom, right, c);
        }

        return b;
    }

    /**
     * Find the model position at the given point.
     *
     * @param point mouse position
     * @return model position
     */
    public int positionAtPoint(final Point point) {

        int pos;

        int row = rowAtPoint(point);
        int column = columnAtPoint(point);

        // -1 means the point is outside every body cell, including over empty space below the last
        // row.
        if (row == -1 || column == -1) {
            pos = -1; // No cell found.
        }
        else {
            // The row is shifted by one for the header: with 3 columns, view row 0, column 2 gives
            // position 5.
            pos = ((row + 1) * getColumnCount()) + column; // Offset by 1 for header
        }

        return pos;
    }

    /**
     * Prepare the renderer before render time.
     *
     * @param aCellRenderer cell renderer to render
     * @param aRow          view row
     * @param aColumn       view column
     * @return Component.
     */
    public Component prepareRenderer(final TableCellRenderer aCellRenderer, final int aRow, final int aColumn) {

        Component c = super.prepareRenderer(aCellRenderer, aRow, aColumn);
        // The cast holds because CellDataRenderer is the only renderer used, and it always returns
        // a RendererPanel.
        RendererPanel rp = (RendererPanel) c;

        // This is the view position without the header offset, as getModelOffsetPosition expects.
        // Markup therefore stays with its model cell after sorting.
        int viewPosition = (aRow * getColumnCount()) + aColumn;
        int offsetModelPosition = getModelOffsetPosition(viewPosition);
        CellMarkup markup = this.positionToMarkup.get(offsetModelPosition);

        if (markup != null) {
            if (markup.isStrikethrough()) {
                MutableAttributeSet attrs = rp.getTextPane().getInputAttributes();
                StyleConstants.setStrikeThrough(attrs, true);
                StyledDocument doc = rp.getTextPane().getStyledDocument();
                // The length is taken as getLength() + 1 so the attributes also cover the final
                // implicit newline of the document.
                doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
            }

            if (markup.getHighlight() != null) {
                rp.setBackground(markup.getHighlight());
                rp.setBorder(getBorder(aRow, aColumn, markup.getHighlight()));
            }

            // Selection is applied last, so it wins over highlight and strikethrough colors.
            if (markup.isSelected()) { // Always overrides other markup
                rp.setBackground(getSelectionBackground());
                rp.setBorder(getBorder(aRow, aColumn, getSelectionBackground()));
            }
        }

        return c;
    }

    /**
     * Creates appropriate borders around the table cells to show grids and
     * cell padding.
     *
     * @param aRow          row
     * @param aColumn       column
     * @param aCellBgColor  cell background color used for the padding
     * @return border
     */
    private Border getBorder(final int aRow, final int aColumn, final Color aCellBgColor) {
        // Handle border color
        Color runtimeGridColor = this.runtimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.BORDER);
        // Without a configured border color, grid lines take the table background and become
        // invisible.
        Color tableBorderColor = runtimeGridColor == null ? getBackground() : runtimeGridColor;

        // Cell Padding
        int scaledCellPadding = this.runtimeConfiguration.scale(this.tableModel.getCellPadding());
        // Padding is drawn as a line in the cell's own background color. This keeps the padding
        // the same color as the cell, even when the cell is highlighted or selected.
        Border cellPaddingBorder = (scaledCellPadding == 0) ?
                BorderFactory.createEmptyBorder()
                : BorderFactory.createLineBorder(aCellBgColor, scaledCellPadding);

        // The first column has no left grid line. In right-to-left text this is the last model
        // column.
        int firstColumn = this.runtimeConfiguration.isLTRText() ? 0 : (this.tableModel.getColumnCount() - 1);

        TableRuleType ruleType = this.tableModel.getRuleType();
        // When a rule type is set, lines are 1 unit thick before scaling. Without one, the model's
        // cell spacing sets the thickness.
        int scaledGridSize = this.runtimeConfiguration.scale(ruleType == null ? this.tableModel.getCellSpacing() : 1);
        // The topmost row has no top line. This is the header (row -1) when header data exists,
        // otherwise body row 0.
        int topRow = !this.tableModel.getHeaderRowData().isEmpty() ? -1 : 0;

        // GridBorder draws only top and left lines. Neighboring cells therefore share one line
        // instead of drawing two.
        boolean showCols = (aColumn != firstColumn) && (ruleType == null || TableRuleType.ALL.equals(ruleType) || TableRuleType.COLS.equals(ruleType));
        boolean showRows = (aRow != topRow) && (ruleType == null || TableRuleType.ALL.equals(ruleType) || TableRuleType.ROWS.equals(ruleType));

        GridBorder cellSpacingBorder = new GridBorder(tableBorderColor, scaledGridSize, showRows, showCols);
        return new CompoundBorder(cellSpacingBorder, cellPaddingBorder);
    }

    /**
     * Converts a header-offset view position into a plain view position.
     * A position on the header gives a negative result.
     *
     * @param offsetViewPos offset view position
     * @return un-offset view position
     */
    public int getViewPositionFromOffSetViewPosition(final int offsetViewPos) {

        // Adjust the row for the added header
        int columnCount = getColumnCount();
        // With 3 columns, offset position 10 gives 7 (row 2, column 1). A header position such as
        // 1 gives -1 * 3 + 1 = -2.
        int r = (offsetViewPos / columnCount) - 1;
        int c = offsetViewPos % columnCount;

        return (r * getColumnCount()) + c;
    }

    /**
     * Initializes the selection.
     */
    public void removeExistingSelection() {

        // Only entries whose selection changes get an update, so repaints are limited to the old
        // selection.
        for (int position : this.positionToMarkup.keySet()) {
            CellMarkup cellMarkup = this.positionToMarkup.get(position);
            if (cellMarkup.isSelected()) {
                cellMarkup.setSelected(false);
                fireTableCellUpdated(position);
            }
        }
    }

    /**
     * Removes the highlight.
     *
     * @param aRegion aRegion to remove highlight from
     */
    public void removeHighlight(final MarkupRegion aRegion) {
        for (int i = aRegion.getStart(); i < aRegion.getEnd(); i++) {
            CellMarkup cellMarkup = this.positionToMarkup.get(i);
            // Only highlighted cells fire an update. Cells already clear are skipped.
            if (cellMarkup.getHighlight() != null) {
                cellMarkup.setHighlight(null);
                fireTableCellUpdated(i);
            }
        }
    }

    /**
     * Removes strikethrough.
     *
     * @param aRegion region to remove strikethrough from
     */
    public void removeStrikethrough(final MarkupRegion aRegion) {

        for (int i = aRegion.getStart(); i < aRegion.getEnd(); i++) {
            CellMarkup cellMarkup = this.positionToMarkup.get(i);
            if (cellMarkup.isStrikethrough()) {
                cellMarkup.setStrikethrough(false);
                fireTableCellUpdated(i);
            }
        }
    }

    /**
     * Scale value if necessary.
     *
     * @param value size to maybe scale
     * @return number scaled as applicable
     */
    private int scale(final int value) {

        return this.runtimeConfiguration.scale(value);
    }

    /**
     * Set selection regions.
     *
     * @param aRegions selection regions
     */
    public void setSelectionRegions(final List<MarkupRegion> aRegions) {
        // Select the cells in the regions and deselect all others
        List<Integer> selectedCells = new ArrayList<Integer>();

        for (MarkupRegion region : aRegions) {

            // Overlapping or repeated regions are allowed. A cell that is already selected fires
            // no second update.
            for (int position = region.getStart(); position < region.getEnd(); position++) {
                CellMarkup cellMarkup = this.positionToMarkup.get(position);
                if (!cellMarkup.isSelected()) {
                    cellMarkup.setSelected(true);
                    fireTableCellUpdated(position);
                }
                selectedCells.add(position);
            }
        }

        // Every cell not listed is cleared. An empty region list deselects everything. The
        // contains check on the list costs one scan per entry.
        for (int position : this.positionToMarkup.keySet()) {
            if (!selectedCells.contains(position)) {
                CellMarkup cellMarkup = this.positionToMarkup.get(position);
                if (cellMarkup.isSelected()) {
                    cellMarkup.setSelected(false);
                    fireTableCellUpdated(position);
                }
            }
        }
    }

    /**
     * Orientation is fixed from the runtime configuration in configureRuntimeConfiguration.
     * Outside calls are ignored so they cannot override it.
     */
    @Override
    public void setComponentOrientation(final ComponentOrientation o) {
        // ignore; set on the super instead
    }

    /**
     * Used to draw grid rows and columns of table cells.
     */
    public static final class GridBorder extends AbstractBorder {

        /**
         * The color of the border.
         */
        private final Color color;

        /**
         * The thickness of the border.
         */
        private final int borderThickness;

        /**
         * Whether this border is going to show top/bottom.
         */
        private final boolean showRows;

        /**
         * Whether this border is going to show left/right.
         */
        private final boolean showColumns;

        /**
         * Constructor for GridBorder.
         *
         * @param aColor           border color
         * @param aBorderThickness thickness
         * @param aShowRows        true to show top/bottom
         * @param aShowColumns     true to show left/right
         */
        GridBorder(final Color aColor, final int aBorderThickness, final boolean aShowRows,
                   final boolean aShowColumns) {

            this.color = aColor;
            this.borderThickness = aBorderThickness;
            this.showRows = aShowRows;
            this.showColumns = aShowColumns;
        }

        /**
         * Reinitialize the insets parameter with this Border's current Insets.
         *
         * @param aComponent component
         * @return the reinitialized insets parameter
         */
        public Insets getBorderInsets(final Component aComponent) {
            // Only top and left take space. Bottom and right are always 0.
            return new Insets(getTop(), getLeft(), getBottom(), getRight());
        }

        /**
         * Reinitialize the insets parameter with this Border's current Insets.
         *
         * @param aComponent component
         * @param insets     insets to set
         * @return the reinitialized insets parameter
         */
        public Insets getBorderInsets(final Component aComponent, final Insets insets) {

            insets.top = getTop();
            insets.left = getLeft();
            insets.bottom = getBottom();
            insets.right = getRight();

            return insets;
        }

        /**
         * Bottom border.
         *
         * @return bottom space
         */
        private static int getBottom() {
            // Always 0. The next cell's top line serves as this cell's bottom line.
            return 0;
        }

        /**
         * Left border.
         *
         * @return left space
         */
        private int getLeft() {
            return this.showColumns ? this.borderThickness : 0;
        }

        /**
         * Right border.
         *
         * @return right
         */
        private static int getRight() {
            // Always 0. The next cell's left line serves as this cell's right line.
            return 0;
        }

        /**
         * Top border.
         *
         * @return space for top border
         */
        private int getTop() {
            return this.showRows ? this.borderThickness : 0;
        }

        /**
         * Paints the border for the specified component with the specified
         * position and size.
         *
         * @param aComponent component to draw
         * @param g          graphics
         * @param x          x position
         * @param y          y position
         * @param w          width
         * @param h          height
         */
        public void paintBorder(final Component aComponent, final Graphics g, final int x, final int y, final int w, final int h) {

            // Drawing is done relative to the border's origin. The translate is undone at the end
            // because the Graphics object is shared with the caller.
            g.translate(x, y);
            g.setColor(this.color);

            // Top
            if (getTop() > 0) {
                g.fillRect(0, 0, w, this.borderThickness);
            }
            // Left
            if (getLeft() > 0) {
                g.fillRect(0, 0, this.borderThickness, h);
            }
            // Bottom
            if (getBottom() > 0) {
                // This branch never runs while getBottom and getRight return 0.
                g.fillRect(0, h - this.borderThickness, w, this.borderThickness);
            }
            // Right
            if (getRight() > 0) {
                g.fillRect(w - this.borderThickness, 0, this.borderThickness, h);
            }
            // This restores the caller's origin. Skipping it would shift later painting with the
            // same Graphics.
            g.translate(-x, -y);
        }
    }

    /**
     * The JPanel is used instead of the DefaultTableCellRenderer because
     * DefaultTableCellRenderer does not support multi-line text.
     */
    private static final class RendererPanel extends JPanel {

        /**
         * TextPane.
         */
        private final StyledTextPane textPane;

        /**
         * Constructor of RendererPanel.
         *
         * @param aRuntimeConfiguration configuration of the runtime for the table text
         */
        RendererPanel(final RuntimeConfiguration aRuntimeConfiguration) {

            // GridBag lets the text pane fill the width while its vertical anchor follows the
            // column's vertical alignment.
            super(new GridBagLayout());
            this.textPane = new StyledTextPane(aRuntimeConfiguration);
            this.textPane.setEditable(false);
            // The pane is not opaque, so the panel's background, such as a highlight or selection
            // color, shows behind the text.
            this.textPane.setOpaque(false); // Background shows through.
            this.textPane.setBorder(BorderFactory.createEmptyBorder());
        }

        /**
         * Gets the StyledTextPane.
         *
         * @return the textPane
         */
        StyledTextPane getTextPane() {
            return this.textPane;
        }
    }

    /**
     * The CellDataRenderer is the default renderer for a SortableTable.
     */
    public final class CellDataRenderer implements TableCellRenderer {

        /**
         * Panel (with text) to render.
         */
        private final RendererPanel panel;

        /**
         * Table to render.
         */
        private SortableTable table;

        /**
         * Model being rendered.
         */
        private final SortableTableModel tableModel;

        /**
         * True if this is the header of the table renderer.
         */
        private final boolean header;

        /**
         * Runtime configuration.
         */
        private RuntimeConfiguration runtimeConfiguration;

        /**
         * Sort types.
         */
        private Icon sortAscendingIcon, sortDescendingIcon, sortNaturalIcon;

        /**
         * The icon to show the sort order.
         */
        private final JLabel sortIconLabel = new JLabel("");

        /**
         * Highlight to use when the mouse is rolled over.
         */
        private final Color rolloverColor;
        /**
         * -1 means no header column is under the pointer.
         */
        private int rolloverColumn = -1;

        /**
         * Create an instance of CellDataRenderer.
         *
         * @param aTableModel           The TableModel with the data
         * @param aTable                The SortableTable to decorate with data
         * @param aRuntimeConfiguration runtime configuration
         * @param isHeader              Whether this is the column header
         */
        public CellDataRenderer(final SortableTableModel aTableModel,
                                final SortableTable aTable, final RuntimeConfiguration aRuntimeConfiguration, final boolean isHeader) {
            this.table = aTable;
            this.tableModel = aTableModel;
            this.runtimeConfiguration = aRuntimeConfiguration;
            this.header = isHeader;
            this.rolloverColor = aTableModel.getRolloverColor();

            // Initialize the default cell renderer
            this.panel = new RendererPanel(aRuntimeConfiguration);
            // The orientation is read once here. configure sets the table orientation before
            // creating renderers, so it is already final at this point.
            this.panel.setComponentOrientation(aTable.getComponentOrientation());

            if (isHeader) {
                // Make sort icons
                sortAscendingIcon = aRuntimeConfiguration.scaleImageIcon(toImageIcon(UIManager.getIcon("Table.ascendingSortIcon")));
                sortDescendingIcon = aRuntimeConfiguration.scaleImageIcon(toImageIcon(UIManager.getIcon("Table.descendingSortIcon")));

                final ImageIcon natural = toImageIcon(UIManager.getIcon("Table.naturalSortIcon"));
                if (natural != null) {
                    sortNaturalIcon = aRuntimeConfiguration.scaleImageIcon(natural);
                }

                final GridBagConstraints labelGbc =
                        new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.LINE_END, GridBagConstraints.VERTICAL,
                                new Insets(0, 0, 0, 0), 0, 0);
                // The sort icon sits in grid column 1, after the text, at the line end.
                // configureHeaderComponent may re-add it with other constraints.
                panel.add(this.sortIconLabel, labelGbc);
            }
        }

        /**
         * Gives a look-and-feel icon as an image icon, so that it can be scaled; an icon of
         * another kind is painted into an image of its size.
         *
         * @param icon the icon, or null
         * @return the image icon, or null when the icon is null
         */
        private ImageIcon toImageIcon(final Icon icon) {
            if (icon == null || icon instanceof ImageIcon) {
                return (ImageIcon) icon;
            }
            final BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics graphics = image.getGraphics();
            icon.paintIcon(this.panel, graphics, 0, 0);
            graphics.dispose();
            return new ImageIcon(image);
        }

        /**
         * Configure the RendererPanel component.
         *
         * @param panel        panel to configure
         * @param viewRow      view row
         * @param dataRow      data row
         * @param column       column for the cell
         */
        private void configureComponent(final RendererPanel panel, final int viewRow,
                                        final int dataRow, final int column) {

            VerticalAlignment verticalAlignment = this.tableModel.getVerticalAlignment(column);
            Color tableBgColor = this.runtimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.CONTENT_BACKGROUND);
            Color cellBgColor = this.tableModel.getBackgroundColor(this.header, viewRow, dataRow, column);

            // A cell color from the model wins. The runtime content background is the fallback.
            Color bg = (cellBgColor == null) ? tableBgColor : cellBgColor;

            // Set Background
            panel.setBackground(bg);
            // The border's padding uses the same color as the cell, which keeps the padding from
            // showing a different color.
            panel.setBorder(getBorder(viewRow, column, bg));
            int valign = GridBagConstraints.CENTER;
            if (VerticalAlignment.TOP.equals(verticalAlignment)) {
                valign = GridBagConstraints.NORTH;
            }
            else if (VerticalAlignment.BOTTOM.equals(verticalAlignment)) {
                valign = GridBagConstraints.SOUTH;
            }

            StyledTextPane textPane = panel.getTextPane();
            textPane.setComponentOrientation(table.getComponentOrientation());

            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, valign,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
            // One panel is reused for every cell. Adding the same text pane again moves it and
            // applies the new constraints instead of adding a second copy.
            panel.add(textPane, gbc);
        }

        /**
         * Configure the header component for the given panel.
         *
         * @param column  view column
         * @return RendererPanel configured panel
         */
        private RendererPanel configureHeaderComponent(final int column) {
            VerticalAlignment verticalAlignment = this.tableModel.getVerticalAlignment(column);

            // For header panels set the icon for sorting if sorting is enabled for that column

            // Only the primary sort key is shown; if secondary keys were shown
            // the decoration of the header would potentially be different for
            // the columns sorted.
            if (tableModel.isColumnSortable(column)) {
                Icon icon = null;
                // Only the primary sort key decides the icon. The key holds a model column, so the
                // view column is converted before comparing.
                List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter().getSortKeys();
                if (!sortKeys.isEmpty()) {
                    if (sortKeys.get(0).getColumn() == table.convertColumnIndexToModel(column)) {
                        switch (sortKeys.get(0).getSortOrder()) {
                            case ASCENDING:
                                icon = this.sortAscendingIcon;
                                break;
                            case DESCENDING:
                                icon = this.sortDescendingIcon;
                                break;
                            case UNSORTED:
                                icon = this.sortNaturalIcon;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // A null icon clears the label, so unsorted columns show no icon.
                this.sortIconLabel.setIcon(icon);
                // The size always comes from the ascending icon, so every sortable header keeps
                // the same space whether an icon is shown or not. This needs the ascending icon to
                // exist.
                this.sortIconLabel.setPreferredSize(new Dimension(this.sortAscendingIcon.getIconWidth(), this.sortAscendingIcon.getIconHeight()));
                this.sortIconLabel.setMinimumSize(new Dimension(this.sortAscendingIcon.getIconWidth(), this.sortAscendingIcon.getIconHeight()));
                this.sortIconLabel.setBorder(new EmptyBorder(0,0,0,0));

                int valign = GridBagConstraints.CENTER;
                if (VerticalAlignment.TOP.equals(verticalAlignment)) {
                    valign = GridBagConstraints.NORTH;
                }
                else if (VerticalAlignment.BOTTOM.equals(verticalAlignment)) {
                    valign = GridBagConstraints.SOUTH;
                }

                final GridBagConstraints labelGbc =
                        new GridBagConstraints(1, 0, 1, 1, 0, 1, valign, GridBagConstraints.VERTICAL,
                                new Insets(0, 0, 0, 0), 0, 0);
                // The label is removed first, so re-adding it replaces its old constraints with
                // the vertical alignment of this column.
                panel.remove(this.sortIconLabel);
                panel.add(this.sortIconLabel, labelGbc);
            } else {
                // The label is shared by every header, so an unsortable column clears the icon of the last one drawn.
                this.sortIconLabel.setIcon(null);
            }

            return panel;
        }

        /**
         * Returns the default table cell renderer.
         *
         * @param theTable   the <code>JTable</code>
         * @param value      the value to assign to the cell at
         *                   <code>[row, column]</code>
         * @param isSelected true if cell is selected
         * @param hasFocus   true if cell has focus
         * @param viewRow    the row of the cell to render, where 0 is the first row
         * @param column     the column of the cell to render, where 0 is the first
         *                   column
         * @return the default table cell renderer
         */
        public Component getTableCellRendererComponent(final JTable theTable, final Object value, final boolean isSelected, final boolean hasFocus, final int viewRow, final int column) {

            // Header cells have no model row and use 0.
            final int dataRow = this.header ? 0 : theTable.convertRowIndexToModel(viewRow);
            final RendererPanel renderComponent = this.header ? configureHeaderComponent(column) : this.panel;
            final SortableTableModel.TableColumnData data;

            if (this.header) {
                // The header reads its content from the first header row, not from the value
                // JTable passes.
                data = this.tableModel.getHeaderRowData().get(0).getColumnData().get(column);
            }
            else {
                data = (SortableTableModel.TableColumnData) value;
            }

            // set background and border of the panel (constant regardless of the text field size)
            configureComponent(renderComponent, viewRow, dataRow, column);

            int colWidth = theTable.getColumnModel().getColumn(column).getWidth();
            // An unbounded height lets the text pane wrap at the column width. configureRowHeights
            // then reads the resulting preferred height.
            renderComponent.setSize(colWidth, Integer.MAX_VALUE);

            Insets borderInsets = renderComponent.getBorder().getBorderInsets(renderComponent);
            final int textWidth = colWidth - borderInsets.left - borderInsets.right;
            // This is the label's current laid-out width, which is 0 until the header panel has
            // been laid out at least once.
            int iconWidth = this.header ? this.sortIconLabel.getWidth() : 0;
            renderComponent.getTextPane().setSize(textWidth - iconWidth, Integer.MAX_VALUE);
            // Null content is shown as empty text.
            renderComponent.getTextPane().setContent(data.getContent() == null ? "" : data.getContent());

            // Apply header markup if necessary
            if (this.header) {
                // Header markup uses offset positions 0..columnCount-1, which equal the view
                // column index.
                CellMarkup markup = positionToMarkup.get(column);
                if (markup != null) {
                    if (markup.isStrikethrough()) {
                        MutableAttributeSet attrs = renderComponent.getTextPane().getInputAttributes();
                        StyleConstants.setStrikeThrough(attrs, true);
                        StyledDocument doc = renderComponent.getTextPane().getStyledDocument();
                        doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
                    }

                    if (markup.getHighlight() != null) {
                        renderComponent.setBackground(markup.getHighlight());
                        renderComponent.setBorder(getBorder(viewRow, column, markup.getHighlight()));
                    }
                }

                // Override the header markup with a rollover color if appropriate
                if (this.rolloverColor != null && column == rolloverColumn) {
                    renderComponent.setBackground(this.rolloverColor);
                    renderComponent.setBorder(getBorder(viewRow, column, this.rolloverColor));
                }

                if (markup != null && markup.isSelected()) { // Always overrides other markup
                    renderComponent.setBackground(getSelectionBackground());
                    renderComponent.setBorder(getBorder(viewRow, column, getSelectionBackground()));
                }
            }

            return renderComponent;
        }

        /**
         * Set by the mouse listener on the header.
         *
         * @param newRolloverColumn rollovercolumn
         * @param isHighlighted     true to turn on highlight
         */
        public void setHighlighted(final int newRolloverColumn, final boolean isHighlighted) {
            // Only a header renderer with a rollover color tracks the column. For body renderers
            // this does nothing.
            if (this.header && this.rolloverColor != null) {

                // Only one column can be highlighted. Clearing any column resets the highlight to
                // none.
                this.rolloverColumn = isHighlighted ? newRolloverColumn : -1;
            }
        }
    }

    /**
     * CellMarkup may be applied individually in a table.
     *
     * This object holds the kind of markup to use during a paint.
     */
    private static class CellMarkup {

        /** True if the cells should be rendered with strikethrough. */
        private boolean strikethrough;

        /** User selection. */
        private boolean selected;

        /** If set, the cells will be drawn with this color. */
        private Color highlight;

        /**
         * Constructor.
         *
         * @param aSelected      true if this cell is selected
         * @param aStrikethrough true to strikethrough
         * @param aHighlight     the highlight
         */
        private CellMarkup(final boolean aSelected, final boolean aStrikethrough, final Color aHighlight) {
            this.selected = aSelected;
            this.strikethrough = aStrikethrough;
            this.highlight = aHighlight;
        }

        /**
         * If set, the cells will be drawn with this color.
         *
         * @return the highlight
         */
        public Color getHighlight() {
            return this.highlight;
        }

        /**
         * True if this cell is selected.
         *
         * @return the selected
         */
        public boolean isSelected() {
            return this.selected;
        }

        /**
         * True if the cells should be rendered with a strikethrough.
         *
         * @return the strikethrough
         */
        public boolean isStrikethrough() {
            return this.strikethrough;
        }

        /**
         * If set, the cells will be drawn with this color.
         *
         * @param aHighlight the highlight to set
         */
        public void setHighlight(final Color aHighlight) {
            this.highlight = aHighlight;
        }

        /**
         * True if this cell is selected.
         *
         * @param aSelected the selected to set
         */
        public void setSelected(final boolean aSelected) {
            this.selected = aSelected;
        }

        /**
         * True if the cells should be rendered with a strikethrough.
         *
         * @param aStrikethrough the strikethrough to set
         */
        public void setStrikethrough(final boolean aStrikethrough) {
            this.strikethrough = aStrikethrough;
        }

    }

}
