/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * True only for null or "": white space is not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String join(Collection collection, String separator) {
		if (collection == null) {
			return null;
		}
		return join(collection.toArray(), separator);
	}

	public static String join(Object[] objs, String separator) {
		if (objs == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < objs.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(String.valueOf(objs[i]));
		}
		return sb.toString();
	}

	/**
	 * Pads or cuts value to length bytes of the platform charset. A cut keeps the whole characters
	 * whose bytes fit. "left" puts the value first and the padding after it; any other align puts
	 * the padding first.
	 */
	public static String alignStr(String value, int length, String align, String padding) {
		int end = 0;
		int bytes = 0;
		while (end < value.length()) {
			int next = value.offsetByCodePoints(end, 1);
			int n = value.substring(end, next).getBytes().length;
			if (bytes + n > length) {
				break;
			}
			bytes += n;
			end = next;
		}
		value = value.substring(0, end);
		String fill = fillStr(isEmpty(padding) ? " " : padding, length - bytes);
		return "left".equals(align) ? value + fill : fill + value;
	}

	/**
	 * A string of exactly count characters made of s repeated.
	 */
	public static String fillStr(String s, int count) {
		StringBuffer sb = new StringBuffer(count);
		while (sb.length() < count) {
			sb.append(s);
		}
		sb.setLength(count);
		return sb.toString();
	}

	/**
	 * Replaces each ${key} with String.valueOf(value) as it is; placeholders with no entry stay.
	 */
	public static String replaceVariable(String template, Map vars) {
		StringBuffer sb = new StringBuffer(template.length());
		int idx = 0;
		int start;
		while ((start = template.indexOf("${", idx)) > -1) {
			int end = template.indexOf('}', start + 2);
			if (end == -1) {
				break;
			}
			String key = template.substring(start + 2, end);
			sb.append(template.substring(idx, start));
			if (vars.containsKey(key)) {
				sb.append(String.valueOf(vars.get(key)));
			} else {
				sb.append(template.substring(start, end + 1));
			}
			idx = end + 1;
		}
		sb.append(template.substring(idx));
		return sb.toString();
	}

	/**
	 * Splits at each literal delim, without trimming.
	 */
	public static String[] splitByStr(String s, String delim) {
		List list = new ArrayList();
		int idx = 0;
		int pos;
		while ((pos = s.indexOf(delim, idx)) > -1) {
			list.add(s.substring(idx, pos));
			idx = pos + delim.length();
		}
		list.add(s.substring(idx));
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	public static String[] splitStr2Array(String s, String delim) {
		return splitByStr(s, delim);
	}
}
