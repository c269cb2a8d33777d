/*
 * Keeps this box's item list in step with another SearchComboBox. After bind, each replacement of
 * the source's model and each action on the source rebuilds this box's model from itemsFor applied
 * to the source's current value. setInput works the other way, selecting in the source whatever
 * valueMapper returns for the value.
 */
package com.mirivia.swingEx.combo;

import java.util.function.Function;
import java.util.stream.Stream;

public class DependentComboBox<I> extends SearchComboBox<I> {
  private SearchComboBox<?> source;
  private Function<Object, Stream<I>> itemsFor;
  private Function valueMapper;
  private boolean selectFirst = true;

  /**
   * configura iniziale del modello 
   */
  public final void initialize() {
    // Before bind, itemsFor is null and nothing happens, so source is never read while unset.
    if (itemsFor != null) {
      // A null source value yields an empty model, so itemsFor never receives null.
      setModel(source.getValue() == null ? new ItemListModel<I>() : new ItemListModel<I>(itemsFor.apply(source.getValue())));
    }
  }

  /**
   * 
   * @param value Obbiettivo da cercare
   */
  public final void setInput(Object value) {
    Object found;
    if (valueMapper != null && value != null && (found = valueMapper.apply(value)) != null) {
      source.setSelectedItem(found);
    }
  }

  public final void bind(SearchComboBox<?> source, 
                         Function<Object, Stream<I>> itemsFor, 
                         Function valueMapper) {
    this.source = source;
    this.itemsFor = itemsFor;
    this.valueMapper = valueMapper;  // se valueMapper e' null non fa nulla
    // Listening to "model" covers setModel on the source.
    this.source.addPropertyChangeListener("model", event -> initialize());
    this.source.addActionListener(e -> {
      initialize();                          
      // selectFirst starts true; an empty rebuilt list falls to -1.
      if (selectFirst && getModel().getSize() > 0) {
        setSelectedIndex(0);
      } else {
        setSelectedIndex(-1);
      }
    });
  }
}
