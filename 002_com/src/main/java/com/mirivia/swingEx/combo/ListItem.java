/*
 * Wraps a value with an optional display text, tooltip, icon and indent level for the list
 * renderers. Equality and hashing use only the wrapped value, so an item also equals its bare
 * value. Sorting compares display texts without regard to case. The enabled flag is reported
 * through isFile, which the renderer uses to draw the item disabled.
 */
package com.mirivia.swingEx.combo;

import javax.swing.Icon;

public class ListItem<T> implements IndentedItem, FileLike, Comparable {

	private boolean enabled;
	public T value;

	private String tooltip, m_descr;
	private Icon icon;
	private int index;

	private void init(T o, String descr, String tip, Icon icon, int index) {
		enabled = true;
		this.value = o;
		this.m_descr = descr;
		this.tooltip = tip;
		this.icon = icon;
		this.index = index;
	}

	public final void setIcon(Icon icon) {
		this.icon = icon;
	}

	public ListItem(T obj, String descr, String tip, Icon icon) {
		init(obj, descr, tip, icon, 0);
	}

	public ListItem(T obj, String descr, String tip, Icon icon, int i) {
		init(obj, descr, tip, icon, i);
	}

	public ListItem(T obj, String descr, String tip) {
		init(obj, descr, tip, null, 0);
	}

	/**
	 * The description is used as the tooltip as well.
	 */
	public ListItem(T obj, String descr) {
		init(obj, descr, descr, null, 0);
	}

	public ListItem(T obj) {
		init(obj, null, null, null, 0);
	}

	public ListItem(T obj, boolean enabled) {
		init(obj, null, null, null, 0);
		this.enabled = enabled;
	}

	public boolean equals(Object o) {
		// Two items that both wrap null are equal.
		if (value == null) {
			if (o == null)
				return true;
			if (o instanceof ListItem) {
				if (((ListItem<?>) o).value == null)
					return true;
			}
			return false;
		}
		if (o == null)
			return false;

		if (o instanceof ListItem) {
			return value.equals(((ListItem<?>) o).value);
		}
		return value.equals(o);
	}

	public int hashCode() {
		int hc = 7;
		// The result is 91 plus the value's hash, or 91 when the value is null.
		return hc = 13 * hc + (this.value != null ? this.value.hashCode() : 0);
	}

	@Override
	public final int getIndex() {
		return index;
	}

	@Override
	public final Icon getIcon() {
		return icon;
	}

	public String toString() {
		// Uses the description if there is one, and otherwise the value's own text.
		return m_descr != null ? m_descr : value.toString();
	}

	@Override
	public final String getTooltip() {
		return tooltip;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isFile() {
		return enabled;
	}

	@Override
	public int compareTo(Object o) {
		// The argument must be a ListItem, or the cast throws.
		ListItem<?> li = (ListItem<?>) o;
		return toString().compareToIgnoreCase(li.toString());
	}
}
