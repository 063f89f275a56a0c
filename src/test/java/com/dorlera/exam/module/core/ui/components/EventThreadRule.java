package com.dorlera.exam.module.core.ui.components;

import javax.swing.SwingUtilities;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Runs each test on the event dispatch thread, as Swing wants and as the host runs the components.
 */
final class EventThreadRule implements TestRule {

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // An array is used because the lambda cannot assign a local variable. Catching
                // inside the lambda keeps the original throwable for JUnit, instead of the wrapper
                // invokeAndWait would put around it.
                Throwable[] thrown = new Throwable[1];
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        base.evaluate();
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                });
                // The throwable is rethrown on the test thread, so failures and assertion errors
                // report as usual.
                if (thrown[0] != null) {
                    throw thrown[0];
                }
            }
        };
    }
}
