/*
 * Builds the on-screen drag-and-drop components from a content tree. makeCanvas initializes a
 * canvas from the root node and walks its COMPONENTS array, handing each child node to a per-type
 * factory chosen by its DragDropNodeType. The token source factory calls back into addComponents
 * for its own children, so the tree is built depth first. Every component is added to its
 * container and also appended to one flat list, which is handed to the canvas before the canvas
 * sizes itself.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.core.content.ContentNode;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropNodeType;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.ResponseCommunicator;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.services.ResourceLocator;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A factory utility object that is used to convert a {@link ContentNode} structure into a corresponding
 * set of {@link VisualComponent} objects.
 */
public final class VisualComponentFactory
{

	private final LoggingService logger;

	private final ResourceLocator resourceLocator;

	private final ResponseCommunicator responseCommunicator;

	private final RuntimeConfiguration runtimeConfiguration;

	/**
	 * Holds one builder each for LABEL, TARGET, TOKEN and TOKEN_SOURCE; this map is filled once in
	 * the constructor and only read afterwards.
	 */
	private final Map<DragDropNodeType, ComponentFactory> typeFactories;

	/**
	 * Flat list of every component this factory has built, across all nesting levels and all
	 * makeCanvas calls; nothing here clears it.
	 */
	private final List<VisualComponent> visualComponents;

	public VisualComponentFactory(final RuntimeConfiguration runtimeConfiguration, final ResourceLocator resourceLocator,
	                              final ResponseCommunicator responseCommunicator, final LoggingService logger)
	{
		Validator.notNull("runtimeConfiguration", runtimeConfiguration);
		Validator.notNull("resourceLocator", resourceLocator);
		Validator.notNull("responseCommunicator", responseCommunicator);
		Validator.notNull("logger", logger);
		this.runtimeConfiguration = runtimeConfiguration;
		this.resourceLocator = resourceLocator;
		this.responseCommunicator = responseCommunicator;
		this.logger = logger;
		this.visualComponents = new ArrayList<>();
		this.typeFactories = new EnumMap<>(DragDropNodeType.class);
		this.typeFactories.put(DragDropNodeType.LABEL, new LabelFactory());
		this.typeFactories.put(DragDropNodeType.TARGET, new TargetFactory());
		this.typeFactories.put(DragDropNodeType.TOKEN, new TokenFactory());
		this.typeFactories.put(DragDropNodeType.TOKEN_SOURCE, new TokenSourceFactory());
	}

	/**
	 * Adds a component generated from each of the given <var>nodes</var> to the <var>parent</var>.
	 *
	 * @param parent The parent component to receive the generated components.
	 * @param nodes  The nodes used to generate the components; may be <code>null</code>.
	 */
	private void addComponents(final TokenSource parent, final ContentNode[] nodes)
	{
		Validator.notNull("parent", parent);
		// A null array, as when a node has no COMPONENTS attribute, adds nothing; an empty array
		// adds nothing through the loop.
		if (nodes == null)
		{
			return;
		}
		for (final ContentNode node : nodes)
		{
			// The cast assumes each child uses a DragDropNodeType; a node of another NodeType
			// fails here with a ClassCastException.
			final DragDropNodeType type = (DragDropNodeType) node.getType();
			this.logger.debug(String.format("Adding component id '%d' of type '%s'.", node.getId(), type));
			final ComponentFactory componentFactory = this.typeFactories.get(type);
			// CANVAS, FOUR_SIDE_BORDER and TOKEN_RESTRICTION have no builder, so one of them
			// listed as a component stops the build; components added before it stay in the parent
			// and in the list.
			if (componentFactory == null)
			{
				throw new IllegalStateException(String.format("Unexpected node type [%s].", type));
			}
			final VisualComponent newComponent = componentFactory.makeVisualComponent(parent, node);
			this.logger.debug(String.format("component.getPreferredSize() = %s", newComponent.getPreferredSize()));
			parent.addVisualComponent(newComponent);
			// Appended only after the builder returns, so a token source's children come before
			// it: a canvas holding label L, then token source S with tokens T1 and T2, yields the
			// list L, T1, T2, S.
			this.visualComponents.add(newComponent);
		}
	}

	public CanvasContainer makeCanvas(final ContentNode node)
	{
		Validator.notNull("node", node);
		final DragDropCanvas dragDropCanvas = new DragDropCanvas();
		// The canvas is initialized before any child is added; its COMPONENTS value may be null,
		// which addComponents treats as no children.
		dragDropCanvas.initialize(node, this.runtimeConfiguration, this.resourceLocator);
		this.addComponents(dragDropCanvas,
				(ContentNode[]) node.getAttribute(DragDropAttributeKey.COMPONENTS));
		// The canvas gets the whole flat list, not just its direct children, and computes its size
		// only once every component exists.
		dragDropCanvas.setVisualComponents(this.visualComponents);
		dragDropCanvas.calcPreferredSize();
		return dragDropCanvas;
	}

	/**
	 * Implementations are inner classes so they can read the enclosing factory's configuration,
	 * locator and communicator.
	 */
	private interface ComponentFactory
	{

		/**
		 * Gets a newly created {@link VisualComponent} based on the given <var>node</var> settings that will contain
		 * the given <var>parent</var> component.
		 *
		 * @param parent The component that will contain the newly generated component.
		 * @param node   The node used to create the new component.
		 * @return The newly created {@link VisualComponent} that should have <var>parent</var> as its parent component.
		 */
		VisualComponent makeVisualComponent(final TokenSource parent, final ContentNode node)
	;
	}

	private class LabelFactory implements ComponentFactory
	{

		@Override
		public VisualComponent makeVisualComponent(final TokenSource parent, final ContentNode node)
		{
			// The parent is checked but otherwise unused; addComponents attaches the label to it.
			Validator.notNull("parent", parent);
			Validator.notNull("node", node);

			final Label label = new Label();
			label.initialize(node, VisualComponentFactory.this.runtimeConfiguration,
					VisualComponentFactory.this.resourceLocator);

			return label;
		}
	}

	private class TargetFactory implements ComponentFactory
	{

		@Override
		public VisualComponent makeVisualComponent(final TokenSource parent, final ContentNode node)
		{
			Validator.notNull("parent", parent);
			Validator.notNull("node", node);

			final Target target = new Target();
			target.initialize(node, VisualComponentFactory.this.runtimeConfiguration,
					VisualComponentFactory.this.resourceLocator);
			// Only targets receive the response communicator; labels, tokens and token sources are
			// built without it.
			target.setResponseCommunicator(VisualComponentFactory.this.responseCommunicator);
			return target;
		}
	}

	private class TokenFactory implements ComponentFactory
	{

		@Override
		public VisualComponent makeVisualComponent(final TokenSource parent, final ContentNode node)
		{
			Validator.notNull("parent", parent);
			Validator.notNull("node", node);

			final Token token = new Token();
			token.initialize(node, VisualComponentFactory.this.runtimeConfiguration,
					VisualComponentFactory.this.resourceLocator);
			return token;
		}
	}

	private class TokenSourceFactory implements ComponentFactory
	{

		@Override
		public VisualComponent makeVisualComponent(final TokenSource parent, final ContentNode node)
		{
			Validator.notNull("node", node);
			Validator.notNull("parent", parent);
			final TokenSource tokenSource = new TokenSource();
			tokenSource.initialize(node, VisualComponentFactory.this.runtimeConfiguration,
					VisualComponentFactory.this.resourceLocator);
			// The single-use flag comes from the container, not this node, and is set before the
			// recursion so a token source nested inside reads the copied value.
			tokenSource.setSingleUseTokens(parent.isSingleUseTokens());
			VisualComponentFactory.this.addComponents(tokenSource,
					(ContentNode[]) node.getAttribute(DragDropAttributeKey.COMPONENTS));
			// Sized after its children are added; addComponents then logs this size when the token
			// source comes back to it.
			tokenSource.calcPreferredSize();
			return tokenSource;
		}
	}
}
