/*
 * Combo box with type-ahead search. Typed letters and digits build up a lower-case search string,
 * shown in a tooltip popup over the box. A 2-second one-shot timer clears the string and hides the
 * popup. The key selection manager picks an element whose label, lower-cased and without spaces,
 * contains the string. setSelectedItem swaps in the model's own equal element, and getValue
 * unwraps ListItem values.
 */
package com.mirivia.swingEx.combo;

import java.awt.Point;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class SearchComboBox<E> extends JComboBox<E> {
  private Timer m_timer;
  private String search = "";
  private transient Popup tipPopup = null;
  private JToolTip tipWidget;

  public SearchComboBox() {
    typeAhead(true);
  }

  public SearchComboBox(Stream<E> items) {
    super(new ItemListModel<E>(items));
    typeAhead(true);
  }

  @Override
  public void setSelectedItem(Object val) {
    // Null, ListItem and an editable box with no selection pass straight through.
    if (val == null || val instanceof ListItem || isEditable() && getSelectedIndex() < 0) {
      super.setSelectedItem(val);
      return;
    }
    @SuppressWarnings("unchecked")
    E e = (E) val;
    // Matching uses equals, so the model's own instance is selected; with no match the selection
    // becomes null.
    E selected = IntStream.range(0, getModel().getSize()).mapToObj(i -> getModel().getElementAt(i)).filter(el -> el.equals(e)).findFirst().orElse(null);
    super.setSelectedItem(selected);
  }

  public final Object getValue() {
    Object v = getSelectedItem();
    if (v instanceof ListItem) {
      v = ((ListItem<?>) v).value;
    }
    return v;
  }

  private void typeAhead(boolean allowInexact) {
    // Restarted on every key, so the search resets 2 seconds after the last one.
    m_timer = new Timer(2000, ev -> {
      search = "";
      if (tipPopup != null) {
        tipPopup.hide();
        tipPopup = null;
      }
    });
    m_timer.setRepeats(false);
    setRenderer(new ItemCellRenderer<>(this, true));
    KeySelectionManager keyManager = (char aKey, ComboBoxModel<?> aModel) -> {
      // Returning -1 leaves the selection unchanged.
      if (!Character.isLetterOrDigit(aKey)) {
        return -1;
      }
      int selectpos = -1;
      Object currentSelection;
      if ((currentSelection = aModel.getSelectedItem()) != null) {
        final Object finalCurrentSel = currentSelection;
        // Compares by identity, not equals; -1 if the selection is not a model element.
        selectpos = IntStream.range(0, aModel.getSize()).filter(i -> finalCurrentSel == aModel.getElementAt(i)).findFirst().orElse(-1);
      }

      // Created once at the box's screen position and reused until the timer hides it.
      if (tipPopup == null) {
        PopupFactory factory = PopupFactory.getSharedInstance();
        Point screenLocation = getLocationOnScreen();
        tipWidget = new JToolTip();
        tipWidget.setComponent(this);
        tipWidget.setPreferredSize(getSize());
        tipPopup = factory.getPopup(this, tipWidget, screenLocation.x, screenLocation.y);
      }

      m_timer.restart(); // reset clock
      // On the first key of a new search the scan starts one past the current selection; later
      // keys start at it, so a longer string can keep the same match.
      boolean isRepeat = search.isEmpty();
      search = search + new StringBuilder().append(aKey).toString().toLowerCase();
      tipWidget.setTipText(search);
      tipPopup.show();
      int counter = selectpos;
      if (isRepeat) {
        counter++;
      }
      int dim = aModel.getSize();
      if (dim == 0) {
        return -1;
      }
      // Example: dim 5, selectpos 2 gives lastIndex 1; on a first key the scan tries 3, 4, 0, 1,
      // on a later key 2, 3, 4, 0.
      int lastIndex = (selectpos + dim - 1) % dim;
      // cerca ciclicamente, a partire dalla selezione corrente, un elemento che contiene il testo digitato
      do {
        Object element = aModel.getElementAt(counter);
        String label;
        // Null and empty labels are skipped.
        if (element != null && element.toString() != null
            && !(label = element.toString().toLowerCase().replaceAll(" ", "")).isEmpty()
            && label.matches(".*" + search + ".*")) {
          return counter;
        }
        if (isRepeat && counter == lastIndex) {
          return -1;
        }
        counter = (counter + 1) % dim;
      } while (isRepeat || counter != lastIndex);
      return -1;
    };
    setKeySelectionManager(keyManager);
  }
}
