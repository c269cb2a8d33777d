/*
 * A JComboBox that selects items from typed text. Each letter or digit extends a lowercase search
 * string, which is shown in a tooltip popup over the box, and the box jumps to the next item whose
 * text, with spaces removed, contains that string. A two-second timer, restarted on each key,
 * clears the string and hides the popup. Items may be plain values or SelectableItem or ListItem
 * wrappers: setSelectedItem finds the model element equal to a plain value, and getValue unwraps
 * the selection back to its value.
 */
package com.mirivia.swingEx.combo;

import java.awt.Point;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class SearchComboBox<E> extends JComboBox<E> {
    private javax.swing.Timer searchTimer;
    private String searchPrefix = "";
    /**
     * Non-null while the search popup exists; transient keeps it out of serialization.
     */
    private transient Popup tipPopup = null;
    private JToolTip tipView;

    public SearchComboBox() {
        super();
        setupSearch(true);
    }

    public SearchComboBox(List<E> data) {
        super(new ItemListModel<>(data));
        setupSearch(true);
    }

    public SearchComboBox(Stream<E> data) {
        super(new ItemListModel<>(data));
        setupSearch(true);
    }

    @Override
    public void setSelectedItem(Object obj) {
        // Null, SelectableItem values, and typed text in an editable box with no list entry picked
        // are passed straight through.
        if (obj == null || obj instanceof SelectableItem || (isEditable() && getSelectedIndex() < 0)) {
            super.setSelectedItem(obj);
            return;
        }
        // select the model element equal to the given plain value
        Object o = IntStream.range(0, getModel().getSize()).mapToObj(i -> getModel().getElementAt(i))
                .filter(i -> i.equals(obj))
                .findFirst().orElse(null);
        // Elements are asked equals(obj), so a SelectableItem element matches a plain value equal
        // to its value; when nothing matches, null is selected.
        super.setSelectedItem(o);
    }

    public final Object getValue() {
        Object obj;
        if ((obj = getSelectedItem()) instanceof SelectableItem)
            obj = ((SelectableItem<?>) obj).value;
        else if (obj instanceof ListItem) obj = ((ListItem<?>) obj).value;
        return obj;
    }

    private void setupSearch(boolean autocomplete) {
        // Fires once, two seconds after the last key, ending the current search.
        searchTimer = new Timer(2000, ae -> {
            searchPrefix = "";
            if (tipPopup != null) {
                tipPopup.hide();
                tipPopup = null;
            }
        });
        searchTimer.setRepeats(false);
        // The box is its own tip target, so the displayed item's tooltip and color are set on the
        // box.
        setRenderer(new ItemRenderer<E>(this, true));
        setKeySelectionManager((c, aComboBox) -> {
            // Any other key leaves the selection alone by returning -1.
            if (!Character.isLetterOrDigit(c))
                return -1;

            int pos = -1;
            Object curObj;
            // Finds the index of the current selection by identity, or -1.
            if ((curObj = aComboBox.getSelectedItem()) != null)
                pos = IntStream.range(0, aComboBox.getSize())
                        .filter(x -> curObj == aComboBox.getElementAt(x)).findFirst().orElse(-1);

            // The popup is created lazily at the box's screen position, sized to the box, and
            // reused until the timer discards it.
            if (tipPopup == null) {
                PopupFactory factory = PopupFactory.getSharedInstance();
                Point loc = getLocationOnScreen();
                tipView = new JToolTip();
                tipView.setComponent(this);
                tipView.setPreferredSize(getSize());
                tipPopup = factory.getPopup(this, tipView, loc.x, loc.y);
            }

            searchTimer.restart();
            boolean firstInput = searchPrefix.isEmpty();
            searchPrefix += String.valueOf(c).toLowerCase();
            tipView.setTipText(searchPrefix);
            tipPopup.show();

            int startIndex = pos;
            // A fresh search starts after the current item, so repeating a first letter cycles
            // through matches; a longer string checks the current item first, so the selection
            // stays put while it still matches.
            if (firstInput)
                ++startIndex;
            int size = aComboBox.getSize();
            // The element just before the current one is where a full wrap-around stops. E.g. with
            // five items and item 2 selected, a first key checks 3, 4, 0 and 1, while a later key
            // checks 2, 3, 4, 0 and 1.
            int prevIndex = (pos + size - 1) % size;
            Object element;
            String text;
            do {
                // Matching ignores case and spaces: the string "ab" matches an item shown as "Tab
                // Bar".
                if ((element = aComboBox.getElementAt(startIndex)) != null && element.toString() != null &&
                        !(text = element.toString().toLowerCase().replaceAll(" ", "")).isEmpty() &&
                        text.matches(".*" + searchPrefix + ".*"))
                    return startIndex;
                if (startIndex == prevIndex)
                    return -1;
                startIndex = (startIndex + 1) % size;
            } while (firstInput || startIndex != pos);
            return -1;
        });
    }

}
