package com.dorlera.core.content.serialize;

import com.dorlera.core.content.NodeType;

import java.util.Map;

/**
 * The settings that a Spring beans file gives a {@link ContentModelServiceImpl}: the node type
 * enum, and which attributes carry which annotation. An annotation key is
 * <code>nodeTypeName.attributeName</code> for one node type, or <code>attributeName</code> for
 * every node type.
 */
public class ContentModelConfiguration
{
	/**
	 * Both fields stay null until set. ContentModelServiceImpl rejects a null one and copies the
	 * annotation map, so later changes to this map do not reach it.
	 */
	private Map<String, AttributeAnnotationType> annotations;
	/**
	 * The service reads this through getEnumConstants, so it is expected to be an enum class.
	 */
	private Class<? extends NodeType> nodeTypeClass;

	/**
	 * Gets the annotations by attribute.
	 *
	 * @return The annotations, keyed by <code>nodeTypeName.attributeName</code> or
	 * <code>attributeName</code>.
	 */
	public Map<String, AttributeAnnotationType> getAnnotations()
	{
		return this.annotations;
	}

	/**
	 * Gets the node type enum.
	 *
	 * @return The node type class.
	 */
	public Class<? extends NodeType> getNodeTypeClass()
	{
		return this.nodeTypeClass;
	}

	/**
	 * Sets the annotations by attribute.
	 *
	 * @param annotations The annotations, keyed by <code>nodeTypeName.attributeName</code> or
	 *                    <code>attributeName</code>.
	 */
	public void setAnnotations(final Map<String, AttributeAnnotationType> annotations)
	{
		this.annotations = annotations;
	}

	/**
	 * Sets the node type enum.
	 *
	 * @param nodeTypeClass The node type class.
	 */
	public void setNodeTypeClass(final Class<? extends NodeType> nodeTypeClass)
	{
		this.nodeTypeClass = nodeTypeClass;
	}
}
