/*
 * Builds a SortableTableModel from a parsed markup document by handing out one handler per
 * element. createHandler looks the tag name up in SortableTableElement and asks that constant for
 * a handler, passing the shared model and the handler of the enclosing element. Each handler casts
 * that parent to the type it expects, so colgroup, nth-child, thead and tbody must sit directly
 * under table, tr under table, thead or tbody, and td or th under tr. A tr handler adds its row to
 * the container at begin, and each cell is appended to that row at its own end. validate then
 * checks the finished model for data rows, matching column counts and a header row.
 */
package com.dorlera.exam.module.core.ui.components.sortabletable;

import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.BaseElementHandler;
import com.dorlera.exam.module.core.content.DocumentContext;
import com.dorlera.exam.module.core.content.Element;
import com.dorlera.exam.module.core.content.ElementHandler;
import com.dorlera.exam.module.core.content.VerticalAlignment;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableModel.TableColumnData;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableModel.TableRowData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public final class SortableTableConfigurationDocument implements DocumentContext {

	// ////////////////////////////////////////////////// PUBLIC ENUMERATIONS

	public enum SortableTableElement implements Element {
		TABLE("table") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new TableElementHandler(this, tableModel);
			}
		},
		COLUMN_GROUP("colgroup") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new ColumnGroupElementHandler(this, parentElementHandler);
			}
		},
		ROW_COLOR("nth-child") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new RowColorElementHandler(this, parentElementHandler);
			}
		},
		TR("tr") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new TableRowElementHandler(this, parentElementHandler);
			}
		},
		TD("td") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new TableColumnElementHandler(this, parentElementHandler);
			}
		},
		/**
		 * th cells reuse the td handler, so header and body cells are collected the same way; a
		 * row becomes a header row only because its tr sits under thead.
		 */
		TH("th") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new TableColumnElementHandler(this, parentElementHandler);
			}
		},
		THEAD("thead") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new TableHeadElementHandler(this, tableModel, parentElementHandler);
			}
		},
		TBODY("tbody") {
			ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler) {
				return new TableBodyElementHandler(this, parentElementHandler);
			}
		};

		/**
		 * Linear, case-insensitive scan, so "TD" and "td" both resolve to TD; an unknown or null
		 * name matches nothing and yields null, which createHandler passes on as a null handler.
		 */
		public static SortableTableElement forName(String name) {
			for (SortableTableElement element : SortableTableElement.values())
				if (element.name.equalsIgnoreCase(name))
					return element;
			return null;
		}

		private final String name;

		private SortableTableElement(String name) {
			this.name = name;
		}

		abstract ElementHandler createHandler(SortableTableModel tableModel, ElementHandler parentElementHandler);

		public String getName() {
			return name;
		}

		public static abstract class SortableTableElementHandler extends BaseElementHandler {
			protected SortableTableElementHandler(Element element) {
				super(element);
			}

			abstract ElementHandler create(SortableTableModel tableModel, ElementHandler parentElementHandler);
		}

		/**
		 * Each colgroup adds one ColumnGroup to the model in document order, and the model matches
		 * groups to columns by that position, so the second colgroup governs the second column.
		 */
		private static class ColumnGroupElementHandler extends BaseElementHandler {
			private TableElementHandler parentHandler;

			ColumnGroupElementHandler(Element element, ElementHandler parentHandler) {
				super(element);
				this.parentHandler = (TableElementHandler) parentHandler;
			}

			public void begin(String name, Attributes attributes) {
				String sortString = attributes.getValue("sort_rule");
				String verticalAlignmentString = attributes.getValue("valign");
				String width = attributes.getValue("width");
				// Values are upper-cased with Locale.US before lookup so lowercase attributes
				// match regardless of the default locale; a missing attribute leaves the setting
				// null, which the model treats as not sortable or as the default vertical
				// alignment.
				SortType sortType = sortString == null ? null : SortType.fromString(sortString.toUpperCase(Locale.US));
				VerticalAlignment verticalAlignment = verticalAlignmentString == null ? null : VerticalAlignment.valueOf(verticalAlignmentString.toUpperCase(Locale.US));
				ColumnGroup columnGroup = new ColumnGroup(sortType, verticalAlignment, width);
				parentHandler.addColumnGroup(columnGroup);
			}

			public void end() {}

			public void setContent(String content) {}
		}

		private static class RowColorElementHandler extends BaseElementHandler {
			private final TableElementHandler parentHandler;

			RowColorElementHandler(Element element, ElementHandler parentHandler) {
				super(element);
				this.parentHandler = (TableElementHandler) parentHandler;
			}

			public void begin(String name, Attributes attributes) {
				String countString = attributes.getValue("count");
				int rowKey;
				String bgColorString = attributes.getValue("bgcolor");
				// "even" and "odd" map to the model's negative EVEN and ODD keys; any other count
				// is parsed as a 1-based row number and stored 0-based, e.g. count="3" becomes key
				// 2, which the model matches against view row 2, the third row.
				if ("even".equals(countString.toLowerCase(Locale.US))) {
					rowKey = SortableTableModel.EVEN;
				} else if ("odd".equals(countString.toLowerCase(Locale.US))) {
					rowKey = SortableTableModel.ODD;
				} else {
					// Integer.parseInt throws NumberFormatException when the count is neither
					// keyword nor a number.
					rowKey = Integer.parseInt(countString) - 1;
				}
				// The model stores colors with Map.put, so a later nth-child with the same count
				// replaces the earlier color.
				parentHandler.getTableModel().addRowColor(rowKey, toColor(bgColorString));
			}

			public void end() {}

			public void setContent(String content) {}
		}

		/**
		 * Pass-through container: rows under tbody go to the same data-row list as a tr placed
		 * directly under table.
		 */
		private static class TableBodyElementHandler extends BaseElementHandler implements RowContainerElementHandler {
			private TableElementHandler parentHandler;

			TableBodyElementHandler(Element element, ElementHandler parentHandler) {
				super(element);
				this.parentHandler = (TableElementHandler) parentHandler;
			}

			public void addRowData(TableRowData row) {
				parentHandler.addRowData(row);
			}

			public void begin(String name, Attributes attributes) {
				/* do nothing */
			}

			public void end() {
				/* do nothing */
			}

			public void setContent(String content) {
				/* do nothing */
			}
		}

		private static class TableColumnElementHandler extends BaseElementHandler {
			private Color bgColor;
			/**
			 * Starts empty so a cell that never receives text yields "" rather than null.
			 */
			private String content = "";

			private TableRowElementHandler parentHandler;

			TableColumnElementHandler(Element element, ElementHandler parentHandler) {
				super(element);
				this.parentHandler = (TableRowElementHandler) parentHandler;
			}

			public void begin(String name, Attributes attributes) {
				String bgColorString = attributes.getValue("bgcolor");
				this.bgColor = toColor(bgColorString);
			}

			/**
			 * The cell is built only at end, once all its text has been appended, and joins the
			 * row that the enclosing tr created at begin, so cells keep document order.
			 */
			public void end() {
				parentHandler.addColumnData(new TableColumnData(bgColor, content));
			}

			/**
			 * Text is appended, so several setContent calls for one cell join into one string.
			 */
			public void setContent(String content) {
				this.content += content;
			}
		}

		/**
		 * Root handler; colgroup, nth-child, tbody and thead handlers cast their parent to this
		 * type to reach the model or its row lists.
		 */
		private static class TableElementHandler extends BaseElementHandler implements RowContainerElementHandler {
			private final SortableTableModel tableModel;

			TableElementHandler(Element element, SortableTableModel tableModel) {
				super(element);
				this.tableModel = tableModel;
			}

			public void addColumnGroup(ColumnGroup columnGroup) {
				tableModel.addColumnGroup(columnGroup);
			}

			public void addHeaderData(TableRowData row) {
				tableModel.addHeaderRowData(row);
			}

			public void addRowData(TableRowData row) {
				tableModel.addRowData(row);
			}

			public void begin(String name, Attributes attributes) {
				String version = attributes.getValue("version");
				String border = attributes.getValue("border");
				String rules = attributes.getValue("rules");
				String cellSpacing = attributes.getValue("cellspacing");
				String cellPadding = attributes.getValue("cellpadding");
				String bgColor = attributes.getValue("bgcolor");
				String frameType = attributes.getValue("frame");
				String width = attributes.getValue("width");
				String height = attributes.getValue("height");

				// Set unconditionally, so a missing version attribute stores null.
				tableModel.setVersion(version);

				// Each numeric attribute goes through Integer.parseInt or valueOf, which throw
				// NumberFormatException on text such as "100%"; an absent attribute leaves the
				// model default (border 1, padding 1, spacing 0, frame BOX).
				if (border != null)
					tableModel.setBorderWidth(Integer.parseInt(border));

				if (rules != null)
					tableModel.setRuleType(TableRuleType.valueOf(rules.toUpperCase(Locale.US)));

				if (cellSpacing != null)
					tableModel.setCellSpacing(Integer.valueOf(cellSpacing));

				if (cellPadding != null)
					tableModel.setCellPadding(Integer.valueOf(cellPadding));

				if (bgColor != null)
					tableModel.setBackgroundColor(toColor(bgColor));

				if (frameType != null)
					tableModel.setTableFrameType(TableFrameType.valueOf(frameType.toUpperCase(Locale.US)));

				if (width != null)
					tableModel.setTableWidth(Integer.valueOf(width));

				if (height != null)
					tableModel.setTableHeight(Integer.valueOf(height));
			}

			public void end() {
				// Defaults to ALL rules only when no rules attribute was given and spacing is 0;
				// e.g. cellspacing="2" without rules keeps the rule type null, while a bare table
				// gets ALL, after which getCellSpacing reports 0.
				if (tableModel.getRuleType() == null && tableModel.getCellSpacing() == 0) {
					tableModel.setRuleType(TableRuleType.ALL);
				}
			}

			public SortableTableModel getTableModel() {
				return tableModel;
			}

			public void setContent(String content) {
				/* do nothing */
			}
		}

		/**
		 * Rows under thead go to the header list; the model uses only the first header row for
		 * column count, header colors and validation.
		 */
		private static class TableHeadElementHandler extends BaseElementHandler implements RowContainerElementHandler {
			private TableElementHandler parentHandler;
			private SortableTableModel tableModel;

			TableHeadElementHandler(Element element, SortableTableModel tableModel, ElementHandler parentHandler) {
				super(element);
				this.parentHandler = (TableElementHandler) parentHandler;
				this.tableModel = tableModel;
			}

			public void addRowData(TableRowData row) {
				parentHandler.addHeaderData(row);
			}

			public void begin(String name, Attributes attributes) {
				String rolloverColorString = attributes.getValue("rollover_color");
				// Set only when present, so without the attribute the model keeps whatever
				// rollover color it already had.
				if (rolloverColorString != null) {
					tableModel.setRolloverColor(toColor(rolloverColorString));
				}
			}

			public void end() {
				/* do nothing */
			}

			public void setContent(String content) {
				/* do nothing */
			}
		}

		/**
		 * The parent may be the table, thead or tbody handler; each decides which model list
		 * receives the row.
		 */
		private static class TableRowElementHandler extends BaseElementHandler {
			private final RowContainerElementHandler parentHandler;
			private TableRowData row;

			TableRowElementHandler(Element element, ElementHandler parentHandler) {
				super(element);
				this.parentHandler = (RowContainerElementHandler) parentHandler;
			}

			public void addColumnData(TableColumnData column) {
				row.addColumn(column);
			}

			/**
			 * The row is handed to its container while still empty and filled later through
			 * addColumnData, which therefore depends on begin having run first.
			 */
			public void begin(String name, Attributes attributes) {
				String bgColorString = attributes.getValue("bgcolor");
				Color bgColor = toColor(bgColorString);
				row = new TableRowData(bgColor);
				parentHandler.addRowData(row);
			}

			public void end() {
				/* do nothing */
			}

			public void setContent(String content) {
				/* do nothing */
			}
		}

		/**
		 * The contract a tr handler needs from its parent: somewhere to register each new row.
		 */
		public static interface RowContainerElementHandler extends ElementHandler {
			void addRowData(TableRowData row);
		}

	}

	private static final String DESCRIPTION = "Sortable Table Document";

	// /////////////////////////////////////////////////// PRIVATE ATTRIBUTES

	private String componentName;
	private final String schemaPath;
	/**
	 * Created eagerly; clear sets it to null and getTableModel replaces it on next use.
	 */
	private SortableTableModel tableModel = new SortableTableModel();

	// ///////////////////////////////////////////////////// PUBLIC METHODS

	public SortableTableConfigurationDocument(String schemaPath) {
		this.schemaPath = schemaPath;
	}

	/**
	 * @see com.dorlera.exam.module.core.content.DocumentContext#areUnhandledElementsContent()
	 */
	public boolean areUnhandledElementsContent() {
		return true;
	}

	public void clear() {
		// A later createHandler, getTableModel or validate call creates a fresh empty model.
		tableModel = null;
	}

	/**
	 * getTableModel recreates the model when needed, so handlers created after clear write into a
	 * fresh model.
	 */
	public ElementHandler createHandler(String elementName, ElementHandler parentElementHandler) {
		SortableTableElement element = SortableTableElement.forName(elementName);
		return element == null ? null : element.createHandler(getTableModel(), parentElementHandler);
	}

	public String getComponentName() {
		// Throws an unchecked exception until setComponentName has been called; validate reads the
		// field directly, so it does not throw and builds faults with a null name instead.
		if (this.componentName == null)
			throw new RuntimeException("Component name has not been set");
		return componentName;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public String getSchemaPath() {
		return schemaPath;
	}

	public SortableTableModel getTableModel() {
		if (tableModel == null) tableModel = new SortableTableModel(); 
		return this.tableModel;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	/**
	 * Faults are collected, not thrown; an empty list means the model passed. The expected width
	 * comes from the first header row if any, else the first data row, so a header of 3 cells with
	 * data rows of 3, 2 and 3 cells yields one fault for row index 1.
	 */
	public List<ValidationFault> validate() {
		List<ValidationFault> faults = new ArrayList<ValidationFault>();
		// Going through getTableModel here also guarantees the field is non-null for the direct
		// reads below.
		if (getTableModel().getRowCount() == 0) {
			faults.add(new ValidationFault(componentName, "Table has no data rows"));
		} else {
			int expectedColumns = tableModel.getColumnCount();
			int rowIndex = 0;
			for (TableRowData row : this.tableModel.getRowData()) {
				if (row.getColumnCount() != expectedColumns) {
					faults.add(new ValidationFault(componentName, "Expected '" + expectedColumns + "' columns in row '" + rowIndex + "' but found '" + row.getColumnCount() + "'."));
				}
				rowIndex++;
			}
		}

		// Checked regardless of the data-row result, so a table can report both missing rows and
		// missing headers.
		if (tableModel.getHeaderRowData().isEmpty() || tableModel.getHeaderRowData().get(0).getColumnCount() == 0) {
			faults.add(new ValidationFault(componentName, "Table headers are required"));
		}
		return faults;
	}

}
