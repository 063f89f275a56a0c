package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.core.content.ContentNode;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.ResponseCommunicator;
import com.dorlera.util.Validator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Models a drop target.  It extends Label and implements TokenHolder.  This
 * allows a target to drop a token and to remove a token.
 */
public final class Target extends Label implements TokenHolder {

	private String ident;
	private ResponseCommunicator responseCommunicator;
	private boolean responseRequired;
	private int sequence;
	private Token token;
	private List<String> tokenRestrictions;

	public Target() {
		setName("Target");
		tokenRestrictions = new ArrayList<String>();
	}

	/**
	 * @see com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponent#buildComponentFromContentModel()
	 */
	@Override
	public void buildComponentFromContentModel() {
		applyBorder();
		applyBounds();
		applyBackgroundColor();
		applyBackgroundImage();
		setSequence((Integer) getContentNode().getAttribute(
				DragDropAttributeKey.SEQUENCE));
		applyVerticalAlignment();
		applyZOrder();
		setIdent((String) getContentNode().getAttribute(
				DragDropAttributeKey.IDENT));
		setResponseRequired((Boolean) getContentNode().getAttribute(
				DragDropAttributeKey.RESPONSE_REQUIRED));
		setText((String) getContentNode().getAttribute(
				DragDropAttributeKey.STYLED_TEXT));
		setTokenRestrictions(extractTokenRestrictions());
	}

	/**
	 * Returns true if this target can accept the given dropToken.
	 */
	public boolean canAcceptToken(Token dropToken) {
		Validator.notNull("token", dropToken);
		// The restriction list is a blacklist: any token whose ident is listed is rejected, and
		// every other token is accepted.
		return !tokenRestrictions.contains(dropToken.getIdent());
	}

	/*
	 * Centers token within the target pane.
	 */
	private void centerTokenOnTarget() {
		// Integer centering. For example, a 101-wide target with a 50-wide token gives an x offset
		// of 25, with the odd pixel on the right.
		int wDelta = (getWidth() - token.getWidth());
		int hDelta = (getHeight() - token.getHeight());
		token.setBounds(wDelta / 2, hDelta / 2, token.getWidth(), token
				.getHeight());
	}

	/**
	 * Drops the given dropToken on this target.  First, if there is already a token
	 * on the target, it is picked up and moved to the original token source.  Then
	 * the dropToken (of this method call) is made a member of the drop layer of the
	 * target layered pane.  It is also given a reference to the target as its 
	 * TokenHolder.  Lastly, the response communicator is updated regarding this 
	 * placement.
	 */
	public void dropToken(Token dropToken) {
		Validator.notNull("dropToken", dropToken);
		// A target holds at most one token. An existing token is first returned to its own
		// original source, and the old area is repainted before removal.
		if (token != null) {
			repaint(token.getX(), token.getY(), token.getWidth(), token
					.getHeight());
			remove(token);
			token.getOriginalTokenSource().dropToken(token);
		}
		token = dropToken;
		centerTokenOnTarget();
		token.setSequence(sequence);
		token.setTokenHolder(this);
		add(dropToken, DROP_LAYER);
		revalidate();
		// Reports this target's ident paired with the new token's ident. The response communicator
		// must be set before any drop.
		responseCommunicator.updateResponse(ident, token.getIdent());
	}

	/*
	 * Builds a list of token restrictions.
	 */
	private List<String> extractTokenRestrictions() {
		List<String> blacklist = new ArrayList<String>();
		ContentNode[] nodes = (ContentNode[]) getContentNode().getAttribute(
				DragDropAttributeKey.TOKEN_RESTRICTIONS);
		if (nodes != null) {
			for (ContentNode node : nodes) {
				blacklist.add((String) node
						.getAttribute(DragDropAttributeKey.IDENT));
			}
		}

		return blacklist;
	}

	/**
	 * Called from the DragLayer to determine if this target contains a token at the 
	 * given point.
	 */
	public Token findTokenAt(Point point) {
		Token resultToken = null;
		if (token != null) {
			Rectangle bounds = token.getBounds();
			// The point is in target coordinates and is shifted into the token's own coordinates
			// before the hit test.
			if (token.contains(point.x - bounds.x, point.y - bounds.y)) {
				resultToken = token;
			}
		}
		return resultToken;
	}

	public String getIdent() {
		return ident;
	}

	public int getSequence() {
		return sequence;
	}

	public List<String> getTokenRestrictions() {
		return Collections.unmodifiableList(tokenRestrictions);
	}

	/**
	 * Retrieves the ident of the current token, or an empty string if there is none.
	 */
	public String getValue() {
		return (token != null) ? token.getIdent() : "";
	}

	public boolean isResponseRequired() {
		return responseRequired;
	}

	/*
	 * tokenToPickup cannot be null.  token cannot be null.  tokenToPickup must be the same as the
	 * token member variable.
	 */
	public Token pickupToken(Token tokenToPickup) {
		Validator.notNull("tokenToPickup", tokenToPickup);
		if (token == null) {
			throw new IllegalStateException(String.format(
					"Attempt to remove token ident '%s' from target ident '%s' that had no token",
					tokenToPickup.getIdent(), ident));
		} else if (!tokenToPickup.equals(token)) {
			throw new IllegalStateException(
					String
							.format(
									"Attempt to remove token ident '%s' from target ident '%s' that holds token ident'%s'.",
									tokenToPickup.getIdent(), ident, token
											.getIdent()));
		}
		remove(tokenToPickup);
		revalidate();
		token = null;
		responseCommunicator.updateResponse(ident, "");
		return tokenToPickup;
	}

	public void setIdent(String ident) {
		Validator.notNull("ident", ident);
		this.ident = ident;
		setName(toString());
	}

	public void setResponseCommunicator(
			ResponseCommunicator responseCommunicator) {
		this.responseCommunicator = responseCommunicator;
	}

	public void setResponseRequired(Boolean responseRequired) {
		this.responseRequired = (responseRequired != null) ? responseRequired
				: false;
	}

	@Override
	public void setRuntimeConfiguration(
			RuntimeConfiguration runtimeConfiguration) {
		super.setRuntimeConfiguration(runtimeConfiguration);
		if (token != null) {
			token.setRuntimeConfiguration(runtimeConfiguration);
			// The token is re-centered because the new configuration may change its size or this
			// target's size.
			centerTokenOnTarget();
		}
	}

	public void setSequence(Integer sequence) {
		Validator.notNull("sequence", sequence);
		this.sequence = sequence;
	}

	public void setTokenRestrictions(List<String> tokenRestrictions) {
		// Appends rather than replaces, so calling this again adds to the existing restrictions.
		this.tokenRestrictions.addAll(tokenRestrictions);
	}

	/**
	 * @see com.dorlera.exam.module.core.ui.components.dragdrop.TokenHolder#shiftTokens()
	 */
	public void shiftTokens() {
		// No op
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Target:" + ((ident == null) ? "" : ident);
	}

}
