package com.dorlera.exam.module.core.util;

import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;

/**
 * {@link TreeNode} view of an element of a styled document, for walking the document with a
 * {@link com.dorlera.exam.module.core.content.dispatch.DepthFirstTreeNodeDispatcher}.
 * <p>
 * The children of a node are first one node per attribute of the element's own attribute set:
 * a {@link StyleNode} where the value is a style (such as the resolve parent), a
 * {@link StyleConstantNode} where the key is a {@link StyleConstants}, a
 * {@link CustomConstantNode} where the key is a {@link StyledTextUtils.CustomConstant}; other
 * attributes get no node. Then follows one {@link TextElementTreeNode} per child element, in
 * order. The children are read from the document the first time they are asked for.
 */
public class TextElementTreeNode implements TreeNode {

    private final Element element;
    private final TreeNode parent;
    private List<TreeNode> children;

    /**
     * Creates the node of an element.
     *
     * @param element the document element
     * @param parent  the parent node; null for the root
     * @throws IllegalArgumentException if {@code element} is null
     */
    public TextElementTreeNode(final Element element, final TreeNode parent) {
        // The parent is not checked; only the root has none.
        Validator.notNull("element", element);
        this.element = element;
        this.parent = parent;
    }

    /**
     * Returns the document element of this node.
     *
     * @return the element
     */
    public Element getElement() {
        return element;
    }

    /**
     * The children are built once and cached, so later changes to the document are not seen by
     * this node. Attributes come first, in the order getAttributeNames gives; child elements
     * follow in document order.
     */
    private List<TreeNode> getChildren() {
        if (children == null) {
            final List<TreeNode> nodes = new ArrayList<TreeNode>();
            final AttributeSet attributes = element.getAttributes();
            // The names are copied into a list before the loop, so the loop does not depend on the
            // enumeration while values are read.
            for (final Object key : Collections.list(attributes.getAttributeNames())) {
                final Object value = attributes.getAttribute(key);
                // The value is tested before the key. The resolve parent and the name attribute
                // have StyleConstants keys, so a set-valued attribute becomes a StyleNode and
                // never a StyleConstantNode.
                if (value instanceof AttributeSet) {
                    nodes.add(new StyleNode(this, (AttributeSet) value));
                } else if (key instanceof StyleConstants) {
                    nodes.add(new StyleConstantNode(this, (StyleConstants) key, value));
                } else if (key instanceof StyledTextUtils.CustomConstant) {
                    nodes.add(new CustomConstantNode(this, (StyledTextUtils.CustomConstant) key, value));
                }
            }
            for (int i = 0; i < element.getElementCount(); i++) {
                // Each child node gets this node as its parent, so getParent leads back to the
                // root.
                nodes.add(new TextElementTreeNode(element.getElement(i), this));
            }
            children = nodes;
        }
        return children;
    }

    @Override
    public TreeNode getChildAt(final int childIndex) {
        return getChildren().get(childIndex);
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(final TreeNode node) {
        // Nodes are compared by identity, since no equals is defined here. A new node made for the
        // same element gives -1.
        return getChildren().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        // An element with any listed attribute is never a leaf, even if it has no child elements.
        return getChildren().isEmpty();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(getChildren());
    }

    @Override
    public String toString() {
        // The end offset is exclusive. A paragraph holding "Paris" and its newline reads 0-6.
        return "TextElementTreeNode[" + element.getName() + " " + element.getStartOffset() + "-"
                + element.getEndOffset() + "]";
    }

    /**
     * Leaf node for one attribute of an element.
     */
    private abstract static class AttributeNode implements TreeNode {
        private final TextElementTreeNode parent;

        /**
         * The parent is always the element node whose getChildren made this node.
         */
        AttributeNode(final TextElementTreeNode parent) {
            this.parent = parent;
        }

        @Override
        public TreeNode getChildAt(final int childIndex) {
            // Every index is out of range, because an attribute node has no children.
            throw new IndexOutOfBoundsException("No children: " + childIndex);
        }

        @Override
        public int getChildCount() {
            return 0;
        }

        /**
         * Returns the node of the element the attribute belongs to.
         *
         * @return the element's node
         */
        @Override
        public TreeNode getParent() {
            return parent;
        }

        @Override
        public int getIndex(final TreeNode node) {
            // No node can be a child, so none is ever found.
            return -1;
        }

        @Override
        public boolean getAllowsChildren() {
            return false;
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        @Override
        public Enumeration<? extends TreeNode> children() {
            // This is empty, to match getChildCount of zero.
            return Collections.emptyEnumeration();
        }
    }

    /**
     * Node of an attribute whose key is a {@link StyleConstants}.
     */
    public static final class StyleConstantNode extends AttributeNode {
        private final StyleConstants key;
        private final Object value;

        StyleConstantNode(final TextElementTreeNode parent, final StyleConstants key, final Object value) {
            super(parent);
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the attribute key.
         *
         * @return the key
         */
        public StyleConstants getKey() {
            return key;
        }

        /**
         * Returns the attribute value.
         *
         * @return the value
         */
        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "StyleConstantNode[" + key + "=" + value + "]";
        }
    }

    /**
     * Node of an attribute whose key is a {@link StyledTextUtils.CustomConstant}.
     */
    public static final class CustomConstantNode extends AttributeNode {
        private final StyledTextUtils.CustomConstant key;
        private final Object value;

        CustomConstantNode(final TextElementTreeNode parent, final StyledTextUtils.CustomConstant key, final Object value) {
            super(parent);
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the attribute key.
         *
         * @return the key
         */
        public StyledTextUtils.CustomConstant getKey() {
            return key;
        }

        /**
         * Returns the attribute value.
         *
         * @return the value
         */
        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "CustomConstantNode[" + key + "=" + value + "]";
        }
    }

    /**
     * Node of an attribute whose value is a style, such as the resolve parent.
     */
    public static final class StyleNode extends AttributeNode {
        private final AttributeSet style;

        StyleNode(final TextElementTreeNode parent, final AttributeSet style) {
            super(parent);
            this.style = style;
        }

        /**
         * Returns the style.
         *
         * @return the style
         */
        public AttributeSet getStyle() {
            return style;
        }

        @Override
        public String toString() {
            return "StyleNode[" + style + "]";
        }
    }
}
