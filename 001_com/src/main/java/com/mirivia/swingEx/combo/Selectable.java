/*
 * Lets an item report whether it may be chosen; ItemListModel skips unselectable items and
 * ItemRenderer draws them disabled.
 */
package com.mirivia.swingEx.combo;

public interface Selectable {
	boolean isSelectable();
}
