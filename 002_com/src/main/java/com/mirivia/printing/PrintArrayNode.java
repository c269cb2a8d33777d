/*
 * Root node whose loadChildren adds one PrintNode per print, in array order.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.ExTreeNode;

final class PrintArrayNode extends ExTreeNode {
	private final Xprint items[];
	public PrintArrayNode(Xprint[] prints) {
		items=prints;
	}

	@Override
	public final boolean loadChildren() {
        for(Xprint p : items ) add(new PrintNode(p));
        return true;
		}
	}
