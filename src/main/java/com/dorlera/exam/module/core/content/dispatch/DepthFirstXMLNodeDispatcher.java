package com.dorlera.exam.module.core.content.dispatch;

import com.dorlera.dispatch.Dispatcher;
import com.dorlera.dispatch.Visitor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@link Dispatcher} for DOM {@link Node}s that drives processing the visitors in a depth-first
 * traversal manner, with the same rules as {@link DepthFirstTreeNodeDispatcher}.
 */
public final class DepthFirstXMLNodeDispatcher implements Dispatcher<Node, Visitor<Node>> {

    /**
     * Constructs a new instance.
     */
    public DepthFirstXMLNodeDispatcher() {
        super();
    }

    /**
     * Returns the result of leave for this node, or false from the first failing descendant. An
     * enter that returns false only skips the children; it does not fail the walk.
     */
    @Override
    public boolean dispatch(final Node node, final Visitor<Node> visitor) {
        // Children are visited only when enter returns true, but leave is always called for the
        // node itself.
        if (visitor.enter(node)) {
            // The children are copied to a list first, so a visitor may add or remove children of
            // this node while they are visited.
            final NodeList childNodes = node.getChildNodes();
            // A NodeList is live. The copy fixes the children as they were at enter, so a child
            // added during the loop is not visited and a removed one still is.
            final List<Node> children = new ArrayList<Node>(childNodes.getLength());
            for (int i = 0; i < childNodes.getLength(); i++) {
                children.add(childNodes.item(i));
            }
            for (final Node child : children) {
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
