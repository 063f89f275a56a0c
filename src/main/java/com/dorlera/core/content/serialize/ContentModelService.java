package com.dorlera.core.content.serialize;

import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.ValidationSource;

import java.util.Collection;
import java.util.Map;

/**
 * Reads content into a {@link ContentNode} tree, validates the tree, and collects the values of
 * annotated attributes from it.
 */
public interface ContentModelService
{

	/**
	 * Gets the values of every attribute carrying <var>type</var>, in document order.
	 *
	 * @param root The root of the tree to search.
	 * @param type The annotation.
	 * @return The values; empty when there are none.
	 */
	Collection<Object> getDataByAnnotation(ContentNode root, AttributeAnnotationType type);

	/**
	 * Gets the values of every attribute carrying <var>type</var> inside the node whose attribute
	 * annotated <var>scopeType</var> equals <var>scopeValue</var>, in document order; for example
	 * the idents of the tokens excluded from one target.
	 *
	 * @param root       The root of the tree to search.
	 * @param scopeType  The annotation of the attribute that picks the scope node.
	 * @param scopeValue The value of that attribute.
	 * @param type       The annotation of the attributes to collect.
	 * @return The values; empty when there are none.
	 */
	Collection<Object> getScopedDataByAnnotation(ContentNode root, AttributeAnnotationType scopeType, Object scopeValue,
	                                             AttributeAnnotationType type);

	/**
	 * Reads content into a tree of nodes.
	 *
	 * @param content The content, an XML document.
	 * @return The root node, with the parse information.
	 * @throws IllegalArgumentException If the content is not well-formed XML.
	 */
	NodeResult toNode(String content);

	/**
	 * Validates every node of a tree: its attributes, its content as a whole and its children.
	 *
	 * @param root The root of the tree.
	 * @return The faults by the node they were found on, in document order; only nodes with
	 * faults are present.
	 */
	Map<ValidationSource, Collection<NodeFault>> validateTree(ContentNode root);

	/**
	 * The result of {@link ContentModelService#toNode}: the root node and the parse information.
	 */
	final class NodeResult
	{
		/**
		 * Null when the root element names no node type. validateTree and the annotation lookups
		 * in ContentModelServiceImpl reject a null root, so check this first.
		 */
		private final ContentNode node;
		/**
		 * Parse faults are kept even when the root is not null, so a non-null root does not mean
		 * the content was read without faults.
		 */
		private final NodeParseInformation parseInformation;

		/**
		 * Constructs a <code>NodeResult</code>.
		 *
		 * @param node             The root node; <code>null</code> when the root element names no
		 *                         node type.
		 * @param parseInformation The parse information.
		 */
		public NodeResult(final ContentNode node, final NodeParseInformation parseInformation)
		{
			// Neither argument is checked; a null root is a normal result for an unknown root
			// element.
			this.node = node;
			this.parseInformation = parseInformation;
		}

		/**
		 * Gets the root node.
		 *
		 * @return The root node; <code>null</code> when the root element names no node type.
		 */
		public ContentNode getNode()
		{
			return this.node;
		}

		/**
		 * Gets the parse information.
		 *
		 * @return The parse information.
		 */
		public NodeParseInformation getParseInformation()
		{
			return this.parseInformation;
		}
	}
}
