/*
 * Holds one series' accessory choices as a list indexed by scheme number; each slot is a map from
 * key to choice lists, or null.
 */
package Comps.Scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

public class AccSubChoices extends ArrayList<HashMap<String, List<AccChoice>>> {

	static final long serialVersionUID = -6685669853056703389L;

	public HashMap<String, List<AccChoice>> map(int i) {
		// An index past the end gives null instead of an IndexOutOfBoundsException.
		if (i < size())
			return get(i);

		return null;
	}

	void empty() {

		IntStream.range(0, size()).filter(i -> map(i) != null && !isEmpty(i)).forEach(i -> set(i, null));
	}

	void adjustSize(HashMap<String, List<AccChoice>> hm, int i) {

		// Pads with null slots up to index i, then puts hm there.
		while (size() <= i)
			
			add(null);

		set(i, hm);
	}

	boolean isEmpty(int i) {
		// True when every list in the map is empty; map(i) must not be null.
		return !(map(i).values().stream().anyMatch(a -> !a.isEmpty()));
	}
}
