package com.dorlera.exam.module.ui;

import java.util.List;

/**
 * A component that collects responses.
 */
public interface ResponseComponent extends UIComponent<ResponseComponentListener> {
    /**
     * @return the responses of this component
     */
    List<ResponseDescriptor> getResponses();

    /**
     * Sets a response value.
     *
     * @param respIdent     the identifier of the response
     * @param responseValue the value of the response
     */
    void setResponse(String respIdent, String responseValue);

    /**
     * Enables or disables input.
     *
     * @param enabled true to allow input
     */
    void setInputEnabled(boolean enabled);
}
