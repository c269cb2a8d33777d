/*
 * Linetype table entry. Group 49 appends dash lengths in order, and complete recomputes the
 * pattern length from them and decides whether the line is continuous.
 */
package com.mirivia.dxf;

import java.util.ArrayList;
import java.util.Arrays;

public class DxfLTYPE extends DxfTable {
	private ArrayList<Double> pattern;
	private boolean continuous = false;
	private double patternLength;

	private DxfLTYPE(final String name) {
		this.name = name.toUpperCase();
	}

	DxfLTYPE() {
		this("CONTINUOUS");
	}

	@Override
	public final boolean setString(final short code, final String val) {
		switch (code) {
		case 3:
			break;
		default:
			return super.setString(code, val);
		}
		return true;
	}

	@Override
	public final boolean setInt(final short code, final int val) {
		switch (code) {
		case 72:
			break;
		case 73:
			// Group 73 only presizes the list, and only if no dash has arrived yet.
			if (this.pattern == null && val > 0) {
				this.pattern = new ArrayList<>(val);
			}
			break;
		default:
			return super.setInt(code, val);
		}
		return true;
	}

	@Override
	public final boolean setDouble(final short code, final double val) {
		switch (code) {
		case 40:
			patternLength = val;
			break;
		case 49:
			if (this.pattern == null)
				this.pattern = new ArrayList<>(5);
			this.pattern.add(val);
			break;
		default:
			return super.setDouble(code, val);
		}
		return true;
	}

	@Override
	public final boolean complete() {
		final double[] dvals;
		if (!continuous && this.pattern != null) {
			dvals = new double[this.pattern.size()];
			Arrays.setAll(dvals, i -> this.pattern.get(i));
		} else {
			dvals = null;
		}
		// The length becomes the sum of absolute dash lengths; dashes 0.5 and -0.25 give 0.75
		// whatever group 40 said.
		final double sum = dvals != null ? Arrays.stream(dvals).map(val -> Math.abs(val)).sum() : 0.0;
		if (sum != patternLength)
			patternLength = sum;
		// Named CONTINUOUS or with zero total length means continuous. Because of this flag, a
		// later call to complete skips the pattern and resets the length to 0.
		continuous = "CONTINUOUS".equals(this.name) || patternLength == 0.0;
		return true;
	}
}
