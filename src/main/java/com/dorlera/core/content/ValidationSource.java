package com.dorlera.core.content;

import com.dorlera.util.Validator;

/**
 * The node that validation faults were found on. Two sources are equal when they name the same
 * node.
 */
public final class ValidationSource
{
	private final ContentNode node;

	/**
	 * Constructs a <code>ValidationSource</code> for <var>node</var>.
	 *
	 * @param node The node the faults were found on.
	 */
	public ValidationSource(final ContentNode node)
	{
		Validator.notNull("node", node);
		this.node = node;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Compares by identity, not by ContentNode equality: two nodes with the same id and type
		// are different sources.
		return obj instanceof ValidationSource && ((ValidationSource) obj).node == this.node;
	}

	/**
	 * Gets the node the faults were found on.
	 *
	 * @return The node.
	 */
	public ContentNode getNode()
	{
		return this.node;
	}

	@Override
	public int hashCode()
	{
		// Identity hash, consistent with equals.
		return System.identityHashCode(this.node);
	}
}
