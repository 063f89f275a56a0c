package com.dorlera.core.content.serialize;

/**
 * The meanings that the content model configuration gives to attributes, so that their values
 * can be collected with {@link ContentModelService#getDataByAnnotation}.
 */
public enum AttributeAnnotationType
{
	/**
	 * The value names a file resource, such as an image, that the content uses.
	 */
	EXTERNAL_REFERENCE,
	/**
	 * The value is the ident of a response, such as a target's.
	 */
	RESPONSE_IDENT,
	/**
	 * The value is the ident of an option excluded from the enclosing response.
	 */
	IDENT_EXCLUSION,
	/**
	 * The value is the ident of an option, such as a token's.
	 */
	OPTION_IDENT
}
