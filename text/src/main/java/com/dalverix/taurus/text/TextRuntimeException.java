package com.dalverix.taurus.text;

import com.dalverix.commons.lang.BaseRuntimeException;
import com.dalverix.commons.lang.ExceptionInfo;

import java.io.Serializable;

/**
 * <code>TextRuntimeException</code>
 */

public class TextRuntimeException extends BaseRuntimeException implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 8011182904635104844L;

	/**
	 * Constructor for TextRuntimeException.
	 * 
	 * @param errorInfo
	 */
	public TextRuntimeException(ExceptionInfo errorInfo) {
		super(errorInfo);
	}

	/**
	 * Constructor for TextRuntimeException.
	 * 
	 * @param severity
	 * @param errorCode
	 */
	public TextRuntimeException(String severity, String errorCode) {
		super(severity, errorCode);
	}

	/**
	 * Constructor for TextRuntimeException.
	 * 
	 * @param rootCause
	 */
	public TextRuntimeException(String rootCause) {
		// This message-only form is used by the parser, reader and searcher for argument and state
		// errors.
		super(rootCause);
	}

	/**
	 * Constructor for TextRuntimeException.
	 * 
	 * @param rootCause
	 * @param disabledCause
	 */
	public TextRuntimeException(String rootCause, Throwable disabledCause) {
		super(rootCause, disabledCause);
	}
}
