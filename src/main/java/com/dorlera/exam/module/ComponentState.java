package com.dorlera.exam.module;

import java.io.Serializable;

/**
 * The state of an exam component, which the driver stores and hands back to restore the component.
 *
 * @param <T> the type of the state value
 */
public abstract class ComponentState<T> implements Serializable {
    /**
     * Fixed, so stored states still deserialize after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sets the state value.
     *
     * @param state the state value
     * @return this state
     */
    public abstract ComponentState<T> setState(T state);

    /**
     * Returns the state value.
     *
     * @return the state value
     */
    public abstract T getState();
}
