/*
 * Checks the walking rules shared by DepthFirstTreeNodeDispatcher over Swing tree nodes and
 * DepthFirstXMLNodeDispatcher over DOM nodes. Both walk the same shape: a root with children a, b
 * and c, where a holds a1. Each dispatcher is run twice, once with a visitor that accepts
 * everything and once with one that refuses to enter a and fails when leaving b. check compares
 * both runs against a single set of expected call orders and return values. The DOM dispatcher is
 * also walked by a visitor that detaches each node from its parent while naming it, and the walk
 * must still reach every sibling.
 */
package com.dorlera.exam.module.core.content.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlera.dispatch.Visitor;
import com.dorlera.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.Test;
import org.w3c.dom.Node;

/** The enter/leave rules of the tree dispatcher and of its DOM twin. */
public class DepthFirstDispatcherTest {

    /** Records each call; refuses enter on one name and fails leave on another. */
    private abstract static class Recorder<T> implements Visitor<T> {
        /**
         * Each entry is + for enter or - for leave, followed by the node's name, in call order.
         */
        final List<String> log = new ArrayList<String>();
        /**
         * The empty defaults match none of the names used here, so by default enter and leave both
         * return true.
         */
        String refuseEnter = "";
        String failLeave = "";

        abstract String name(T node);

        @Override
        public boolean enter(final T node) {
            log.add("+" + name(node));
            return !refuseEnter.equals(name(node));
        }

        @Override
        public boolean leave(final T node) {
            log.add("-" + name(node));
            // A false leave makes the whole dispatch return false, as check asserts.
            return !failLeave.equals(name(node));
        }
    }

    // root(a(a1), b, c) for both dispatchers.
    private static final String XML = "<root><a><a1/></a><b/><c/></root>";

    private static TreeNode tree() {
        // Built to match XML: a holds a1, and b and c follow in the order they are added. The
        // user-object strings are the names the recorder logs.
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        final DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
        a.add(new DefaultMutableTreeNode("a1"));
        root.add(a);
        root.add(new DefaultMutableTreeNode("b"));
        root.add(new DefaultMutableTreeNode("c"));
        return root;
    }

    /**
     * allResult and stoppedResult are the return values of the two dispatch calls. The caller
     * evaluates both before check runs.
     */
    private static <T> void check(final Recorder<T> all, final Recorder<T> stopped, final boolean allResult, final boolean stoppedResult) {
        assertTrue(allResult);
        assertEquals(Arrays.asList("+root", "+a", "+a1", "-a1", "-a", "+b", "-b", "+c", "-c", "-root"), all.log);
        // A refused enter skips the children but still leaves; a failed leave ends the walk.
        assertFalse(stoppedResult);
        // Enter is refused on a, so a1 never appears, yet -a still does. Leave fails on b, so +c,
        // -c and -root never come.
        assertEquals(Arrays.asList("+root", "+a", "-a", "+b", "-b"), stopped.log);
    }

    private static Recorder<TreeNode> treeRecorder() {
        return new Recorder<TreeNode>() {
            @Override
            String name(final TreeNode node) {
                // DefaultMutableTreeNode.toString returns its user object's string, here the name
                // given to its constructor.
                return node.toString();
            }
        };
    }

    private static Recorder<Node> xmlRecorder() {
        return new Recorder<Node>() {
            @Override
            String name(final Node node) {
                // For an element node, getNodeName is its tag name.
                return node.getNodeName();
            }
        };
    }

    @Test
    public void treeNodeDispatcherRules() {
        final Recorder<TreeNode> all = treeRecorder();
        final Recorder<TreeNode> stopped = treeRecorder();
        stopped.refuseEnter = "a";
        stopped.failLeave = "b";
        final DepthFirstTreeNodeDispatcher dispatcher = new DepthFirstTreeNodeDispatcher();
        check(all, stopped, dispatcher.dispatch(tree(), all), dispatcher.dispatch(tree(), stopped));
    }

    @Test
    public void xmlNodeDispatcherRules() throws Exception {
        final Recorder<Node> all = xmlRecorder();
        final Recorder<Node> stopped = xmlRecorder();
        stopped.refuseEnter = "a";
        stopped.failLeave = "b";
        final DepthFirstXMLNodeDispatcher dispatcher = new DepthFirstXMLNodeDispatcher();
        // Each dispatch gets a freshly parsed document, so the two walks share no nodes.
        check(all, stopped, dispatcher.dispatch(XMLUtil.stringToDocument(XML, false).getDocumentElement(), all),
                dispatcher.dispatch(XMLUtil.stringToDocument(XML, false).getDocumentElement(), stopped));

        // Children removed while they are visited are all still visited.
        final Recorder<Node> removing = new Recorder<Node>() {
            @Override
            String name(final Node node) {
                // name runs on both enter and leave, so each node is detached during its enter
                // call. On the leave call getParentNode is already null, so the node is not
                // removed twice. The root is kept attached.
                if (!"root".equals(node.getNodeName()) && node.getParentNode() != null) {
                    node.getParentNode().removeChild(node);
                }
                return node.getNodeName();
            }
        };
        final Node root = XMLUtil.stringToDocument(XML, false).getDocumentElement();
        assertTrue(dispatcher.dispatch(root, removing));
        // The order is the same as the untouched walk: each node's later siblings are still
        // reached after it has been removed.
        assertEquals(Arrays.asList("+root", "+a", "+a1", "-a1", "-a", "+b", "-b", "+c", "-c", "-root"), removing.log);
        // Every child of root was detached during the walk.
        assertFalse(root.hasChildNodes());
    }
}
