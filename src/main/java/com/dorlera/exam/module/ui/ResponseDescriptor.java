package com.dorlera.exam.module.ui;

/**
 * Describes one response of a response component.
 */
public interface ResponseDescriptor {
    /**
     * @return the identifier of the response
     */
    String getIdent();

    /**
     * @return the value of the response
     */
    String getValue();
}
