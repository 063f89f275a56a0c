package com.dorlera.exam.module.core.ui.components.dragdrop;

/**
 * The top-level container of a drag and drop item, as built by
 * {@link VisualComponentFactory#makeCanvas(com.dorlera.core.content.ContentNode)}.
 */
public interface CanvasContainer {
}
