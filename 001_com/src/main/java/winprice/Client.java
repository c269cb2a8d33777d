/*
 * Holds one customer record that is edited through annotated form fields, stored through
 * Externalizable and identified by its code. Equality and hashing use only the code, while sorting
 * uses the name ignoring case, so two clients with different codes but the same name compare as 0.
 * Reading data written before storage version 24 rebuilds the per-price-list transport entries
 * from client-level pay, transport and percentage values.
 */
package winprice;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JTextArea;

import winprice.dao.PriceList;
import winprice.dao.TcClient;

@DbMapping(alias = "name")
public class Client implements Externalizable, Comparable {

	static final long serialVersionUID = 0x01L;

	@Data(control = DataPanel.Ctrl.TextField, title = "Code", required = true, helpText = ".")
	@Column(key = Column.Key.key)
	String code;// Unique Key

	@Data(control = DataPanel.Ctrl.TextField, title = "Cliente", required = true)
	String name;

	@Data(control = DataPanel.Ctrl.TextField, title = "Address")
	String address = "";

	@Data(control = DataPanel.Ctrl.TextField, title = "City")
	String city = "";

	@Data(control = DataPanel.Ctrl.TextField, title = "State")
	String state = "";

	@Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Discount", required = true)
	int discountClass = -1;

	@Data(control = DataPanel.Ctrl.TextField, title = "Agent")
	String agent;

	@Data(control = DataPanel.Ctrl.TextArea, title = "Note", minimum = 4, maximum = 80)
	String notes;

	String pay = "";

	boolean perc;

	double transport;

	@Data(control = DataPanel.Ctrl.Table, asToggle = true, maximum = 160, minimum = 160)
	@TableField(label = "client", readOnly = true)
	ArrayList<TcClient> transCost = new ArrayList<TcClient>();

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Client other = (Client) obj;
		return Objects.equals(this.code, other.code);
	}

	@Override
	public int hashCode() {
		return 111 + Objects.hashCode(this.code);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal reads in this same order, field by field, so both methods must change
		// together; pay, perc, transport and notes are not written here.
		out.writeInt(discountClass);
		out.writeObject(name);
		out.writeObject(code);
		out.writeObject(agent);
		out.writeObject(address);
		out.writeObject(city);
		out.writeObject(state);
		out.writeObject(transCost);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		discountClass = in.readInt();
		name = (String) in.readObject();
		code = (String) in.readObject();
		agent = (String) in.readObject();
		// The key is trimmed on load, so equals and hashCode see it without surrounding spaces.
		code = code.trim();
		address = (String) in.readObject();
		city = (String) in.readObject();
		state = (String) in.readObject();
		// Before version 24, pay follows state in the stream; versions 22 and 23 also carry
		// transport and perc, while older streams leave those two at their defaults of 0.0 and
		// false.
		if (StorageFactory.readVersion() < 24) {
			// older formats keep the transport data on the client; copy it to each entry
			WinPrice.getInstance2().database.ensureTransCosts(this);
			pay = (String) in.readObject();
			if (StorageFactory.readVersion() > 21) {
				transport = in.readDouble();
				perc = in.readBoolean();
			}
			// Runs after ensureTransCosts, so the entries it filled are the ones that receive the
			// client-level values.
			for (TcClient tc : transCost) {
				tc.perc = perc;
				tc.transport = transport;
				tc.pay = pay;
			}
		} else {
			transCost = (ArrayList<TcClient>) StorageFactory.readValue(in);
		}
	}

	/**
	 * Returns the first entry whose idTL matches the price list's; if none matches, a fresh
	 * default entry for that id is returned but not added to transCost.
	 */
	public final TcClient getTransportCost(PriceList pl) {
		return transCost.stream().filter((tc) -> {
			if (tc.idTL == pl.getIdTL()) {
				return true;
			}
			return false;
		}).findFirst().orElse(new TcClient(pl.getIdTL(), "", false, 0.0, ""));

	}

	public final void showNotes() {
		// Shows the notes in a text area titled with the client name; nothing happens when notes
		// are null or empty.
		if (notes != null && !notes.isEmpty()) {
			WinPrice.getInstance2();
			WinPrice.showComponent(name, new JTextArea(notes));
		}
	}

	@Override
	public int compareTo(Object o) {
		Client c = (Client) o;
		return name.compareToIgnoreCase(c.name);
	}
}
