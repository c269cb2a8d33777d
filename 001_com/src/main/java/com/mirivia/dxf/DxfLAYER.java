/*
 * Layer table entry with an upper-cased name and a colour from group 62, where a negative colour
 * means the layer is off. complete combines the off flag and flag bit 1 into visibility.
 */
package com.mirivia.dxf;

public class DxfLAYER extends DxfTable {
	private short colorIndex = -1;
	private boolean visible = true;

	DxfLAYER(final String name) {
		// Layers created by name get colour 7; the parsing constructor keeps -1 until group 62
		// arrives.
		this.name = name.toUpperCase();
		this.colorIndex = 7;
	}

	DxfLAYER() {
	}

	@Override
	public final boolean setShort(final short code, final short val) {
		switch (code) {
		case 62:
			// a negative color index marks the layer as switched off
			if (val < 0) {
				// For example, -3 gives colour 3 with flag 0x4000 set, so the layer becomes
				// invisible in complete.
				this.colorIndex = (short) -val;
				this.flags |= 0x4000;
			} else {
				this.colorIndex = val;
				this.flags &= ~0x4000;
			}
			return true;
		}
		return super.setShort(code, val);
	}

	@Override
	public final boolean setString(final short code, final String val) {
		switch (code) {
		case 6:
			// The linetype name in group 6 is accepted and ignored.
			return true;
		}
		return super.setString(code, val);
	}

	@Override
	public final boolean complete() {
		// Visible only when neither the off flag 0x4000 nor bit 1 is set.
		this.visible = (this.flags & 0x4001) == 0;
		return true;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final boolean isZeroLayer() {
		return "0".equals(this.name);
	}

	public final short getColorIndex() {
		return this.colorIndex;
	}
}
