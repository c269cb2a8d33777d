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
}
