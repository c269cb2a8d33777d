/*
 * A list model over a fixed list of items, either the List passed in or one collected from a
 * stream, serving size and elements straight from it.
 */
package com.mirivia.swingEx.checklist;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;

/** 
 * This is a general model for an arbitrary, fixed size, list of objects.
 */
public final class SelectableListModel<T> extends AbstractListModel<T> {

    private final List<T> items;


    public SelectableListModel(List<T> items) {
        this.items = items;
    }

    public SelectableListModel(Stream<T> stream) {
        this.items = stream.collect(Collectors.toList());
    }

    public final int getSize() {
        return items.size();
    }

    public final T getElementAt(int index) {
        return items.get(index);
    }

    public final void setItemEnabled(int index, boolean enable) {
        // Throws ClassCastException unless the element is a SelectableItem.
        SelectableItem t = (SelectableItem) getElementAt(index);
        if (!enable) {
            // A disabled item is also unticked, so it cannot stay checked; no event is fired, so
            // callers must repaint the list.
            t.selected = false;
        }
        t.selectable = enable;

    }
}
