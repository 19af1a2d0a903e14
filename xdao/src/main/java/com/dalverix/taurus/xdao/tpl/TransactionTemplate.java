/*
 * A named group of SQL templates that keeps their insertion order and also indexes them by their
 * own id. Lookups by position or id return the stored template, unless it carries a refId. In that
 * case the template is replaced by the one the TemplateConfig holds under that id, so
 * setTemplateConfig must be called before any referencing entry is fetched. Only one level of
 * reference is followed.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.XdaoRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionTemplate extends Template {
  private static final long serialVersionUID = 6026624262775722640L;

  /**
   * Holds every added template, duplicates included, in the order they were added.
   */
  private List templateList = new ArrayList();
  
  /**
   * Only templates with a non-empty id go in here, and a later template with the same id replaces
   * the earlier one.
   */
  private Map templateMap = new LinkedHashMap();
  
  public TransactionTemplate(String id) {
    this.id = id;
  }
  
  public void addTemplate(SqlTemplate template) {
    this.templateList.add(template);
    if (!StringUtil.isEmpty(template.getId())) {
      this.templateMap.put(template.getId(), template);
    }
  }

  public List getTemplates() {
    return this.templateList;
  }
  
  public int size() {
    return this.templateList.size();
  }
  
  /**
   * A refId points to a template held in the config, and that template is returned in place of the
   * stored placeholder. An index at or past the size throws XdaoRuntimeException with the current
   * size in the message.
   */
  public SqlTemplate getTemplate(int index) {
    if (index >= this.templateList.size()) {
      throw new XdaoRuntimeException("Index is out of bounds(" + templateList.size() + ")!");
    }
    
    SqlTemplate template = (SqlTemplate) templateList.get(index);
    String refId = template.getRefId();
    
    if (!StringUtil.isEmpty(refId)) {
      template = getTemplateConfig().getSqlTemplate(refId);
      if (template == null) {
        throw new XdaoRuntimeException("Transaction '" + id + "' refers non-existed template '" + refId + "'!");
      }
    }
    
    return template;
  }

  /**
   * Unlike the index form, an unknown id throws XdaoTemplateException, a subclass of
   * XdaoRuntimeException.
   */
  public SqlTemplate getTemplate(String id) {
    if (!this.templateMap.containsKey(id)) {
      throw new XdaoTemplateException("Transaction '" + this.id + " does not contain '" + id + "' template!");
    }
    
    SqlTemplate template = (SqlTemplate) templateMap.get(id);
    String refId = template.getRefId();
    
    if (!StringUtil.isEmpty(refId)) {
      template = getTemplateConfig().getSqlTemplate(refId);
      if (template == null) {
        throw new XdaoRuntimeException("Transaction '" + this.id + "' refers non-existed template '" + refId + "'!");
      }
    }
    
    return template;
  }
}
