/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.lang;

import java.io.Serializable;

/**
 * Describes an error for BaseException and BaseRuntimeException.
 */
public class ExceptionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
