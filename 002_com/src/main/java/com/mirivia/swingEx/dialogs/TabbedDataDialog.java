package com.mirivia.swingEx.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.List;
import java.util.Optional;

import javax.swing.JTabbedPane;

/**
 * Gestore pannelli di editing organizzati in tab
 *
 */
public class TabbedDataDialog<T extends DataPage> extends DataDialog<T> {
	private TabbedDialogPane tabs = new TabbedDialogPane<>(this);

	/** costruisce il gestore del pannello
	 *
	 * @param owner finestra parent
	 * @param title intestazione del layout
	 * @param buttons combinazione di bit dei pulsanti
	 */
	public TabbedDataDialog(Frame owner, String title, int buttons) {
		super(owner, title);
    tabs.setTabPlacement(JTabbedPane.TOP);
	  getContentPane().add(tabs, BorderLayout.CENTER);
    buildButtons(buttons);
	}

  @Override
	public final void deleteItem(T page) {
		tabs.removeTab(page);
	}

  @Override
  public final List<T> getItems() {
    return tabs.getItems();
  }

  @Override
  public final Optional<T> getCurrent() {
    return tabs.getCurrent();
  }

  @Override
	public final void addPage(T site) {
    // The page is attached before its tab is added, so the page holds its dialog from the start.
    site.attach(this);
    tabs.addTab(site.getTitle(), site);
	}

	/** mostra un dialog con cambio delle istanze
   */
	@Override
	public final int showDialog() {
    TabbedDataDialog<T> self = this;
    int res = 0;
		// An empty dialog is rejected. The first tab is selected before showing, and all tabs are
		// cleared once the modal dialog returns, so pages must be added again before each call.
		if (self.tabs.getTabCount() == 0)
      throw new IllegalArgumentException();
    else {
      self.tabs.selectTab(0);
      res = super.showDialog();
      tabs.clearTabs();
    }
		return res;
	}
}
