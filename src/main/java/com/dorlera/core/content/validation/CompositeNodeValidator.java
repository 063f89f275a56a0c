package com.dorlera.core.content.validation;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.NodeType;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Combines the rules of one node type: it asks each of its validators, warns of attributes that
 * none of them allows, and checks the node types held by restricted attributes.
 */
public class CompositeNodeValidator implements NodeValidator
{
	/**
	 * Insertion order fixes the order of restriction faults and descriptions. Adding a key again
	 * replaces its types but keeps its place.
	 */
	private final Map<AttributeKey, List<NodeType>> nodeTypeRestrictions =
			new LinkedHashMap<AttributeKey, List<NodeType>>();
	private final List<NodeValidator> validators;

	/**
	 * Constructs a <code>CompositeNodeValidator</code> of <var>validators</var>.
	 *
	 * @param validators The rules to combine.
	 */
	public CompositeNodeValidator(final NodeValidator... validators)
	{
		Validator.notNull("validators", validators);
		// Copied, so later changes to the caller's array do not change the rules.
		this.validators = Arrays.asList(validators.clone());
	}

	/**
	 * An attribute that no validator allows is a warning; the validators' faults follow.
	 */
	@Override
	public Collection<NodeFault> acceptAttribute(final ContentNode node, final AttributeKey key, final Object value)
	{
		final List<NodeFault> faults = new ArrayList<NodeFault>();
		// Only a warning, so a node with an unknown attribute can still pass. Every validator is
		// asked afterwards, and the warning comes first.
		if (!isAttributeAllowed(key))
		{
			faults.add(new NodeFault(false, "attribute '" + key.getName() + "' is not allowed on '"
					+ node.getType().getName() + '\''));
		}
		for (final NodeValidator validator : this.validators)
		{
			faults.addAll(validator.acceptAttribute(node, key, value));
		}
		return faults;
	}

	/**
	 * A child held by a restricted attribute of <var>parent</var> that is not of one of the
	 * attribute's node types is an error; the validators' faults follow.
	 */
	@Override
	public Collection<NodeFault> acceptChild(final ContentNode parent, final ContentNode child)
	{
		final List<NodeFault> faults = new ArrayList<NodeFault>();
		for (final Map.Entry<AttributeKey, List<NodeType>> restriction : this.nodeTypeRestrictions.entrySet())
		{
			// A restriction applies only to the attribute that holds this very child. A child held
			// by no restricted attribute gets no restriction fault.
			if (holds(parent.getLocalAttribute(restriction.getKey()), child)
					&& !restriction.getValue().contains(child.getType()))
			{
				faults.add(new NodeFault(true, "node type '" + child.getType().getName() + "' is not permitted in '"
						+ restriction.getKey().getName() + "' of '" + parent.getType().getName() + "', only "
						+ names(restriction.getValue())));
			}
		}
		for (final NodeValidator validator : this.validators)
		{
			faults.addAll(validator.acceptChild(parent, child));
		}
		return faults;
	}

	@Override
	public Collection<NodeFault> acceptContent(final ContentNode node)
	{
		final List<NodeFault> faults = new ArrayList<NodeFault>();
		for (final NodeValidator validator : this.validators)
		{
			faults.addAll(validator.acceptContent(node));
		}
		return faults;
	}

	/**
	 * Restricts the nodes that the attribute with <var>key</var> holds to the given types.
	 *
	 * @param key   The key of a node-valued attribute.
	 * @param types The permitted node types.
	 */
	public void addAttributeNodeTypeRestriction(final AttributeKey key, final NodeType... types)
	{
		Validator.notNull("key", key);
		Validator.notNull("types", types);
		// An empty list of types makes every node held by the attribute an error.
		this.nodeTypeRestrictions.put(key, Arrays.asList(types.clone()));
	}

	/**
	 * Gives the node types of every restriction and of every validator.
	 */
	@Override
	public Collection<NodeType> getPermittedChildren()
	{
		// A set, so a type named by several rules appears once, in first-seen order with the
		// restrictions first.
		final Collection<NodeType> types = new LinkedHashSet<NodeType>();
		for (final List<NodeType> restriction : this.nodeTypeRestrictions.values())
		{
			types.addAll(restriction);
		}
		for (final NodeValidator validator : this.validators)
		{
			types.addAll(validator.getPermittedChildren());
		}
		return types;
	}

	@Override
	public Collection<ValidationDescription> getValidationDescriptions()
	{
		// The validators' descriptions come before the restrictions, the reverse of the order in
		// getPermittedChildren.
		final List<ValidationDescription> descriptions = new ArrayList<ValidationDescription>();
		for (final NodeValidator validator : this.validators)
		{
			descriptions.addAll(validator.getValidationDescriptions());
		}
		for (final Map.Entry<AttributeKey, List<NodeType>> restriction : this.nodeTypeRestrictions.entrySet())
		{
			descriptions.add(new ValidationDescription("'" + restriction.getKey().getName() + "' holds only "
					+ names(restriction.getValue())));
		}
		return descriptions;
	}

	/**
	 * Gives the node types that the attribute with <var>key</var> is restricted to, and the
	 * validators' restrictions of it.
	 */
	@Override
	public Collection<?> getValueRestrictions(final AttributeKey key)
	{
		final List<Object> values = new ArrayList<Object>();
		// Null when the key has no restriction; the validators are asked all the same.
		final List<NodeType> types = this.nodeTypeRestrictions.get(key);
		if (types != null)
		{
			values.addAll(types);
		}
		for (final NodeValidator validator : this.validators)
		{
			values.addAll(validator.getValueRestrictions(key));
		}
		return values;
	}

	/**
	 * An attribute is allowed when any validator allows it.
	 */
	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		// With no validators nothing is allowed, so every attribute gets the warning in
		// acceptAttribute.
		for (final NodeValidator validator : this.validators)
		{
			if (validator.isAttributeAllowed(key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A child is allowed when its type is one that some restriction or validator permits.
	 */
	@Override
	public boolean isChildAllowed(final ContentNode parent, final ContentNode child)
	{
		// The child's type is matched against every restriction, whatever attribute holds it. The
		// per-attribute check is made in acceptChild.
		for (final List<NodeType> restriction : this.nodeTypeRestrictions.values())
		{
			if (restriction.contains(child.getType()))
			{
				return true;
			}
		}
		for (final NodeValidator validator : this.validators)
		{
			if (validator.isChildAllowed(parent, child))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether an attribute <var>value</var> is or contains <var>child</var>.
	 */
	private static boolean holds(final Object value, final ContentNode child)
	{
		// Entries are compared by ==, not equals. A null entry or a value that is neither an array
		// nor the child never holds it.
		if (value instanceof ContentNode[])
		{
			for (final ContentNode node : (ContentNode[]) value)
			{
				if (node == child)
				{
					return true;
				}
			}
			return false;
		}
		return value == child;
	}

	private static String names(final List<NodeType> types)
	{
		// For example, two types named a and b give 'a', 'b'.
		return types.stream().map(type -> '\'' + type.getName() + '\'').collect(Collectors.joining(", "));
	}
}
