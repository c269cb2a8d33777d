/*
 * Shows the groupings of an Arrange as an editable tree in a dialog and moves index entries
 * between groupings in two steps. check2(false) rebuilds the tree model from the arrange's current
 * groupings. isDirty keeps the selected draggable node, and paste hands it to GroupTree.onDrop
 * under the selected target.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.tree.IconTreeModel;
import com.mirivia.swingEx.tree.IconTreeNode;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public final class GroupDialog extends AbstractDialog {
	private GroupTree 	tree;
	/**
	 * Node stored by isDirty for paste; null until then, and reset to null after a successful
	 * paste.
	 */
	private IconTreeNode    clipboard;
	private Arrange 	arrange;

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");

	GroupDialog(Arrange arrange) {
			super(new BorderLayout());

			clipboard  	= null;
			this.arrange 		= arrange;
			tree 		= new GroupTree(this.arrange);
			
			tree.setRootVisible(false);
			add(new JScrollPane(tree), BorderLayout.CENTER);
			
			setTitle(bundle.getString("Gruppi"));
	}
	
	@Override
	public final void check2(boolean selected) {
		if ( !selected ) {
			tree.setModel(new IconTreeModel(new GroupRoot(arrange.repository, arrange.getGroupings())));
		}
	}

	@Override
	public final void paste() {
		IconTreeNode node;

		// Moves the node only when a target is selected and its acceptsChild approves the held
		// node; otherwise the clipboard is kept.
		if ( ((node = tree.getSelectedNode()) != null) && node.acceptsChild(clipboard) ) {
			tree.onDrop(clipboard, node);
			clipboard = null;
		}
	}
	
	@Override
	public final boolean isDirty() {
		IconTreeNode node;
		
		if ( ((node = tree.getSelectedNode()) != null) && node.isDraggable() ) {
			clipboard = node;
			
			return true;
		}
		
		return false;
	}
}
