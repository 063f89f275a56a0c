package com.dorlera.exam.module.core.ui.components.dragdrop.content;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.exam.module.core.content.VerticalAlignment;

import java.awt.Color;

/**
 * Attribute keys for drag-and-drop content, each with a fixed numeric id, a lookup name, a display
 * label, a value type and a default value.
 */
public enum DragDropAttributeKey implements AttributeKey
{

	//   { ID, "name", "label", class_type, default_value }
	ALLOW_SHUFFLE(1322203139, "allow_shuffle", "Allow Shuffle", Boolean.class, Boolean.TRUE),
	/**
	 * A null default means the attribute has no value unless the content sets one.
	 */
	BACKGROUND_COLOR(2036780306, "background_color", "Background Color", Color.class, null),
	BACKGROUND_IMAGE_IDENT(1505385595, "background_image_ident", "Background Image Ident", String.class, null),
	BORDER(-1383304148, "border", "Border", ContentNode.class, null),
	BORDER_BOTTOM(1861900702, "border_bottom", "Bottom Border", int.class, 1),
	BORDER_COLOR(1723544976, "border_color", "Border Color", Color.class, Color.BLACK),
	BORDER_LEFT(748593210, "border_left", "Left Border", int.class, 1),
	BORDER_RIGHT(1737214025, "border_right", "Right Border", int.class, 1),
	BORDER_TOP(1825271490, "border_top", "Top Border", int.class, 1),
	COMMENT(950398559, "comment", "Comment", String.class, null),
	/**
	 * Holds the child nodes that VisualComponentFactory turns into components.
	 */
	COMPONENTS(-447446250, "components", "Components", ContentNode[].class, null),
	HEIGHT(-1221029593, "height", "Height", Integer.class, null),
	IDENT(100049392, "ident", "Identity", String.class, null),
	HOVER_COLOR(-227770720, "hover_color", "Hover Color", Color.class, null),
	RESPONSE_REQUIRED(60522973, "response_required", "Response Required", Boolean.class, Boolean.TRUE),
	SEQUENCE(1349547969, "sequence", "Sequence", Integer.class, null),
	SELECTED_COLOR(-2106465089, "selected_color", "Selected Color", Color.class, null),
	SINGLE_USE_TOKENS(-793273431, "single_use_tokens", "Single Use Tokens", Boolean.class, Boolean.TRUE),
	SHIFTING_ENABLED(-606546398, "shifting_enabled", "Shifting Enabled", Boolean.class, Boolean.FALSE),
	STYLED_TEXT(172355865, "styled_text", "Styled Text", String.class, null),
	TOKEN_RESTRICTIONS(314888877, "token_restrictions", "Token Restrictions", ContentNode[].class, null),
	VERTICAL_ALIGNMENT(1152559194, "vertical_alignment", "Vertical Alignment", VerticalAlignment.class,
			VerticalAlignment.MIDDLE),
	WIDTH(113126854, "width", "Width", Integer.class, null),
	/**
	 * Each id is the hash code of the key's name, so the one-letter x and y get small ids; ids only
	 * need to differ from each other for fromID to find the right key.
	 */
	X(120, "x", "X", Integer.class, null),
	Y(121, "y", "Y", Integer.class, null),
	Z_ORDER(-567924919, "z_order", "Z Order", Integer.class, null);
	private final Object defaultValue;
	private final int id;
	private final String label;
	private final String name;
	private final Class<?> valueType;

	/**
	 * Constructs a named <code>DragDropAttributeKey</code> with the specified <var>id</var>, <var>name</var>,
	 * <var>label</var>, <var>valueType</var> and <var>defaultValue</var>.
	 *
	 * @param id           The integer id associated with the key.
	 * @param name         The name associated with the key.
	 * @param label        The descriptive label associated with the key; it may contain white space.
	 * @param valueType    The type of attribute value that the key can be associated with.
	 * @param defaultValue The default value of the attribute; may be <code>null</code>.
	 * @throws IllegalArgumentException If the <var>name</var> contains any white space.
	 */
	DragDropAttributeKey(final int id, final String name, final String label, final Class<?> valueType,
	                     final Object defaultValue)
	{
		this.id = id;
		this.valueType = valueType;
		this.defaultValue = defaultValue;
		this.name = name;
		this.label = label;
		// A name containing white space fails while the enum class loads, so every key becomes
		// unusable.
		if (name.matches(".*\\s.*"))
		{
			throw new IllegalArgumentException("AttributeKey name cannot contain white space characters: '"
					+ name + '\'');
		}
	}


	/**
	 * Gets the <code>DragDropAttributeKey</code> with the specified <var>id</var>.
	 *
	 * @param id The id of the key to be found.
	 * @return The key with the specified <var>id</var>.
	 * @throws IllegalArgumentException If no key has <var>id</var>.
	 */
	public static DragDropAttributeKey fromID(final int id)
	{
		// Linear scan over about two dozen keys; if two keys shared an id, the first one declared
		// would win.
		for (final DragDropAttributeKey key : values())
		{
			if (key.id == id)
			{
				return key;
			}
		}
		throw new IllegalArgumentException("Could not determine attribute for id:" + id);
	}

	/**
	 * Gets the <code>DragDropAttributeKey</code> with the specified <var>name</var>.
	 *
	 * @param name The name of the key to be found.
	 * @return The key with the specified <var>name</var>.
	 * @throws IllegalArgumentException If no key has such a <var>name</var>.
	 */
	public static DragDropAttributeKey fromString(final String name)
	{
		for (final DragDropAttributeKey key : values())
		{
			// Matching ignores case, so "WIDTH" and "width" find the same key; a null name never
			// matches and throws.
			if (key.name.equalsIgnoreCase(name))
			{
				return key;
			}
		}
		// The message has no separator between its text and the name.
		throw new IllegalArgumentException("Could not determine attribute for value" + name);
	}

	@Override
	public Object getDefault()
	{
		return this.defaultValue;
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	@Override
	public String getLabel()
	{
		return this.label;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public Class<?> getValueType()
	{
		return this.valueType;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
