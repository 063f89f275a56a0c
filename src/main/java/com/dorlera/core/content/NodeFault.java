package com.dorlera.core.content;

import com.dorlera.util.Validator;

/**
 * A fault found while validating a {@link ContentNode}: an error makes the content unusable, a
 * warning does not.
 */
public class NodeFault
{
	private final boolean error;
	private final String message;

	/**
	 * Constructs a <code>NodeFault</code>.
	 *
	 * @param error   <code>true</code> for an error, <code>false</code> for a warning.
	 * @param message The description of the fault.
	 */
	public NodeFault(final boolean error, final String message)
	{
		// The message is required; the toString prefix comes only from the error flag.
		Validator.notNull("message", message);
		this.error = error;
		this.message = message;
	}

	/**
	 * Tells whether the fault is an error rather than a warning.
	 *
	 * @return <code>true</code> for an error.
	 */
	public boolean isError()
	{
		return this.error;
	}

	/**
	 * Gives the fault as "Error: message" or "Warning: message".
	 */
	@Override
	public String toString()
	{
		return (this.error ? "Error: " : "Warning: ") + this.message;
	}
}
