package com.dorlera.core.content.validation;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.util.Validator;

import java.util.Collection;
import java.util.Collections;

/**
 * Allows the array-valued attribute it names and, where the attribute is present, requires it to
 * hold at least a given number of entries.
 */
public class MinimumArraySizeValidation implements NodeValidator
{
	private final AttributeKey key;
	private final int minimumSize;

	/**
	 * Constructs a <code>MinimumArraySizeValidation</code>.
	 *
	 * @param key         The key of the array-valued attribute.
	 * @param minimumSize The fewest entries allowed.
	 */
	public MinimumArraySizeValidation(final AttributeKey key, final int minimumSize)
	{
		Validator.notNull("key", key);
		// Zero is allowed, and with it no array is ever too short.
		Validator.notNegative("minimumSize", minimumSize);
		this.key = key;
		this.minimumSize = minimumSize;
	}

	/**
	 * An array of the attribute shorter than the minimum size is an error.
	 */
	@Override
	public Collection<NodeFault> acceptAttribute(final ContentNode node, final AttributeKey key, final Object value)
	{
		// A value that is not an Object[], such as null or a primitive array, gives no fault. So
		// the size is checked only where an array is present. With minimum 2, a one-entry array
		// gives the fault.
		if (this.key.equals(key) && value instanceof Object[] && ((Object[]) value).length < this.minimumSize)
		{
			return Collections.singletonList(new NodeFault(true, "attribute '" + key.getName() + "' holds "
					+ ((Object[]) value).length + " entries, fewer than " + this.minimumSize));
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<ValidationDescription> getValidationDescriptions()
	{
		return Collections.singletonList(new ValidationDescription("'" + this.key.getName() + "' holds at least "
				+ this.minimumSize + " entries"));
	}

	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		return this.key.equals(key);
	}
}
