/*
 * Adds a child under the tree's selected node and starts editing it in place. The node itself
 * decides whether a child may be added and creates it. The model is then told the node's structure
 * changed, and the new path is scrolled into view and opened for editing.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.ExTree;
import com.mirivia.swingEx.tree.ExTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** Action adding a new child to the selected tree node and starting to edit it
 * @see ArrangeTree
 */
@SuppressWarnings("serial")
final class NewColumnAction extends AbstractAction {

    private ArrangeTree owner;
   
    NewColumnAction(ArrangeTree root,String name,Icon icon) {
        super(name,icon);
        owner=root;
    }

	@Override
	public final void actionPerformed(ActionEvent e) {
		ExTree tree = owner;
        tree.repaint();
    	TreePath treePath=tree.getSelectionPath();
        
        if (treePath!=null) {            		
        	ExTreeNode node = ExTree.nodeOf(treePath);
            if (ExTree.canAddChild(node)) {
            	// Children of a node that has never been expanded are loaded first, so the new
            	// node is appended after the existing ones.
            	if (!tree.hasBeenExpanded(treePath))
            		node.loadChildren();
            	ExTreeNode newNode = node.createChild();
				// A null from createChild leaves the tree unchanged.
				if (newNode!= null) {
    				node.add(newNode);
    				((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
    				TreePath newPath=treePath.pathByAddingChild(newNode);
    				tree.scrollPathToVisible(newPath);
    				tree.startEditingAtPath(newPath);
    			}	
            }
        }
	}
}
