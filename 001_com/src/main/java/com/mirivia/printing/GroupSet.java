/*
 * Holds a list of Grouping objects and an ordered flag. parse builds one from an XML element,
 * appendXml writes it back as a ParsGrouping element, and copy copies each Grouping too.
 */
package com.mirivia.printing;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class GroupSet {
	private final ArrayList<Grouping> groups;
	boolean ordered;

	/**
	 * Every child node is cast to Element, so a text or comment child throws ClassCastException.
	 */
	static GroupSet parse(Element element) {
		GroupSet g;
		(g = new GroupSet()).ordered = element.getAttribute("ordered").equals("true");
		
		NodeList list = element.getChildNodes();
		for ( int i = 0; i < list.getLength(); ++i ) 
			g.groups.add(Grouping.parse((Element)list.item(i)));
		
		return g;
	}
	
	public GroupSet() {
		groups = new ArrayList<>();
		ordered = false;
	}
	
	final void appendXml(Document document, Element parent) {
		Element group = (Element)parent.appendChild(document.createElement("ParsGrouping"));
		
		// ordered is written only when true, and parse reads a missing attribute as false.
		if ( this.ordered )
			group.setAttribute("ordered", "true");

		for ( Grouping g : groups ) 
			g.appendXml(document, group);
	}
	
	public final Grouping getGroup(int idx) {
		return this.groups.get(idx);
	}
	
	public final ArrayList<Grouping> getGroups() {
		return this.groups;
	}

	final GroupSet copy() {
		GroupSet g;
		(g = new GroupSet()).ordered = this.ordered;
		
		for ( Grouping gg : groups ) 
			g.groups.add(gg.copy());
		
		return g;
	}
}
