/*
 * Tree node that carries an icon and a set of overridable hooks for editing, dragging, dropping,
 * selection, labels and colors, most of whose defaults return false or null. IconTreeModel reports
 * its leaf flag for isLeaf. Adding a child clears the child's flag and lets the child recompute
 * whether it can be selected.
 */
package com.mirivia.swingEx.tree;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class IconTreeNode extends DefaultMutableTreeNode {
    private Icon    collapsedIcon;
    private Icon    expandedIcon;
    protected boolean leaf;
    protected boolean selectable;

    private IconTreeNode(Icon icon, Icon expanded) {
        collapsedIcon = icon;
        expandedIcon = null;
    }

    public IconTreeNode(Icon icon) {
        this(icon, null);
    }

    public IconTreeNode() {
        this(null, null);
    }

    public final Icon getIcon() {
        return collapsedIcon;
    }

    /**
     * The added node must be an IconTreeNode or the cast fails. It is updated only after being
     * attached, so updateSelectable runs with its parent already set.
     */
    public void add(MutableTreeNode node) {
        super.add(node);
        ((IconTreeNode) node).markNotLeaf();
        ((IconTreeNode) node).updateSelectable();
    }

    public final Icon getExpandedIcon() {
        // With no expanded icon, the collapsed one serves both states.
        if (expandedIcon != null)
            return expandedIcon;
        else
            return collapsedIcon;
    }

    public boolean isExpandable() {
        return true;
    }

    public void markNotLeaf() {
        leaf = false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isContainer() {
        return false;
    }

    public boolean isDraggable() {
        return false;
    }

    public boolean isDropTarget() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }

    public void onClick() {
    }

    public boolean acceptsChild(IconTreeNode node) {
        return false;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /** Sets {@link #selectable} from the node's data */
    public void updateSelectable() {
    }

    /** Adds the children of this node when it is expanded; by default {@link #isExpandable()} does it
     * @return false if the node can't be expanded */
    public boolean loadChildren() {
        // By default this adds nothing and reports the node as expandable, since isExpandable
        // returns true.
        return isExpandable();
    }

    public String getLabel() {
        return null;
    }

    public Color getColor() {
        return null;
    }

    public void setLabel(String s) {
    }

    public IconTreeNode getOwnerNode() {
        return null;
    }

    public boolean canHaveChildren() {
        // False unless a subclass overrides isContainer.
        return isContainer();
    }
}
