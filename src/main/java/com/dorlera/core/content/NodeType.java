package com.dorlera.core.content;

import com.dorlera.core.content.validation.NodeValidator;
import com.dorlera.util.Validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The type of a {@link ContentNode}: its id, name and label, the attribute keys it uses, and the
 * rules that decide which attributes, values and children a node of this type may have.
 */
public interface NodeType
{

	/**
	 * Checks one attribute of a node of this type.
	 *
	 * @param node  The node holding the attribute.
	 * @param key   The attribute's key.
	 * @param value The attribute's value.
	 * @return The faults found; empty when the attribute is fine.
	 */
	Collection<NodeFault> acceptAttribute(ContentNode node, AttributeKey key, Object value);

	/**
	 * Checks a node held by one of the attributes of <var>parent</var>, a node of this type.
	 *
	 * @param parent The node holding <var>child</var>.
	 * @param child  The node held.
	 * @return The faults found; empty when the child is fine.
	 */
	Collection<NodeFault> acceptChild(ContentNode parent, ContentNode child);

	/**
	 * Checks a node of this type as a whole, e.g. for missing required attributes.
	 *
	 * @param node The node to check.
	 * @return The faults found; empty when the node is fine.
	 */
	Collection<NodeFault> acceptContent(ContentNode node);

	/**
	 * Gets the numeric id of this type.
	 *
	 * @return The id, unique among the constants of one node type class.
	 */
	int getID();

	/**
	 * Gets the class of the attribute keys that nodes of this type use.
	 *
	 * @return The key class, usually an enum.
	 */
	Class<? extends AttributeKey> getKeyType();

	/**
	 * Gets the descriptive label of this type.
	 *
	 * @return The label; it may contain white space.
	 */
	String getLabel();

	/**
	 * Gets the name of this type, which names its nodes in serialized content.
	 *
	 * @return The name; it contains no white space.
	 */
	String getName();

	/**
	 * Gets the types of the nodes that a node of this type may hold.
	 *
	 * @return The permitted child types.
	 */
	Collection<NodeType> getPermittedChildren();

	/**
	 * Gets readable descriptions of the rules of this type.
	 *
	 * @return One description per rule.
	 */
	Collection<NodeValidator.ValidationDescription> getValidationDescriptions();

	/**
	 * Gets the values that an attribute of this type is restricted to, e.g. the node types that a
	 * node-valued attribute may hold.
	 *
	 * @param key The attribute's key.
	 * @return The permitted values; empty when the attribute is not restricted.
	 */
	Collection<?> getValueRestrictions(AttributeKey key);

	/**
	 * Tells whether a node of this type may have an attribute with <var>key</var>.
	 *
	 * @param key The attribute's key.
	 * @return <code>true</code> if some rule of this type names the attribute.
	 */
	boolean isAttributeAllowed(AttributeKey key);

	/**
	 * Tells whether a node of this type may hold <var>child</var>.
	 *
	 * @param parent The node that would hold <var>child</var>.
	 * @param child  The node to be held.
	 * @return <code>true</code> if the child's type is permitted.
	 */
	boolean isChildAllowed(ContentNode parent, ContentNode child);

	/**
	 * Checks that apply to a whole node type class.
	 */
	final class Util
	{

		/**
		 * Holds only static checks and is not instantiated.
		 */
		private Util()
		{
		}

		/**
		 * Checks that no two constants of <var>nodeTypeClass</var> share an id or a name; names are
		 * compared ignoring case, the way content refers to them.
		 *
		 * @param nodeTypeClass The node type class, an enum.
		 * @throws IllegalArgumentException If the class is not an enum, or two of its constants share
		 *                                  an id or a name.
		 */
		public static void validateNodeType(final Class<? extends NodeType> nodeTypeClass)
		{
			Validator.notNull("nodeTypeClass", nodeTypeClass);
			// getEnumConstants gives null for a class that is not an enum.
			final NodeType[] types = nodeTypeClass.getEnumConstants();
			if (types == null)
			{
				throw new IllegalArgumentException("NodeType class is not an enum: " + nodeTypeClass.getName());
			}
			// put returns the earlier constant under the same key, which is how a duplicate is
			// found.
			final Map<Integer, NodeType> ids = new HashMap<Integer, NodeType>();
			final Map<String, NodeType> names = new HashMap<String, NodeType>();
			for (final NodeType type : types)
			{
				// The first clash throws, so at most one pair is reported per call.
				final NodeType sameId = ids.put(type.getID(), type);
				if (sameId != null)
				{
					throw new IllegalArgumentException("NodeTypes " + sameId + " and " + type + " share the id "
							+ type.getID());
				}
				// Lower-cased in Locale.US so the check does not vary with the default locale;
				// 'Item' and 'ITEM' clash. A null name throws NullPointerException.
				final NodeType sameName = names.put(type.getName().toLowerCase(Locale.US), type);
				if (sameName != null)
				{
					throw new IllegalArgumentException("NodeTypes " + sameName + " and " + type + " share the name '"
							+ type.getName() + '\'');
				}
			}
		}
	}
}
