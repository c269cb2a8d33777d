package com.mirivia.swingEx.dialogs;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.utils.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Estensione della Swing JDialog che gestisce l'immissione di valori in un oggetto derivato dalla classe DataPage
 */
public abstract class DataDialog<T extends DataPage> extends JDialog implements Collection2<T> {
  private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
  /**
   * Slots by role: 0 cancel, 1 approve, 2 previous, 3 next, 4 copy, 5 paste, 6 load, 7 save, 8
   * new, 9 delete, 10 copy all, 11 cut. A slot stays null when its flag is off.
   */
  private final JButton[] buttons = new JButton[12];
  /**
   * Read by showDialog after the dialog closes: 0 cancel, 1 approve, 2 previous, 3 next, 12 closed
   * without a button.
   */
  int result = 0;
  private int flags = 0;

  /**
   * Costruttore del gestore del dialogo
   *
   * @param owner padre per il pannello di dialogo
   * @param title titolo del pannello di dialogo
   */
  public DataDialog(Frame owner, String title) {
    super(owner, title, true);
    setResizable(false);
  }

  /**
   * Mostra il dialogo di aggiornamento
   *
   * @return un codice di stato
   */
  public int showDialog() {
		// 12: dialogo chiuso senza pulsanti
		result = 12;
		// pack() must run first so that getSize() returns the preferred size used for centring.
		pack();
    Dimension dlgSize = getSize();
    // The offsets use the parent's size, not its position, and the screen size when the parent is
    // hidden. They are clamped at 0. For a 800x600 parent and a 300x200 dialog the origin is (250,
    // 200).
    Dimension parentSize = getParent().isShowing() ? getParent().getSize() : Toolkit.getDefaultToolkit().getScreenSize();
    setBounds(Math.max((parentSize.width - dlgSize.width) / 2, 0),
      Math.max((parentSize.height - dlgSize.height) / 2, 0), dlgSize.width, dlgSize.height);
		// The dialog is modal, so this call blocks until a button disposes it or the window
		// closes.
		setVisible(true);
		return result;
	}

  public abstract void addPage(T page);

  public static void noOp() {}

  /** costruisce la riga dei pulsanti sotto al pannello editabile
   *
   * @param flags combinazione di bit: 0x1 copia, 0x2 taglia, 0x200 copia su tutte le pagine,
   *   0x10/0x800/0x40 carica e salva (0x800 ripristina al posto di carica, 0x40 ripristina al posto di salva),
   *   0x100 nuovo/cancella, 0x20 precedente/successivo, 0x1000 notifica precedente/successivo,
   *   0x80 nessuna chiusura e nessun annulla, 0x400 nessun pulsante di conferma
   */
  final void buildButtons(int flags) {
    this.flags = flags;
    // With 0x80 the close box is ignored. Otherwise closing only hides the dialog, leaving result
    // at 12.
    if ((this.flags & 0x80) != 0)
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    else
      setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    boolean canDefault;
    JPanel buttonPanel = new JPanel();
    if ((flags & 1) != 0) {
      final ConsumerAction cpAA = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_COPY_S.getUrl()),
        ResourceHandler.String.BTN_COPY.toString(), e -> {
        // Copy enables paste only when the page has changes. buttons[5] always exists when this
        // runs, because bit 1 also builds paste.
        if (((DataPage)getCurrent().get()).isModified())
          buttons[5].setEnabled(true);
      });
      buttons[4] = new JButton(cpAA);
      buttonPanel.add(buttons[4]);
      buttons[4].registerKeyboardAction(cpAA, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    if ((flags & 2) != 0) {
      final ConsumerAction cutAA = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_CUT.getUrl()), res.getString("Cut"), e -> {
        if (((DataPage)getCurrent().get()).canCut())
          buttons[5].setEnabled(true);
      });
      buttons[11] = new JButton(cutAA);
      buttonPanel.add(buttons[11]);
      buttons[11].registerKeyboardAction(cutAA, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    // Paste is built for either copy (1) or cut (2), so both lambdas can rely on buttons[5].
    if ((flags & 3) != 0) {
      ConsumerAction paAA = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getUrl()),
        ResourceHandler.String.BTN_PASTE.toString(), e -> ((DataPage)getCurrent().get()).paste());
      buttons[5] = new JButton(paAA);
      buttonPanel.add(buttons[5]);
      buttons[5].registerKeyboardAction(paAA, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
      // Copy-to-all needs both 0x200 and copy (0x1).
      if ((flags & 0x201) == 0x201) {
        ConsumerAction apAA = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_COPY_ALL_S.getUrl()), res.getString("CopyAll"), e -> {
            DataPage currPage = (DataPage)getCurrent().get();
            List<T> items = getItems();
            // A single page has no other page to copy to.
            if (items.size() == 1) {
              DataPage.notifyUnselectable();
              return;
            }
            // Every page, the current one included, gets paste, and only when the current page is
            // modified.
            if (currPage.isModified()) {
              for (DataPage page : items)
                page.paste();
            }
          });
        buttons[10] = new JButton(apAA);
        buttonPanel.add(buttons[10]);
      }
    }
    // 0x850 is 0x800|0x40|0x10. Any of those bits builds both the load and the save button.
    if ((flags & 0x850) != 0) {
      ConsumerAction loAA = new ConsumerAction(new ImageIcon((flags & 0x800) != 0
        ? ResourceHandler.Img.IMG_RESTORE_S.getUrl() : ResourceHandler.Img.IMG_OPEN_S.getUrl()),
        res.getString((flags & 0x800) != 0 ? "Restore" : "Load"),
        e -> {
          try {
            // canLoad() returns false unless overridden, so load does nothing by default.
            // commit(false) runs onCommit(false) even on read-only pages.
            if (canLoad()) {
              DataPage dPage = ((DataPage)getCurrent().get());
              dPage.commit(false);
            }
          }
          catch (Exception ex) {
            AppFrame.getInstance().error(res.getString("LoadFail"), ex.getMessage());
          }
        });
      buttons[6] = new JButton(loAA);
      buttonPanel.add(buttons[6]);
      ConsumerAction saAA = new ConsumerAction(new ImageIcon((flags & 0x40) != 0
        ? ResourceHandler.Img.IMG_UNDO_S.getUrl() : ResourceHandler.Img.IMG_SAVE_S.getUrl()),
        res.getString((flags & 0x40) != 0 ? "Restore" : "Save"),
        e -> {
          try {
            // save() runs only after the current page validates. Exceptions from either call are
            // reported instead of propagating.
            if (((DataPage)getCurrent().get()).commit(true))
              save();
          }
          catch (Exception ex) {
            AppFrame.getInstance().error(res.getString("SaveFail"), ex.getMessage());
          }
        });
      buttons[7] = new JButton(saAA);
      buttonPanel.add(buttons[7]);
    }
    if ((flags & 0x100) != 0) {
      ConsumerAction naAA = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_ADD_S.getUrl()),
        res.getString("New"), e -> getCurrent().get());
      buttons[8] = new JButton(naAA);
      buttonPanel.add(buttons[8]);
      ConsumerAction deAA = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_DELETE_S.getUrl()),
        res.getString("Delete"), e -> deleteItem((T)getCurrent().get()));
      buttons[9] = new JButton(deAA);
      buttonPanel.add(buttons[9]);
    }
    // Previous and next validate the page first. Without 0x1000 they close with result 2 or 3;
    // with 0x1000 the dialog stays open and both buttons start disabled.
    if ((flags & 0x20) != 0) {
      AbstractAction aActionPrev = new AbstractAction("<<") {
        public final void actionPerformed(ActionEvent e) {
          if (((DataPage) getCurrent().get()).commit(true)) {
						if ((DataDialog.this.flags & 0x1000)!=0)
							noOp();
						else {
							result = 2;
							dispose();
						}
          }
        }
      };
      AbstractAction aActionNext = new AbstractAction(">>") {
        public final void actionPerformed(ActionEvent e) {
          if (((DataPage) getCurrent().get()).commit(true)) {
						if ((DataDialog.this.flags & 0x1000)!=0)
							noOp();
						else {
							result = 3;
							dispose();
						}
          }
        }
      };
      buttons[2] = new JButton(aActionPrev);
      buttonPanel.add(buttons[2]);
      buttons[3] = new JButton(aActionNext);
      buttonPanel.add(buttons[3]);
			if ((flags & 0x1000) != 0) {
				buttons[2].setEnabled(false);
				buttons[3].setEnabled(false);
			}
    }
    // Cancel and its Escape binding exist only when neither 0x80 nor 0x400 is set.
    canDefault = (flags & 0x80) == 0;
    if ((flags & 0x400) == 0) {
      Action aAction = new ApproveAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_APPROVE.getUrl()));
      buttons[1] = new JButton(aAction);
      buttonPanel.add(buttons[1]);
      if (canDefault) {
        AbstractAction cAction = new CancelAction(this, "",new ImageIcon(ResourceHandler.Img.IMG_CANCEL.getUrl()));
        buttons[0] = new JButton(cAction);
        buttons[0].registerKeyboardAction(cAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        buttonPanel.add(buttons[0]);
      }
    }
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    boolean useDefault = true;
    try {
      // Any value other than "true" (case ignored) stops Enter from triggering approve.
      useDefault = Boolean.valueOf(System.getProperty("UseDefaultButton", "true"));
    } catch (Exception e) {
    }
    if (useDefault && buttons[1] != null)
      getRootPane().setDefaultButton(buttons[1]);
  }

	/** per override con True se è consentito un caricamento
	 *
	 * @return VERO se il caricamento è consentito
	 * @throws Exception in caso gli elementi non siano accessibili
	 */
	public boolean canLoad() throws Exception {
		return false;
	}

	/**
	 * salvataggio eseguito dopo un commit riuscito della pagina corrente
	 * @throws Exception in caso gli elementi non siano accessibili
	 */
	public void save() throws Exception {}

  /** cancellazione della pagina indicata (pulsante 'Cancella')
   *
   * @param page pannello di editing
   */
  public void deleteItem(T page) {}

  /** aggiorna lo stato dei pulsanti di copia e incolla per la pagina indicata
   *
   * @param obj pagina corrente
   * @param isApprove se vero non viene eseguito alcun aggiornamento
   */
	public final boolean commit(T obj, boolean isApprove) {
	  // For a non-null page with isApprove false, this runs onCommit(false) and sets paste (5)
	  // from canApply(true) and copy (4) from canApply(false). Every other call returns false.
	  if (obj != null) {
      if (!isApprove) {
        obj.commit(false);
        setButtonEnabled(5, obj.canApply(true));
				setButtonEnabled(4, obj.canApply(false));
        return true;
      }
    }
    return false;
  }

  /**
   * Roles whose button was not built are skipped.
   */
  private void setButtonEnabled(int role, boolean status) {
    if (buttons[role] != null)
      buttons[role].setEnabled(status);
  }

  /** costruisce un gruppo di pagine dal gruppo di classi passato
   *
   * @param host contenitore dei pannelli
   * @param keys enumerazione con le istanze//titoli dei pannelli
   * @param clazzes lista delleclassi dei contenitori
   * @param bar barra dei comandi del contenitore (null se assente)
   * @throws InstantiationException non riuscita creazione dei pannelli
   * @throws IllegalAccessException non riuscita creazione dei pannelli
   */
  public static void addTabs(TabHost host, TabSpec[] keys,
                             Class<? extends DataPage>[] clazzes, JToolBar bar)
         throws InstantiationException, IllegalAccessException {
    // keys and clazzes are paired by position, so clazzes needs at least keys.length entries. Each
    // page is created with its no-argument constructor.
    int tabIndex = 0;
    Class<? extends DataPage> curr = null;
    for (TabSpec tp : keys) {
      if (clazzes != null)
				curr = clazzes[tabIndex];
			DataPage dp = curr.newInstance();
      // onTabChange receives name() before the tab is added; the tab itself is labelled with
      // toString().
      host.onTabChange(dp, tp.name());
      String name = tp.toString();
      host.addTab2(name, tp.getIcon(), dp, bar);
			tabIndex++;
    }
  }

  /**
   * name() has the signature of Enum.name(), so an enum can implement this directly.
   */
  public interface TabSpec {
    Icon getIcon();

    String name();
  }
}
