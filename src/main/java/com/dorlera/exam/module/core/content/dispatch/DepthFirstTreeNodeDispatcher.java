package com.dorlera.exam.module.core.content.dispatch;

import com.dorlera.dispatch.Dispatcher;
import com.dorlera.dispatch.Visitor;

import java.util.Collections;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

/**
 * {@link Dispatcher} for {@link TreeNode}s that drives processing the visitors in a depth-first
 * traversal manner.
 *
 */
public final class DepthFirstTreeNodeDispatcher implements Dispatcher<TreeNode, Visitor<TreeNode>> {
    private static final Logger LOG = Logger.getLogger(DepthFirstTreeNodeDispatcher.class);

    /**
     * Constructs a new instance.
     */
    public DepthFirstTreeNodeDispatcher() {
        super();
    }

    @Override
    public boolean dispatch(final TreeNode node, final Visitor<TreeNode> visitor) {
        // Children are visited only when enter returns true, but leave is always called for the
        // node itself.
        if (visitor.enter(node)) {
            // The children are copied to a list first, so the enumeration is fully read before any
            // visitor runs.
            for (TreeNode child : Collections.list(node.children())) {
                // A failed child stops the walk at once: later siblings are skipped and leave is
                // not called on this node or its ancestors.
                if (!dispatch(child, visitor)) {
                    return false;
                }
            }
        }
        return visitor.leave(node);
    }
}
