package com.dorlera.exam.module.ui;

/**
 * Status of a response.
 */
public enum ResponseStatus {
    /**
     * A response is either skipped or complete; no third status is defined.
     */
    SKIPPED,
    COMPLETE
}
