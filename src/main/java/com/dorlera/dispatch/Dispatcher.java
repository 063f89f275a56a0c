package com.dorlera.dispatch;

/**
 * Interface for object that drives the processing of a model by visitors.
 *
 */
public interface Dispatcher<T, V extends Visitor<T>> {

    /**
     * Runs the model past the Visitors given.
     *
     * @param model The model to traverse.
     * @param visitor The visitor to use to traverse the model.
     * @return true when the model was successfully traversed.
     */
    boolean dispatch(T model, V visitor);
}
