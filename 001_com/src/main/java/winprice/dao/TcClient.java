/*
 * Client settings for each idTL and client pair: a perc flag, a transport amount and payment text,
 * editable in a table and written to streams field by field. Column 0 shows the TipoListino found
 * by idTL, and columns 1 to 3 set perc, transport and pay.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;

import winprice.WinPrice;

@DbMapping
public class TcClient implements TableData, Externalizable {

	static final long serialVersionUID = 1L;

	@Column(key=Column.Key.key)
	public int idTL;
	@Column(key=Column.Key.key, hidden=true)
	public String client;
	public boolean perc;
	public double transport;
	/**
	 * Starts empty, so reading a stream with version below 25, which holds no pay, leaves an empty
	 * string rather than null.
	 */
	public String pay  = "";

	public TcClient() {}

	public TcClient(int idTL, String client, boolean perc, double transport, String pay) {
		this.idTL = idTL;
		this.client = client;
		this.perc = perc;
		this.transport = transport;
		this.pay = pay;
	}

	// TableData implementation
	@Override
	public Object getValue (int column) throws NoSuchMethodException {
		if (column != 0)
			throw new NoSuchMethodException();
		return WinPrice.getInstance2().database.findById(TipoListino.class, idTL).get();
	}

	@Override
	public void setValue(int column, Object value) throws NoSuchMethodException, DialogException {
		switch (column) {
			case 1:
				perc = ((Boolean)value).booleanValue();
				break;
			case 2:
				try {
					// Text that Utils.parseDouble rejects is rethrown as a DialogException
					// carrying the parse message.
					transport = Utils.parseDouble((String)value);	
				} catch (ParseException e) {
					throw new DialogException (e.getMessage());
				}
				break;
			case 3:
				pay = (String)value;
				break;
			default:
				throw new NoSuchMethodException();
		}
	}

	@Override
	public void writeExternal(ObjectOutput stream) throws IOException {
		stream.writeInt(idTL);
		// The write order must match readExternal field by field; the strings are read back
		// through StorageFactory.readValue.
		stream.writeObject(client);
		stream.writeBoolean(perc);
		stream.writeDouble(transport);
		stream.writeObject(pay);
	}

	@Override
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		idTL = stream.readInt();
		client = (String)StorageFactory.readValue(stream);
		perc = stream.readBoolean();
		transport = stream.readDouble();
		// pay is read only when the stored version is 25 or more, because older streams end after
		// transport.
		if (StorageFactory.readVersion() >= 25)
			pay = (String)StorageFactory.readValue(stream);
	}

}
