/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.lang;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException(ExceptionInfo exceptionInfo) {
		super();
	}

	public BaseException(String id, String code) {
		super(id + ": " + code);
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}
}
