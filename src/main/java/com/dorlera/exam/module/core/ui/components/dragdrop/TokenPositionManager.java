package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.util.Validator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages token positions within a TokenSource.
 */
class TokenPositionManager {

    /**
     * Orders positions by the sequence each token had when added; the list is re-sorted on every
     * add, so positions stay in ascending sequence.
     */
    private TokenPositionComparator positionComparator = new TokenPositionComparator();
    private boolean shiftingEnabled;
    /**
     * Defaults to true: a picked-up token leaves its position and a dropped one must be placed
     * back; when false, pickups hand out new instances and drops are ignored.
     */
    private boolean singleUseTokens = true;
    private List<TokenPosition> tokenPositions = new ArrayList<TokenPosition>();

    /**
     * Adds a token to the manager.
     * 
     * @param token token.
     */
    public void addToken(final Token token) {
        Validator.notNull("token", token);
        tokenPositions.add(new TokenPosition(token));
        // Sorting after each add keeps iteration order equal to sequence order, which findTokenAt,
        // shifting and returning all rely on.
        Collections.sort(tokenPositions, positionComparator);
    }

    /**
     * Returns the token that exists at the specified position.
     * 
     * @param point point.
     * @return token.
     */
    public Token findTokenAt(final Point point) {

        // Iterate through positions in sequence order; the first match wins.

        for (TokenPosition tokenPosition : tokenPositions) {
            Token token = tokenPosition.token;
            if (token != null && token.getBounds().contains(point)) {
                return token;
            }
        }
        // Null when no occupied position contains the point, including empty positions whose token
        // was picked up.
        return null;
    }

    /**
     * Looks up the sequence of the position first assigned to this ident, not where the token sits
     * now; returns -1 for an unknown ident.
     */
    private int getSequenceForIdent(final String ident) {
        int seq = -1;
        for (TokenPosition tokenPosition : tokenPositions) {
            if (tokenPosition.originalTokenIdent.equals(ident)) {
                seq = tokenPosition.sequence;
                break;
            }
        }
        return seq;
    }

    /**
     * Returns the 'singleUseTokens' property.
     * 
     * @return 'singleUseTokens' property.
     */
    public boolean isSingleUseTokens() {
        return singleUseTokens;
    }

    /**
     * Returns whether the specified token is present at a token position.
     * 
     * @param token token.
     * @return true, if token is present as a position.
     */
    public boolean isTokenPresent(final Token token) {
        for (TokenPosition tokenPosition : tokenPositions) {
            Token existingToken = tokenPosition.token;
            // Tokens match by ident, not by instance, so a new instance with the same ident counts
            // as present.
            if (existingToken != null && token.getIdent().equals(existingToken.getIdent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks up a token from a token position.
     * 
     * @param token token to pickup.
     * @return token that was picked up, which will be either the same instance as the token passed
     *         in (if singleUseTokens is 'true') or a new instance of the token having the same
     *         ident.
     */
    public Token pickupToken(final Token token) {

        Validator.notNull("token", token);

        Token resultToken;

        if (!isTokenPresent(token)) {
            throw new IllegalStateException(String.format("Attempt to remove non-existing token ident '%s' from token source.",
                token.getIdent()));
        }

        // Only single-use tokens leave their position; otherwise the position stays filled and a
        // fresh instance with the same ident is returned.
        if (singleUseTokens) {
            resultToken = token;
            removeTokenFromPositions(resultToken);
        } else {
            resultToken = token.newInstance();
        }

        return resultToken;
    }

    private void removeTokenFromPositions(final Token token) {

        Validator.notNull("token", token);

        // Find the token and set the corresponding token position to null.

        for (TokenPosition tokenPosition : tokenPositions) {
            Token existingToken = tokenPosition.token;
            if (existingToken != null && token.getIdent().equals(existingToken.getIdent())) {
                // Always true when reached from pickupToken, which calls this only in single-use
                // mode.
                if (singleUseTokens) {
                    tokenPosition.token = null;
                }
                return;
            }
        }

        throw new IllegalStateException(String.format("Token ident '%s' is not present on token source '%s' and so cannot be removed.",
            token.getIdent(), this));
    }

    /**
     * Returns a token to a position on the token source that was dropped on it. If the
     * 'shiftingEnabled' property is 'false', then the position to which the token is returned is the
     * corresponding "open" position having the same ident value as the token (i.e. its original
     * position); an exception is thrown if there is no such open position. Otherwise, if the
     * 'shiftingEnabled' property is 'true', then the token is inserted in sequence order, with the
     * following tokens moving along towards the first open position.
     * 
     * @param token token.
     */
    public void returnTokenToPosition(final Token token) {

        // With reusable tokens the position was never emptied, so there is nothing to return.
        if (!singleUseTokens) {
            return;
        }

        if (shiftingEnabled) {

            // Insertion by carrying: walk positions in order and, wherever the carried token's
            // original sequence is lower than the occupant's, swap them, so tokens ripple along
            // until the first empty slot takes the last carried one. Example: positions 1,2,3
            // holding B,C,empty and returning A places A,B,C.
            Token carryToken = token;
            // Compares original sequences by ident rather than current position sequences, so each
            // token keeps its relative order regardless of where shifting has moved it.
            int carrySeq = getSequenceForIdent(token.getIdent());

            for (TokenPosition tokenPosition : tokenPositions) {

                Token tokenInSlot = tokenPosition.token;

                if (tokenInSlot == null) {
                    setTokenInPosition(tokenPosition, carryToken);
                    return;
                }

                int tokenInSlotSeq = getSequenceForIdent(tokenInSlot.getIdent());

                if (carrySeq < tokenInSlotSeq) {
                    setTokenInPosition(tokenPosition, carryToken);
                    carryToken = tokenInSlot;
                    carrySeq = tokenInSlotSeq;
                }
            }
        } else {
            // Without shifting a token can only return to the position it started in, matched by
            // original ident.
            for (TokenPosition tokenPosition : tokenPositions) {
                if (tokenPosition.token == null && token.getIdent().equals(tokenPosition.originalTokenIdent)) {
                    setTokenInPosition(tokenPosition, token);
                    return;
                }
            }

            throw new IllegalStateException(String.format("Token ident '%s' was dropped on token source '%s' but there were no open positions.",
                token.getIdent(), this));
        }
    }

    /**
     * Sets the 'shiftingEnabled' property.
     * 
     * @param shiftingEnabled shiftingEnabled property.
     */
    public void setShiftingEnabled(final boolean shiftingEnabled) {
        this.shiftingEnabled = shiftingEnabled;
    }

    /**
     * Sets the 'singleUseTokens' property.
     * 
     * @param singleUseTokens 'singleUseTokens' property.
     */
    public void setSingleUseTokens(final boolean singleUseTokens) {
        this.singleUseTokens = singleUseTokens;
    }

    private void setTokenInPosition(final TokenPosition tokenPosition, final Token token) {
        tokenPosition.token = token;
        // Moves the component to the slot and adopts the slot's sequence so later comparisons and
        // the comparator see its current position.
        tokenPosition.token.setLocation(tokenPosition.bounds.x, tokenPosition.bounds.y);
        tokenPosition.token.setSequence(tokenPosition.sequence);
    }

    /**
     * Shifts the tokens to fill open token positions such that an unused position ends up as the
     * last position.
     */
    public void shiftTokens() {

        // Shifting only applies when single-use tokens can leave gaps.
        if (!shiftingEnabled || !singleUseTokens) {
            return;
        }

        int tokenCount = tokenPositions.size();

        // Iterate through positions in order, moving each following token into an open position.

        for (int i = 0; i < tokenCount; i++) {

            TokenPosition tokenPosition = tokenPositions.get(i);

            // Each empty slot takes the nearest following token, so every gap travels to the end
            // in one pass. Example: A,empty,empty,B becomes A,B,empty,empty.
            if (tokenPosition.token == null && i + 1 < tokenCount) {

                int next = i + 1;
                while (next + 1 < tokenCount && tokenPositions.get(next).token == null) {
                    next++;
                }
                TokenPosition nextTokenPosition = tokenPositions.get(next);

                tokenPosition.token = nextTokenPosition.token;
                nextTokenPosition.token = null;

                if (tokenPosition.token != null) {
                    tokenPosition.token.setLocation(tokenPosition.bounds.x, tokenPosition.bounds.y);
                    tokenPosition.token.setSequence(tokenPosition.sequence);
                }
            }
        }
    }

    /**
     * Updates all token positions with the specified runtime configuration.
     * 
     * @param runtimeConfiguration Runtime configuration.
     */
    public void setRuntimeConfiguration(final RuntimeConfiguration runtimeConfiguration) {

        Validator.notNull("runtimeConfiguration", runtimeConfiguration);

        // Rescale bounds.

        for (TokenPosition tokenPosition : tokenPositions) {
            // Always scales from the unscaled original bounds so repeated configuration changes do
            // not compound rounding or scale factors.
            tokenPosition.bounds.x = runtimeConfiguration.scale(tokenPosition.originalBounds.x);
            tokenPosition.bounds.y = runtimeConfiguration.scale(tokenPosition.originalBounds.y);
            tokenPosition.bounds.width = runtimeConfiguration.scale(tokenPosition.originalBounds.width);
            tokenPosition.bounds.height = runtimeConfiguration.scale(tokenPosition.originalBounds.height);

            if (tokenPosition.token != null) {
                tokenPosition.token.setRuntimeConfiguration(runtimeConfiguration);
                // Tokens in positions are repositioned to the rescaled slot; tokens picked up and
                // held elsewhere are not touched here.
                tokenPosition.token.setLocation(tokenPosition.bounds.x, tokenPosition.bounds.y);
            }
        }
    }

    private class TokenPosition {

        Rectangle bounds;
        Rectangle originalBounds;
        String originalTokenIdent;
        int sequence;
        Token token;

        private TokenPosition(final Token token) {

            Validator.notNull("token", token);

            this.token = token;
            // Keeps the token's own bounds object, so later rescaling writes into the same
            // Rectangle the token returned.
            bounds = token.getBounds();
            originalBounds = token.getOriginalBounds();
            originalTokenIdent = token.getIdent();
            sequence = token.getSequence();
        }
    }

    private class TokenPositionComparator implements Comparator<TokenPosition> {

        @Override
        public int compare(final TokenPosition o1, final TokenPosition o2) {

            // Reads each token's current sequence, so sorting is only meaningful while every
            // position is filled, as it is during addToken.
            int seq1 = o1.token.getSequence();
            int seq2 = o2.token.getSequence();

            // Ascending order by sequence.
            return Integer.compare(seq1, seq2);
        }
    }
}
