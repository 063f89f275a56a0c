package com.dorlera.exam.module.core.content;

/**
 * An element that a {@link DocumentContext} knows how to read.
 */
public interface Element {
    /**
     * @return the tag name of the element
     */
    String getName();
}
