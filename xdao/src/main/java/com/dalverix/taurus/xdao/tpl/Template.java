/*
 * Base type for named templates: it holds the id and the TemplateConfig that subclasses use to
 * resolve references by id. The three QUOTE constants are the string forms of the quote settings.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.taurus.xdao.TemplateConfig;

import java.io.Serializable;

public class Template implements Serializable {
  public static final String QUOTE_AUTO = "auto";
  public static final String QUOTE_TRUE = "true";
  public static final String QUOTE_FALSE = "false";
  private static final long serialVersionUID = 5673676002615393751L;

  protected String id = null;
  
  private TemplateConfig templateConfig = null;

  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id = id;
  }

  public void setTemplateConfig(TemplateConfig config) {
    this.templateConfig = config;
  }

  public TemplateConfig getTemplateConfig() {
    return this.templateConfig;
  }
}
