/*
 * Drag-and-drop tree for editing groupings. Its popup menu adds a named Grouping to the selected
 * GroupSet and sets that set's ordered flag. onDrop moves an index from one Grouping to another,
 * updating both the data lists and the tree nodes. canDrop accepts only GroupSet nodes and copies
 * the set's ordered flag into the Ordered check mark.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.DragTree;
import com.mirivia.swingEx.tree.IconTreeModel;
import com.mirivia.swingEx.tree.IconTreeNode;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
final class GroupTree extends DragTree {
	Arrange arrange;
	JCheckBoxMenuItem orderedItem = null;

	static ResourceBundle bundle2 = ResourceBundle.getBundle("com.mirivia.utils.Res");
	
	public GroupTree(Arrange arrange) {
		super(null, true, null);
		
		this.arrange = arrange;
		JPopupMenu menu = getPopupMenu();

		menu.add(new AbstractAction(bundle2.getString("NewGroup")) {
			@Override
			public final void actionPerformed(ActionEvent e) {
				TreePath path;
				// The selected node must be an ItemNode wrapping a GroupSet, or the casts below
				// fail.
				ItemNode node = (ItemNode)getNode(path = getSelectionPath());

				JTextField dialog;
				JOptionPane.showConfirmDialog(GroupTree.this, dialog = new JTextField(),
							bundle2.getString("NewGroup"), -1, -1);

				String header;
				if ( (header = dialog.getText()).length() > 0 ) {
					Grouping g;
					(g = new Grouping()).m_name = header;

					((GroupSet)node.m_obj).getGroups().add(g);

					// If the set's children already exist, only the new Grouping gets a node;
					// otherwise isExpandable builds all of them, the new one included.
					if ( hasBeenExpanded(path) )
						node.add(new ItemNode(arrange.repository, g, node.index));
					else node.isExpandable();

					((IconTreeModel)getModel()).nodeStructureChanged(node);
				} else JOptionPane.showMessageDialog(GroupTree.this, bundle2.getString("Intestazione_vuota"));
			}
		});

		Action a = new AbstractAction(bundle2.getString("Ordered")) {
			@Override
			public final void actionPerformed(ActionEvent e) {
				ItemNode node;

				((GroupSet)(node = (ItemNode)getSelectedNode()).m_obj).ordered = orderedItem.isSelected();
			}
		};

		menu.add(this.orderedItem = new JCheckBoxMenuItem(a));
	}

	@Override
	public final void onDrop(IconTreeNode node, IconTreeNode parent) {
		ItemNode oldP;
		// idx is an Integer, so remove picks the remove(Object) overload and drops the first equal
		// value, not the element at that position; for indexes [4, 9] and idx 9 the list becomes
		// [4].
		Integer idx = (Integer)((ItemNode)node).m_obj;

		oldP = (ItemNode)node.getParent();
		((Grouping)oldP.m_obj).getIndexes().remove(idx);

		((Grouping)((ItemNode)parent).m_obj).getIndexes().add(idx);
		
		oldP.remove(node);
		parent.add(node);
		
		((IconTreeModel)getModel()).nodeStructureChanged(oldP);
		((IconTreeModel)getModel()).nodeStructureChanged(parent);
	}
	
	@Override
	public final boolean canDrop(IconTreeNode node) {
		ItemNode n;
		
		if ( node instanceof ItemNode && ((n = (ItemNode)node).m_obj instanceof GroupSet) ) {
			this.orderedItem.setSelected(((GroupSet)n.m_obj).ordered);
			return true;
		} else 
			return false;
	}
}
