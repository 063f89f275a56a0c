package com.dorlera.exam.module.core.ui.components.common;

import com.dorlera.exam.module.core.util.ComponentReferenceView;

import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * View of an image embedded in styled text. The image is aligned vertically by the alignment
 * part of its element's style name, "type:align:n", as written by
 * {@link com.dorlera.exam.module.core.util.StyledTextUtils#addImage} and rewritten by
 * {@link com.dorlera.exam.module.core.util.StyledTextUtils#changeAlignment}: "top", "middle" (or
 * "center") or "bottom". Images are aligned the way {@link ComponentReferenceView} aligns
 * embedded components.
 */
public class ImageView extends IconView {

    /**
     * Creates the view of an icon element.
     *
     * @param element the icon element
     */
    public ImageView(final Element element) {
        super(element);
    }

    /**
     * Gets the alignment part of the element's style name.
     *
     * @return the alignment, or null when the style name carries none
     */
    private String getAlign() {
        // The style name is read from the element's own attributes. An icon element without a name
        // gets no alignment and stands on the baseline.
        final Object name = getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
        if (name == null) {
            return null;
        }
        // "png:top:3" gives "top"; a name without ':' (an icon not added by StyledTextUtils) gives
        // no alignment.
        final String[] parts = name.toString().split(":");
        return parts.length > 1 ? parts[1] : null;
    }

    /**
     * Along Y the alignment is the share of the image's height that lies above the baseline, so 1
     * stands the image on the baseline. A 20-pixel image beside text of ascent 12 gets 12 / 20 =
     * 0.6 for top, which puts exactly 12 pixels above the baseline.
     */
    @Override
    public float getAlignment(final int axis) {
        if (axis == View.Y_AXIS) {
            final String align = getAlign();
            final boolean top = "top".equalsIgnoreCase(align);
            final boolean middle = "middle".equalsIgnoreCase(align) || "center".equalsIgnoreCase(align);
            final View parent = getParent();
            if ((top || middle) && parent != null) {
                // The tallest ascent of the text on the line.
                final float maxAscent = ComponentReferenceView.getMaximumTextAscent(parent);
                final float height = getPreferredSpan(View.Y_AXIS);
                // Both top and middle divide by the preferred height. With ascent 12 and height
                // 20, top gives 0.6 and middle gives 0.425 + 0.3 = 0.725.
                if (top) {
                    // The image's top meets the top of the text.
                    return maxAscent / height;
                }
                // Middle uses the same formula as ComponentReferenceView, so images and
                // components on one line sit alike.
                return 0.425f + (maxAscent / height) / 2;
            }
            // Bottom, no alignment or no parent: the image stands on the baseline.
            return 1;
        }
        // Along X the icon view's own alignment is kept.
        return super.getAlignment(axis);
    }
}
