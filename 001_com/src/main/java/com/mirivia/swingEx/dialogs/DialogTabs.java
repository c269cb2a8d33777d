package com.mirivia.swingEx.dialogs;

import java.awt.Component;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A tabbed pane of {@link Validatable} components.<br>
 * When the user switches tab, the current component is confirmed first; if that fails,
 * the previous tab is selected again. The model is notified of the changes of selection.
 * @param <T> dialog class */
public class DialogTabs<T extends Validatable> extends JTabbedPane implements DialogList<T>, TabAdder<T>, ChangeListener {

  /**
   * -1 means no tab has been confirmed yet, so getCurrent is empty.
   */
  private int currentIndex=-1;
  private final DialogList<T> model;
  /**
   * Set while removeDialog changes the selection, so stateChanged does not confirm or notify in
   * between.
   */
  private boolean updating;

  /**
   * Instantiates the component that controls the tabs.
   * @param modl model notified of the selection changes */
  public DialogTabs(final DialogList<T> modl) {
    model = modl;
    super.addChangeListener(this);
  }

  /** Returns the dialog of the tab, looking inside split panes and scroll panes */
  @SuppressWarnings("unchecked")
  private T getDialogAt(final int i) {
    final Component component = getComponentAt(i);
    // The top component is preferred to the bottom one; if neither is Validatable, the split pane
    // itself is cast below.
    if(component instanceof JSplitPane) {
      if(((JSplitPane) component).getTopComponent() instanceof Validatable)
        return (T) ((JSplitPane) component).getTopComponent();
      else if(((JSplitPane) component).getBottomComponent() instanceof Validatable)
          return (T) ((JSplitPane) component).getBottomComponent();
    } else if(component instanceof JScrollPane && ((JScrollPane) component).getViewport().getComponent(0) instanceof Validatable)
      return  (T) ((JScrollPane) component).getViewport().getComponent(0);
   // Unchecked cast: a tab that is not a T fails with a ClassCastException only where the result
   // is used.
   return (T) component;
  }

  @Override public final List<T> getList() {
    return IntStream.range(0, getTabCount()).mapToObj(i -> getDialogAt(i)).collect(Collectors.toList());
  }

  /** Removes the tab of the component and notifies the model of the new selection
   * @param actComp the component to remove*/
public final void removeDialog(final T actComp) {
  try {
    updating=true;
    // The model gets (null, true) before the change and the new current dialog, or null, after it.
    model.addItem(null, true);
    removeTabAt(indexOfComponent((Component) actComp));
    // Becomes -1 when the last tab was removed.
    currentIndex = getSelectedIndex();
    model.addItem(!getCurrent().isPresent()?null:getCurrent().get(), false);
  } finally {
    updating=false;
  }
}

  @Override public final Optional<T> getCurrent() { return currentIndex<0?Optional.empty():Optional.of(getDialogAt(currentIndex)); }

  @Override public void  stateChanged(final ChangeEvent event) {
    // setSelectedIndex(currentIndex) below fires this method again, but then both indexes are
    // equal and the branch is skipped.
    if(!updating && (currentIndex != getSelectedIndex())) {
      Optional<T> dialog =  Optional.empty();
      model.addItem(null, true);
      try {
        dialog = getCurrent();
        // With no current dialog, as on the first selection, the change is accepted without a
        // check.
        if(dialog.map(x->x.confirm()).orElseGet(()->true)) currentIndex = getSelectedIndex();
        else {
          // the current dialog is not valid: go back to its tab
          setSelectedIndex(currentIndex);
          // The finally block still runs and hands the model back the old dialog.
          return;
        }
        dialog = getCurrent();
      } finally {
        model.addItem(!dialog.isPresent()?null:dialog.get(), false);
      }
    }
  }

  /** Default behaviour of this container: nothing to do
   * @return always true */
  @Override public final boolean addItem(final T item, final boolean removing) {
    return true;
  }

  @Override public final void addDialogTab(final String label, final Icon icon, final T frame) { addTab(label, icon, (Component)frame); }
}
