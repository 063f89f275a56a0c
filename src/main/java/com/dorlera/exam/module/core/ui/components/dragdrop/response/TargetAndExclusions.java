/*
 * Carries a drop target's ident, the token idents barred from it and whether it needs a response;
 * buildResponsesFromIdents turns each one into a response. Restrictions are added one at a time
 * and read back only through a read-only view.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drop target identifier together with the identifiers of tokens that may not be dropped on it.
 */
public final class TargetAndExclusions {
    private String targetIdent;
    private List<String> tokenRestrictions;
    /**
     * Stays false unless setResponseRequired is called.
     */
    private boolean responseRequired;

    public TargetAndExclusions(final String targetIdent) {
        this.targetIdent = targetIdent;
        this.tokenRestrictions = new ArrayList<>();
    }

    public void addTokenRestriction(final String tokenRestriction) {
        this.tokenRestrictions.add(tokenRestriction);
    }

    public String getTargetIdent() {
        return targetIdent;
    }

    public List<String> getTokenRestrictions() {
        // The view wraps the live list, so restrictions added later show through it.
        return Collections.unmodifiableList(tokenRestrictions);
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }

    public void setResponseRequired(final boolean responseRequired) {
        this.responseRequired = responseRequired;
    }

    @Override
    public String toString() {
        // Produces e.g. [targetIdent='t1', tokenRestrictions=[a, b]]; the required flag is left
        // out.
        return "[" + "targetIdent=" + "'" + targetIdent + "', " +
            "tokenRestrictions=" + tokenRestrictions +
            ']';
    }
}
