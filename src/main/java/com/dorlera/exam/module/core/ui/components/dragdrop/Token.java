/*
 * Defines a draggable Label with an ident, a sequence, the holder it currently sits in and the
 * source it came from. Building from the content model reads sequence and ident as well as the
 * Label attributes. newInstance makes a fresh token from the same content node, configuration and
 * resource locator. The copy shares the source and holder references.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.util.Validator;

/**
 * 
 * Models a drag token.
 */
public final class Token extends Label {

	private String ident;

	/**
	 * The place a token goes back to when a drag is not accepted or a target is given a different
	 * token.
	 */
	private TokenSource originalTokenSource;

	private int sequence;

	/**
	 * Set by the holder the token is dropped into; DragLayer reads it on pickup and release.
	 */
	private TokenHolder tokenHolder;

	public Token() {
		setName("Token");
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
		setText((String) getContentNode().getAttribute(
				DragDropAttributeKey.STYLED_TEXT));
	}

	public String getIdent() {
		return ident;
	}

	public TokenSource getOriginalTokenSource() {
		return originalTokenSource;
	}

	public TokenHolder getTokenHolder() {
		return tokenHolder;
	}

	public int getSequence() {
		return sequence;
	}

	public Token newInstance() {
		Token token = new Token();
		// The copy is built from the same content node, so it gets the same ident, sequence, text
		// and bounds.
		token.initialize(getContentNode(), getRuntimeConfiguration(),
				getResourceLocator());
		token.setOriginalTokenSource(getOriginalTokenSource());
		token.setTokenHolder(getTokenHolder());
		return token;
	}

	public void setIdent(String ident) {
		Validator.notNull("ident", ident);
		this.ident = ident;
		// The component name follows toString, e.g. "Token:" followed by the ident.
		setName(toString());
	}

	public void setOriginalTokenSource(TokenSource originalTokenSource) {
		this.originalTokenSource = originalTokenSource;
	}

	/**
	 * Takes an Integer so a missing content attribute is rejected by the validator.
	 */
	public void setSequence(Integer sequence) {
		Validator.notNull("sequence", sequence);
		this.sequence = sequence;
	}

	public void setTokenHolder(TokenHolder tokenHolder) {
		this.tokenHolder = tokenHolder;
	}

	@Override
	public String toString() {
		return "Token:" + ((ident == null) ? "" : ident);
	}

}
