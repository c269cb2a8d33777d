/*
 * Tree model over IconTreeNode nodes that takes each node's leaf status from its leaf flag.
 */
package com.mirivia.swingEx.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public final class IconTreeModel extends DefaultTreeModel {

    public IconTreeModel(TreeNode treenode) {
        super(treenode);
    }

    public final boolean isLeaf(Object obj) {
        return ((IconTreeNode) obj).leaf;
    }

    public final void nodeStructureChanged(TreeNode treenode) {
        ((IconTreeNode) treenode).markNotLeaf();
        // The flag is cleared before listeners are notified, so a tree rebuilding the node sees it
        // as expandable.
        super.nodeStructureChanged(treenode);
    }
}
