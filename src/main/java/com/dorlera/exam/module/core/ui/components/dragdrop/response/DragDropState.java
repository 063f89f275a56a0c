package com.dorlera.exam.module.core.ui.components.dragdrop.response;

import com.dorlera.exam.module.ComponentState;

/**
 * Holds state information for the drag and drop component.
 */
public class DragDropState extends ComponentState<String> {
    private static final long serialVersionUID = 4968589995943241644L;
    /**
     * Delimiter used to separate key value pairs (E.g. res value pair 1|res value pair 2|res value pair 3)
     */
    public static final String RESPONSE_SEPARATOR = "|";
    /**
     * Delimiter used to separate a Response's key value (E.g. key=value)
     */
    public static final String RESPONSE_VALUE_SEPARATOR = "=";
    private String state;

    /**
     * Creates a new instance.
     *
     * @param state state information for the drag and drop component to be stored in a ComponentState object.
     */
    /* package */
    DragDropState(final String state) {
        // Only the constructor rejects null; setState accepts null, which is why equals and
        // hashCode still check for it.
        if (state == null) {
            throw new IllegalArgumentException("Null:  state");
        }
        this.state = state;
    }

    @Override
    public ComponentState<String> setState(final String state) {
        this.state = state;
        return this;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DragDropState that = (DragDropState) o;
        // Two states are equal when their serialized strings match, e.g. "t1=a|t2=" equals
        // "t1=a|t2=" but not "t2=|t1=a".
        return state != null ? state.equals(that.state) : that.state == null;
    }

    @Override
    public int hashCode() {
        return state != null ? state.hashCode() : 0;
    }
}
