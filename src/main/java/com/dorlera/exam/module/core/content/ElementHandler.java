package com.dorlera.exam.module.core.content;

import org.xml.sax.Attributes;

/**
 * Reads one occurrence of an element; {@link SimpleXMLParser} calls it while it reads the document.
 */
public interface ElementHandler {
    /**
     * Called at the element's start tag.
     *
     * @param name       the tag name
     * @param attributes the attributes of the start tag
     */
    void begin(String name, Attributes attributes);

    /**
     * Called at the element's end tag.
     */
    void end();

    /**
     * Called with a piece of the element's content: text, or markup of elements that have no handler.
     * One content may arrive in several pieces.
     *
     * @param content the piece of content
     */
    void setContent(String content);
}
