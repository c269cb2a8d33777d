/*
 * Root of the report tree: on expansion it adds one ReportTreeNode per Xprint, and every child
 * shares the same print configuration.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.IconTreeNode;

/**
 * node radice del tree del report wizard
 */
final class PrintRootNode extends IconTreeNode {
	private PrintConfig printContext;
	private final Xprint[] prints;

	@Override
	public final boolean isExpandable() {
		for (Xprint p: prints)
			add(new ReportTreeNode(printContext,p));
		return true;
	}

	public PrintRootNode(PrintConfig printContext, Xprint[] prints) {
		this.printContext = printContext;
		this.prints = prints;
	}

}
