/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.collection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of DataObjects.
 */
public class DataList extends ArrayList {
	private static final long serialVersionUID = 1L;

	public DataList() {
	}

	public DataList(int initialCapacity) {
		super(initialCapacity);
	}

	public DataList(Collection c) {
		super(c);
	}

	public DataObject get(int index) {
		return (DataObject) super.get(index);
	}
}
