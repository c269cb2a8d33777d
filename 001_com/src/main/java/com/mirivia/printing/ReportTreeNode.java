/*
 * Tree node that wraps one Xprint, Xsection or ColumnDef and takes its label, color and allowed
 * actions from the wrapped type. Prints expand into their sections and sections into their
 * columns, and these children are built in isExpandable. Columns are leaves that can be dragged,
 * renamed and reordered within their section.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.IconTreeNode;

import java.awt.Color;
import java.util.ResourceBundle;

/** node del tree di impostazione report */
public final class ReportTreeNode extends IconTreeNode {

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");

	private PrintConfig printContext;

	/**
	 * Holds an Xprint, Xsection or ColumnDef; any other type fails the Xprint cast in the
	 * constructor.
	 */
	Object userObject;

	private String label;

	@Override
	public final boolean isContainer() { if (userObject instanceof ColumnDef) return ((ColumnDef)userObject).fixed; else return false; }

	@Override
	public final void markNotLeaf() { leaf = userObject instanceof ColumnDef; }

	@Override
	public final boolean isExpandable() {
		if (userObject instanceof ColumnDef) {
			return true;
		}
		else if (userObject instanceof Xsection) {
			Xsection section = (Xsection)userObject;
			// Columns are looked up by the key at each index, so the children follow the section's
			// column order.
			int childrenNbr = section.getColumnCount();
			for (int i = 0; i < childrenNbr; i++) {
				add(new ReportTreeNode(printContext,section.getColumn(section.getColumnKey(i))));
			}
		}
		else {
			for (Xsection section : ((Xprint)userObject).sections)
				add(new ReportTreeNode(printContext,section));
		}
		return true;
	}

	@Override
	public final boolean isSelectable() { return userObject instanceof Xsection; }

	@Override
	public final IconTreeNode getOwnerNode() {
		// Adds a column to the section, titled with the NewColumn text and with an empty second
		// argument, and wraps the result in a new node; the cast fails on anything but a section
		// node.
		Xsection section = (Xsection)userObject;
		return new ReportTreeNode(printContext,section.addColumn(bundle.getString("NewColumn"),""));
	}

	@Override
	public final boolean isDraggable() { return userObject instanceof ColumnDef; }

	@Override
	public final boolean acceptsChild(IconTreeNode n) { return userObject instanceof ColumnDef &&
		n.getParent() == this.getParent(); }

	@Override
	public final boolean canHaveChildren() {
		if (!isContainer()) return false;
		ReportTreeNode myParent = (ReportTreeNode)getParent();
		ReportTreeNode me = myParent;
		((Xsection) me.userObject).delete(myParent.getIndex(this));
		return true;
	}

	@Override
	public final boolean isEditable() { return userObject instanceof ColumnDef; }

	@Override
	public final void setLabel(String l) {
		((ColumnDef)userObject).title = l;
		label = l;
	}

	@Override
	public final String toString() { return label; }
	/**
	 * Columns are always leaves labelled through formatTitle; sections and prints are never leaves
	 * and take their titles from the print configuration.
	 */
	ReportTreeNode(PrintConfig p,Object userObject) {
		this.userObject = userObject;
		printContext = p;
		if (userObject instanceof ColumnDef) {
			leaf = true;
			label = ((ColumnDef)userObject).formatTitle(p);
			return;
		}
		leaf = false;
		if (userObject instanceof Xsection)
			label = ((Xsection)userObject).resolveTitle(p);
		else
			label = ((Xprint)userObject).getTitle(p);
	}

	@Override
	public final Color getColor() {
		// A zero width, on a section or a column, turns the node gray; every other case uses the
		// base color.
		if (userObject instanceof Xsection) {
			Xsection sect = (Xsection)userObject;
			if (sect.width == 0) return Color.gray;
		}
		else if (userObject instanceof ColumnDef) {
			ColumnDef col = (ColumnDef)userObject;
			if (col.m_width == 0) return Color.gray;
		}
		return super.getColor();
	}
}
