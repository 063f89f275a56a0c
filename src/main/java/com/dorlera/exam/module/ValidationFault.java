package com.dorlera.exam.module;

/**
 * A problem found while reading or checking a component's configuration.
 */
public class ValidationFault {
    private final String source;
    private final String message;

    /**
     * Creates a fault.
     *
     * @param source  what the fault belongs to, such as the component name
     * @param message the description of the fault
     */
    public ValidationFault(final String source, final String message) {
        // Neither value is refused, so either may be null. toString then shows the text "null" in
        // its place.
        this.source = source;
        this.message = message;
    }

    /**
     * @return what the fault belongs to
     */
    public String getSource() {
        return source;
    }

    /**
     * @return the description of the fault
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the source and the message, e.g. "sortabletable: Table headers are required"
     */
    @Override
    public String toString() {
        // The separator is a colon and a space, with nothing added when either part is empty.
        return source + ": " + message;
    }
}
