package com.mirivia.printing;

import com.mirivia.swingEx.tree.ExTreeNode;

import java.awt.Color;
import java.util.ResourceBundle;

/** Tree node wrapping a print, a section or a cell.
 *
 */
public final class PrintNode extends ExTreeNode {
    private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	Object m_obj;
	private String label;
	
	/**
	 * Only cells are leaves. Any object that is not a cell or a section is cast to Xprint.
	 */
	PrintNode(Object obj) {
		m_obj = obj;
		if (m_obj instanceof PrintCell) {
			leaf=true;
			label=((PrintCell)obj).getTitle();
		}
		else
			{
			leaf=false;
			if (m_obj instanceof Xsection){
				label = ((Xsection) obj).localizedTitle();
			}
			else
			  label = ((Xprint) obj).getFormattedTitle();	
			}
	}

	@Override
	public final void refreshLeafFlag() {
		leaf = m_obj instanceof PrintCell;
	}

	/** 
	 * Adds the cells of a section or the sections of a print as children
	 */
	@Override
	public final boolean loadChildren() {
	        if (m_obj instanceof PrintCell)
	        	return true;
	        else
	        if (m_obj instanceof Xsection) { 		
	           Xsection arr=(Xsection)m_obj;
	           // The loop walks display positions and maps each one to a storage index, so
	           // children follow the m_pos order that moveBefore writes.
	           for (int i=0;i<arr.cellCount();i++) {
	             int pos=arr.indexOfPos(i);
	             PrintCell cell=arr.cellByIndex(pos);
	             add(new PrintNode(cell));
	           }    		
	        } else for (Xsection xsection : ((Xprint) m_obj).sections) {
	        	PrintNode aNode = new PrintNode(xsection);
	        	add(aNode);
		}
	        return true;
	}

	@Override
	public final boolean isRemovable() {
		if (m_obj instanceof PrintCell) {
		   PrintCell item=(PrintCell)m_obj;
		   return item.removable;
		}
		return false;
	}

	/** 
	 * Checks if the node represents a section
	 */
	@Override
	public final boolean isSection() {
	        return m_obj instanceof Xsection;
	}

	/** 
	 * Creates new child of the node
	 */
	@Override
	public final ExTreeNode createChild() {
    		// Valid only on section nodes; NewColumnAction is enabled only for those.
    		Xsection arr=(Xsection)m_obj;		
    		return new PrintNode(arr.addCell(	res.getString("NewColumn"), ""));
	}

	/** 
	 * Checks if the node represents a cell
	 */
	@Override
	public final boolean isItem() {
    		return m_obj instanceof PrintCell;
    	}

	/** 
	 * Checks if the given node can be dropped onto this cell node (same parent only)
	 */
	@Override
	public final boolean canDropOn(ExTreeNode node) {
	    	if (m_obj instanceof PrintCell) {
	    		// Drops are limited to siblings, so cells are only reordered within one section.
	    		if (node.getParent() == getParent()) return true;
	    	}
		return false;
	}

	/** 
	 * Delete the node
	 */
	@Override
    	public final boolean deleteNode() {
    		if (!isRemovable()) return false;
		// A removable node is always a cell, so its parent holds a section. Only the section data
		// is changed here.
		PrintNode pnt=(PrintNode)getParent();
		Xsection arr=(Xsection)pnt.m_obj;
		arr.delete(pnt.getIndex(this));
		return true;
    	}

    /** 
     * Checks if the node can be renamed.
     */
	@Override
	public final boolean isEditable() {
		return m_obj instanceof PrintCell;
	}

	/** 
	 * Renames the node
	 */
	@Override
	public final void setLabel(String str) {
		((PrintCell) m_obj).label=str;
		label=str;
	}
	@Override
	public final String toString() { return label; }

	/** 
	 * Gets the node color, gray for zero width
	 */
	@Override
     public final Color getColor() {

		// Cells and sections of zero width are drawn gray; prints keep the default color.
		if(!(m_obj instanceof Xsection)) {
			if(m_obj instanceof PrintCell && ((PrintCell) m_obj).m_width == 0) {
				return Color.gray;
			}
		} else if(((Xsection) m_obj).width == 0) {
			return Color.gray;
		}
		return super.getColor();
     }
}
