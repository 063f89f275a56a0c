package com.dorlera.exam.module.ui;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.ExamComponentListener;
import com.dorlera.exam.module.ValidationFault;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

/**
 * A component that the exam driver loads, shows and releases.
 *
 * @param <L> the type of listener the component is initialised with
 */
public interface UIComponent<L extends ExamComponentListener> {
    /**
     * Applies a new runtime configuration.
     *
     * @param runtimeConfigurationString the runtime configuration
     */
    void applyRuntimeConfig(String runtimeConfigurationString);

    /**
     * @return the Swing component to show, or null if there is none
     */
    JComponent getComponent();

    /**
     * @return the file resources the component uses
     */
    Collection<String> getFileResources();

    /**
     * @return the current state of the component
     */
    ComponentState getState();

    /**
     * Initialises the component for use.
     *
     * @param componentConfigurationString the component content
     * @param runtimeConfigurationString   the runtime configuration
     * @param componentListener            the listener
     * @param componentState               the state to restore, or null
     */
    void init(String componentConfigurationString, String runtimeConfigurationString, L componentListener,
              ComponentState componentState);

    /**
     * Loads the content without building the Swing component.
     *
     * @param componentConfigurationString the component content
     * @return the faults found; empty when there are none
     */
    List<ValidationFault> initHeadless(String componentConfigurationString);

    /**
     * @return true when the component has a fixed height
     */
    boolean isFixedHeight();

    /**
     * @return true when the component has a fixed width
     */
    boolean isFixedWidth();

    /**
     * @return true when the component has been released
     */
    boolean isReleased();

    /**
     * @return true when the candidate has seen all of the component
     */
    boolean isViewedCompletely();

    /**
     * Releases the component from use.
     */
    void release();
}
