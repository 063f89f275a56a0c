package com.dorlera.exam.module.ui;

/**
 * Type of a response value.
 */
public enum ResponseType {
    /**
     * The only value type defined for a response.
     */
    LOGICAL_IDENTIFIER
}
