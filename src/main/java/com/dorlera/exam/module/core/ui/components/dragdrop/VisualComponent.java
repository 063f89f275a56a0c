package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.core.content.ContentNode;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.exam.module.services.ResourceLocator;
import com.dorlera.util.Validator;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Drag and drop visual component. Drag and Drop components all derive from this class.
 */
public abstract class VisualComponent extends JLayeredPane {

    /**
     * Background image sits beneath components; drop layer is highest.
     */
    public static final Integer BACKGROUND_LAYER = DEFAULT_LAYER;
    public static final Integer COMPONENT_LAYER = 1;
    public static final Integer DROP_LAYER = 2;

    private Image backgroundImage;
    private JLabel backgroundLabel;
    private JComponent componentPane;
    private ContentNode contentNode;
    private Rectangle originalBounds;
    private ResourceLocator resourceLocator;
    private RuntimeConfiguration runtimeConfiguration;
    private int zOrder;

    /**
     * Protected constructor.
     */
    protected VisualComponent() {
        super();
        setOpaque(false);
    }

    /**
     * Applies the background colour from the content model, where specified. If not specified, the
     * component is not opaque.
     */
    protected void applyBackgroundColor() {
        Color bgColor = (Color) contentNode.getAttribute(DragDropAttributeKey.BACKGROUND_COLOR);
        setBackground(bgColor);
        // No colour means transparent, so parents show through.
        setOpaque(bgColor != null);
    }

    /**
     * Applies the background image from the content model, where specified.
     */
    protected void applyBackgroundImage() {

        String imgIdent = (String) contentNode.getAttribute(DragDropAttributeKey.BACKGROUND_IMAGE_IDENT);

        if (imgIdent != null) {

            File file = resourceLocator.findFile(imgIdent);

            // A missing file gives a null icon, which is reported as an error.
            ImageIcon icon = (file != null ? new ImageIcon(file.getPath()) : null);

            if (icon == null) {
                throw new RuntimeException(String.format("Unable to locate image resource '%s'.", imgIdent));
            }

            // Scales the image with the current runtime configuration before display.
            icon = runtimeConfiguration.scaleImageIcon(icon);

            setBackgroundImage(icon.getImage());
        }
    }

    /**
     * Applies the border from the content model, where specified.
     */
    protected void applyBorder() {

        ContentNode node = (ContentNode) contentNode.getAttribute(DragDropAttributeKey.BORDER);
        if (node != null) {

            // Each side is scaled; a side the node leaves out takes the key's default width of 1.
            int top = runtimeConfiguration.scale((Integer) node.getAttribute(DragDropAttributeKey.BORDER_TOP));
            int left = runtimeConfiguration.scale((Integer) node.getAttribute(DragDropAttributeKey.BORDER_LEFT));
            int bottom = runtimeConfiguration.scale((Integer) node.getAttribute(DragDropAttributeKey.BORDER_BOTTOM));
            int right = runtimeConfiguration.scale((Integer) node.getAttribute(DragDropAttributeKey.BORDER_RIGHT));
            // Only a colour set on this node itself counts; otherwise the configuration's border
            // colour is used.
            Color color = (Color) node.getLocalAttribute(DragDropAttributeKey.BORDER_COLOR);

            if (color == null) {
                color = runtimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.BORDER);
            }

            setBorder(BorderFactory.createMatteBorder(top, left, bottom, right, color));
        }
    }

    /**
     * Applies the origin and size, from the content model. The size and location must be specified
     * at 100% scale.
     * <p/>
     * Sets the original bounds and then scales the bounds to match the required device dimensions,
     * with respect to the scaling factor specified in the runtime configuration.
     */
    protected void applyBounds() {

        Integer x = (Integer) contentNode.getAttribute(DragDropAttributeKey.X);
        Integer y = (Integer) contentNode.getAttribute(DragDropAttributeKey.Y);
        Integer width = (Integer) contentNode.getAttribute(DragDropAttributeKey.WIDTH);
        Integer height = (Integer) contentNode.getAttribute(DragDropAttributeKey.HEIGHT);

        // Kept at 100% scale so every rescale starts from these values.
        originalBounds = new Rectangle(x, y, width, height);

        scaleBounds();
    }

    /**
     * Applies the runtime configuration.
     */
    protected abstract void applyRuntimeConfiguration();

    /**
     * Applies the z-order to the component from the content model.
     */
    protected void applyZOrder() {
        setZOrder((Integer) contentNode.getAttribute(DragDropAttributeKey.Z_ORDER));
    }

    /**
     * Builds the component based on the contents of the content model.
     */
    public abstract void buildComponentFromContentModel();

    /**
     * Lays out the component pane and background label within the inner area (inside the border).
     */
    @Override
    public void doLayout() {

        super.doLayout();

        Rectangle bounds = SwingUtilities.calculateInnerArea(this, null);

        if (componentPane != null) {
            componentPane.setBounds(bounds);
        }

        if (backgroundLabel != null) {
            // Crops the label to the inner area so the image never paints over the border.
            int width = Math.min(backgroundImage.getWidth(null), bounds.width);
            int height = Math.min(backgroundImage.getHeight(null), bounds.height);
            backgroundLabel.setBounds(bounds.x, bounds.y, width, height);
        }
    }

    public JComponent getComponentPane() {
        if (componentPane == null) {
            // Created lazily so subclasses can substitute their own container through
            // getDefaultContainer.
            setComponentPane(getDefaultContainer());
        }
        return componentPane;
    }

    /**
     * Returns the 'contentNode' attribute value.
     * 
     * @return 'contentNode' attribute value.
     */
    public ContentNode getContentNode() {
        return contentNode;
    }

    protected JComponent getDefaultContainer() {
        return new JLayeredPane();
    }

    /**
     * Returns the original bounds. The bounds are at 100% scale.
     * 
     * @return original bounds.
     */
    public Rectangle getOriginalBounds() {
        return originalBounds;
    }

    /**
     * Returns the resource locator.
     * 
     * @return resourceLocator resource locator.
     */
    public ResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * Returns the runtime configuration.
     * 
     * @return runtimeConfiguration runtime configuration.
     */
    public RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    /**
     * Returns the z-order of the component.
     * 
     * @return z-order.
     */
    public int getZOrder() {
        return zOrder;
    }

    /**
     * Sets the content model and dependencies required to render the component. Once initialised,
     * the component is built from the content model.
     * 
     * @param contentNode content model.
     * @param runtimeConfiguration runtime configuration.
     * @param resourceLocator resource locator.
     */
    public void initialize(final ContentNode contentNode, final RuntimeConfiguration runtimeConfiguration, final ResourceLocator resourceLocator) {

        setContentNode(contentNode);
        setRuntimeConfiguration(runtimeConfiguration);
        setResourceLocator(resourceLocator);

        buildComponentFromContentModel();
    }

    /**
     * Requires originalBounds set by applyBounds; each call derives bounds afresh from the
     * unscaled values.
     */
    public void scaleBounds() {
        setBounds(runtimeConfiguration.scale(originalBounds.x), runtimeConfiguration.scale(originalBounds.y),
            runtimeConfiguration.scale(originalBounds.width), runtimeConfiguration.scale(originalBounds.height));
    }

    /**
     * Sets the background image.
     * 
     * @param image image.
     */
    public void setBackgroundImage(final Image image) {

        // Replacing an image removes the previous label first, so at most one background label
        // exists.
        if (backgroundImage != null) {
            remove(backgroundLabel);
            backgroundLabel = null;
            backgroundImage = null;
        }

        if (image != null) {

            // Measured from current bounds and border, so it must run after bounds are set.
            Rectangle bounds = SwingUtilities.calculateInnerArea(this, null);

            // Ensure the image (which could occupy to the full client area) does not clip any
            // surrounding border.

            int width = Math.min(image.getWidth(null), bounds.width);
            int height = Math.min(image.getHeight(null), bounds.height);

            // Crops from the top-left corner down to the inner-area size.
            backgroundImage = createImage(new FilteredImageSource(image.getSource(), new CropImageFilter(0, 0, width, height)));
            backgroundLabel = new JLabel();
            backgroundLabel.setIcon(new ImageIcon(backgroundImage));
            backgroundLabel.setOpaque(false);
            add(backgroundLabel, BACKGROUND_LAYER);
        }
    }

    protected void setComponentPane(final JComponent componentPane) {

        Validator.notNull("componentPane", componentPane);

        this.componentPane = componentPane;
        this.componentPane.setOpaque(false);
        this.componentPane.setName("ComponentPane");

        // Each call adds another pane to the component layer; the field points only at the latest.
        add(this.componentPane, COMPONENT_LAYER);
    }

    /**
     * Sets the node that defines the visual component.
     * 
     * @param contentNode node.
     */
    public void setContentNode(final ContentNode contentNode) {

        Validator.notNull("contentNode", contentNode);

        this.contentNode = contentNode;
    }

    /**
     * Sets the resource locator.
     * 
     * @param resourceLocator resource locator.
     */
    public void setResourceLocator(final ResourceLocator resourceLocator) {

        Validator.notNull("resourceLocator", resourceLocator);

        this.resourceLocator = resourceLocator;
    }

    /**
     * Sets the runtime configuration to the specified value.
     * 
     * @param runtimeConfiguration runtime configuration.
     */
    public void setRuntimeConfiguration(final RuntimeConfiguration runtimeConfiguration) {

        Validator.notNull("runtimeConfiguration", runtimeConfiguration);

        // The first call only stores the configuration, since the component is built afterwards;
        // later calls reapply it.
        boolean shouldApply = (this.runtimeConfiguration != null);

        this.runtimeConfiguration = runtimeConfiguration;

        if (shouldApply) {

            ComponentOrientation orientation = (runtimeConfiguration.isLTRText() ? ComponentOrientation.LEFT_TO_RIGHT : ComponentOrientation.RIGHT_TO_LEFT);

            setComponentOrientation(orientation);

            applyRuntimeConfiguration();
        }
    }

    /**
     * Sets the z-order of the visual component.
     * 
     * @param zOrder z-order.
     */
    public void setZOrder(final Integer zOrder) {
        // Null means the content gave no z-order; it becomes layer 0.
        this.zOrder = (zOrder == null ? 0 : zOrder);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
    }
}
