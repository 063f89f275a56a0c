package com.dorlera.dispatch;

/**
 * Interface for objects that can get "visited" by the {@link Dispatcher}.
 *
 */
public interface Visitor<T> {

    /**
     * Applies this visitor to the model given.
     *
     * @param model The model.
     * @return true when the model was successfully processed to be "entered".
     */
    boolean enter(T model);

    /**
     * Applies this visitor to the model given.
     *
     * @param model The model.
     * @return true when the model was successfully processed to be "left".
     */
    boolean leave(T model);
}
