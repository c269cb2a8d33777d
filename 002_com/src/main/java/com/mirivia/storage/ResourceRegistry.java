/*
 * Keeps a static map from names to URL and label entries; register adds an entry only for a new
 * name, so re-registering a name keeps the first entry.
 */
package com.mirivia.storage;

import java.net.URL;
import java.util.HashMap;

public final class ResourceRegistry {
	private static final HashMap<String, ResourceRegistry> registry = new HashMap<>();
	URL url;
	String label;
	
	public static void register(String name, URL url, String label) {
		ResourceRegistry res;
		if ((res = find(name)) == null) {
			res = new ResourceRegistry();
			res.label = label;
			res.url = url;
			registry.put(name, res);
		}
	}

	static ResourceRegistry find(String name) {
		return registry.get(name);
	}
}
