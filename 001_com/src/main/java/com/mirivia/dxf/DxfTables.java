package com.mirivia.dxf;

import java.util.HashMap;

/**
 * The TABLES section: layers, line types and text styles, by name.
 */
public class DxfTables extends DxfSection implements DxfTableCollector {
	private final HashMap<String, DxfLAYER> layers = new HashMap<>();
	private final HashMap<String, DxfLTYPE> linetypes = new HashMap<>();
	private final HashMap<String, DxfSTYLE> styles = new HashMap<>();

	@Override
	public final void readSection(DxfGroups groups) throws DxfException {
		groups.next();
		for (;;) {
			if (groups.code != 0)
				throw new DxfException("err!Syntax", new String[] { String.valueOf(groups.getLineNumber()) });
			String name = groups.getString();
			if ("ENDSEC".equals(name))
				return;
			DxfTable table = DxfGroups.create(name, DxfTable.class);
			groups.readValues(table);
			if (table != null)
				add(table);
		}
	}

	@Override
	public final boolean add(DxfTable table) throws DxfException {
		if (table.isEnd() || table.name == null || !table.complete())
			return false;
		if (table instanceof DxfLAYER)
			layers.put(table.name, (DxfLAYER) table);
		else if (table instanceof DxfLTYPE)
			linetypes.put(table.name, (DxfLTYPE) table);
		else if (table instanceof DxfSTYLE)
			styles.put(table.name, (DxfSTYLE) table);
		else
			return false;
		return true;
	}

	/** Adds the layer "0" */
	final void addDefaultLayer(DxfFile file) {
		layers.putIfAbsent("0", new DxfLAYER("0"));
	}

	/** Adds the line type CONTINUOUS */
	final void addDefaultLinetype(DxfFile file) {
		DxfLTYPE lt = new DxfLTYPE();
		lt.complete();
		linetypes.putIfAbsent(lt.name, lt);
	}

	/** Adds the text style STANDARD */
	final void addDefaultStyle(DxfFile file) {
		DxfSTYLE st = new DxfSTYLE();
		styles.putIfAbsent(st.name, st);
	}

	final DxfLTYPE findLinetype(String name) {
		return name == null ? null : linetypes.get(name.toUpperCase());
	}

	/**
	 * @return the named style, else STANDARD
	 */
	final DxfSTYLE getStyle(String name) {
		DxfSTYLE st = name == null ? null : styles.get(name.toUpperCase());
		return st != null ? st : styles.get("STANDARD");
	}

	/**
	 * @param name layer name
	 * @param create whether a missing layer is created
	 * @return the layer
	 */
	final DxfLAYER getLayer(String name, boolean create) {
		String key = name.toUpperCase();
		DxfLAYER layer = layers.get(key);
		if (layer == null && create)
			layers.put(key, layer = new DxfLAYER(key));
		return layer;
	}
}
