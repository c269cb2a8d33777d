package com.mirivia.swingEx.combo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class ItemListModel<E> extends AbstractListModel<E>
		implements Serializable, MutableComboBoxModel<E> {

	private List<E> items;
	private Object selected;

	public ItemListModel() {
		items = new ArrayList<E>();
	}
	
	public ItemListModel(List<E> list) {
		this.items = list;

		if (this.items.size() > 0) {
			selected = getElementAt(0);
		}
	}

	public ItemListModel(Stream<E> stream) {
		this(stream.collect(Collectors.toList()));
	}

	public E lookup(String item) {
		return null;
	}

	public void setSelectedItem(Object anItem) {
		if (anItem instanceof FileLike) {
			FileLike fl = (FileLike) anItem;
			if (!fl.isFile()) {
				// select next file
				int i = getIndexOf(anItem), size = getSize();
				E e = null;
				for (int n = (i + 1) % size; n != i; n = (n + 1) % size) {
					E candidate = getElementAt(n);
					if (candidate instanceof FileLike) {
						if (((FileLike) candidate).isFile()) {
							e = candidate;
							break;
						}
					}
					else {
						e = candidate;
						break;
					}
				}
				if (e == null)
					return;
				
				anItem = e;
			}
		}
		if ((selected != null && !selected.equals(anItem)) || selected == null && anItem != null)  {
			selected = anItem;
			fireContentsChanged(this, -1, -1);
		}
	}

	public Object getSelectedItem() {
		return selected;
	}

	public int getSize() {
		return items.size();
	}

	public E getElementAt(int index) {
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		} else {
			return null;
		}
	}

	public final int getIndexOf(Object o) {
		return items.indexOf(o);
	}

	public void addElement(E obj) {
		items.add(obj);
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
		// Select the first item added if none is selected.
		if (items.size() == 1 && selected == null && obj != null) {
			setSelectedItem(obj);
		}
	}

	public void insertElementAt(E obj, int index) {
		items.add(index, obj);
		fireIntervalAdded(this, index, index);
	}

	public void removeElementAt(int index) {
		if (getElementAt(index) == selected) {
			if (index == 0) {
				setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
			} else {
				setSelectedItem(getElementAt(index - 1));
			}
		}

		items.remove(index);
		fireIntervalRemoved(this, index, index);
	}

	public void removeElement(Object obj) {
		int index = items.indexOf(obj);
		if (index != -1) {
			removeElementAt(index);
		}
	}
}
