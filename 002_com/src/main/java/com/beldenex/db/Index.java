/*
 * Sorted set of indexed entries in natural compareTo order, backing the database lookups. Searches
 * start at tailSet(lookup) and accept entries while a given comparator, or natural order when it
 * is null, reports equality, so matches are found only if they lie contiguously from the lookup
 * position onward.
 */
package com.beldenex.db;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Index<K extends Enum<K>> extends TreeSet<Indexed<K>> {
	static final long serialVersionUID = 1L;

	/**
	 * Removing first lets the new instance replace an equal one, since TreeSet.add keeps the
	 * existing element.
	 */
	final void replace(Indexed<K> item) {
		if (contains(item))
			remove(item);
		add(item);
	}
	
	final boolean addIfAbsent(Indexed<K> item) {
		if (contains(item))
			return false;

		add(item);
		return true;
	}

	final Indexed<K> find(Indexed<K> lookup, Comparator<? super Indexed<K>> comparator) {
		SortedSet<Indexed<K>> subSet = tailSet(lookup);
		if (subSet.isEmpty()) return null;
		
		Iterator<Indexed<K>> iterator = subSet.iterator();
		Indexed<K> result = iterator.next();
		// Only the first entry at or after lookup is tested.
		final int compare = comparator != null? comparator.compare(lookup, result) : lookup.compareTo(result);
		if (compare == 0)
			return result;
		
		return null;
	}
	
	/**
	 * Recolecta los indexados desde el tailSet mientras comparen igual con lookup
	 * @param lookup
	 * @param list
	 * @param comparator
	 */
	final <T extends Indexed<K>> void collectMatches(T lookup, List<T> list, Comparator<? super Indexed<K>> comparator) {
		SortedSet<Indexed<K>> subSet = tailSet(lookup);
		for (Indexed<K> entry : subSet) {
			if ((comparator != null ? comparator.compare(lookup, entry) : lookup.compareTo(entry)) != 0)
				break;
			
			list.add((T) entry);
		}
	}

	/**
	 * Yields tail-set entries while they compare equal to key; the next match is fetched ahead, so
	 * hasNext just checks it for null and the first non-match ends iteration.
	 */
	final class KeyMatchIterator<T extends Indexed<K>> implements Iterator  {
		private T key;
		private Comparator<? super Indexed<K>> comparator;
		private Iterator<T> iterator;
		private T nextItem = null;
		
		@SuppressWarnings("unchecked")
		KeyMatchIterator(T key, Comparator<? super Indexed<K>> comparator) {
			this.key = key;
			this.comparator = comparator;
			iterator = (Iterator<T>) tailSet(key).iterator();
			nextItem = advance(comparator);
		}

		private T advance(Comparator<? super Indexed<K>> comparator) {
			T result = null;
			if (iterator.hasNext()) {
				final T next = iterator.next();
				final int compare = comparator != null? comparator.compare(key, next) : key.compareTo(next);
				if (compare == 0)
					result = next;		// este registro machea
			}
			
			return result;
		}
		
		public final boolean hasNext() {
			return nextItem != null;
		}

		public final T next() {
			T current = nextItem;
			nextItem = advance(comparator);
			return current;
		}
		
		public final void remove() {
			iterator.remove();
		}
	}
}
