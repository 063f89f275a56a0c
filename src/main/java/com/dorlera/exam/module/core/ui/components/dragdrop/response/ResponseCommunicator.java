package com.dorlera.exam.module.core.ui.components.dragdrop.response;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.core.ui.components.dragdrop.Target;
import com.dorlera.exam.module.core.ui.components.dragdrop.Token;
import com.dorlera.exam.module.ui.ResponseComponentListener;
import com.dorlera.exam.module.ui.ResponseDescriptor;

import java.util.List;

/**
 * Keeps the responses of a drag and drop component and reports their changes to the listener.
 */
public interface ResponseCommunicator {

    /**
     * Builds one response per target; each response allows every token except the target's
     * restricted ones, and starts with the target's current value.
     *
     * @param targets the targets of the component.
     * @param tokens  the tokens of the component.
     * @return the responses.
     * @throws IllegalStateException if the responses have already been built.
     */
    List<ResponseDescriptor> buildResponsesFromComponents(List<Target> targets, List<Token> tokens);

    /**
     * Builds one empty response per target ident; each response allows every token ident except
     * the target's excluded ones.
     *
     * @param targets the target idents, each with its excluded token idents.
     * @param tokens  the token idents.
     * @return the responses.
     * @throws IllegalStateException if the responses have already been built.
     */
    List<ResponseDescriptor> buildResponsesFromIdents(List<TargetAndExclusions> targets, List<String> tokens);

    /**
     * Returns the current state, made of every response ident and its value.
     *
     * @return the current state.
     */
    ComponentState<String> getCurrentState();

    /**
     * Sets the listener told of response and state changes.
     *
     * @param componentListener the listener.
     */
    void setResponseComponentListener(ResponseComponentListener componentListener);

    /**
     * Sets whether a state is being restored; while it is, changes are stored but the listener is
     * not told.
     *
     * @param flag true while a state is being restored.
     */
    void setRestoringState(boolean flag);

    /**
     * Sets the value of a response and tells the listener when the value has changed.
     *
     * @param respIdent the response ident.
     * @param value     the new value; an empty string for no response.
     */
    void updateResponse(String respIdent, String value);
}
