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
import java.util.regex.Pattern;

/**
 * Allows the attributes it names and requires each value to match a regular expression, or to be
 * one of a list of exceptions (such as placeholders filled in later).
 */
public class RegularExpressionNodeValidator implements NodeValidator
{
	private final List<String> exceptions;
	private final List<AttributeKey> keys;
	private final Pattern pattern;

	/**
	 * Constructs a <code>RegularExpressionNodeValidator</code>.
	 *
	 * @param regex      The regular expression that a whole value must match.
	 * @param exceptions Values accepted although they do not match.
	 * @param keys       The keys of the attributes.
	 */
	public RegularExpressionNodeValidator(final String regex, final Collection<String> exceptions,
	                                      final AttributeKey... keys)
	{
		Validator.notNull("regex", regex);
		Validator.notNull("exceptions", exceptions);
		Validator.notNull("keys", keys);
		// Compiled once here, so a malformed expression fails at construction with
		// PatternSyntaxException rather than during validation.
		this.pattern = Pattern.compile(regex);
		this.exceptions = new ArrayList<String>(exceptions);
		this.keys = Arrays.asList(keys.clone());
	}

	/**
	 * A value of a named attribute that neither matches nor is an exception is an error.
	 */
	@Override
	public Collection<NodeFault> acceptAttribute(final ContentNode node, final AttributeKey key, final Object value)
	{
		// String.valueOf turns null into "null", so a missing value is tested as that text. An
		// array is tested as its identity string.
		final String text = String.valueOf(value);
		// Exceptions are compared to the exact text first. matches() needs the whole text to
		// match, so [0-9]+ rejects "12a".
		if (this.keys.contains(key) && !this.exceptions.contains(text) && !this.pattern.matcher(text).matches())
		{
			return Collections.singletonList(new NodeFault(true, "attribute '" + key.getName() + "' value '" + text
					+ "' does not match " + this.pattern.pattern()));
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<ValidationDescription> getValidationDescriptions()
	{
		final List<ValidationDescription> descriptions = new ArrayList<ValidationDescription>();
		for (final AttributeKey key : this.keys)
		{
			// One description per key. The exceptions print through List.toString, as in [a, b].
			descriptions.add(new ValidationDescription("'" + key.getName() + "' matches " + this.pattern.pattern()
					+ " or is one of " + this.exceptions));
		}
		return descriptions;
	}

	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		return this.keys.contains(key);
	}
}
