package com.dorlera.exam.module.core.ui.components.dragdrop;

import java.awt.Point;

/**
 * A component that holds <code>Token</code>s: tokens can be found on it, picked up from it and
 * dropped on it.
 */
public interface TokenHolder {

    /**
     * Returns whether the given token may be dropped on this holder.
     *
     * @param dropToken token to drop.
     * @return true, if the token can be dropped here.
     */
    boolean canAcceptToken(Token dropToken);

    /**
     * Drops the given token on this holder, which becomes the token's holder.
     *
     * @param dropToken token to drop.
     */
    void dropToken(Token dropToken);

    /**
     * Returns the token at the given point, or null if there is none.
     *
     * @param point point, relative to this holder.
     * @return token at the point, or null.
     */
    Token findTokenAt(Point point);

    /**
     * Picks up the given token from this holder.
     *
     * @param tokenToPickup token to pick up.
     * @return the token that was picked up; this may be another instance with the same ident.
     */
    Token pickupToken(Token tokenToPickup);

    /**
     * Shifts the held tokens so that they close any gap left by a picked-up token.
     */
    void shiftTokens();
}
