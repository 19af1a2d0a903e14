/*
 * Runtime exception thrown when a template or a placeholder it names cannot be resolved. Each
 * constructor passes its arguments unchanged to the matching XdaoRuntimeException constructor.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.lang.ExceptionInfo;
import com.dalverix.taurus.xdao.XdaoRuntimeException;

public class XdaoTemplateException extends XdaoRuntimeException {
  private static final long serialVersionUID = -6827053979329945494L;

  public XdaoTemplateException(ExceptionInfo exceptionInfo) {
    super(exceptionInfo);
  }

  public XdaoTemplateException(String id, String code) {
    super(id, code);
  }

  public XdaoTemplateException(String message) {
    super(message);
  }
}
