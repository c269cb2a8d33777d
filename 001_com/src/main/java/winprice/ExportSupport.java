package winprice;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;

/** The "archive.wpe" entry of an export archive: who exported it, with the clients and discounts it carries */
public class ExportSupport implements Externalizable {

	static final long serialVersionUID = 1L;

	/** name of the exporting user */
	String client;
	/** clients of the archive, null when a single estimation is exported */
	ArrayList<Client> clients;
	HashMap<Integer, String> discountClasses;
	HashMap<String, Discount> discounts;

	public ExportSupport() {
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(client);
		out.writeObject(clients);
		out.writeObject(discountClasses);
		out.writeObject(discounts);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		client = (String) in.readObject();
		clients = StorageFactory.readValue(in);
		discountClasses = StorageFactory.readValue(in);
		discounts = StorageFactory.readValue(in);
	}
}
