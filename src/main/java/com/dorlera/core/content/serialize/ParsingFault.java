package com.dorlera.core.content.serialize;

import com.dorlera.util.Validator;

import org.w3c.dom.Element;

/**
 * A part of the content that could not be read: an element or attribute that names nothing, or a
 * value that does not convert.
 */
public class ParsingFault
{
	private final Element element;
	private final String message;

	/**
	 * Constructs a <code>ParsingFault</code>.
	 *
	 * @param element The element on which the fault was found.
	 * @param message The description of the fault.
	 */
	ParsingFault(final Element element, final String message)
	{
		// Both are refused when null, so getElement and getMessage never return null.
		Validator.notNull("element", element);
		Validator.notNull("message", message);
		this.element = element;
		this.message = message;
	}

	/**
	 * Gets the element on which the fault was found.
	 *
	 * @return The element.
	 */
	public Element getElement()
	{
		return this.element;
	}

	/**
	 * Gets the description of the fault.
	 *
	 * @return The message.
	 */
	public String getMessage()
	{
		return this.message;
	}
}
