package com.mirivia.swingEx;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * {@link ProgressMonitor} that remembers its progress, so that it can be advanced by steps.
 */
public class ProgressDialog extends ProgressMonitor {
	private int progress;

	public ProgressDialog(Component parent, String message, String note, int min, int max) {
		super(parent, message, note, min, max);
		progress = min;
	}

	@Override
	public void setProgress(int nv) {
		progress = nv;
		super.setProgress(nv);
	}

	/** @return the current progress */
	public final int getProgress() {
		return progress;
	}

	/** Advances the progress by {@code delta} */
	public final void advance(int delta) {
		setProgress(progress + delta);
	}
}
