/*
 * Builds a toolbar from a nested item array. Actions become buttons, nested arrays are expanded
 * recursively, null entries become separators, and any other entry is added as a component.
 * Actions that are also PredicateAction are recorded in the ActionRegistry as they are added.
 * reload removes every component and rebuilds the bar from DataPage.defaultValues().
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.dialogs.DataPage;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

/**
 * Barra degli strumenti a lista di azioni implementata.
 */
public final class ActionToolBar extends JToolBar
{
    /** Lista di indice delle azioni incluse */
    private ActionRegistry actionList = new ActionRegistry();

    /**
     * Aggiunge gli elementi nella barra degli strumenti.
     * @param items vettore di oggetti implementati
     */
    private void addItems(Object[] items) {
        // A null array adds nothing, not even a separator; each non-null array, nested ones
        // included, begins with its own separator.
        if (items != null) {
            addSeparator();
            for (Object item : items) {
                if (item instanceof Action) {
                    add((Action) item);
                    if (item instanceof PredicateAction)  {
                        actionList.add((PredicateAction) item);
                    }
                } else if (item instanceof Object[]) {
                    addItems((Object[]) item);
                } else if (item == null) {
                    addSeparator();
                } else {                
                    Component componenti = (Component) item;
                    add(componenti);
                    if (componenti instanceof JComboBox) {
                        // Combo boxes and date pickers get equal minimum and maximum sizes so the
                        // toolbar layout keeps them fixed, at 100 by 28 and 160 by 28 pixels.
                        componenti.setMinimumSize(new Dimension(100, 28));
                        componenti.setMaximumSize(new Dimension(100, 28));
                    } else if (componenti instanceof DatePicker) {
                        componenti.setMinimumSize(new Dimension(160, 28));
                        componenti.setMaximumSize(new Dimension(160, 28));
                    }
                }
            }
        }
    }

    /**
     * Riattiva la barra degli strumenti.
     * @param activePage pagina dati attiva
     */
    public final void reload(DataPage activePage) {
        Component component;
        // getComponentAtIndex returns null once the bar has no component at that index, so
        // removing index 0 repeatedly empties the bar.
        while ((component = getComponentAtIndex(0)) != null) {
            remove(component);
        }
        addItems(DataPage.defaultValues());
        repaint();
    }
}
