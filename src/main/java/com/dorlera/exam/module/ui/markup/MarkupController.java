package com.dorlera.exam.module.ui.markup;

import java.util.List;

/**
 * The driver's side of markup: told about selections made in a markup component.
 */
public interface MarkupController {
    /**
     * Called when the user starts a new selection.
     */
    void beginSelection();

    /**
     * Called with the regions the user has selected.
     *
     * @param regions the selected regions
     */
    void setSelection(List<MarkupRegion> regions);
}
