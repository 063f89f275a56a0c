package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.util.Validator;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Observes a scroll pane and records whether every part of its view has been shown in its
 * viewport.
 */
class CompletelyViewedObserver {

    private final JViewport viewport;
    /**
     * Every part of the view shown so far, in view coordinates.
     */
    private final Area viewedArea;
    private boolean viewedCompletely;

    /**
     * Constructor.
     * 
     * @param scrollPane scroll pane to observe.
     */
    public CompletelyViewedObserver(final JScrollPane scrollPane) {

        Validator.notNull("scrollPane", scrollPane);

        // The viewport is taken once. A viewport set on the scroll pane later is not observed.
        viewport = scrollPane.getViewport();
        viewedArea = new Area();

        // The viewport reports every scroll and every change of its size.
        viewport.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                recordViewedArea();
            }
        });
    }

    /**
     * Returns whether every part of the view has been shown in the viewport; once true, it stays
     * true.
     * 
     * @return true, if viewed completely.
     */
    public boolean isViewedCompletely() {
        // The current view rectangle is recorded first, so a view that fits its viewport counts as
        // seen even before any change event.
        recordViewedArea();
        return viewedCompletely;
    }

    /**
     * Adds the part of the view now shown to the viewed area.
     */
    private void recordViewedArea() {

        Component view = viewport.getView();

        // Nothing is shown until the viewport has been given a size.
        if (viewedCompletely || view == null || viewport.getWidth() <= 0 || viewport.getHeight() <= 0) {
            return;
        }

        // The viewed areas add up, so scrolling in steps counts. A 100x300 view seen through a
        // 100x100 viewport at y 0, 100 and 200 is fully covered after the third step.
        viewedArea.add(new Area(viewport.getViewRect()));

        // The check uses the view's current size. Once viewedCompletely is true it is never reset,
        // even if the view grows later.
        viewedCompletely = viewedArea.contains(new Rectangle(view.getSize()));
    }
}
