package com.dorlera.core.content.validation;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.NodeType;
import com.dorlera.util.Validator;

import java.util.Collection;
import java.util.Collections;

/**
 * One rule of a {@link NodeType}. A rule that has nothing to say about a question keeps the
 * default answer: no faults, no permitted children or values, nothing allowed.
 */
public interface NodeValidator
{

	/**
	 * Checks one attribute of <var>node</var>.
	 *
	 * @param node  The node holding the attribute.
	 * @param key   The attribute's key.
	 * @param value The attribute's value.
	 * @return The faults found; empty by default.
	 */
	default Collection<NodeFault> acceptAttribute(final ContentNode node, final AttributeKey key, final Object value)
	{
		return Collections.emptyList();
	}

	/**
	 * Checks a node held by one of the attributes of <var>parent</var>.
	 *
	 * @param parent The node holding <var>child</var>.
	 * @param child  The node held.
	 * @return The faults found; empty by default.
	 */
	default Collection<NodeFault> acceptChild(final ContentNode parent, final ContentNode child)
	{
		return Collections.emptyList();
	}

	/**
	 * Checks <var>node</var> as a whole.
	 *
	 * @param node The node to check.
	 * @return The faults found; empty by default.
	 */
	default Collection<NodeFault> acceptContent(final ContentNode node)
	{
		return Collections.emptyList();
	}

	/**
	 * Gets the types of the nodes that this rule lets a node hold.
	 *
	 * @return The permitted child types; empty by default.
	 */
	default Collection<NodeType> getPermittedChildren()
	{
		// CompositeNodeValidator merges these from all its rules into one set.
		return Collections.emptyList();
	}

	/**
	 * Gets readable descriptions of this rule.
	 *
	 * @return The descriptions.
	 */
	Collection<ValidationDescription> getValidationDescriptions();

	/**
	 * Gets the values this rule restricts the attribute with <var>key</var> to.
	 *
	 * @param key The attribute's key.
	 * @return The permitted values; empty by default, meaning no restriction.
	 */
	default Collection<?> getValueRestrictions(final AttributeKey key)
	{
		// Results from several rules are concatenated by CompositeNodeValidator. An empty list
		// adds nothing and restricts nothing.
		return Collections.emptyList();
	}

	/**
	 * Tells whether this rule names the attribute with <var>key</var>, which allows it.
	 *
	 * @param key The attribute's key.
	 * @return <code>false</code> by default.
	 */
	default boolean isAttributeAllowed(final AttributeKey key)
	{
		// CompositeNodeValidator allows an attribute when any rule does. A rule that checks values
		// should also answer true for its keys, or its attribute draws the not-allowed warning
		// unless another rule allows it.
		return false;
	}

	/**
	 * Tells whether this rule lets <var>parent</var> hold <var>child</var>.
	 *
	 * @param parent The node that would hold <var>child</var>.
	 * @param child  The node to be held.
	 * @return <code>false</code> by default.
	 */
	default boolean isChildAllowed(final ContentNode parent, final ContentNode child)
	{
		// CompositeNodeValidator allows a child when any rule says yes, so this default never
		// blocks a child that another rule allows.
		return false;
	}

	/**
	 * A readable description of a rule, e.g. "Required attributes: ident, x".
	 */
	final class ValidationDescription
	{
		private final String description;

		/**
		 * Constructs a <code>ValidationDescription</code>.
		 *
		 * @param description The text of the description.
		 */
		public ValidationDescription(final String description)
		{
			// Null is refused, so toString never returns null.
			Validator.notNull("description", description);
			this.description = description;
		}

		@Override
		public String toString()
		{
			return this.description;
		}
	}
}
