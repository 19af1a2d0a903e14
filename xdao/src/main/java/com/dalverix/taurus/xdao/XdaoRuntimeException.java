/*
 * Unchecked exception raised in this package for closed connections, unknown savepoints, classes
 * that fail to load and missing JTA settings; all five constructors delegate to
 * BaseRuntimeException.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.lang.BaseRuntimeException;
import com.dalverix.commons.lang.ExceptionInfo;

/**
 * Xdao RuntimeException.
 */
public class XdaoRuntimeException extends BaseRuntimeException {
	private static final long serialVersionUID = -6920917636258510116L;

	public XdaoRuntimeException(ExceptionInfo exceptionInfo) {
		super(exceptionInfo);
	}

	public XdaoRuntimeException(String id, String code) {
		super(id, code);
	}

	public XdaoRuntimeException(String message) {
		super(message);
	}
	
	public XdaoRuntimeException(String message, Throwable t) {
		super(message, t);
	}
	
	public XdaoRuntimeException(Throwable t) {
		super(t);
	}
}
