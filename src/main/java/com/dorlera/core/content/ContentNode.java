package com.dorlera.core.content;

import com.dorlera.util.Validator;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One node of a content tree: a typed set of attributes. Child nodes are attribute values too,
 * held by keys whose value type is <code>ContentNode</code> or <code>ContentNode[]</code>.
 */
public class ContentNode
{
	/**
	 * Insertion-ordered, so getAttributeKeys gives keys in the order they were first set.
	 */
	private final Map<AttributeKey, Object> attributes = new LinkedHashMap<AttributeKey, Object>();
	private final int id;
	private final String name;
	private final NodeType type;

	/**
	 * Constructs a <code>ContentNode</code> without attributes.
	 *
	 * @param id   The id of the node, unique in its tree.
	 * @param type The type of the node.
	 * @param name The name of the node; may be <code>null</code>.
	 */
	public ContentNode(final int id, final NodeType type, final String name)
	{
		Validator.notNull("type", type);
		this.id = id;
		this.type = type;
		this.name = name;
	}

	/**
	 * Gets the node's own value for <var>key</var>, or else the key's default.
	 *
	 * @param key The attribute's key.
	 * @return The value; may be <code>null</code>.
	 */
	public Object getAttribute(final AttributeKey key)
	{
		Validator.notNull("key", key);
		final Object value = this.attributes.get(key);
		// A stored null reads like an absent value: the key's default is returned.
		return value == null ? key.getDefault() : value;
	}

	/**
	 * Gets the keys of the node's own attributes, in the order they were set.
	 *
	 * @return The keys, unmodifiable.
	 */
	public Collection<AttributeKey> getAttributeKeys()
	{
		// A live view: later setAttribute calls show through it, and setting a new key while
		// iterating it throws ConcurrentModificationException.
		return Collections.unmodifiableSet(this.attributes.keySet());
	}

	/**
	 * Gets the id of the node.
	 *
	 * @return The id, unique in its tree.
	 */
	public int getId()
	{
		return this.id;
	}

	/**
	 * Gets the node's own value for <var>key</var>, without falling back to the key's default.
	 *
	 * @param key The attribute's key.
	 * @return The value, or <code>null</code> if the node has none of its own.
	 */
	public Object getLocalAttribute(final AttributeKey key)
	{
		Validator.notNull("key", key);
		return this.attributes.get(key);
	}

	/**
	 * Gets the name of the node.
	 *
	 * @return The name; may be <code>null</code>.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Gets the type of the node.
	 *
	 * @return The type.
	 */
	public NodeType getType()
	{
		return this.type;
	}

	/**
	 * Sets the node's own value for <var>key</var>, replacing any earlier one.
	 *
	 * @param key   The attribute's key.
	 * @param value The value.
	 */
	public void setAttribute(final AttributeKey key, final Object value)
	{
		Validator.notNull("key", key);
		// Replacing an existing key keeps its first position in the key order; the value may be
		// null.
		this.attributes.put(key, value);
	}
}
