package winprice;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageFilter;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.apps.AbstractDocument2;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;

import winprice.dao.PriceList;
import winprice.dao.TcClient;

/**
 * An estimate for a client: its price list, state, variants (instances), markup, IVA and transport.
 * It is saved in the folder of its client under the job folder; the state is the suffix of the file name.
 */
public class Estimation extends AbstractDocument2 implements Externalizable {

	static final long serialVersionUID = 1L;

	/** State of an estimation: the suffix of its file name */
	public enum State {
		/**
		 * The order of the constants matters. Files store the state as its ordinal, and fromName
		 * skips index 0, whose empty suffix would match every name.
		 */
		preventivo(""), confermato(".c"), consegnato(".d");

		final String suffix;
		/** matches the estimation files in this state */
		public final StorageFilter filter;

		State(String suffix) {
			this.suffix = suffix;
			// This goes through fromName, so the preventivo filter accepts any estimation file
			// whose name ends in neither ".c" nor ".d".
			filter = new StorageFilter(f -> isEstimationFile(f) && fromName(f.getName()) == this);
		}

		static State fromName(String name) {
			// The loop stops before index 0. For example "Offerta.c" gives confermato, while
			// "Offerta" falls through to preventivo.
			for (int i = values().length - 1; i > 0; i--)
				if (name.endsWith(values()[i].suffix)) return values()[i];
			return preventivo;
		}

		@Override
		public final String toString() {
			return WinPrice.bundle.getString(name());
		}
	}

	/** Messages sent to the open estimations */
	public enum UpdateMsg {
		changePrefs, changePL, initEI
	}

	/** @return false for folders, lock files and backups */
	static boolean isEstimationFile(StorageItem f) {
		// Names ending in ".lck", or in "~" with optional digits (for example "x~" or "x~3"), are
		// excluded.
		return !f.isDirectory() && !f.getName().matches(".*(\\.lck|~\\d*)");
	}

	public static final DocumentType[] documentTypes = {
		new DocumentType(Estimation.class, EstimationPage.class, "Preventivo",
				new ImageIcon(Estimation.class.getResource("/img/Wp2.gif")))};
	public static final DocumentType[] defaultConfig = documentTypes;

	/** code of the client */
	String client;
	String priceList;
	private State state = State.preventivo;
	/** index of the confirmed instance */
	private int confirmed = -1;
	private LocalDate creation = LocalDate.now(), stateDate, modified;
	private double markup, iva;
	ArrayList<EstimationInstance> instances = new ArrayList<>();
	/**
	 * This is not written by writeExternal. It is taken from the file name on load and open, and
	 * stays null until then.
	 */
	private transient String name;
	/**
	 * The value is -1 when the client is unknown. It is recomputed from the client in readExternal
	 * and refreshClient.
	 */
	private transient int discountProfile = -1;

	public Estimation() {
		markup = WinPrice.getInstance2().defaultMul;
		iva = WinPrice.getInstance2().defaultIVA;
	}

	public static void configure(DocumentType[] types) {
		setTypes(types);
	}

	/** Reads an estimation from its file */
	public static Estimation load(StorageItem file) throws StorageException {
		Estimation e = file.read();
		e.name = nameOf(file.getName());
		// The state in the file name overrides the state read from the stream, so renaming a file
		// changes its state.
		e.state = State.fromName(file.getName());
		return e;
	}

	static String nameOf(String fileName) {
		State s = State.fromName(fileName);
		// The state suffix is stripped, so "Offerta.c" becomes "Offerta".
		return fileName.substring(0, fileName.length() - s.suffix.length());
	}

	/** The folder of a client, or the file of one of its estimations */
	public static StorageItem createFile(String clientCode, String name) {
		StorageItem dir = WinPrice.getInstance2().jobDir.resolve(clientCode);
		dir.mkdir();
		// A null or empty name returns the client folder itself. The folder is created on every
		// call.
		return name == null || name.isEmpty() ? dir : dir.resolve(name);
	}

	/**
	 * Writes the estimations modified since the given date into the archives of the agents of their clients
	 * (under the key "---" when there is a single archive).
	 * @return the estimations written
	 */
	public static ArrayList<Estimation> exportSince(LocalDate date, HashMap<String, ZipOutputStream> streams) throws IOException {
		ArrayList<Estimation> list = new ArrayList<>();
		StorageFactory factory = new StorageFactory(null, true);
		for (StorageItem dir : WinPrice.getInstance2().jobDir.listDirectChildren()) {
			if (!dir.isDirectory()) continue;
			for (StorageItem f : dir.listChildren(null, false, null)) {
				// The modification time is compared as a local date in the system zone, so a file
				// modified on the given date itself is exported.
				if (!isEstimationFile(f) || Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate().isBefore(date))
					continue;
				try {
					Estimation e = load(f);
					String key = e.findClient().map(c -> c.agent).orElse(null);
					// When a "---" stream exists, every estimation goes there. Otherwise the
					// agent's stream is used, and an estimation with no stream for its key is
					// skipped.
					ZipOutputStream zip = streams.get(streams.containsKey("---") ? "---" : key);
					if (zip == null) continue;
					zip.putNextEntry(e.getZipEntry());
					factory.writeObject(e, zip, false);
					list.add(e);
				} catch (StorageException ex) {
					AppUtils.logError(ex);
				}
			}
		}
		return list;
	}

	@Override
	protected boolean load(Object arg) {
		Client c = (Client) arg;
		client = c.code;
		ArrayList<PriceList> pls = WinPrice.getInstance2().database.priceLists(true);
		if (pls.isEmpty()) {
			WinPrice.getInstance2().showMessage(WinPrice.bundle.getString("NoPriceList"));
			// Returning false stops the new estimation from being created when no price list
			// exists.
			return false;
		}
		priceList = pls.get(0).toString();
		refreshClient();
		return true;
	}

	@Override
	protected StorageItem getSaveDirectory() {
		return createFile(client, null);
	}

	@Override
	protected String getBaseName() {
		return WinPrice.bundle.getString("Preventivo");
	}

	@Override
	protected void onOpen(StorageItem file) {
		name = nameOf(file.getName());
		state = State.fromName(file.getName());
	}

	public final Optional<Client> findClient() {
		return WinPrice.getInstance2().database.findClient(client);
	}

	/**
	 * Moves the estimation one state forward, confirming the given instance, or back when the index is negative
	 */
	public final void changeState(StorageItem file, int instanceIdx, LocalDate date) throws StorageException {
		if (instanceIdx < 0) {
			// Going back is clamped at preventivo, and reaching it clears the confirmed instance.
			state = State.values()[Math.max(0, state.ordinal() - 1)];
			if (state == State.preventivo) confirmed = -1;
		} else {
			// The instance is recorded only on leaving preventivo. A move forward from confermato
			// keeps the earlier choice, and consegnato stays clamped.
			if (state == State.preventivo) confirmed = instanceIdx;
			state = State.values()[Math.min(State.values().length - 1, state.ordinal() + 1)];
		}
		stateDate = date == null ? LocalDate.now() : date;
		// The file is renamed to the new state suffix. The new file is written first, and the old
		// one is deleted only when the path differs.
		StorageItem dest = file.getParent().resolve(toString() + state.suffix);
		dest.writeObject(this);
		if (!dest.equals(file)) file.delete();
	}

	public final State getState() {
		return state;
	}

	/** Applies a change of the settings or of the price lists to the estimation and its view */
	public final void update(UpdateMsg m) {
		switch (m) {
			case initEI:
				if (instances.isEmpty()) instances.add(new EstimationInstance(getBaseName() + " 1", this));
				break;
			case changePL:
				for (EstimationInstance ei : instances)
					ei.allItems().forEach(Item::refreshOptionalDescriptions);
				break;
			default:
				break;
		}
		fireEvent(m);
	}

	public final PriceList getPriceList() {
		PriceList pl = WinPrice.getInstance2().database.findPriceList(priceList);
		// If the stored price list no longer exists, the first available list is used. When there
		// is none, a new PriceList with the stored name and 1 is used.
		if (pl == null) pl = WinPrice.getInstance2().database.priceLists(true).stream().findFirst().orElse(new PriceList(priceList, 1));
		return pl;
	}

	final void setPriceList(PriceList pl) {
		for (EstimationInstance ei : instances)
			ei.warnPriceChange(pl, false, null, null);
		priceList = pl.toString();
	}

	public final void check() throws DialogException {
		for (EstimationInstance ei : instances) ei.check();
	}

	public final ZipEntry getZipEntry() {
		return new ZipEntry(client + "/" + toString());
	}

	/** Sets name, client and date of an imported estimation */
	public final void initImport(String name, String client, LocalDate date) {
		this.name = name;
		this.client = client;
		modified = date;
		for (EstimationInstance ei : instances) {
			ei.estimation = this;
			ei.linkParents();
		}
	}

	public final String getDescription() {
		return getPriceList() + " " + state + (stateDate == null ? "" : " " + getStateDate());
	}

	/**
	 * Saves the estimation in the folder of the client
	 * @param c the client
	 * @param replace true to overwrite an estimation with the same name
	 * @param reprice true to apply the discounts of the new client
	 */
	public final void assignTo(Client c, boolean replace, boolean reprice) {
		client = c.code;
		if (reprice) refreshClient();
		StorageItem dir = createFile(client, null);
		String base = toString();
		StorageItem f = dir.resolve(base + state.suffix);
		// Unless replacing, the first free name is chosen: "Offerta" then "Offerta (2)", "Offerta
		// (3)" and so on, keeping the state suffix.
		for (int n = 2; !replace && f.exists(); n++) f = dir.resolve(base + " (" + n + ")" + state.suffix);
		name = nameOf(f.getName());
		try {
			f.writeObject(this);
		} catch (StorageException ex) {
			WinPrice.getInstance2().showException(ex);
		}
	}

	/** Writes a copy of the estimation for another client */
	public final void changeClient(Client c) {
		String old = client;
		String oldName = name;
		// The copy is written for the new client. Client and name are then restored and the
		// original discounts reapplied, so this estimation stays with its own client.
		assignTo(c, false, true);
		client = old;
		name = oldName;
		refreshClient();
	}

	/** Reloads the discount class of the client and applies it to the items */
	public final void refreshClient() {
		discountProfile = findClient().map(c -> c.discountClass).orElse(-1);
		for (EstimationInstance ei : instances)
			for (Item it : ei.items) it.updateDiscounts();
	}

	private TcClient transportCost() {
		// An unknown client gives a fixed transport cost of zero.
		return findClient().map(c -> c.getTransportCost(getPriceList())).orElse(new TcClient(0, client, false, 0., ""));
	}

	/** @return whether the transport is a percentage, and its value */
	public final Couple<String, String> getTransportPair() {
		TcClient tc = transportCost();
		return new Couple<>(Boolean.toString(tc.perc), Utils.formatDouble(tc.transport));
	}

	public final LocalDate getDateForMode() {
		switch (WinPrice.getInstance2().m_dateMode) {
			case 1:
				return creation;
			case 2:
				return modified == null ? creation : modified;
			default:
				return LocalDate.now();
		}
	}

	final String getStateDate() {
		return Utils.formatShortDate(stateDate == null ? creation : stateDate);
	}

	/** @return the transport cost of the given taxable amount */
	public final double applyTransport(double amount) {
		TcClient tc = transportCost();
		// A percentage is applied to the amount, so 5 on 1000 gives 50. Otherwise the fixed cost
		// is returned whatever the amount.
		return tc.perc ? amount * tc.transport / 100. : tc.transport;
	}

	public final String getTransportLabel() {
		TcClient tc = transportCost();
		return tc.perc ? " " + Utils.formatDouble(tc.transport) + "%" : "";
	}

	public final double getIvaRate() {
		// IVA is kept as a percentage, so 22 gives 0.22.
		return iva / 100.;
	}

	final void setRates(double markup, double iva) {
		this.markup = markup;
		this.iva = iva;
	}

	/** The confirmed instance is shown in green */
	public final Color getInstanceColor(EstimationInstance ei) {
		// Only a non-quote estimation highlights the instance whose index equals confirmed.
		return state != State.preventivo && instances.indexOf(ei) == confirmed ? Color.GREEN.darker() : null;
	}

	public final double getMarkup() {
		return markup / 100.;
	}

	final double getMarkupPercent() {
		return markup;
	}

	final double getIvaPercent() {
		return iva;
	}

	public final int getDiscountProfile() {
		return discountProfile;
	}

	/** Position of the estimation in the messages: client and name */
	public final String getPosition() {
		return findClient().map(c -> c.name).orElse(client) + " / " + toString();
	}

	@Override
	public String toString() {
		return name != null ? name : nameOf(getFileName());
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Every write stamps modified with today, even when nothing changed.
		modified = LocalDate.now();
		out.writeObject(client);
		out.writeObject(priceList);
		// The write order must match readExternal field by field. The state is stored as its
		// ordinal.
		out.writeInt(state.ordinal());
		out.writeInt(confirmed);
		out.writeObject(creation);
		out.writeObject(stateDate);
		out.writeObject(modified);
		out.writeDouble(markup);
		out.writeDouble(iva);
		out.writeObject(instances);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		client = (String) in.readObject();
		priceList = (String) in.readObject();
		state = State.values()[in.readInt()];
		confirmed = in.readInt();
		creation = (LocalDate) in.readObject();
		stateDate = (LocalDate) in.readObject();
		modified = (LocalDate) in.readObject();
		markup = in.readDouble();
		iva = in.readDouble();
		instances = StorageFactory.readValue(in);
		// Each instance is linked back to this estimation and its parents after reading.
		for (EstimationInstance ei : instances) {
			ei.estimation = this;
			ei.linkParents();
		}
		// The discount class comes from the client as it is now, not from the file.
		discountProfile = findClient().map(c -> c.discountClass).orElse(-1);
	}
}
