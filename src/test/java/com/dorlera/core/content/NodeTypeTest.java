/*
 * Checks that NodeType.Util.validateNodeType accepts the real drag-and-drop node type and throws
 * IllegalArgumentException for two enum node types, one whose constants share an id and one whose
 * names differ only in case. The Stub interface gives every other NodeType method a default, so
 * each test enum only has to supply getID and getName, the two values under test.
 */
package com.dorlera.core.content;

import static org.junit.Assert.fail;

import com.dorlera.core.content.validation.NodeValidator;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropNodeType;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

/**
 * NodeType.Util.validateNodeType, which DragDropNodeType's static block runs.
 */
public class NodeTypeTest
{
	@Test
	public void validateNodeTypeRefusesSharedIdOrName()
	{
		// The real type is validated first, so a refusal below cannot come from the validator
		// rejecting every type.
		NodeType.Util.validateNodeType(DragDropNodeType.class);
		for (final Class<? extends NodeType> type : Arrays.asList(SameId.class, SameName.class))
		{
			try
			{
				NodeType.Util.validateNodeType(type);
				// fail throws an AssertionError rather than an IllegalArgumentException, so the
				// catch below cannot swallow a wrongly accepted type.
				fail(type.getSimpleName() + " accepted");
			}
			catch (final IllegalArgumentException expected)
			{
				// refused
			}
		}
	}

	/** Answers everything but the id and the name. */
	private interface Stub extends NodeType
	{
		/**
		 * These null and false answers are never inspected by the test; they only let the enums
		 * implement NodeType.
		 */
		default Collection<NodeFault> acceptAttribute(ContentNode n, AttributeKey k, Object v) { return null; }
		default Collection<NodeFault> acceptChild(ContentNode p, ContentNode c) { return null; }
		default Collection<NodeFault> acceptContent(ContentNode n) { return null; }
		default Class<? extends AttributeKey> getKeyType() { return null; }
		default String getLabel() { return null; }
		default Collection<NodeType> getPermittedChildren() { return null; }
		default Collection<NodeValidator.ValidationDescription> getValidationDescriptions() { return null; }
		default Collection<?> getValueRestrictions(AttributeKey k) { return null; }
		default boolean isAttributeAllowed(AttributeKey k) { return false; }
		default boolean isChildAllowed(ContentNode p, ContentNode c) { return false; }
	}

	private enum SameId implements Stub
	{
		ONE, TWO;
		/**
		 * Both ONE and TWO report id 7, so the ids collide while the names stay distinct.
		 */
		public int getID() { return 7; }
		public String getName() { return name(); }
	}

	/** The names differ only in case, which content ignores. */
	private enum SameName implements Stub
	{
		a, A;
		/**
		 * Ordinals give ids 0 and 1, so only the names collide, and only when case is ignored.
		 */
		public int getID() { return ordinal(); }
		public String getName() { return name(); }
	}
}
