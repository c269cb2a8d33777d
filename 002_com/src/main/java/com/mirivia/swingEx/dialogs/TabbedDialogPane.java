/*
 * Tab pane that tells a handler about selection changes: before a user change it calls
 * commit(null, true), and afterwards it calls commit with the tab now current and false. The page
 * being left must accept tryCommit, or the previous tab is selected again. selectedIndex holds the
 * last accepted tab. The updating flag mutes the change listener while removeTab changes the tabs.
 */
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
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedDialogPane<T extends Committable>
        extends JTabbedPane
        implements Collection2<T>, TabHost<T>, ChangeListener {
    private final Collection2<T> handler;
    private boolean updating;

    /**
     * Index of the last tab the listener accepted; -1 means none, which makes getCurrent empty.
     */
    private int selectedIndex = -1;

    public TabbedDialogPane(Collection2<T> handler) {
        this.handler = handler;
        addChangeListener(this);
    }

    public final void selectTab(int index) {
        if (selectedIndex == index)
            return;

        // Set before setSelectedIndex so that the ChangeEvent it fires returns early at the index
        // check, and the old page is not asked to tryCommit.
        selectedIndex = index;

        // trigger ChangeEvent
        setSelectedIndex(index);

        // then handle here
        getCurrent().ifPresent(p -> handler.commit(p, false));
    }

    public final void clearTabs() {
        selectedIndex = -1;
        // The listener is off during removeAll, so removing tabs does not ask any page to commit;
        // the later setSelectedIndex(-1) meets an index that is already -1 and returns early.
        removeChangeListener(this);
        removeAll();
        addChangeListener(this);
        setSelectedIndex(-1);
    }

    // take into account JSplitPane and JScrollPane
    private T getTabContent(int i) {
        Component c;

        // A split pane gives its top component if that is Committable, otherwise its bottom one; a
        // scroll pane gives the first child of its viewport; in all other cases the tab component
        // itself is returned.
        if ((c = getComponentAt(i)) instanceof JSplitPane) {
            if (((JSplitPane) c).getTopComponent() instanceof Committable) {
                return (T) ((JSplitPane) c).getTopComponent();
            } else if (((JSplitPane) c).getBottomComponent() instanceof Committable) {
                return (T) ((JSplitPane) c).getBottomComponent();
            }
        } else if (c instanceof JScrollPane) {
            if (((JScrollPane) c).getViewport().getComponent(0) instanceof Committable) {
                return (T) ((JScrollPane) c).getViewport().getComponent(0);
            }
        }

        return (T) c;
    }

    @Override
    public final List<T> getItems() {
        return IntStream.range(0, getTabCount())
                .mapToObj(i -> getTabContent(i))
                .collect(Collectors.toList());
    }

    public final void removeTab(T tab) {
        try {
            // Mutes stateChanged while the removal moves the selection, so the removed page is not
            // asked to tryCommit; the finally block clears the flag even if a commit throws.
            updating = true;
            handler.commit(null, true);

            // The tab must be the component that was added to the pane itself, not one wrapped in
            // a split or scroll pane.
            removeTabAt(indexOfComponent((Component) tab));
            selectedIndex = getSelectedIndex();
            handler.commit(getCurrent().isPresent() ? getCurrent().get() : null, false);
        } finally {
            updating = false;
        }
    }

    @Override
    public Optional<T> getCurrent() {
        if (selectedIndex < 0)
            return Optional.empty();
        else
            return Optional.of(getTabContent(selectedIndex));
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (updating)
            return;

        if (selectedIndex == getSelectedIndex())
            return;

        Optional<T> current = Optional.empty();

        handler.commit(null, true);

        try {
            // the current page validates itself; if it refuses, the previous tab stays selected
            if ((current = getCurrent()).isPresent()) {
                if (!current.get().tryCommit()) {
                    // Selecting the old tab again fires this listener once more, which returns at
                    // the index check; the finally block then hands the old page back to the
                    // handler.
                    setSelectedIndex(selectedIndex);
                    return;
                }
            }

            selectedIndex = getSelectedIndex();
            current = getCurrent();
        } finally {
            handler.commit(!current.isPresent() ? null : current.get(), false);
        }
    }

    // TabHost
    @Override
    public final void addTab2(String title, Icon icon, T tab, JToolBar tools) {
        // The toolbar is not used by this pane.
        addTab(title, icon, (Component) tab);
    }

    // Collection2
    @Override
    public final boolean commit(T tab, boolean format) {
        // Accepts every page; the real commit work is done by the handler.
        return true;
    }
}
