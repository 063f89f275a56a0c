/*
 * Only answers which attributes may appear; it reports no faults, so a composite validator counts
 * an attribute as allowed here when any of its rules names it.
 */
package com.dorlera.core.content.validation;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.util.Validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Allows the attributes it names without requiring them.
 */
public class OptionalAttributeNodeValidator implements NodeValidator
{
	private final List<AttributeKey> keys;

	/**
	 * Constructs an <code>OptionalAttributeNodeValidator</code>.
	 *
	 * @param keys The keys of the optional attributes.
	 */
	public OptionalAttributeNodeValidator(final AttributeKey... keys)
	{
		Validator.notNull("keys", keys);
		// Cloning before Arrays.asList keeps later writes to the caller's array from changing the
		// keys.
		this.keys = Arrays.asList(keys.clone());
	}

	@Override
	public Collection<ValidationDescription> getValidationDescriptions()
	{
		// With no keys this reads "Optional attributes: " and nothing after.
		return Collections.singletonList(new ValidationDescription("Optional attributes: "
				+ this.keys.stream().map(AttributeKey::getName).collect(Collectors.joining(", "))));
	}

	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		// With no keys nothing is allowed.
		return this.keys.contains(key);
	}
}
