package com.dorlera.core.content;

/**
 * A key naming one attribute of a {@link ContentNode}, with a fixed numeric id, a lookup name, a
 * display label, the type of value it holds and a default value.
 */
public interface AttributeKey
{

	/**
	 * Gets the value that a node without its own value for this key reports.
	 *
	 * @return The default value; may be <code>null</code>.
	 */
	Object getDefault();

	/**
	 * Gets the numeric id of this key.
	 *
	 * @return The id, unique among the keys of one key type.
	 */
	int getId();

	/**
	 * Gets the descriptive label of this key.
	 *
	 * @return The label; it may contain white space.
	 */
	String getLabel();

	/**
	 * Gets the name of this key, which names the attribute in serialized content.
	 *
	 * @return The name; it contains no white space.
	 */
	String getName();

	/**
	 * Gets the type of value this key holds, e.g. <code>Integer.class</code> or
	 * <code>ContentNode[].class</code>.
	 *
	 * @return The value type.
	 */
	Class<?> getValueType();
}
