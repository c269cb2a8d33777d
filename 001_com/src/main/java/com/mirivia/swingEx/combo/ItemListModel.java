/*
 * A list-backed model for combo boxes and lists that keeps one selected item and fires the list
 * events that Swing views listen for. Built from a list or a stream, it starts with the first
 * element selected, and adding to an empty model selects the new element. Removing the selected
 * element first moves the selection to a neighbour. Selecting an item that implements Selectable
 * and reports itself unselectable moves the selection on to the next item that may be chosen.
 */
package com.mirivia.swingEx.combo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public final class ItemListModel<E> extends AbstractListModel<E> implements Serializable, MutableComboBoxModel<E> {
    private List<E> data;
    private Object selectedItem;

    public ItemListModel() {
        data = new ArrayList<>();
    }

    public ItemListModel(List<E> items) {
        // The given list is kept as is, not copied, so changes made to it directly fire no model
        // events.
        data = items;
        if (data.size() > 0)
            selectedItem = getElementAt(0);
    }

    public ItemListModel(Stream<E> items) {
        this(items.collect(Collectors.toList()));
    }

    @Override
    public final void setSelectedItem(Object item) {
        if (item instanceof Selectable) {
            if (!((Selectable) item).isSelectable()) {
                // move on to the next selectable element, wrapping around
                int start = data.indexOf(item);
                Object next = null;
                for (int i = (start + 1) % getSize(); i != start; i = (i + 1) % getSize()) {
                    Object candidate = getElementAt(i);
                    if (!(candidate instanceof Selectable) || ((Selectable) candidate).isSelectable()) {
                        next = candidate;
                        break;
                    }
                }
                if (next == null)
                    return;
                item = next;
            }
        }

        // An event fires only on a real change, so reselecting an equal item stays silent; the -1
        // range is how JComboBox models report a selection change.
        if ((selectedItem != null && !selectedItem.equals(item)) ||
                (selectedItem == null && item != null)) {
            selectedItem = item;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public final Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public final int getSize() {
        return data.size();
    }

    @Override
    public final E getElementAt(int index) {
        if (index < 0 || index >= data.size())
            return null;
        return data.get(index);
    }

    @Override
    public final void addElement(E item) {
        data.add(item);
        fireIntervalAdded(this, data.size() - 1, data.size() - 1);
        // Only the first element added to an empty model with no selection becomes selected.
        if (data.size() == 1 && selectedItem == null && item != null)
            setSelectedItem(item);
    }

    @Override
    public final void insertElementAt(E item, int index) {
        // Unlike addElement, inserting never changes the selection.
        data.add(index, item);
        fireIntervalAdded(this, index, index);
    }

    @Override
    public final void removeElementAt(int index) {
        // Compared by identity. Before the element leaves the list, the selection moves to the
        // next element when index 0 is removed, else to the previous one. E.g. removing index 0 of
        // three selects the old index 1; removing the only element clears the selection.
        if (getElementAt(index) == selectedItem) {
            if (index == 0)
                setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
            else
                setSelectedItem(getElementAt(index - 1));
        }
        data.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    @Override
    public final void removeElement(Object obj) {
        int ix;
        if ((ix = data.indexOf(obj)) != -1)
            removeElementAt(ix);
    }
}
