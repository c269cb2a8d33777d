package com.mirivia.swingEx.dialogs;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.utils.MultiValueMap;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Classe per trasferire oggetti da un pannelo in una matrice di Tab
 * <p>Il pannello di editing così costruito è accessibile da un'istanza della
 * <code>DataDialog</code>
 */
public abstract class DataPage extends DataPanel implements Committable {
  private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
  protected DataDialog dialog;

  public static Object[] defaultValues()
  {
    return null;
  }

  public static void notifyUnselectable() {
  }

	/** costruttore
	 *
	 */
	public DataPage() {
		super(new FlowLayout());
    setBorder(new EmptyBorder(4, 4, 4, 4));
	}

	/** costruttore
	 *
	 * @param layout LayoutManager
	 */
	public DataPage(LayoutManager layout) {
		super(layout);
    setBorder(new EmptyBorder(4, 4, 4, 4));
	}

	public boolean canCut() {
		return false;
	}

  public void paste() {
  }

	/**
	 * The argument must be a DataDialog, or the cast throws ClassCastException.
	 */
	public void attach(JDialog dialog) {
		this.dialog=(DataDialog)dialog;
	}

	public boolean isModified() {
		return false;
	}

	public boolean canApply(boolean isValidate) {
		return false;
	}

  /**
   * With fromButton true, read-only pages succeed without validation. A ValidationException is
   * shown with the page title and becomes false.
   */
  public final boolean commit(boolean fromButton) {
    try {
      if (fromButton && isReadOnly())
        return true;
      onCommit(fromButton);
      return true;
    } catch (ValidationException e) {
      AppFrame.getInstance().error(e.getMessage(), toString());
      return false;
    }
  }

  /** restituisce il numero di campi ripristinati
	 *
	 * @param savelist lista di controllo
	 * @param storeDex posizione del dato
	 * @param storage pannello con i dati
	 * @return indice corrente nello storage
	 */
	public final int restoreValues(ArrayList<Object> savelist, int storeDex, JPanel storage) {
		// This uses one entry per text field, combo box or CheckList, even a hidden or disabled
		// one, so indexes stay aligned with collectValues. It recurses into nested panels and
		// returns the next index. A null savelist returns storeDex unchanged.
		if (savelist != null) {
			Component afColl[] = storage.getComponents();
			for (Component acmp : afColl) {
				if (acmp instanceof JTextField) {
					JTextField atxt = (JTextField)acmp;
					if (atxt.isVisible() && atxt.isEditable()) {
						// The entry must be non-null; its toString() fills the field.
						atxt.setText(savelist.get(storeDex).toString());
					}
					storeDex++;
				}
				else if (acmp instanceof JComboBox) {
					JComboBox acmb = (JComboBox)acmp;
					if (acmb.isVisible() && acmb.isEnabled()) {
						// The entry must be an Integer index.
						acmb.setSelectedIndex(((Integer)savelist.get(storeDex)));
					}
					storeDex++;
				}
				else if (acmp instanceof CheckList) {
					((CheckList)acmp).setSelectionBits((BitSet)savelist.get(storeDex), false);
					storeDex++;
				}
				else if (acmp instanceof JPanel)
					storeDex = restoreValues(savelist, storeDex, (JPanel)acmp);
			}
		}
		return storeDex;
	}

	/** restituisce true se tutti i campi sono stati compilati
	 *
	 * @param savelist lista di controllo
	 * @param storage pannello con i dati
	 * @return VERO se successo collezione
	 */
	public final boolean collectValues(MultiValueMap savelist, JPanel storage) {
		// This uses the same traversal order as restoreValues and adds one entry per control: the
		// text, the selected index (-1 when none) or a BitSet. A failure inside a nested panel
		// stops the walk with false.
		try {
			Component afColl[] = storage.getComponents();
			for (Component acmp : afColl) {
				if (acmp instanceof JTextField) {
					JTextField atxt = (JTextField)acmp;
					savelist.addByClass(this, atxt.getText());
				}
				else if (acmp instanceof JComboBox) {
					JComboBox acmb = (JComboBox)acmp;
					savelist.addByClass(this, acmb.getSelectedIndex());
				}
				else if (acmp instanceof CheckList) {
					BitSet abs = new BitSet();
					((CheckList)acmp).setSelectionBits(abs, true);
					savelist.addByClass(this, abs);
				}
				else if (acmp instanceof JPanel) {
					if (! collectValues(savelist, (JPanel)acmp))
						return false;
				}
			}
			return true;
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}

	@Override
	public boolean tryCommit() {
		return commit(true);
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
