package com.dorlera.core.content.validation;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.util.Validator;

import java.util.Collection;
import java.util.Collections;

/**
 * Allows the attribute it names and requires its value to lie in [min, max], both ends included.
 */
public class ComparableRangeValidator implements NodeValidator
{
	private final AttributeKey key;
	private final Comparable<Object> max;
	private final Comparable<Object> min;

	/**
	 * Constructs a <code>ComparableRangeValidator</code>.
	 *
	 * @param key The key of the attribute.
	 * @param min The smallest value allowed.
	 * @param max The largest value allowed.
	 * @param <T> The type of the attribute's values.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Comparable<? super T>> ComparableRangeValidator(final AttributeKey key, final T min, final T max)
	{
		Validator.notNull("key", key);
		Validator.notNull("min", min);
		Validator.notNull("max", max);
		this.key = key;
		// The unchecked cast drops the type. The constructor's bound makes min and max comparable
		// with T only, so a value of another type reaches compareTo unchecked and can throw
		// ClassCastException.
		this.min = (Comparable<Object>) min;
		this.max = (Comparable<Object>) max;
	}

	/**
	 * A value of the attribute below min or above max is an error.
	 */
	@Override
	public Collection<NodeFault> acceptAttribute(final ContentNode node, final AttributeKey key, final Object value)
	{
		// Both ends pass: with min 1 and max 10, the values 1 and 10 give no fault while 0 and 11
		// do. Keys other than this one are never checked.
		if (this.key.equals(key) && (this.min.compareTo(value) > 0 || this.max.compareTo(value) < 0))
		{
			return Collections.singletonList(new NodeFault(true, "attribute '" + key.getName() + "' is " + value
					+ ", outside [" + this.min + ", " + this.max + ']'));
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<ValidationDescription> getValidationDescriptions()
	{
		return Collections.singletonList(new ValidationDescription("'" + this.key.getName() + "' lies in ["
				+ this.min + ", " + this.max + ']'));
	}

	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		return this.key.equals(key);
	}
}
