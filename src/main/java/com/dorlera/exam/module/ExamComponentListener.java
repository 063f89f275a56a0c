package com.dorlera.exam.module;

/**
 * Listener that the exam driver hands to a component when it initialises it.
 */
public interface ExamComponentListener {
}
