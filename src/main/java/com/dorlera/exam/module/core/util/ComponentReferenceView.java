package com.dorlera.exam.module.core.util;

import com.dorlera.exam.module.core.ui.components.common.ImageView;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * コンポーネント参照ビューを提供する.
 */
public class ComponentReferenceView extends ComponentView {

    /** コンポーネント参照を表す. */
    private final ComponentReference componentReference;

    /**
     * コンポーネント参照ビューを生成する.
     *
     * @param element 要素
     */
    public ComponentReferenceView(final Element element) {
        super(element);

        // The element's component attribute must be a ComponentReference, or the cast throws
        // ClassCastException.
        this.componentReference = (ComponentReference) element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
    }

    /**
     * Returns the tallest ascent of the views on a line, other than component references and
     * images.
     *
     * @param parent the view holding the line
     * @return the tallest ascent
     */
    public static float getMaximumTextAscent(final View parent) {
        float maxAscent = 0.0f;

        final int parentViewCount  = parent.getViewCount();
        for (int i = 0; i < parentViewCount; i++) {
            View sibling = parent.getView(i);
            // Other component references and images are skipped so they do not
            // feed into each other's baseline.
            if (sibling instanceof ComponentReferenceView
                    || (sibling instanceof ImageView)) {
                continue;
            }
            float span = sibling.getMaximumSpan(View.Y_AXIS);
            // Span times alignment is the sibling's height above its baseline; the
            // largest wins.
            float ascent = span * sibling.getAlignment(View.Y_AXIS);
            maxAscent = maxAscent < ascent ? ascent : maxAscent;
        }
        return maxAscent;
    }

    @Override
    public float getAlignment(final int axis) {
        switch (axis) {
            case View.Y_AXIS:
                // Only top and middle need the sibling scan; any other value falls through to
                // bottom alignment of 1.
                if ("top".equalsIgnoreCase(this.componentReference.getValign())
                        || "middle".equalsIgnoreCase(this.componentReference.getValign())) {
                    final View parent = getParent();

                    // A component with no height yet has nothing to divide by, and is aligned
                    // at its bottom.
                    if (parent != null && this.componentReference.getHeight() > 0) {
                        final float maxAscent = getMaximumTextAscent(parent);
                        if ("top".equalsIgnoreCase(this.componentReference.getValign())) {
                            // Divides by the current component height.
                            return maxAscent / this.componentReference.getHeight();
                        } else if ("middle".equalsIgnoreCase(this.componentReference.getValign())) {
                            // For example, a tallest ascent of 20 over a height of 40 gives 0.425
                            // + 0.25 = 0.675.
                            return (0.425f + (maxAscent / this.componentReference.getHeight()) / 2);
                        }
                    }
                }
                    // Also reached when there is no parent view or no height.
                    return 1;
            default:
                return super.getAlignment(axis);
        }
    }
}
