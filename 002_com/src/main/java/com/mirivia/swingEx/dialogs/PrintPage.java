/*
 * A data page that can also print; flushArrange shows the arrange dialog only when a subclass has
 * set arrange, and does nothing while it is null.
 */
package com.mirivia.swingEx.dialogs;

import com.mirivia.printing.Arrange;

import java.awt.LayoutManager;

public abstract class PrintPage extends DataPage {
	protected Arrange arrange;

	public PrintPage() {}

	public PrintPage(LayoutManager layout) {
		super(layout);
	}

	public abstract void print();

	public static boolean canPrint() {
		return true;
	}

	public final void flushArrange() {
		if (arrange != null) {

			arrange.showDialog();
		}
	}
}
