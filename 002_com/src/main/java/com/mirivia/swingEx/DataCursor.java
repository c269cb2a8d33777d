package com.mirivia.swingEx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * List of items with the index of the current one, stored as one object.
 */
public class DataCursor<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	public List<T> items = new ArrayList<>();
	public int index = 0;
}
