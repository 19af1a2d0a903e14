/*
 * Checked exception for this package; its four constructors pass an ExceptionInfo, an id with a
 * code, a message or a cause straight to BaseException.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.lang.BaseException;
import com.dalverix.commons.lang.ExceptionInfo;

public class XdaoException extends BaseException {
	private static final long serialVersionUID = -608440793123902545L;

	public XdaoException(ExceptionInfo exceptionInfo) {
		super(exceptionInfo);
	}

	public XdaoException(String id, String code) {
		super(id, code);
	}

	public XdaoException(String message) {
		super(message);
	}

	public XdaoException(Throwable t) {
		super(t);
	}
}
