/*
 * Holds a parsed table: header rows, data rows made of cells, column groups, nth-child row colors
 * and table-wide layout settings, and exposes the data rows to Swing through AbstractTableModel.
 * Column count comes from the first header row, else the first data row, and column groups are
 * matched to columns by list position. The color, spacing, width and alignment getters resolve
 * layered settings with fallbacks to table-level values or fixed defaults. No cell is editable,
 * and the add and set methods fire no table change events.
 */
package com.dorlera.exam.module.core.ui.components.sortabletable;

import com.dorlera.exam.module.core.content.HorizontalAlignment;
import com.dorlera.exam.module.core.content.VerticalAlignment;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public final class SortableTableModel extends AbstractTableModel {

	public static final class TableColumnData {
		private final Color backgroundColor;
		private final String content;

		public TableColumnData(Color bgColor, String content) {
			this.backgroundColor = bgColor;
			this.content = content;
		}

		public Color getBackgroundColor() {
			return backgroundColor;
		}

		public String getContent() {
			return content;
		}

		/**
		 * getValueAt returns this object, and Swing's default renderer shows its toString, so null
		 * content displays as an empty cell.
		 */
		@Override
		public String toString() {
			return content == null ? "" : content;
		}
	}

	public static final class TableRowData {
		private final Color backgroundColor;
		private final List<TableColumnData> columns = new ArrayList<TableColumnData>();

		public TableRowData(Color bgcolor) {
			this.backgroundColor = bgcolor;
		}

		public void addColumn(TableColumnData column) {
			columns.add(column);
		}

		public Color getBackgroundColor() {
			return backgroundColor;
		}

		public int getColumnCount() {
			return columns.size();
		}

		/**
		 * Returns the live list, so changes by a caller alter the row itself.
		 */
		public List<TableColumnData> getColumnData() {
			return columns;
		}
	}

	/**
	 * Negative so they can share the rowColors map with the 0-based row keys that numeric
	 * nth-child counts produce.
	 */
	public static final int EVEN = -2;

	public static final int ODD = -1;
	public static final int DEFAULT_CELL_PADDING = 1;
	public static final int DEFAULT_CELL_SPACING = 0;
	public static final TableFrameType DEFAULT_FRAME_TYPE = TableFrameType.BOX;
	public static final VerticalAlignment DEFAULT_VERTICAL_ALIGNMENT = VerticalAlignment.MIDDLE;
	public static final HorizontalAlignment DEFAULT_HORIZONTAL_ALIGNMENT = HorizontalAlignment.LEFT;

	// /////////////////////////////////////// PRIVATE ATTRIBUTES

	private Color backgroundColor;
	private int borderWidth = 1;
	private int cellPadding = DEFAULT_CELL_PADDING;
	private int cellSpacing = DEFAULT_CELL_SPACING;

	private List<ColumnGroup> columnGroups = new ArrayList<ColumnGroup>();

	private final List<TableRowData> headerRowData = new ArrayList<TableRowData>();

	private Color rolloverColor;
	/**
	 * Keys are 0-based view rows or EVEN/ODD; values are the nth-child background colors.
	 */
	private Map<Integer, Color> rowColors = new HashMap<Integer, Color>();
	private final List<TableRowData> rowData = new ArrayList<TableRowData>();

	/**
	 * Null means no rules were set; any non-null value makes getCellSpacing report 0.
	 */
	private TableRuleType ruleType;
	private static final long serialVersionUID = 1L;

	private TableFrameType tableFrameType = DEFAULT_FRAME_TYPE;

	/**
	 * Null means unspecified; isFixedWidth treats a non-null width as fixed.
	 */
	private Integer tableHeight;
	private Integer tableWidth;
	private String version;

	// ////////////////////////////////////// PUBLIC METHODS

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Background colors are evaluated in the following order:
	 * <OL>
	 * <LI>column background color
	 * <LI>row background color
	 * <LI>table nth child background color
	 * <LI>table background color
	 * </OL>
	 * 
	 * @param isHeader
	 * @param viewRow
	 *            within the table
	 * @param dataRow
	 *            of relative with the data
	 * @param column
	 * @return background color if available, table background color otherwise
	 */
	public Color getBackgroundColor(boolean isHeader, int viewRow, int dataRow, int column) {
		// Header cells always read the first header row, whatever viewRow is, and skip nth-child
		// colors. Example: a data cell and row without colors at view row 1 with only an EVEN
		// color set gets that color, since (1 + 1) % 2 == 0.
		TableRowData sourceRowData = isHeader ? this.getHeaderRowData().get(0) : this.getRowData().get(dataRow);
		TableColumnData colData = sourceRowData.getColumnData().get(column);
		if (colData.getBackgroundColor() != null) return colData.getBackgroundColor();
		if (sourceRowData.getBackgroundColor() != null) return sourceRowData.getBackgroundColor();

		Color nthChildBGColor = this.getNthChildBackgroundColor(viewRow);
		if (!isHeader && nthChildBGColor != null) return nthChildBGColor;

		// Reached for header cells, or when the nth-child lookup (which itself falls back to this
		// color) came back null.
		return this.getBackgroundColor();
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getCellPadding() {
		return cellPadding;
	}

	public int getCellSpacing() {
		// Reports 0 whenever a rule type is set, whatever cellspacing was given.
		return this.ruleType == null ? this.cellSpacing : 0;
	}

	/**
	 * Empty table gives 0; header row wins over data rows when both exist.
	 */
	public int getColumnCount() {
		int columnCount = 0;
		if (!getHeaderRowData().isEmpty()) {
			columnCount = getHeaderRowData().get(0).getColumnCount();
		} else if (getRowCount() != 0) {
			columnCount = getRowData().get(0).getColumnCount();
		}
		return columnCount;
	}

	public ColumnGroup getColumnGroup(int column) {
		// An index past the last group yields null instead of throwing, so columns without a
		// colgroup fall back to defaults.
		return column > columnGroups.size() - 1 ? null : columnGroups.get(column);
	}

	public List<ColumnGroup> getColumnGroups() {
		return columnGroups;
	}

	public List<TableRowData> getHeaderRowData() {
		return headerRowData;
	}

	/**
	 * The value returned will be one of:
	 * <OL>
	 * <LI>The value of the :nth-child(n) of this instance's backgroundColor attribute if non-null
	 * <LI>The value of the :nth-child(even) or :nth-child(odd) property of this instance's backgroundColor attribute if non-null
	 * <LI>This instance's backgroundColor property otherwise, which may be null
	 * </OL>
	 * 
	 * @param row
	 * @return the matching :nth-child color, or the table background color (possibly null) if none matches.
	 */
	public Color getNthChildBackgroundColor(int row) {
		// Example with rowColors {2: red, EVEN: grey}: row 2 gets red by exact key; row 1 gets
		// grey, since (1 + 1) % 2 == 0; row 0 looks up ODD, finds nothing and keeps the table
		// background.
		Color color = this.backgroundColor;
		Color lookup = rowColors.get(row);
		if (lookup == null) {
			lookup = (row + 1) % 2 == 0 ? rowColors.get(EVEN) : rowColors.get(ODD);
			if (lookup != null) color = lookup;
		} else {
			color = lookup;
		}
		return color;
	}

	public Color getRolloverColor() {
		return rolloverColor;
	}

	public int getRowCount() {
		// Same value as size, which is already 0 for an empty list.
		return getRowData().isEmpty() ? 0 : getRowData().size();
	}

	public List<TableRowData> getRowData() {
		return rowData;
	}

	public TableRuleType getRuleType() {
		return ruleType;
	}

	public TableFrameType getTableFrameType() {
		return tableFrameType;
	}

	public Integer getTableHeight() {
		return tableHeight;
	}

	public Integer getTableWidth() {
		return tableWidth;
	}

	/**
	 * Get the combined column widths. Returns null if the column widths are unspecified.
	 * 
	 * @return a combined column width for this table
	 */
	public Integer getTotalColumnWidths() {
		// When every column has a colgroup width, their sum wins even if a table width is set,
		// e.g. widths "100" and "50" on two columns give 150; otherwise the table width is
		// returned, and null when neither is given.
		Integer w = null;
		if (isFixedWidth()) {
			if (isColumnGroupingAllFixedWidth()) {
				w = 0;
				// Always true here, because isColumnGroupingAllFixedWidth already required equal
				// counts. Integer.parseInt throws on a non-numeric width.
				if (this.columnGroups.size() == getColumnCount()) {
					for (ColumnGroup colGroup : this.getColumnGroups()) {
						w += Integer.parseInt(colGroup.getWidth());
					}
				}
			} else {
				w = this.tableWidth;
			}
		}
		return w;
	}

	/**
	 * Returns the TableColumnData itself, not its text; rowIndex counts data rows only, headers
	 * excluded.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		TableRowData row = getRowData().get(rowIndex);
		return row.getColumnData().get(columnIndex);
	}

	public String getVersion() {
		return this.version;
	}

	public VerticalAlignment getVerticalAlignment(int column) {
		ColumnGroup colgroup = this.getColumnGroup(column);
		// Falls back to MIDDLE both when the column has no group and when its group gave no
		// alignment.
		VerticalAlignment vt = colgroup == null ? DEFAULT_VERTICAL_ALIGNMENT : colgroup.getVerticalAlignment();
		return vt == null ? DEFAULT_VERTICAL_ALIGNMENT : vt;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	public boolean isColumnFixedWidth(int column) {
		ColumnGroup colGroup = this.getColumnGroup(column);
		return colGroup != null && colGroup.getWidth() != null;
	}

	private boolean isColumnGroupingAllFixedWidth() {
		// True only when group count equals column count and each group has a width, e.g. three
		// columns with two groups gives false.
		if (this.columnGroups.size() == getColumnCount()) {
			for (ColumnGroup colGroup : this.getColumnGroups()) {
				if (colGroup.getWidth() == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean isColumnSortable(int column) {
		ColumnGroup colGroup = getColumnGroup(column);
		// Sortable only when the column's group named a sort rule.
		return colGroup != null && colGroup.getSortType() != null;
	}

	public boolean isFixedWidth() {
		return tableWidth != null || isColumnGroupingAllFixedWidth();
	}

	public void setBackgroundColor(Color bgcolor) {
		this.backgroundColor = bgcolor;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setCellPadding(Integer cellPadding) {
		this.cellPadding = cellPadding;
	}

	public void setCellSpacing(Integer cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	public void setRolloverColor(Color rolloverColor) {
		this.rolloverColor = rolloverColor;
	}

	public void setRuleType(TableRuleType ruleType) {
		this.ruleType = ruleType;
	}

	public void setTableFrameType(TableFrameType tableFrameType) {
		this.tableFrameType = tableFrameType;
	}

	public void setTableHeight(Integer tableHeight) {
		this.tableHeight = tableHeight;
	}

	public void setTableWidth(Integer tableWidth) {
		this.tableWidth = tableWidth;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void addColumnGroup(ColumnGroup columnGroup) {
		this.columnGroups.add(columnGroup);
	}

	public void addHeaderRowData(TableRowData row) {
		this.headerRowData.add(row);
	}

	/**
	 * Replaces any color already stored for the same key.
	 */
	public void addRowColor(int row, Color bgColor) {
		this.rowColors.put(row, bgColor);
	}

	public void addRowData(TableRowData row) {
		this.rowData.add(row);
	}

}
