/*
 * A combo box whose items are rebuilt from the value selected in a parent SearchComboBox. bind
 * stores the parent, an item source and a value mapper, then listens to the parent, so each model
 * change or action there reloads this box through initialize. After a parent action, the box
 * selects its first item when there is one and auto-select is on; otherwise it clears the
 * selection. setInput runs a value through the mapper and selects the result in the parent, which
 * in turn refreshes this box.
 */
package com.mirivia.swingEx.combo;

import java.beans.PropertyChangeEvent;
import java.util.function.Function;
import java.util.stream.Stream;

public class DependentComboBox<I> extends SearchComboBox<I> {
    private SearchComboBox<?> parentCombo;
    private boolean autoSelectFirst = true;
    private Function<Object, Stream<I>> itemSource;
    private Function valueMapper;

    public final void disableAutoSelect(boolean set) {
        autoSelectFirst = false;
    }

    public final void initialize() {
        // Returns before bind has stored a source, so nothing is read from the parent until then.
        if (itemSource == null)
            return;
        // With no parent value the box gets an empty model; otherwise the source's stream for that
        // value is collected into a new model.
        setModel(parentCombo.getValue() == null ? new ItemListModel<>() : new ItemListModel<>(itemSource.apply(parentCombo.getValue())));
    }

    public final void setInput(Object input) {
        Object result;
        if (valueMapper != null && input != null && (result = valueMapper.apply(input)) != null)
            parentCombo.setSelectedItem(result);
    }

    public final void bind(SearchComboBox<?> parent, Function<Object, Stream<I>> itemSource, Function valueMapper) {
        this.parentCombo = parent;
        this.itemSource = itemSource;
        this.valueMapper = valueMapper;

        parentCombo.addPropertyChangeListener("model", (PropertyChangeEvent propertychangeevent) -> initialize());
        parentCombo.addActionListener(actionevent -> {
            initialize();
            if (autoSelectFirst && getModel().getSize() > 0)
                setSelectedIndex(0);
            else
                setSelectedIndex(-1);
        });
    }
}
