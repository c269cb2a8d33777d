package winprice.dao;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.dialogs.RetryingDialog;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableData;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.BoxLayout;

import winprice.Price;
import winprice.Type;
import winprice.WinPrice;

@DbMapping
public class PriceList implements TableData {
	static final long serialVersionUID = 1L;
	
	static class ValueDialog extends RetryingDialog<ValueDialog> {
		@Data(title="i", control=Ctrl.TextField)
		double val;
	}
	/**
	 * A single dialog shared by every findPrice call. It is built on the first prompt and then
	 * reused.
	 */
	private static ValueDialog m_panel = null;
	
	private boolean active = true;
	@Column (name="pl", key=Column.Key.key)
	private String name;
	private LocalDate date;
	private int idTL;

	public PriceList() {}

	public PriceList(String name, int idTL) {
		this();
		this.name = name;
		this.idTL = idTL;
		// Only this constructor sets today's date. The no-argument constructor leaves the date
		// null.
		date = LocalDate.now();
	}

	/**
	 * Equality and hash depend only on name, the key column. The active flag, date and idTL are
	 * ignored.
	 */
	@Override
	public boolean equals (Object other) {
		if (other == null)
			return false;
		if (this.getClass() != other.getClass())
			return false;

        if (name == null)
            return (((PriceList)other).name == null);
        else
            return name.equals(((PriceList)other).name);
	}

	@Override
	public int hashCode() {
		return 249 + Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}

	public final void setActive (boolean active) {
		this.active = active;
	}
	public final boolean isActive () {
		return active;
	}

	public final int getIdTL() {
		return idTL;
	}

	public final LocalDate getDate () {
		return date;
	}

	public final void setDate (LocalDate date) {
		this.date = date;
	}

	/**
	 * Ritorna il prezzo individuato da type e dalle misure.
	 * Se non trova la serie, o se non trova il prezzo, e throwOnError è true, lancia un'eccezione altrimenti chiede il prezzo all'operatore.
	 * 
	 * @param type il tipo di prezzo
	 * @param series la serie (codice serie), usata nei messaggi
	 * @param measures le misure che individuano il prezzo
	 * @param throwOnError se true lancia un'eccezione invece di chiedere il prezzo
	 * @return il prezzo trovato o inserito, null se il dialogo non è confermato
	 * @throws DialogException se throwOnError è true e il prezzo non è trovato
	 */
	public static Price findPrice (Type type, String series, RealPoint measures, boolean throwOnError) throws DialogException {
		String msg;
		ArrayList<Price> row;
		// A null row means the series has no prices for this type.
		if ((row = WinPrice.getInstance2().database.pricesOf(type)) != null) {
			// A null price means the measures match no entry, so the message lists the valid
			// range.
			Price p = Price.findNearest(row, measures);
			if (p != null)
				return p;
			msg = WinPrice.bundle.getString("MISURE NON VALIDE") + " : " + Price.rangeText(row);
		} else
			msg = WinPrice.bundle.getString("NON TROVO LA SERIE");
		// This is checked before the dialog is built, so throwing never creates any UI.
		if (throwOnError)
			throw new DialogException(MessageFormat.format("{0} {1} - {2}", type.toString(), series, msg));
		if (m_panel == null) {
			m_panel = new ValueDialog();
			m_panel.setLayout(new BoxLayout(m_panel, BoxLayout.Y_AXIS));
			m_panel.createControls(ValueDialog.class, null);
		}
		// The prompt label shows the reason the price was not found.
		m_panel.setLabelText("val", msg);
		if (!m_panel.showWithRetry(MessageFormat.format("{0} {1}", type.toString(), series), m_panel, false))
			return null;
		return new Price(m_panel.val);
	}
	
	@Override
	public void setValue(int column, Object value) throws NoSuchMethodException, DialogException {
		// Column 3 is the list type. The value arrives as a SelectableItem whose value is the
		// Integer id.
		if (column != 3)
			throw new NoSuchMethodException();
		idTL = (Integer)((SelectableItem)value).value;
	}

	@Override
	public Object getValue (int column) throws NoSuchMethodException {
		if (column != 3)
			throw new NoSuchMethodException();
		return WinPrice.getInstance2().database.findById(TipoListino.class, idTL).get();
	}
}
