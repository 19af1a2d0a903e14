/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.collection;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values in the order they were first set; keys are case-sensitive and null values are kept.
 */
public class DataObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap map = new LinkedHashMap();

	public DataObject() {
	}

	public void setValue(String key, Object value) {
		map.put(key, value);
	}

	public Object getValue(String key) {
		return key == null ? null : map.get(key);
	}

	public String getString(String key) {
		Object value = getValue(key);
		return value == null ? null : value.toString();
	}

	/**
	 * A Number's int value, or a numeric String parsed; 0 when there is no value.
	 */
	public int getInt(String key) {
		Object value = getValue(key);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}

	public String[] getKeys() {
		String[] keys = new String[map.size()];
		map.keySet().toArray(keys);
		return keys;
	}

	public Map toMap() {
		return map;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public Object clone() {
		try {
			DataObject obj = (DataObject) super.clone();
			obj.map = new LinkedHashMap(map);
			return obj;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public String toString() {
		return map.toString();
	}
}
