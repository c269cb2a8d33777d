package com.mirivia.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Map that has an ArrayList of objects
 *
 */
public final class MultiValueMap extends HashMap<String, ArrayList<Object>> {

    /**
     * Obtains a value or a null if the key does not exists
     *
     * @param key the key to search
     * @return the ArrayList if the key exists, a null otherwise
     */
    public final ArrayList<Object> getList(String key) {
        return get(key);
    }

    /**
     * Adds a value to the list of a key
     *
     * @param key the key
     * @param value the value to add
     */
    public final void addToKey(String key, Object value) {
        // The list is created on the first add, so getList returns null only for keys never added
        // to. Duplicate values are kept.
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Adds a value to the list kept for the class of an owner
     *
     * @param owner the owner, whose class name is the key
     * @param value the value to add
     */
    public final void addByClass(Object owner, Object value) {
        // The key is the runtime class name, so all instances of one class share a list, and a
        // subclass gets a separate one.
        addToKey(owner.getClass().getName(), value);
    }

    /**
     * @param owner the owner, whose class name is the key
     * @return the list kept for the class of the owner, null if none
     */
    public final ArrayList<Object> getByClass(Object owner) {
        return get(owner.getClass().getName());
    }

    /**
     * Removes the list kept for the class of an owner
     *
     * @param owner the owner, whose class name is the key
     */
    public final void removeByClass(Object owner) {
        // Removes the list for every owner of the same class, not only for this owner.
        remove(owner.getClass().getName());
    }
}
