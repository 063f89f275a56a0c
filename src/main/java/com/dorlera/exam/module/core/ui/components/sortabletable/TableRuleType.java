package com.dorlera.exam.module.core.ui.components.sortabletable;

/**
 * The rules values of an HTML table: which lines are drawn between the cells.
 */
public enum TableRuleType {
    /**
     * No lines between cells.
     */
    NONE,

    /**
     * Lines between groups only.
     */
    GROUPS,

    /**
     * Lines between rows.
     */
    ROWS,

    /**
     * Lines between columns.
     */
    COLS,

    /**
     * Lines between rows and between columns.
     */
    ALL
}
