/*
 * Builds one DragDropResponse per drop target, keyed by the target ident, either from Target and
 * Token components or from plain idents, and then keeps those responses current as tokens are
 * dropped. Each response's allowed tokens are all token idents minus that target's restrictions. A
 * second build call fails once the map holds any response. updateResponse needs the listener set
 * first; it stores and logs a changed value and, unless restoring state, tells the listener about
 * the changed response and about the whole state serialized by getCurrentState.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop.response;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.core.ui.components.dragdrop.Target;
import com.dorlera.exam.module.core.ui.components.dragdrop.Token;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.ui.ResponseComponentListener;
import com.dorlera.exam.module.ui.ResponseDescriptor;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation for supporting drag and drop component response processing.
 */
public final class ResponseCommunicatorImpl implements ResponseCommunicator {

    private final LoggingService logger;
    /**
     * Map of the response descriptor identifiers to descriptors.
     */
    private Map<String, DragDropResponse> descriptors = Collections.emptyMap();
    /**
     * Null until setResponseComponentListener runs; updateResponse throws IllegalStateException
     * while it is still null.
     */
    private ResponseComponentListener responseListener;
    /**
     * While true, updateResponse still stores and logs new values but makes no listener callbacks,
     * so replaying saved values reports no changes.
     */
    private boolean restoringState;

    /**
     * Constructor.
     *
     * @param logger the logging service used to record response changes
     */
    public ResponseCommunicatorImpl(final LoggingService logger) {
        Validator.notNull("logger", logger);
        this.logger = logger;
    }

    // Javadoc inherited
    @Override
    public List<ResponseDescriptor> buildResponsesFromComponents(final List<Target> targets,
                                                                 final List<Token> tokens) {
        Validator.notNull("targets", targets);
        Validator.notNull("tokens", tokens);

        // The non-empty map is the "already built" marker; if an earlier build got an empty target
        // list the map stays empty and a rebuild is allowed.
        if (!this.descriptors.isEmpty()) {
            throw new IllegalStateException("Descriptors have already been initialized.");
        }

        final List<String> allTokenIdents = new ArrayList<String>(tokens.size());
        for (final Token token : tokens) {
            allTokenIdents.add(token.getIdent());
        }

        this.descriptors = new HashMap<String, DragDropResponse>(targets.size());
        for (final Target target : targets) {
            // A fresh copy per target keeps one target's removals from shrinking another target's
            // list. List.remove drops only the first match, e.g. tokens [a, b, a] with restriction
            // a leave [b, a].
            final List<String> tokenIdents = new ArrayList<String>(allTokenIdents);
            for (final String restrictedTokenIdent : target.getTokenRestrictions()) {
                tokenIdents.remove(restrictedTokenIdent);
            }

            final String respIdent = target.getIdent();
            // Targets that share an ident overwrite each other, so the later one wins and the
            // result holds fewer responses than there were targets.
            this.descriptors.put(respIdent,
                new DragDropResponse(respIdent, target.getValue(), tokenIdents, target.isResponseRequired()));
        }

        // Result order follows HashMap iteration, not the order of the input targets.
        final List<ResponseDescriptor> result = new ArrayList<ResponseDescriptor>(this.descriptors.size());
        for (final DragDropResponse dragDropResponse : this.descriptors.values()) {
            result.add(dragDropResponse);
        }

        return result;
    }

    // Javadoc inherited
    @Override
    public List<ResponseDescriptor> buildResponsesFromIdents(final List<TargetAndExclusions> targets,
                                                             final List<String> tokens) {
        Validator.notNull("targets", targets);
        Validator.notNull("tokens", tokens);

        if (!this.descriptors.isEmpty()) {
            throw new IllegalStateException("Descriptors have already been initialized.");
        }

        this.descriptors = new HashMap<>(targets.size());
        for (final TargetAndExclusions targetAndExclusions : targets) {
            final List<String> tokenIdents = new ArrayList<>(tokens);
            for (final String restrictedTokenIdent : targetAndExclusions.getTokenRestrictions()) {
                tokenIdents.remove(restrictedTokenIdent);
            }

            final String respIdent = targetAndExclusions.getTargetIdent();
            // Responses built from idents start with an empty value, which
            // DragDropResponse.getStatus reports as SKIPPED.
            this.descriptors.put(respIdent,
                new DragDropResponse(respIdent, "", tokenIdents, targetAndExclusions.isResponseRequired()));
        }

        final List<ResponseDescriptor> result = new ArrayList<>(this.descriptors.size());
        for (final DragDropResponse dragDropResponse : this.descriptors.values()) {
            result.add(dragDropResponse);
        }

        return result;
    }

    // Javadoc inherited
    @Override
    public ComponentState<String> getCurrentState() {
        // Serializes each response as ident=value, joined by "|", e.g. "t1=a|t2=" when t1 holds a
        // and t2 is empty; pair order follows HashMap iteration, and with no responses the state
        // is an empty string.
        final StringBuilder buffy = new StringBuilder();
        for (final DragDropResponse dragDropResponse : this.descriptors.values()) {
            if (buffy.length() > 0) {
                buffy.append(DragDropState.RESPONSE_SEPARATOR);
            }
            buffy.append(dragDropResponse.getIdent());
            buffy.append(DragDropState.RESPONSE_VALUE_SEPARATOR);
            buffy.append(dragDropResponse.getValue());
        }

        return new DragDropState(buffy.toString());
    }

    // Javadoc inherited
    @Override
    public void setResponseComponentListener(final ResponseComponentListener componentListener) {
        Validator.notNull("componentListener", componentListener);
        this.responseListener = componentListener;
    }

    // Javadoc inherited
    @Override
    public void setRestoringState(final boolean flag) {
        this.restoringState = flag;
    }

    // Javadoc inherited
    @Override
    public void updateResponse(final String respIdent, final String value) {
        Validator.notNull("respIdent", respIdent);
        Validator.notNull("value", value);

        if (this.responseListener == null) {
            throw new IllegalStateException("Response updated before listener has been set.");
        }

        final DragDropResponse descriptor = this.descriptors.get(respIdent);
        if (descriptor == null) {
            throw new RuntimeException(String.format("No descriptor found for respIdent '%s'.", respIdent));
        }

        final String oldValue = descriptor.getValue();
        // Setting the value a response already holds does nothing: no log line and no callbacks.
        if (!oldValue.equals(value)) {
            this.logger.info(String.format("Response ident [%s] set to value [%s].", respIdent, value));
            descriptor.setValue(value);

            if (!this.restoringState) {
                // The listener hears about the single changed response first, then gets a fresh
                // snapshot of every response.
                this.responseListener.responseChanged(descriptor);
                this.responseListener.stateChanged(getCurrentState());
            }
        }
    }
}
