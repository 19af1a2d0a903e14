/*
 * Exception type for the text package. Each constructor passes its arguments unchanged to
 * BaseException: exception info, id and code, message, or message and cause.
 */
package com.dalverix.taurus.text;

import com.dalverix.commons.lang.BaseException;
import com.dalverix.commons.lang.ExceptionInfo;

import java.io.Serializable;

public class TextException extends BaseException
  implements Serializable
{
  private static final long serialVersionUID = 1645741312390513018L;

  public TextException(ExceptionInfo exceptionInfo)
  {
    super(exceptionInfo);
  }

  public TextException(String id, String code) {
    super(id, code);
  }

  public TextException(String message) {
    super(message);
  }

  public TextException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
