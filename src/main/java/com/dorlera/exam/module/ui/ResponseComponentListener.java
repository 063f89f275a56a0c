package com.dorlera.exam.module.ui;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.ExamComponentListener;

/**
 * Listener told when a response component's responses and state change.
 */
public interface ResponseComponentListener extends ExamComponentListener {
    /**
     * Called when a response value has changed.
     *
     * @param responseDescriptor the changed response
     */
    void responseChanged(ResponseDescriptor responseDescriptor);

    /**
     * Called when the component's state has changed.
     *
     * @param componentState the new state
     */
    void stateChanged(ComponentState componentState);
}
