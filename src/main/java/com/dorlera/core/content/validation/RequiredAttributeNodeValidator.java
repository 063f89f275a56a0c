package com.dorlera.core.content.validation;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Allows the attributes it names and requires a node to have a value of its own for each.
 */
public class RequiredAttributeNodeValidator implements NodeValidator
{
	private final List<AttributeKey> keys;

	/**
	 * Constructs a <code>RequiredAttributeNodeValidator</code>.
	 *
	 * @param keys The keys of the required attributes.
	 */
	public RequiredAttributeNodeValidator(final AttributeKey... keys)
	{
		Validator.notNull("keys", keys);
		this.keys = Arrays.asList(keys.clone());
	}

	/**
	 * A required attribute that the node lacks is an error; a default value does not count.
	 */
	@Override
	public Collection<NodeFault> acceptContent(final ContentNode node)
	{
		final List<NodeFault> faults = new ArrayList<NodeFault>();
		for (final AttributeKey key : this.keys)
		{
			// Only the node's own value counts, so an inherited or default value still leaves the
			// attribute missing. The check is made in acceptContent because acceptAttribute is
			// never reached for an absent attribute.
			if (node.getLocalAttribute(key) == null)
			{
				faults.add(new NodeFault(true, "required attribute '" + key.getName() + "' is missing"));
			}
		}
		return faults;
	}

	@Override
	public Collection<ValidationDescription> getValidationDescriptions()
	{
		// With no keys, the text ends right after the colon.
		return Collections.singletonList(new ValidationDescription("Required attributes: "
				+ this.keys.stream().map(AttributeKey::getName).collect(Collectors.joining(", "))));
	}

	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		return this.keys.contains(key);
	}
}
