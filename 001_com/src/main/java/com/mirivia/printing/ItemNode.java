/*
 * Tree node wrapping a GroupSet, a Grouping or a single index value in m_obj, with behaviour
 * chosen by the wrapped type. Only Groupings accept drops, toggle selection and can be renamed,
 * and only index leaves can be dragged. isExpandable creates the children from the wrapped
 * object's contents.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.IconTreeNode;

@SuppressWarnings("serial")
public final class ItemNode extends IconTreeNode {
	private String		label;
	Object 				m_obj;
	int 				index;
	private PrintConfig printData;

	@SuppressWarnings("unused")
	public ItemNode(PrintConfig printData, Object m_obj, int index) {
		this.m_obj  = m_obj;
		this.index = index;
		this.printData = printData;

		if ( m_obj instanceof Grouping ) {
			super.leaf = false;
			this.label = ((Grouping)m_obj).getDisplayName(printData);
		} else if ( m_obj instanceof GroupSet ) {
			super.leaf = false;
			// A GroupSet is labelled by its first Grouping, so it must hold one, or getGroup(0)
			// throws IndexOutOfBoundsException.
			this.label = ((GroupSet)m_obj).getGroup(0).getDisplayName(printData);
		} else {
			super.leaf = true;
			this.label = String.valueOf(m_obj);
		}
	}
	
	@Override
	public final boolean isDropTarget() {
		return this.m_obj instanceof Grouping;
	}

	@Override
	public final boolean isSelected() {
		Grouping g;
		return (this.m_obj instanceof Grouping) && (g = (Grouping)this.m_obj).selected;
	}
	
	@Override
	public final boolean isEditable() {
		// The first Grouping under a set, whose name also labels the set, is never editable.
		return (this.m_obj instanceof Grouping) && (this.getParent().getChildAt(0) != this);
	}
	
	@Override
	public final void setLabel(String label) {
		if ( !(this.m_obj instanceof Grouping) )
			return;
		
		((Grouping)this.m_obj).m_name = label;
		this.label = label;
	}
	
	@Override
	public final void onClick() {
		Grouping g;
		
		if ( this.m_obj instanceof Grouping )
			(g = (Grouping)this.m_obj).selected = !g.selected;
	}
	
	@Override
	public final boolean isDraggable() {
		return this.m_obj instanceof Integer;
	}
	
	@Override
	@SuppressWarnings("unused")
	public final boolean acceptsChild(IconTreeNode node) {
		// Accepts a node only when this is a Grouping in the same GroupSet as the node's current
		// Grouping, and is not that Grouping itself.
		return (this.m_obj instanceof Grouping) && (node.getParent().getParent() == this.getParent()) && (node.getParent() != this);
	}

	@Override
	public final boolean isExpandable() {
		// Adds one child per entry each time it runs, passing index unchanged to every child.
		if ( !leaf ) {
			int i;
			
			if ( m_obj instanceof Grouping ) {
				Grouping g = (Grouping)m_obj;
				for ( i = 0; i < g.getIndexes().size(); ++i ) 
					add(new ItemNode(printData, g.getIndex(i), index));
			} else if ( m_obj instanceof GroupSet ) {
				GroupSet g = (GroupSet)m_obj; for ( Grouping gg : g.getGroups() ) 
					add(new ItemNode(printData, gg, index));
			}
		}
		
		return true;
	}
	
	@Override
	public final String toString() {
		return this.label;
	}
}
