/*
 * One named group of integer indexes with a selected flag. It is parsed from and written to a
 * ParGrouping XML element whose idxs attribute lists the indexes separated by commas.
 */
package com.mirivia.printing;

import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Grouping {
	private final ArrayList<Integer> indexes;

	String 				m_name;
	boolean 			selected;

	static Grouping parse(Element element) {
		Grouping g;
		(g = new Grouping()).m_name = element.getAttribute("name");
		// Selected unless the attribute is exactly "false"; a missing attribute reads as empty and
		// so gives true.
		g.selected = !element.getAttribute("selected").equals("false");
		
		String idxs;
		if ( (idxs = element.getAttribute("idxs")).length() > 0 ) {
			// StringTokenizer skips empty tokens, so "1,,2" gives [1, 2]; a non-numeric token
			// makes Integer.valueOf throw NumberFormatException.
			StringTokenizer st = new StringTokenizer(idxs, ",");
			while ( st.hasMoreTokens() ) {
				g.indexes.add(Integer.valueOf(st.nextToken()));
			}
		}
		
		return g;
	}
	
	public final ArrayList<Integer> getIndexes() {
		return this.indexes;
	}

	public Grouping() {
		indexes  = new ArrayList<>();
		selected = true;
	}

	public final String getDisplayName(PrintConfig pardata) {
		return Utils.localize(this.m_name, pardata.bundle);
	}

	final void appendXml(Document document, Element elem) {
		// A grouping with no indexes writes nothing at all, so it does not survive a save and
		// reload.
		if ( this.indexes.isEmpty() )
			return;
		
		Element group = (Element)elem.appendChild(document.createElement("ParGrouping"));
		group.setAttribute("name", m_name);
		
		if ( !this.selected) 
			group.setAttribute("selected", "false");

		// Indexes [3, 7] are written as "3,7".
		group.setAttribute("idxs", this.indexes.stream()
				.map(Object::toString)
				.collect(Collectors.joining(",")));
 	}
	
	final Grouping copy() {
		Grouping g;
		(g = new Grouping()).m_name = this.m_name;
		g.selected = selected;
		
		for ( int i = 0; i < indexes.size(); ++i ) 
			g.indexes.add(this.getIndex(i));
		
		return g;
	}
	
	public final Integer getIndex(int i) {
		return this.indexes.get(i);
	}
}
