/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.collection;

public class ArrayUtil {

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(int[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(char[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * The index of ch at or after from, or -1.
	 */
	public static int indexOf(char[] array, char ch, int from) {
		for (int i = from; i < array.length; i++) {
			if (array[i] == ch) {
				return i;
			}
		}
		return -1;
	}
}
