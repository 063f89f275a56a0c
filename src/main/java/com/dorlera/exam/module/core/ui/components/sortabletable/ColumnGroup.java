/*
 * Holds the sort type, vertical alignment and width of one sortable-table column group, set once
 * by the constructor with no checks, so nulls pass through. Width stays a string and is never
 * parsed here.
 */
package com.dorlera.exam.module.core.ui.components.sortabletable;

import com.dorlera.exam.module.core.content.VerticalAlignment;

/**
 * Represents a group of columns.
 */
public final class ColumnGroup {
    private SortType sortType;
    private VerticalAlignment verticalAlignment;
    private String width;

    public ColumnGroup(final SortType sortType, final VerticalAlignment verticalAlignment, final String width) {
        this.sortType = sortType;
        this.verticalAlignment = verticalAlignment;
        this.width = width;
    }

    public SortType getSortType() {
        return sortType;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public String getWidth() {
        return width;
    }
}
