/*
 * Displays rich text in a VisualComponent, with an optional outline. The text sits in a
 * non-editable StyledTextPane inside a grid-bag panel. The pane is created only on the first
 * non-blank setText. Vertical alignment is set through that pane's grid-bag anchor, so it can be
 * stored before the text exists and applied when the pane is created. A transparent HighlightLayer
 * on the drag layer covers the whole label and draws a 2-pixel outline while showHighlight is on.
 */
package com.dorlera.exam.module.core.ui.components.dragdrop;

import com.dorlera.exam.module.core.content.VerticalAlignment;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.ui.components.common.StyledTextPane;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.util.Validator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 
 * Models a Label.  It contains a styled text pane for displaying the label's content.
 */
public class Label extends VisualComponent {

	/**
	 * Resized to the label's full size in doLayout, so the outline follows the bounds.
	 */
	private HighlightLayer highlightLayer;

	private boolean showHighlight;

	private StyledTextPane styledText;

	/**
	 * Starts at MIDDLE; setVerticalAlignment rejects null.
	 */
	private VerticalAlignment vAlign;

	public Label() {
		setName("Label");
		highlightLayer = new HighlightLayer();
		vAlign = VerticalAlignment.MIDDLE;
		add(highlightLayer, DRAG_LAYER);

	}

	/**
	 * Uses a grid-bag layout to vertically align styledText in the pane.  This method
	 * should be called after styledText is instantiated.
	 */
	private void alignVertically() {
		// Weight 1.0 lets the cell fill the pane so the anchor can place the text. Horizontal fill
		// stretches the text to full width. Any alignment other than MIDDLE or BOTTOM keeps NORTH.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		if (VerticalAlignment.MIDDLE.equals(vAlign)) {
			gbc.anchor = GridBagConstraints.CENTER;
		} else if (VerticalAlignment.BOTTOM.equals(vAlign)) {
			gbc.anchor = GridBagConstraints.SOUTH;
		}

		// Relies on the component pane using the GridBagLayout from getDefaultContainer; another
		// layout would fail this cast.
		GridBagLayout layout = (GridBagLayout) getComponentPane().getLayout();
		layout.setConstraints(styledText, gbc);
		getComponentPane().revalidate();
	}

	/**
	 * @see com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponent#applyRuntimeConfiguration()
	 */
	@Override
	protected void applyRuntimeConfiguration() {
		applyBorder();
		scaleBounds();
		applyBackgroundImage();
		// The text pane is null until non-blank text has been set, so there may be nothing to
		// reconfigure.
		if (styledText != null) {
			styledText.setRuntimeConfiguration(getRuntimeConfiguration());
		}
	}

	/**
	 * The attribute is cast directly; a missing value reaches setVerticalAlignment as null and is
	 * rejected there.
	 */
	protected void applyVerticalAlignment() {
		setVerticalAlignment((VerticalAlignment) getContentNode()
				.getAttribute(DragDropAttributeKey.VERTICAL_ALIGNMENT));
	}

	/**
	 * @see com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponent#buildComponentFromContentModel()
	 */
	@Override
	public void buildComponentFromContentModel() {
		applyBorder();
		applyBounds();
		applyBackgroundColor();
		applyBackgroundImage();
		applyVerticalAlignment();
		applyZOrder();
		setText((String) getContentNode().getAttribute(
				DragDropAttributeKey.STYLED_TEXT));
	}

	/**
	 * @see javax.swing.JComponent#doLayout()
	 */
	@Override
	public void doLayout() {
		super.doLayout();
		Rectangle bounds = getBounds();
		highlightLayer.setBounds(0, 0, bounds.width, bounds.height);
	}

	/**
	 * @see com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponent#getDefaultContainer()
	 */
	@Override
	protected JComponent getDefaultContainer() {
		return new JPanel(new GridBagLayout());
	}

	public void setText(String htmlText) {
		// Null or blank text leaves any existing text in place and does not create the text pane.
		if ((htmlText == null) || (htmlText.trim().length() == 0)) {
			return;
		}

		getStyledTextPane().setContent(htmlText);
	}

	/*
	 * Retrieves the styledText, creating it if it has not yet been
	 * created.
	 */
	private StyledTextPane getStyledTextPane() {
		if (styledText == null) {
			styledText = new StyledTextPane(getRuntimeConfiguration());
			styledText.setEditable(false);
			styledText.setFocusable(false);
			styledText.setOpaque(false);
			styledText.setBorder(BorderFactory.createEmptyBorder());
			getComponentPane().add(styledText);
			alignVertically();
		}

		return styledText;
	}

	public void setVerticalAlignment(VerticalAlignment vAlign) {
		Validator.notNull("vAlign", vAlign);
		// Realigns only on an actual change and only once the pane exists; otherwise the value
		// waits for alignVertically in getStyledTextPane.
		if (!this.vAlign.equals(vAlign)) {
			this.vAlign = vAlign;
			if (styledText != null) {
				alignVertically();
			}
		}
	}

	/**
	 * Sets whether an outline should be drawn around the component.
	 */
	protected void showHighlight(boolean showHighlight) {
		this.showHighlight = showHighlight;
		// Repaints only the overlay, which reads showHighlight when it paints.
		highlightLayer.repaint();
	}

	/**
	 * Private inner JPanel implementation to draw an outline around the
	 * component when it is highlighted.
	 */
	private class HighlightLayer extends JPanel {
		private HighlightLayer() {
			super(null);
			setOpaque(false);
		}

		/**
		 * @see javax.swing.JComponent#paintComponent(Graphics)
		 */
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (showHighlight) {
				Graphics cg = g.create();
				// The overlay's bounds start at (0,0) with the label's size, set in doLayout, so
				// its width and height give the outline size.
				paintRect(cg, getBounds(), getRuntimeConfiguration().getColor(
						RuntimeConfiguration.ColorCategory.HIGHLIGHT_FOREGROUND));
				cg.dispose();
			}
		}

		/**
		 * Draws four 2-pixel bars along the edges: on a 100x40 area, the left and right bars cover
		 * x 0–1 and 98–99, and the top and bottom bars cover y 0–1 and 38–39.
		 */
		private void paintRect(Graphics cg, Rectangle r, Color highlightColor) {
			cg.setColor(highlightColor);
			int w = r.width;
			int h = r.height;
			cg.clipRect(0, 0, w, h);
			int x = w - 2;
			int y = h - 2;
			cg.fillRect(0, 0, 2, h);
			cg.fillRect(0, y, w, 2);
			cg.fillRect(x, 0, 2, h);
			cg.fillRect(0, 0, w, 2);
		}
	}

}
