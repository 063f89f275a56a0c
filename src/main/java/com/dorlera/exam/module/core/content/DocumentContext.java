package com.dorlera.exam.module.core.content;

import com.dorlera.exam.module.ValidationFault;

import java.util.List;

/**
 * Describes one kind of XML document to {@link SimpleXMLParser}: its schema, the handlers of its elements
 * and the checks made once it has been read.
 */
public interface DocumentContext {
    /**
     * @return true when elements that have no handler are markup within the enclosing element's content, false
     * when they are faults
     */
    boolean areUnhandledElementsContent();

    /**
     * Creates the handler for an element.
     *
     * @param elementName          the tag name
     * @param parentElementHandler the handler of the nearest enclosing handled element, or null at the root
     * @return the handler, or null when this document has none for the element
     */
    ElementHandler createHandler(String elementName, ElementHandler parentElementHandler);

    /**
     * @return a short description of the document, which labels the faults the parser finds
     */
    String getDescription();

    /**
     * @return the classpath path of the XML schema the document is checked against, or null for none
     */
    String getSchemaPath();

    /**
     * Checks what has been read.
     *
     * @return the faults found; empty when there are none
     */
    List<ValidationFault> validate();
}
