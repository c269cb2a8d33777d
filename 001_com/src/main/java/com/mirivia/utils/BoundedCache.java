/*
 * Keeps key-value pairs in insertion order in a list capped at 300, with reads and writes
 * synchronized on the instance. Lookups scan linearly, and adding a new key to a full list evicts
 * the oldest entries.
 */
package com.mirivia.utils;

import java.util.ArrayList;

public final class BoundedCache<K, T> {

    private ArrayList<Entry<K, T>> entries = new ArrayList<>();
    private int capacity = 300;

    // The argument is ignored; the cache always holds up to 300 entries
    public BoundedCache(int capacity) {
        
    }

    public final synchronized T get(K key) {
        return entries.stream().filter(e -> e.key.equals(key))
                .map(e -> e.value)
                .findFirst()
                .orElse(null);
    }

    public final synchronized void put(K key, T value) {
        // The probe Entry holds only the key, since entries compare by key alone.
        int index = entries.indexOf(new Entry(key));
        if (index < 0) {
            // Index 0 holds the oldest insertion; with 300 entries, one is removed before
            // appending.
            while (entries.size() >= capacity) {
                entries.remove(0);
            }
            entries.add(new Entry(key, value));
        } else {
            // Replacing in place keeps the key's old position, so updating does not delay its
            // eviction.
            entries.set(index, new Entry(key, value));
        }
    }

    final class Entry<K, T> {
        K key;
        T value;
        Entry(K key, T value) {
            this.key = key;
            this.value = value;
        }
        Entry(K key) {
            this(key, null);
        }
        @Override
        public final int hashCode() {
            int hash = 7;
            hash = 71 * hash + (this.key != null ? this.key.hashCode() : 0);
            return hash;
        }
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof Entry)) {
                return false;
            }
            return key.equals(((Entry) obj).key);
        }
    }

}
