/*
 * Stacks Committable cards in a CardLayout and switches between them through toggle buttons that
 * share one ButtonGroup and can sit on a toolbar. The field selected holds the index of the shown
 * card, or -1 before any card exists. On a click the host is notified first, and the current card
 * must pass tryCommit before the switch happens.
 */
package com.mirivia.swingEx.dialogs;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class CardPanel<T extends Committable> extends JPanel implements Collection2<T>, TabHost<T> {
  private int selected = -1;
  private final Collection2<T> host;
  private final ButtonGroup group = new ButtonGroup();

  public CardPanel(Collection2<T> host) {
    super(new CardLayout());
    this.host = host;
  }

  public final List<T> getItems() {
    return Arrays.stream(getComponents()).map((comp) -> (T) comp).collect(Collectors.toList());
  }

  public final Optional<T> getCurrent() {
    return (selected < 0) ? Optional.empty() : Optional.of((T) getComponent(selected));
  }

  @Override
  public final void addTab2(String owner, Icon icon, T card, JToolBar parent) {
    add((Component) card,owner);
    JToggleButton tab = new JToggleButton(new AbstractAction("", icon) {
      @Override
      public final void actionPerformed(ActionEvent event) {
        Optional<T> tadapter = Optional.empty();
        try {
          host.commit(null, true);
          // If the current card refuses to commit, the group selection goes back to the old index
          // so the buttons match the card still shown.
          if ((tadapter = getCurrent()).isPresent() && !tadapter.get().tryCommit()) {
            DataPanel.selectGroupIndex(group, selected);
            return;
          }
          selected = DataPanel.getGroupSelectedIndex(group);
          tadapter = getCurrent();
          ((CardLayout)getLayout()).show(CardPanel.this, tadapter.get().toString());
        }
        finally {
          // Runs even when the switch is refused, passing the card left current, or null when
          // there is none.
          host.commit(tadapter.orElse(null), false);
        }
      }
    });
    group.add(tab);
    if (parent != null)
      parent.add(tab);
    // Only the first card added is selected automatically, at index 0.
    if (getComponentCount() == 1) {
      selected = 0;
      DataPanel.selectGroupIndex(group, selected);
    }
  }

  @Override
  public final boolean commit(T obj, boolean isValidate) {
    // Always accepts, so this panel never blocks a commit.
    return true;
  }
}
