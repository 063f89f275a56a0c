package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.util.Validator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A token source permits <code>Token</code>s to be picked up and dropped on it.
 */
public class TokenSource extends VisualComponent implements TokenHolder {

    /**
     * Tracks where tokens sit; this class keeps the component tree in step with it.
     */
    private final TokenPositionManager manager; // Manages token positions.
    private CompletelyViewedObserver observer;
    /**
     * Idents of tokens added at build time; only these may be dropped back onto this source.
     */
    private List<String> originalTokens; // Tokens originally contained in source.

    /**
     * Default Constructor.
     */
    public TokenSource() {
        super();
        setName("TokenSource");
        manager = new TokenPositionManager();
        originalTokens = new ArrayList<String>();
    }

    /**
     * Adds a child visual component to the token source.
     * 
     * @param component component.
     */
    public void addVisualComponent(final VisualComponent component) {

        Validator.notNull("component", component);

        if (!isAllowedChildComponent(component)) {
            throw new IllegalArgumentException("Only " + getAllowedChildComponents() + " can be added to a " + getClass().getName() + '.');
        }

        // Adds to the inner pane (the scroll pane's view when scrolling), layered by the token's
        // z-order.
        getComponentPane().add(component, Integer.valueOf(component.getZOrder()));

        if (component instanceof Token) {

            Token token = (Token) component;
            // The source is both the current holder and the home source, which canAcceptToken and
            // dropToken depend on.
            token.setTokenHolder(this);
            token.setOriginalTokenSource(this);

            originalTokens.add(token.getIdent());

            manager.addToken(token);
        }
    }

    /**
     * @see VisualComponent#applyRuntimeConfiguration()
     */
    @Override
    protected void applyRuntimeConfiguration() {
        applyBorder();
        // Rescales this component from its unscaled bounds; token positions are rescaled
        // separately by the manager.
        scaleBounds();
        applyBackgroundImage();
    }

    /**
     * @see VisualComponent#buildComponentFromContentModel()
     */
    @Override
    public void buildComponentFromContentModel() {

        applyBorder();
        applyBounds();
        applyBackgroundColor();
        applyBackgroundImage();
        applyZOrder();

        // Cast to Boolean and auto-unboxed, so the content node must supply this attribute or a
        // null unboxing fails.
        setShiftingEnabled((Boolean) getContentNode().getAttribute(DragDropAttributeKey.SHIFTING_ENABLED));
    }

    /**
     * Returns the maximum extents of the objects within the component pane.
     * 
     * @return maximum extents.
     */
    protected Dimension calcMaxExtents() {

        Dimension d = new Dimension();
        Container componentPane = getComponentPane();

        // Extent is the furthest right and bottom edge of any child, measured from the pane
        // origin.
        for (Component c : componentPane.getComponents()) {
            d.width = Math.max(d.width, c.getX() + c.getWidth());
            d.height = Math.max(d.height, c.getY() + c.getHeight());
        }

        return d;
    }

    /**
     * Calculates the preferred size for the token source, based on the contained tokens.
     */
    public void calcPreferredSize() {

        Container componentPane = getComponentPane();
        Dimension d = calcMaxExtents();
        Rectangle bounds = getBounds();

        // Scrolling is only added when contents overflow; otherwise observer stays null and the
        // source counts as fully viewed.
        if (bounds.width < d.width || bounds.height < d.height) {

            JScrollPane scrollPane = new JScrollPane(componentPane);

            // Replaces the plain pane with a scroll pane wrapping it; getComponentPane then
            // unwraps it back to the original pane.
            setComponentPane(scrollPane);

            // The preferred size tells the viewport how large the scrollable view is.
            componentPane.setPreferredSize(d);

            scrollPane.getViewport().setOpaque(false);

            scrollPane.getVerticalScrollBar().setUnitIncrement(10);
            scrollPane.getVerticalScrollBar().setBlockIncrement(50);
            scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
            scrollPane.getHorizontalScrollBar().setBlockIncrement(50);

            observer = new CompletelyViewedObserver(scrollPane);

            // Deferred so the reset runs after layout, which could otherwise leave the view
            // scrolled.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scrollPane.getViewport().setViewPosition(new Point(0, 0));
                }
            });
        }
    }

    /**
     * @see TokenHolder#canAcceptToken(Token)
     */
    @Override
    public boolean canAcceptToken(final Token dropToken) {
        Validator.notNull("dropToken", dropToken);
        // Only tokens that started on this source can be dropped on it.
        return originalTokens.contains(dropToken.getIdent());
    }

    /**
     * @see TokenHolder#dropToken(Token)
     */
    @Override
    public void dropToken(final Token dropToken) {

        Validator.notNull("token", dropToken);

        if (!canAcceptToken(dropToken)) {
            throw new IllegalStateException(String.format("Token '%s' was dropped on token source '%s' but wasn't accepted.",
                dropToken.getIdent(), this));
        }

        // Reusable tokens never leave their position, so a repeat drop is silently absorbed; in
        // single-use mode it means the token is in two places.
        if (manager.isTokenPresent(dropToken)) {
            if (!manager.isSingleUseTokens()) {
                // Token already present - so ignore it.
            } else {
                throw new IllegalStateException(String.format("Token ident '%s' was dropped on token source '%s' although it was already present.",
                    dropToken.getIdent(), this));
            }
        } else {
            // The manager places the token before it is added to the pane, so it is already
            // located at its slot.
            manager.returnTokenToPosition(dropToken);

            // In reusable mode the dropped instance is not shown, since the original never left.
            if (manager.isSingleUseTokens()) {
                getComponentPane().add(dropToken, Integer.valueOf(dropToken.getZOrder()));
            }
            dropToken.setTokenHolder(this);
        }
    }

    /**
     * Returns description of allowed child components types.
     * 
     * @return description of allowed child component types.
     */
    protected String getAllowedChildComponents() {
        return "tokens";
    }

    /**
     * Returns the token that exists at the specified position.
     * 
     * @param point point.
     * @return token.
     */
    @Override
    public Token findTokenAt(final Point point) {

        // Transform the point by inverse insets.

        Point p = new Point(point);
        Insets b = getInsets();
        // Removes the border so the point is relative to the component pane's origin.
        p.x -= b.left;
        p.y -= b.top;

        // If a scroll pane (for scrolling support), alter the point such that it is relative
        // to the view bounds (i.e. the viewport).

        JComponent cp = super.getComponentPane();

        if (cp instanceof JScrollPane) {

            JScrollPane scrollPane = (JScrollPane) cp;
            JViewport viewport = scrollPane.getViewport();
            Point viewPosition = viewport.getViewPosition();

            // Converts from viewport coordinates to view coordinates by adding the scroll offset.
            p.x += viewPosition.x;
            p.y += viewPosition.y;

            Rectangle visibleArea = new Rectangle(viewPosition.x, viewPosition.y, viewport.getWidth(), viewport.getHeight());
            // Points scrolled out of sight cannot hit a token.
            if (!visibleArea.contains(p)) {
                return null;
            }
        }

        return manager.findTokenAt(p);
    }

    /**
     * @see com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponent#getComponentPane()
     */
    @Override
    public JComponent getComponentPane() {

        // Uses the raw pane from the superclass to detect the scroll-pane wrapper.
        JComponent cp = super.getComponentPane();

        if (cp instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) cp;
            JViewport viewport = scrollPane.getViewport();
            Component view = viewport.getView();
            // The scroll pane is expected to always wrap a JComponent, as set up by
            // calcPreferredSize.
            if (view == null || !(view instanceof JComponent)) {
                throw new IllegalStateException("Unexpected value for view.");
            }
            cp = (JComponent) view;
        }

        return cp;
    }

    /**
     * Returns whether a component is allowed to be added to the token source.
     * 
     * @param comp component.
     * @return true, if component is allowed.
     */
    protected boolean isAllowedChildComponent(final Component comp) {
        return comp instanceof Token;
    }

    /**
     * Returns the 'singleUseTokens' property.
     * 
     * @return 'singleUseTokens' property.
     */
    public boolean isSingleUseTokens() {
        return manager.isSingleUseTokens();
    }

    /**
     * Returns whether the token source has been viewed completely; always true if not scrollable.
     * 
     * @return true, if viewed completely.
     */
    public boolean isViewedCompletely() {
        // No observer means no scroll pane was created, so everything is visible.
        return observer == null || observer.isViewedCompletely();
    }

    /**
     * @see TokenHolder#pickupToken(Token)
     */
    @Override
    public Token pickupToken(final Token tokenToPickup) {

        Token resultToken = manager.pickupToken(tokenToPickup);

        if (manager.isSingleUseTokens()) {
            // Single-use pickups leave the pane; reusable pickups keep the original on screen.
            getComponentPane().remove(resultToken);
        }

        return resultToken;
    }

    /**
     * @see com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponent#setRuntimeConfiguration(RuntimeConfiguration)
     */
    @Override
    public void setRuntimeConfiguration(final RuntimeConfiguration runtimeConfiguration) {

        // The superclass rescales this component; the manager then rescales slots and the tokens
        // in them.
        super.setRuntimeConfiguration(runtimeConfiguration);

        manager.setRuntimeConfiguration(runtimeConfiguration);

        // A scrolling source's view follows the rescaled tokens, so each can still be scrolled to.
        if (observer != null) {
            getComponentPane().setPreferredSize(calcMaxExtents());
        }
    }

    /**
     * Sets the 'shiftingEnabled' property.
     * 
     * @param shiftingEnabled shiftingEnabled property.
     */
    public void setShiftingEnabled(final boolean shiftingEnabled) {
        manager.setShiftingEnabled(shiftingEnabled);
    }

    /**
     * Sets the 'singleUseTokens' property.
     * 
     * @param singleUseTokens 'singleUseTokens' property.
     */
    public void setSingleUseTokens(final boolean singleUseTokens) {
        manager.setSingleUseTokens(singleUseTokens);
    }

    /**
     * @see com.dorlera.exam.module.core.ui.components.dragdrop.TokenHolder#shiftTokens()
     */
    @Override
    public void shiftTokens() {
        manager.shiftTokens();
    }

    @Override
    public String toString() {
        Rectangle bounds = getBounds();
        return super.toString() + "[x=" + bounds.x + ", y=" + bounds.y + ", w=" + bounds.width + ", h=" + bounds.height + "]";
    }
}
