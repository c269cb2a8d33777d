package com.mirivia.swingEx.combo;

import javax.swing.Icon;

/**
 * Supplies an item's icon, tooltip and indent level; by default these are null, null and 0.
 */
public interface IndentedItem {
	default Icon getIcon() { return null; }
	default String getTooltip() { return null; }
	default int getIndex() { return 0; }
}
