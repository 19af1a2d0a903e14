/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.lang;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers: each returns null on any failure and throws nothing.
 */
public class ClassUtil {

	public static Class getClass(String className) {
		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (Throwable e) {
			return null;
		}
	}

	public static Object newInstance(String className) {
		return newInstance(className, new Class[0], new Object[0]);
	}

	/**
	 * Uses the exact constructor first, else the first public constructor whose parameter types
	 * are assignable from the given ones.
	 */
	public static Object newInstance(String className, Class[] argTypes, Object[] args) {
		Class clazz = getClass(className);
		if (clazz == null) {
			return null;
		}
		try {
			Constructor c = null;
			try {
				c = clazz.getConstructor(argTypes);
			} catch (NoSuchMethodException e) {
				Constructor[] all = clazz.getConstructors();
				for (int i = 0; i < all.length && c == null; i++) {
					Class[] types = all[i].getParameterTypes();
					if (types.length != argTypes.length) {
						continue;
					}
					c = all[i];
					for (int j = 0; j < types.length; j++) {
						if (!types[j].isAssignableFrom(argTypes[j])) {
							c = null;
							break;
						}
					}
				}
			}
			return c == null ? null : c.newInstance(args);
		} catch (Throwable e) {
			return null;
		}
	}
}
