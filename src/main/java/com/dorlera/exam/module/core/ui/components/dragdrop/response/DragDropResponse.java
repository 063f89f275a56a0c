package com.dorlera.exam.module.core.ui.components.dragdrop.response;

import com.dorlera.exam.module.ui.ResponseDescriptor;
import com.dorlera.exam.module.ui.ResponseStatus;
import com.dorlera.exam.module.ui.ResponseType;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Holds the response value for a drag and drop component. This class also implements the
 * {@code ResponseDescriptor} interface.
 */
public final class DragDropResponse implements ResponseDescriptor {
    private final String ident;
    private String value;
    private final List<String> validTokenIdents;
    private final boolean responseRequired;

    /**
     * Instantiates a new DragDropResponse object.
     *
     * @param ident                the unique type-specific identifier assigned to the container for this component's
     *                             response
     * @param value                the initial response value for this component
     * @param validTokenIdents     the list of identifiers for tokens that may be dropped for this component
     * @param responseRequired     true if a valid response value is required for this component
     * @throws IllegalArgumentException if any of {@code ident}, {@code value} or {@code validTokenIdents} is null.
     */
    public DragDropResponse(final String ident, final String value, final Collection<String> validTokenIdents,
                            final boolean responseRequired) {
        Validator.notNull("ident", ident);
        Validator.notNull("value", value);
        Validator.notNull("validTokenIdents", validTokenIdents);

        this.ident = ident;
        this.value = value;
        // The token list is copied, so later changes to the caller's collection do not alter the
        // allowed choices.
        this.validTokenIdents = new ArrayList<>(validTokenIdents);
        this.responseRequired = responseRequired;
    }

    /**
     * The returned list is a read-only view of the constructor's copy, listing the tokens left
     * after a target's restrictions are removed.
     */
    public List<String> getAllChoices() {
        return Collections.unmodifiableList(validTokenIdents);
    }

    /**
     * A target holds exactly one token, so the minimum and maximum are both fixed at one.
     */
    public int getMaxChoices() {
        return 1;
    }

    public int getMinChoices() {
        return 1;
    }

    /**
     * The reported type is a fixed label for this component kind.
     */
    public String getReportedType() {
        return "dnd";
    }

    public ResponseStatus getStatus() {
        // Only the empty string counts as skipped. Any other value, even one not in the allowed
        // token list, reports COMPLETE.
        return "".equals(this.value) ? ResponseStatus.SKIPPED : ResponseStatus.COMPLETE;
    }

    public ResponseType getType() {
        return ResponseType.LOGICAL_IDENTIFIER;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String getIdent() {
        return this.ident;
    }

    /**
     * Updates the response value.
     *
     * @param value   the new response value.  If the response is to be skipped, then the value should be an empty
     *                string. An empty string is not the same as null.  A value of null is treated as an error.
     * @throws IllegalArgumentException if {@code value} is null.
     */
    public void setValue(final String value) {
        // Null is rejected so that getValue never returns null; both getStatus and the comparison
        // in ResponseCommunicatorImpl.updateResponse rely on that.
        Validator.notNull("value", value);
        this.value = value;
    }
}
