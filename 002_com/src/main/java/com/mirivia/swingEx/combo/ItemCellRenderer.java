/*
 * Renders list cells as a label that shows each item's text with the list's font and selection
 * colors. For IndentedItem values it also shows the icon, a left indent of 16 pixels per level, an
 * optional raised bevel and a tooltip. A FileLike value whose isFile is false is drawn disabled.
 * When a tooltip target is given, the tooltip of the selected item, rendered at index -1 (the
 * combo box's displayed value), goes to that target component.
 */
package com.mirivia.swingEx.combo;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public final class ItemCellRenderer<E> extends JLabel implements ListCellRenderer<E> {

	private static final Border raisedBorder = BorderFactory.createRaisedBevelBorder();
	/**
	 * Cached empty borders for indent levels 1 to 20, where level n uses entry n-1. Level 3, for
	 * example, gives a 48-pixel left inset. Deeper levels create a new border on each call.
	 */
	private static final Border[] indentBorders = new Border[20];
	static {
		Arrays.setAll(indentBorders, i -> BorderFactory.createEmptyBorder(0, 16 * (i + 1), 0, 0));
	}

	public ItemCellRenderer() {
		this(0);
	}

	public ItemCellRenderer(int align) {
		this(false, align);
	}

	public ItemCellRenderer(boolean extended) {
		this(extended, 0, 0);
	}

	private ItemCellRenderer(boolean bevel, int align) {
		this(false, false, align, align);
	}

	private ItemCellRenderer(boolean bevel, int gap, int align) {
		this(bevel, false, 0, 0);
	}

	/**
	 * The gap argument sets the horizontal text position and align sets the horizontal alignment.
	 * The chain from the boolean constructor passes 0 for both.
	 */
	private ItemCellRenderer(boolean bevel, boolean tip, int gap, int align) {
		this.showBevel = bevel;
		this.alwaysTip = false;
		this.setOpaque(true);
		this.setVerticalAlignment(BOTTOM);
		this.setVerticalTextPosition(BOTTOM);
		this.setHorizontalTextPosition(gap);
		this.setHorizontalAlignment(align);
	}

	/**
	 * Sets up only the tooltip target and icon visibility; bevel and alignment keep their
	 * defaults.
	 */
	public ItemCellRenderer(JComponent target, boolean showIcon) {
		this.tooltipTarget = target;
		this.showIcon = showIcon;
		this.setOpaque(true);
	}

	@Override
	public final Component getListCellRendererComponent(JList<? extends E> list, E obj,
			int index, boolean isSelected, boolean cellHasFocus) {
		// A null entry clears the text, icon and tooltip. Colors and border stay as they were from
		// the previous cell.
		if (obj == null) {
			setText(null);
			setIcon(null);
			if (tooltipTarget != null) {
				tooltipTarget.setToolTipText(null);
			} else {
				setToolTipText(null);
			}
			return this;
		}

		setText(obj.toString());
		setBackground(isSelected ? list.getSelectionBackground(): list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground(): list.getForeground());

		if (obj instanceof FileLike) {
			FileLike fl = (FileLike) obj;
			this.setEnabled(fl.isFile());
		}
		if (obj instanceof IndentedItem) {
			IndentedItem ii = (IndentedItem) obj;
			// An index below 0 is the combo's displayed value; it has no indent and shows the icon
			// only when showIcon is true.
			setIcon(index < 0 && !showIcon ? null : ii.getIcon());

			int indent = index < 0 ? 0 : ii.getIndex();

			Border border = null;
			if (indent > 0) {
				border = indent <= 20 ? indentBorders[indent - 1] :
					BorderFactory.createEmptyBorder(0, indent * 16, 0, 0);
			}
			if (this.showBevel) {
				if (border != null) {
					border = BorderFactory.createCompoundBorder(raisedBorder, 
							indent <= 20 ? indentBorders[indent - 1] :
								BorderFactory.createEmptyBorder(0, indent * 16, 0, 0));
				} else {
					border = raisedBorder;
				}
			}
			setBorder(border);

			if (index < 0 && tooltipTarget != null && isSelected) {
				tooltipTarget.setToolTipText(ii.getTooltip());
			}
			// Tooltips are set only for selected cells. Because one label renders every cell,
			// other cells keep whatever tooltip was set last.
			if (isSelected || alwaysTip) {
				setToolTipText(ii.getTooltip());
			}
		} else {
			if (isSelected) {
				setToolTipText(obj.toString());
			}
		}
		setFont(list.getFont());
		return this;
	}

	private JComponent tooltipTarget = null;
	private boolean showBevel = false;
	private boolean showIcon = true;
	private boolean alwaysTip = false;
}
