/*
 * Defines the kinds of node a drag-and-drop content tree may hold and the validation rules for
 * each. Each constant carries an id, a name, a display label and a list of validators folded into
 * one CompositeNodeValidator, and the NodeType queries about attributes, children and value
 * restrictions are forwarded to that composite. Which node types may appear inside an attribute is
 * added in the static block once every constant exists, after which the enum is checked through
 * NodeType.Util. fromID and fromString map stored ids and names back to constants.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop.content;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.NodeType;
import com.dorlera.core.content.validation.ComparableRangeValidator;
import com.dorlera.core.content.validation.CompositeNodeValidator;
import com.dorlera.core.content.validation.MinimumArraySizeValidation;
import com.dorlera.core.content.validation.NodeValidator;
import com.dorlera.core.content.validation.OptionalAttributeNodeValidator;
import com.dorlera.core.content.validation.RegularExpressionNodeValidator;
import com.dorlera.core.content.validation.RequiredAttributeNodeValidator;

import java.util.Arrays;
import java.util.Collection;

/**
 * CANVAS, the root, must have a COMPONENTS array of at least one node and may set colors, a
 * background image, shifting and the single-use flag that token sources copy when built.
 */
public enum DragDropNodeType implements NodeType
{
	// @formatter:off
	CANVAS(-1367706280, "canvas", "Canvas",
			new RequiredAttributeNodeValidator(DragDropAttributeKey.COMPONENTS),
			new OptionalAttributeNodeValidator(DragDropAttributeKey.BACKGROUND_COLOR,
					DragDropAttributeKey.BACKGROUND_IMAGE_IDENT, DragDropAttributeKey.SHIFTING_ENABLED,
					DragDropAttributeKey.SINGLE_USE_TOKENS),
			new MinimumArraySizeValidation(DragDropAttributeKey.COMPONENTS, 1)),
	/**
	 * Holds only optional edge widths and a color, which default to 1 and black through the
	 * attribute keys; the static block makes it the one node type allowed as BORDER on labels,
	 * targets, tokens and token sources.
	 */
	FOUR_SIDE_BORDER(1817056891, "four_side_border", "Four Side Border",
			new OptionalAttributeNodeValidator(DragDropAttributeKey.BORDER_COLOR, DragDropAttributeKey.BORDER_BOTTOM,
					DragDropAttributeKey.BORDER_LEFT, DragDropAttributeKey.BORDER_RIGHT, DragDropAttributeKey.BORDER_TOP)),
	/**
	 * Labels need position, size and stacking order, each bounded by 0 and Integer.MAX_VALUE, but
	 * neither IDENT nor SEQUENCE.
	 */
	LABEL(102727412, "label", "Label",
			new RequiredAttributeNodeValidator(DragDropAttributeKey.X, DragDropAttributeKey.Y, DragDropAttributeKey.HEIGHT,
					DragDropAttributeKey.Z_ORDER, DragDropAttributeKey.WIDTH),
			new ComparableRangeValidator(DragDropAttributeKey.HEIGHT, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.WIDTH, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.X, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Y, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Z_ORDER, 0, Integer.MAX_VALUE),
			new OptionalAttributeNodeValidator(DragDropAttributeKey.BACKGROUND_COLOR,
					DragDropAttributeKey.BACKGROUND_IMAGE_IDENT, DragDropAttributeKey.BORDER, DragDropAttributeKey.STYLED_TEXT,
					DragDropAttributeKey.VERTICAL_ALIGNMENT)),
	/**
	 * Targets add a required IDENT and SEQUENCE to the label's geometry. IDENT must be 1 to 36
	 * letters, digits, hyphens, dots, underscores or colons: "item-01:a" passes, "item 1" fails on
	 * the space and a 37-character value fails on length. Only targets accept RESPONSE_REQUIRED
	 * and TOKEN_RESTRICTIONS.
	 */
	TARGET(-880905839, "target", "Target",
			new RequiredAttributeNodeValidator(DragDropAttributeKey.IDENT, DragDropAttributeKey.X, DragDropAttributeKey.Y,
					DragDropAttributeKey.HEIGHT, DragDropAttributeKey.SEQUENCE, DragDropAttributeKey.Z_ORDER,
					DragDropAttributeKey.WIDTH),
			new RegularExpressionNodeValidator("[A-Za-z0-9\\-._:]{1,36}", Arrays.asList("${editor.item.itemId}"),
					DragDropAttributeKey.IDENT),
			new ComparableRangeValidator(DragDropAttributeKey.HEIGHT, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.WIDTH, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.SEQUENCE, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.X, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Y, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Z_ORDER, 0, Integer.MAX_VALUE),
			new OptionalAttributeNodeValidator(DragDropAttributeKey.BACKGROUND_COLOR,
					DragDropAttributeKey.BACKGROUND_IMAGE_IDENT, DragDropAttributeKey.BORDER, DragDropAttributeKey.RESPONSE_REQUIRED,
					DragDropAttributeKey.STYLED_TEXT, DragDropAttributeKey.TOKEN_RESTRICTIONS, DragDropAttributeKey.VERTICAL_ALIGNMENT)),
	/**
	 * Tokens share the targets' required attributes, IDENT pattern and ranges, but their optional
	 * list leaves out RESPONSE_REQUIRED and TOKEN_RESTRICTIONS.
	 */
	TOKEN(110541305, "token", "Token",
			new RequiredAttributeNodeValidator(DragDropAttributeKey.IDENT, DragDropAttributeKey.X, DragDropAttributeKey.Y,
					DragDropAttributeKey.HEIGHT, DragDropAttributeKey.SEQUENCE, DragDropAttributeKey.Z_ORDER,
					DragDropAttributeKey.WIDTH),
			new RegularExpressionNodeValidator("[A-Za-z0-9\\-._:]{1,36}", Arrays.asList("${editor.item.itemId}"),
					DragDropAttributeKey.IDENT),
			new ComparableRangeValidator(DragDropAttributeKey.HEIGHT, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.WIDTH, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.SEQUENCE, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.X, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Y, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Z_ORDER, 0, Integer.MAX_VALUE),
			new OptionalAttributeNodeValidator(DragDropAttributeKey.BACKGROUND_COLOR, DragDropAttributeKey.BACKGROUND_IMAGE_IDENT,
					DragDropAttributeKey.STYLED_TEXT, DragDropAttributeKey.BORDER, DragDropAttributeKey.VERTICAL_ALIGNMENT)),
	/**
	 * Name and label differ here: fromString matches "token_source", never "Token Container".
	 * COMPONENTS has a minimum size of one but, unlike CANVAS, no required-attribute check, and
	 * SINGLE_USE_TOKENS is not among its optional attributes; the factory copies that flag from
	 * the container instead.
	 */
	TOKEN_SOURCE(-1273220831, "token_source", "Token Container",
			new RequiredAttributeNodeValidator(DragDropAttributeKey.X, DragDropAttributeKey.Y, DragDropAttributeKey.HEIGHT,
					DragDropAttributeKey.Z_ORDER, DragDropAttributeKey.WIDTH),
			new ComparableRangeValidator(DragDropAttributeKey.HEIGHT, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.WIDTH, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.X, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Y, 0, Integer.MAX_VALUE),
			new ComparableRangeValidator(DragDropAttributeKey.Z_ORDER, 0, Integer.MAX_VALUE),
			new OptionalAttributeNodeValidator(DragDropAttributeKey.BACKGROUND_COLOR,
					DragDropAttributeKey.BACKGROUND_IMAGE_IDENT, DragDropAttributeKey.BORDER, DragDropAttributeKey.SHIFTING_ENABLED),
			new MinimumArraySizeValidation(DragDropAttributeKey.COMPONENTS, 1)),
	/**
	 * Carries only an IDENT, checked with the same pattern as tokens; the static block allows
	 * these nodes only inside a target's TOKEN_RESTRICTIONS.
	 */
	TOKEN_RESTRICTION(10157702, "token_restriction", "Token Restriction",
			new RequiredAttributeNodeValidator(DragDropAttributeKey.IDENT),
			new RegularExpressionNodeValidator("[A-Za-z0-9\\-._:]{1,36}", Arrays.asList("${editor.item.itemId}"),
					DragDropAttributeKey.IDENT));
	// @formatter:on
	private final int id;
	private final String label;
	private final String name;
	/**
	 * One validator per constant, built from the constructor's list and extended later by the
	 * static block; since enum constants are shared, any such change reaches every user of the
	 * type.
	 */
	private final CompositeNodeValidator validator;

	/**
	 * The whitespace check runs after the fields are set; a failing name throws while the enum is
	 * initialized, which surfaces as an ExceptionInInitializerError the first time the enum is
	 * used.
	 */
	DragDropNodeType(final int id, final String name, final String label, final NodeValidator... validators)
	{
		this.id = id;
		this.name = name;
		this.label = label;
		this.validator = new CompositeNodeValidator(validators);
		if (name.matches(".*\\s.*"))
		{
			throw new IllegalArgumentException("NodeType name cannot contain white space characters: '" + name + '\'');
		}
	}

	/**
	 * Forwards to the composite, so the answer reflects this constant's own validators plus any
	 * node-type restriction added in the static block; the other validation queries below work the
	 * same way.
	 */
	@Override
	public Collection<NodeFault> acceptAttribute(final ContentNode node, final AttributeKey key, final Object value)
	{
		return this.validator.acceptAttribute(node, key, value);
	}

	@Override
	public Collection<NodeFault> acceptChild(final ContentNode parent, final ContentNode child)
	{
		return this.validator.acceptChild(parent, child);
	}

	@Override
	public Collection<NodeFault> acceptContent(final ContentNode node)
	{
		return this.validator.acceptContent(node);
	}

	/**
	 * Linear scan returning the first constant with a matching id; an id no constant has, such as
	 * 0, throws rather than returning null.
	 */
	public static DragDropNodeType fromID(final int id)
	{
		for (final DragDropNodeType type : values())
		{
			if (type.id == id)
			{
				return type;
			}
		}
		throw new IllegalArgumentException("unknown node type id " + id);
	}

	/**
	 * Compares names ignoring case, so "TOKEN_SOURCE" and "token_source" both resolve; a null name
	 * matches nothing and ends in the exception. The result is typed as NodeType, so callers
	 * needing the enum must cast.
	 */
	public static NodeType fromString(final String name)
	{
		for (final DragDropNodeType type : DragDropNodeType.values())
		{
			if (type.name.equalsIgnoreCase(name))
			{
				return type;
			}
		}
		throw new IllegalArgumentException("unknown node type " + name);
	}

	@Override
	public int getID()
	{
		return this.id;
	}

	/**
	 * Every constant reports DragDropAttributeKey, so all attributes of these nodes come from that
	 * one key set.
	 */
	@Override
	public Class<? extends AttributeKey> getKeyType()
	{
		return DragDropAttributeKey.class;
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
	public Collection<NodeType> getPermittedChildren()
	{
		return this.validator.getPermittedChildren();
	}

	@Override
	public Collection<NodeValidator.ValidationDescription> getValidationDescriptions()
	{
		return this.validator.getValidationDescriptions();
	}

	@Override
	public Collection<?> getValueRestrictions(final AttributeKey key)
	{
		return this.validator.getValueRestrictions(key);
	}

	@Override
	public boolean isAttributeAllowed(final AttributeKey key)
	{
		return this.validator.isAttributeAllowed(key);
	}

	@Override
	public boolean isChildAllowed(final ContentNode parent, final ContentNode child)
	{
		return this.validator.isChildAllowed(parent, child);
	}

	/**
	 * A constant cannot be passed to another's constructor before all constants are created, so
	 * node-type restrictions on attributes are added here, once the whole enum exists.
	 */
	static
	{
		// Canvas components may be labels, tokens, token sources or targets, exactly the four
		// types the component factory has builders for.
		CANVAS.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.COMPONENTS, LABEL, TOKEN, TOKEN_SOURCE,
				TARGET);
		TOKEN.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.BORDER, FOUR_SIDE_BORDER);
		TARGET.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.BORDER, FOUR_SIDE_BORDER);
		LABEL.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.BORDER, FOUR_SIDE_BORDER);
		TOKEN_SOURCE.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.BORDER, FOUR_SIDE_BORDER);
		// Token sources may hold only tokens, so validated content has no token source nested
		// inside another.
		TOKEN_SOURCE.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.COMPONENTS, TOKEN);
		TARGET.validator.addAttributeNodeTypeRestriction(DragDropAttributeKey.TOKEN_RESTRICTIONS,
				DragDropNodeType.TOKEN_RESTRICTION);
		// Runs last, after every restriction above is in place.
		NodeType.Util.validateNodeType(DragDropNodeType.class);
	}
}
