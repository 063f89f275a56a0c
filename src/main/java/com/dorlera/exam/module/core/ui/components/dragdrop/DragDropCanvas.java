package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.util.Validator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The canvas of a drag and drop item. It holds the labels, targets, tokens and token sources of the
 * item, and a <code>DragLayer</code> above them all through which tokens are dragged.
 * <p/>
 * The canvas has no bounds of its own in the content model: it sizes itself to the extents of its
 * children.
 */
public final class DragDropCanvas extends TokenSource implements CanvasContainer {

    private final DragLayer dragLayer;
    /**
     * Every visual component of the item, at all nesting levels, as built by the factory.
     */
    private List<VisualComponent> visualComponents = Collections.emptyList();

    /**
     * Default Constructor.
     */
    public DragDropCanvas() {
        super();
        setName("DragDropCanvas");
        dragLayer = new DragLayer();
        // The drag layer is added under the DRAG_LAYER constraint so that it lies above the
        // labels, targets, tokens and token sources.
        add(dragLayer, DRAG_LAYER);
    }

    /**
     * The canvas itself is not scaled: its size follows its children in
     * {@link #calcPreferredSize()}.
     * 
     * @see VisualComponent#applyRuntimeConfiguration()
     */
    @Override
    protected void applyRuntimeConfiguration() {
        // Nothing to apply before the children are rescaled.
    }

    /**
     * @see VisualComponent#buildComponentFromContentModel()
     */
    @Override
    public void buildComponentFromContentModel() {

        // Only the colour is applied here. The background image waits for calcPreferredSize,
        // because it is cropped to the size that follows from the children.
        applyBackgroundColor();

        setShiftingEnabled((Boolean) getContentNode().getAttribute(DragDropAttributeKey.SHIFTING_ENABLED));
        // Set here, before any child is added, because each token source copies it from its parent.
        setSingleUseTokens((Boolean) getContentNode().getAttribute(DragDropAttributeKey.SINGLE_USE_TOKENS));
    }

    /**
     * Sizes the canvas to the extents of its children and then applies the background image, which
     * is cropped to that size.
     */
    @Override
    public void calcPreferredSize() {

        // The insets are added to the children's extents. Children reaching 400x300 in a canvas
        // with 5-pixel insets give a 410x310 canvas.
        Dimension d = calcMaxExtents();
        Insets insets = getInsets();
        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;

        setPreferredSize(d);
        // The size is set directly as well as preferred, so it already holds for the background
        // image applied next, before any layout pass.
        setSize(d);

        applyBackgroundImage();

        revalidate();
        repaint();
    }

    /**
     * Lays out the component pane and the drag layer, which covers the whole canvas.
     */
    @Override
    public void doLayout() {
        super.doLayout();
        // The drag layer is set after the superclass layout, so it always spans the whole canvas
        // and covers every child.
        dragLayer.setBounds(0, 0, getWidth(), getHeight());
    }

    /**
     * @see TokenSource#getAllowedChildComponents()
     */
    @Override
    protected String getAllowedChildComponents() {
        return "labels, targets, tokens and token sources";
    }

    /**
     * Returns the targets of the item, at all nesting levels.
     * 
     * @return targets.
     */
    public List<Target> getTargets() {
        return getVisualComponents(Target.class);
    }

    /**
     * Returns the tokens of the item, at all nesting levels.
     * 
     * @return tokens.
     */
    public List<Token> getTokens() {
        return getVisualComponents(Token.class);
    }

    /**
     * Returns the token sources of the item, not counting the canvas itself.
     * 
     * @return token sources.
     */
    public List<TokenSource> getTokenSources() {
        return getVisualComponents(TokenSource.class);
    }

    /**
     * Components are matched by runtime type, and each call returns a new list; changing the
     * result leaves the stored list untouched.
     */
    private <T extends VisualComponent> List<T> getVisualComponents(final Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (VisualComponent component : visualComponents) {
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
        }
        return result;
    }

    /**
     * @see TokenSource#isAllowedChildComponent(Component)
     */
    @Override
    protected boolean isAllowedChildComponent(final Component comp) {
        // Targets and tokens are labels too.
        return comp instanceof Label || comp instanceof TokenSource;
    }

    /**
     * Enables or disables dragging.
     * 
     * @param enabled true to allow input, false to disable.
     */
    public void setInputEnabled(final boolean enabled) {
        dragLayer.setInputEnabled(enabled);
    }

    /**
     * Applies the runtime configuration to the canvas and to every visual component, then resizes
     * the canvas.
     * 
     * @see TokenSource#setRuntimeConfiguration(RuntimeConfiguration)
     */
    @Override
    public void setRuntimeConfiguration(final RuntimeConfiguration runtimeConfiguration) {

        // The first call, during initialize, only stores the configuration.
        boolean shouldApply = (getRuntimeConfiguration() != null);

        // Rescales and places the tokens held directly by the canvas.
        super.setRuntimeConfiguration(runtimeConfiguration);

        // The children are rescaled only after super has placed the canvas's own tokens.
        // calcPreferredSize runs last, because it needs every child at its new size.
        if (shouldApply) {
            for (VisualComponent component : visualComponents) {
                // Tokens are rescaled and placed by the token source or target that holds them;
                // rescaling them here would move them back to their original bounds.
                if (!(component instanceof Token)) {
                    component.setRuntimeConfiguration(runtimeConfiguration);
                }
            }
            calcPreferredSize();
        }
    }

    /**
     * Sets the visual components of the item, at all nesting levels; the list is kept, not copied.
     * 
     * @param visualComponents visual components.
     */
    public void setVisualComponents(final List<VisualComponent> visualComponents) {
        Validator.notNull("visualComponents", visualComponents);
        // Because the list is kept and not copied, components the factory adds to it later are
        // still found by getTargets, getTokens and getTokenSources.
        this.visualComponents = visualComponents;
    }
}
