package com.dorlera.exam.module.services;

/**
 * Logging service that the exam driver hands to a component.
 */
public interface LoggingService {
    /**
     * @param message the message to log at debug level
     */
    void debug(String message);

    /**
     * @param message the message to log at info level
     */
    void info(String message);

    /**
     * @param message the message to log at warn level
     */
    void warn(String message);

    /**
     * @param message the message to log at error level
     */
    void error(String message);
}
