/*
 * Archive of schemes, rule lists keyed by name and, per Scheme type, a list of indices into the
 * schemes list. The three parts are written as objects in that order and read back in the same
 * order, with older stored forms converted while reading. schemesOf uses the per-type index lists
 * to pick schemes by position, so those lists must stay in step with the schemes list.
 */
package Comps.Scheme;

import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

public class SchemeArchive implements Externalizable {

	static final long serialVersionUID = 1;

	private ArrayList<Schemes>						schemes;
	private HashMap<String,List<Rules>>				rulesByName;
	/**
	 * The outer list is indexed by Schemes.Scheme ordinal; each inner list holds positions in
	 * schemes.
	 */
	private ArrayList<ArrayList<Integer>>			schemeIndices;

	public SchemeArchive() {
		schemes=new ArrayList<>();
		rulesByName = new HashMap<>();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(schemes);
		out.writeObject(rulesByName);
		out.writeObject(schemeIndices);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		Object o=in.readObject();
		// A Vector from older data is copied into the list the constructor created; otherwise the
		// stored ArrayList replaces it.
		if(o instanceof Vector) schemes.addAll((Vector<Schemes>)o);
		else schemes=(ArrayList<Schemes>)o;
		rulesByName = (HashMap<String,List<Rules>>)StorageFactory.readValue(in);
		// Files before version 36 carry an extra table that is skipped and an int array per Scheme
		// ordinal that is copied into lists, e.g. a row {0, 3} becomes the list [0, 3].
		if(StorageFactory.readVersion()<36) {
			in.readObject(); // name table of old files, discarded
			int[][] oldIndices = (int[][])in.readObject();
			schemeIndices = new ArrayList<>();
			for (Schemes.Scheme scheme : Schemes.Scheme.values()) {
				ArrayList<Integer> newList = new ArrayList<>();
				for (int i=0; i< oldIndices[scheme.ordinal()].length; i++)
					newList.add(oldIndices[scheme.ordinal()][i]);
				schemeIndices.add(newList);
			}
		} else schemeIndices=(ArrayList<ArrayList<Integer>>)StorageFactory.readValue(in);
	}
	
	static public SchemeArchive fromStorage(StorageItem si) throws StorageException {
		return (SchemeArchive)si.read();
	}
	
	public final int schemeCount() {
		return schemes.size();
	}
	public final Schemes getScheme(int schemeCode) {
		// Out-of-range codes, including negatives, give null instead of throwing.
		if (schemeCode >= 0 && schemeCode < schemes.size())
			return schemes.get(schemeCode);
		else return null;
	}
	public final ArrayList<Schemes> getSchemes() {
		return schemes;
	}
	/**
	 * Types are visited in EnumSet's ordinal order, and an index outside schemes yields a null
	 * element in the stream.
	 */
	public final Stream<Schemes> schemesOf(EnumSet<Schemes.Scheme> schemeTypes) {
		return schemeTypes
				.stream()
				.flatMap(type -> schemeIndices.get(type.ordinal())
						.stream())
				.map(code -> getScheme(code));
	}
}
