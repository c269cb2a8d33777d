/*
 * Root node of the grouping tree; isExpandable creates one ItemNode child per GroupSet.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.IconTreeNode;

@SuppressWarnings("serial")
final class GroupRoot extends IconTreeNode {
	private PrintConfig printData;
	private GroupSet[] groups;

	public GroupRoot(PrintConfig printData, GroupSet[] groups) {
		this.printData = printData;
		this.groups    = groups;
	}
	
	@Override
	public final boolean isExpandable() {
		// A null array leaves the root childless; each child gets its array position as index.
		if ( this.groups != null ) {
			for ( int i = 0; i < this.groups.length; ++i ) 
				add(new ItemNode(printData, groups[i], i));
		}
		
		return true;
	}
}
