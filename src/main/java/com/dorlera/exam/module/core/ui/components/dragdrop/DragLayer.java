/*
 * Runs drag and drop of tokens as a transparent overlay above the component pane of its parent
 * VisualComponent. A left press finds the token under the pointer through getVisualComponentAt and
 * the holder's findTokenAt. It paints that token into a translucent image and takes it from its
 * holder. Moves and drags redraw the image under the pointer and set the cursor and highlighting.
 * On release the token is dropped on an accepting TokenHolder or sent back to its original source.
 * The fields token, tokenImage, tokenGrabPoint and location are set together on pickup and cleared
 * together by reset.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.exam.module.core.util.CursorUtil;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * 
 * Effectively serves as a glass pane and is responsible for facilitating drag-drop.
 */
public final class DragLayer extends JPanel {

	/**
	 * Draws the dragged image at 75% opacity over whatever lies beneath it.
	 */
	private static final Composite ALPHA_COMPOSITE = AlphaComposite.getInstance(
			AlphaComposite.SRC_OVER, 0.75f);

	/**
	 * Sentinel meaning no drag image is shown; updateLocation skips the second repaint when the
	 * new location equals it.
	 */
	private static final Point NO_LOCATION = new Point(-1, -1);

	/**
	 * Fetched lazily from the parent by getChildComponentPane; every hit test starts here.
	 */
	private Container componentPane;

	/**
	 * Last cursor applied, so setCursor is called only when the cursor changes.
	 */
	private Cursor cursor;

	private GraphicsConfiguration graphicsConfig;

	private Target highlightedTarget;

	private Token highlightedToken;

	/**
	 * Starts false, so contains returns false and the layer lets every mouse event through until
	 * setInputEnabled(true).
	 */
	private boolean inputEnabled;
	/**
	 * Pointer position in this layer's coordinates while dragging.
	 */
	private Point location = NO_LOCATION;

	private Token token;

	/**
	 * Press point in the token's own coordinates, so the grabbed spot stays under the pointer:
	 * grab (10,5) with pointer (100,50) draws the image at (90,45).
	 */
	private Point tokenGrabPoint;

	private Image tokenImage;

	public DragLayer() {
		// Null layout, and not opaque, so the panes beneath stay visible.
		super(null);
		setOpaque(false);
		DragDropMouseAdapter dragDropMouseAdapter = new DragDropMouseAdapter();
		addMouseListener(dragDropMouseAdapter);
		addMouseMotionListener(dragDropMouseAdapter);
	}

	/**
	 * Needs tokenImage to be null, which reset ensures between drags; the token paints itself at
	 * its own width and height into a translucent compatible image.
	 */
	private void buildTokenImage(Token imageToken) {
		if (tokenImage != null) {
			throw new IllegalStateException("Expected tokenImage to be null.");
		}
		if (graphicsConfig == null) {
			GraphicsEnvironment ge = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			graphicsConfig = gd.getDefaultConfiguration();
		}
		tokenImage = graphicsConfig.createCompatibleImage(
				imageToken.getWidth(), imageToken.getHeight(),
				Transparency.TRANSLUCENT);
		Graphics graphics = tokenImage.getGraphics();
		imageToken.paint(graphics);
		graphics.dispose();
	}

	/**
	 * Swing asks contains which component gets a mouse event, so returning false passes the event
	 * to what lies beneath. The walk moves into each child's coordinates and returns false if any
	 * JScrollBar is on the path. It stops when getComponentAt returns the component itself or
	 * null.
	 */
	@Override
	public boolean contains(int x, int y) {
		if (!inputEnabled) {
			return false;
		}
		// Let mouse events over scroll bars pass through to the underlying pane
		int localX = x;
		int localY = y;
		Component comp = getChildComponentPane().getComponentAt(localX, localY);
		Component newComp;
		while (comp != null) {
			localX -= comp.getX();
			localY -= comp.getY();
			if (comp instanceof JScrollBar) {
				return false;
			}
			newComp = comp.getComponentAt(localX, localY);
			if (comp.equals(newComp)) {
				break;
			}
			comp = newComp;
		}
		return super.contains(x, y);
	}

	/**
	 * Casts the parent to VisualComponent, so this layer only works inside one; the result is
	 * cached.
	 */
	private Container getChildComponentPane() {
		if (null == componentPane) {
			componentPane = ((VisualComponent) getParent()).getComponentPane();
		}
		return componentPane;
	}

	/**
	 * A token sitting in a Target counts as that target, so hovering over a placed token still
	 * highlights its target.
	 */
	private static Target getTargetFromComponent(Object component) {
		if (component instanceof Token) {
			TokenHolder tokenHolder = ((Token) component).getTokenHolder();
			if (tokenHolder instanceof Target) {
				component = tokenHolder;
			}
		}

		return (component instanceof Target) ? (Target) component : null;
	}

	private Token getTokenAt(Point point) {
		/*
		 * 1. Look under the mouse location 2. If the component under the
		 * mouse location is a TokenHolder, then ask it to tell us if it has a
		 * Token
		 */
		VisualComponent component = getVisualComponentAt(
				getChildComponentPane(), point);
		if (component instanceof TokenHolder) {
			Point p = SwingUtilities.convertPoint(getChildComponentPane(),
					point, component);
			component = ((TokenHolder) component).findTokenAt(p);
		}

		return (component != null) && (component instanceof Token) ? (Token) component
				: null;
	}

	/**
	 * Descends from parent to the first VisualComponent under the point, moving the point into
	 * each child's coordinates and adding viewport scroll offsets at each level. The first pass
	 * always descends, so the parent itself is never returned even when it is a VisualComponent.
	 * Returns null when the walk bottoms out at a non-visual component.
	 */
	private static VisualComponent getVisualComponentAt(Component parent,
			Point point) {
		Component comp = parent;
		Point p = new Point(point);
		boolean firstPass = true;
		Component childComponent;
		while (comp != null && (!(comp instanceof VisualComponent) || firstPass)) {
			if (comp instanceof JViewport) {
				JViewport viewport = (JViewport) comp;
				Point viewPosition = viewport.getViewPosition();
				// With view position (0,200), a point (50,40) in the viewport becomes (50,240) in
				// the view.
				p.x += viewPosition.x;
				p.y += viewPosition.y;
				comp = viewport.getView();
				// A view that is a VisualComponent is itself the component under the point.
				if (comp instanceof VisualComponent && comp.contains(p)) {
					return (VisualComponent) comp;
				}
			}
			// getComponentAt returns the component itself when no child covers the point, and that
			// ends the walk with null.
			childComponent = comp.getComponentAt(p);
			if (comp.equals(childComponent)) {
				comp = null;
			} else {
				comp = childComponent;
				if (comp != null) {
					// A child at (10,10) turns point (40,30) into (30,20) in the child's
					// coordinates.
					p.translate(-comp.getX(), -comp.getY());
				}
			}
			firstPass = false;
		}
		return (VisualComponent) comp;
	}

	private void handleMousePress(MouseEvent e) {
		// Only left-button presses start a drag, and only while input is enabled.
		if (!SwingUtilities.isLeftMouseButton(e) || !inputEnabled) {
			return;
		}

		Point point = e.getPoint();
		Token newToken = getTokenAt(point);
		if (newToken != null) {
			pickupToken(point, newToken);
		}
	}

	private void handleMouseRelease(MouseEvent e) {
		if (token == null) {
			return;
		}

		Point point = e.getPoint();
		// The walk stops at the first VisualComponent under the point, so the holder itself is
		// found as the drop destination.
		VisualComponent comp = getVisualComponentAt(getChildComponentPane(), point);
		// Any release that does not reach an accepting holder sends the token back to its source.
		boolean shouldReturnTokenToSource = true;
		if ((comp != null) && (comp instanceof TokenHolder)) {
			TokenHolder destTokenHolder = (TokenHolder) comp;
			if (destTokenHolder.canAcceptToken(token)) {
				highlightTarget(null);

				TokenHolder srcTokenHolder = token.getTokenHolder();
				// The source shifts its remaining tokens only when the token leaves it; dropping
				// it back on the same holder shifts nothing.
				if (!destTokenHolder.equals(srcTokenHolder)) {
					srcTokenHolder.shiftTokens();
				}

				destTokenHolder.dropToken(token);
				// Reset comes before updateMousePointer, so token is null and the cursor is
				// recomputed as plain hovering.
				reset();
				revalidate();
				updateMousePointer(point);
				shouldReturnTokenToSource = false;
			}
		}

		if (shouldReturnTokenToSource) {
			// Must run before reset, since returnToOrigin reads token.
			returnToOrigin();
			reset();
			updateMousePointer(point);
		}
	}

	/**
	 * At most one target shows a highlight; passing null only clears the current one.
	 */
	private void highlightTarget(Target target) {
		if (highlightedTarget != null) {
			highlightedTarget.showHighlight(false);
		}

		highlightedTarget = target;
		if (highlightedTarget != null) {
			highlightedTarget.showHighlight(true);
		}
	}

	private void highlightToken(Token token) {
		if (highlightedToken != null) {
			highlightedToken.showHighlight(false);
		}

		highlightedToken = token;
		if (highlightedToken != null) {
			highlightedToken.showHighlight(true);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		if (null != token) {
			// Draws on a copy so the composite, translation and clip do not leak into later
			// painting.
			Graphics2D cg = (Graphics2D) g.create();
			cg.setComposite(ALPHA_COMPOSITE);
			cg.translate(location.x - tokenGrabPoint.x, location.y
					- tokenGrabPoint.y);
			cg.setClip(0, 0, token.getWidth(), token.getHeight());
			cg.drawImage(tokenImage, 0, 0, token.getWidth(), token.getHeight(),
					null);
			cg.dispose();
		}
	}

	/**
	 * The grab point and image are taken while newToken is still in its holder. The dragged token
	 * is whatever the holder's pickupToken returns.
	 */
	private void pickupToken(Point point, Token newToken) {
		highlightToken(null);
		TokenHolder tokenHolder = newToken.getTokenHolder();
		tokenGrabPoint = SwingUtilities.convertPoint(this, point, newToken);
		buildTokenImage(newToken);
		token = tokenHolder.pickupToken(newToken);
		revalidate();
		updateMousePointer(point);
	}

	private void reset() {
		// updateLocation runs before token is cleared, because it reads the token's size to
		// repaint the old area.
		updateLocation(NO_LOCATION);
		token = null;
		tokenImage = null;
	}

	private void returnToOrigin() {
		if (null == token) {
			throw new IllegalStateException(
					"returnToOrigin called with no dragged token.");
		}
		token.getOriginalTokenSource().dropToken(token);
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	private void updateCursorAndHighlighting(Point point, boolean dragging) {
		VisualComponent component = getVisualComponentAt(
				getChildComponentPane(), point);
		// Narrows the hit from a holder to the token under the point, if it has one.
		if (component instanceof TokenHolder) {
			Point p = SwingUtilities.convertPoint(getChildComponentPane(),
					point, component);
			Token childComponent = ((TokenHolder) component).findTokenAt(p);
			if (childComponent != null) {
				component = childComponent;
			}
		}

		Cursor newCursor;
		// While dragging, the cursor and target highlight show whether the target under the
		// pointer would accept the token; otherwise the grabber cursor and token highlight mark a
		// token that can be picked up.
		if (dragging) {
			Target target = getTargetFromComponent(component);
			if (target != null && target.canAcceptToken(token)) {
				newCursor = CursorUtil.CURSOR_DROP_ALLOWED;
				highlightTarget(target);
			} else {
				newCursor = CursorUtil.CURSOR_DROP_NOT_ALLOWED;
				highlightTarget(null);
			}
		} else if ((component != null) && (component instanceof Token)) {
			newCursor = CursorUtil.CURSOR_GRABBER;
			highlightToken((Token) component);
		} else {
			newCursor = Cursor.getDefaultCursor();
			highlightToken(null);
		}

		if (!newCursor.equals(cursor)) {
			cursor = newCursor;
			setCursor(cursor);
		}
	}

	/**
	 * Requires token and tokenGrabPoint to be set. It repaints the old image rectangle, then the
	 * new one unless the new location is NO_LOCATION.
	 */
	private void updateLocation(Point newLocation) {
		if (null == newLocation) {
			throw new NullPointerException("Null: newLocation");
		}
		repaint(location.x - tokenGrabPoint.x, location.y - tokenGrabPoint.y,
				token.getWidth(), token.getHeight());
		location = newLocation;
		if (!newLocation.equals(NO_LOCATION)) {
			repaint(location.x - tokenGrabPoint.x, location.y
					- tokenGrabPoint.y, token.getWidth(), token.getHeight());
		}
	}

	private void updateMousePointer(Point point) {
		// Only an active drag moves the image; otherwise only cursor and highlights change.
		boolean dragging = (token != null);
		if (dragging) {
			updateLocation(point);
		}
		updateCursorAndHighlighting(point, dragging);
	}

	/**
	 * Moves and drags both go to updateMousePointer; the hover-or-drag choice comes from whether a
	 * token is held.
	 */
	private class DragDropMouseAdapter extends MouseAdapter {

		@Override
		public void mouseDragged(MouseEvent e) {
			updateMousePointer(e.getPoint());
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			updateMousePointer(e.getPoint());
		}

		@Override
		public void mousePressed(MouseEvent e) {
			handleMousePress(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			handleMouseRelease(e);
		}
	}

}
