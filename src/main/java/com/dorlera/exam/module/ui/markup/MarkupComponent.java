package com.dorlera.exam.module.ui.markup;

import java.awt.Color;

/**
 * A component whose content can be marked with highlights and strikethroughs.
 */
public interface MarkupComponent {
    /**
     * Highlights a region.
     *
     * @param color  the highlight colour
     * @param region the region
     */
    void addHighlight(Color color, MarkupRegion region);

    /**
     * Strikes a region through.
     *
     * @param region the region
     */
    void addStrikethrough(MarkupRegion region);

    /**
     * Moves a highlight.
     *
     * @param color     the highlight colour
     * @param oldRegion the highlighted region
     * @param newRegion the region to highlight instead
     */
    void changeHighlight(Color color, MarkupRegion oldRegion, MarkupRegion newRegion);

    /**
     * Moves a strikethrough.
     *
     * @param oldRegion the struck region
     * @param newRegion the region to strike instead
     */
    void changeStrikethrough(MarkupRegion oldRegion, MarkupRegion newRegion);

    /**
     * Enables markup.
     *
     * @param markupController    the controller told about selections
     * @param selectionColor      the colour of the live selection
     * @param enableHighlight     true to allow highlights
     * @param enableStrikethrough true to allow strikethroughs
     */
    void configure(MarkupController markupController, Color selectionColor, boolean enableHighlight,
                   boolean enableStrikethrough);

    /**
     * Wires the content for markup after it has been (re)built.
     */
    void configureTableForMarkup();

    /**
     * Detaches markup from the content.
     */
    void release();

    /**
     * Clears the live selection.
     */
    void removeExistingSelection();

    /**
     * Removes a highlight.
     *
     * @param color  the highlight colour
     * @param region the region
     */
    void removeHighlight(Color color, MarkupRegion region);

    /**
     * Removes a strikethrough.
     *
     * @param region the region
     */
    void removeStrikethrough(MarkupRegion region);
}
