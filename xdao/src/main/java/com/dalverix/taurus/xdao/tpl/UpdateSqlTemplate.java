/*
 * Renders an UPDATE template's placeholders either as literal SQL text or as prepared SQL with
 * bound values. A #{name} is resolved in a fixed order: the template's own conditions, then its
 * own fields, then the config's SQL templates, condition lists and field lists. The first match
 * wins, and a name found nowhere throws XdaoTemplateException. A DataObject placeholder turns each
 * key into a "column=value" or "column=?" assignment.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.util.XdaoUtil;

public class UpdateSqlTemplate extends SqlTemplate {
  private static final long serialVersionUID = 5674455638534989206L;

  public UpdateSqlTemplate(String id) {
    super(id);
  }
  
  protected String toSqlString(String varId, DataObject dataobject) {
    String str = null;
    
    // Local condition and field lists come first, so they shadow any config entry with the same
    // name.
    if (conditions.containsKey(varId)) {
      ConditionList conditionList = (ConditionList) conditions.get(varId);
      return conditionList.getSqlString(dataobject);
    }
    
    if (fields.containsKey(varId)) {
      FieldList fieldList = (FieldList) fields.get(varId);
      return fieldList.getUpdateSql(dataobject);
    }
    
    TemplateConfig config = super.getTemplateConfig();

    // A referenced SQL template contributes only its first statement, and one with no statements
    // is rejected.
    SqlTemplate sqlTpl = config.getSqlTemplate(varId);
    if (sqlTpl != null) {
      if (sqlTpl.getStatementSize() == 0) {
        throw new XdaoTemplateException("Template #{" + varId + "} has no statement!");
      }
      str = sqlTpl.getSqlString(0, dataobject);
    }
    else {
      ConditionList conditionList = config.getConditionList(varId);
      if (conditionList != null) {
        str = conditionList.getSqlString(dataobject);
      }
      else {
        FieldList fieldList = config.getFieldList(varId);
        if (fieldList == null) {
          throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} was not found!");
        }
        // A field list is rendered with its UPDATE form, getUpdateSql, and not its insert or
        // select form.
        str = fieldList.getUpdateSql(dataobject);
      }
    }
    return str;
  }

  /**
   * Follows the same lookup order as toSqlString(String, DataObject), but returns PreparedSql so
   * values stay bound instead of inlined.
   */
  protected PreparedSql toPreparedSql(String varId, DataObject dataobject) {
    PreparedSql preparedSql = null;
    
    if (conditions.containsKey(varId)) {
      ConditionList conditionList = (ConditionList) conditions.get(varId);
      return conditionList.getPreparedSql(dataobject);
    }
    
    if (fields.containsKey(varId)) {
      FieldList fieldList = (FieldList) fields.get(varId);
      return fieldList.getUpdatePreparedSql(dataobject);
    }
    
    TemplateConfig config = super.getTemplateConfig();

    SqlTemplate sqlTpl = config.getSqlTemplate(varId);
    if (sqlTpl != null) {
      if (sqlTpl.getStatementSize() == 0) {
        throw new XdaoTemplateException("Template #{" + varId + "} has no statement!");
      }
      preparedSql = sqlTpl.getPreparedSql(0, dataobject);
    }
    else {
      ConditionList conditionList = config.getConditionList(varId);
      if (conditionList != null) {
        preparedSql = conditionList.getPreparedSql(dataobject);
      }
      else {
        FieldList fieldList = config.getFieldList(varId);
        if (fieldList == null) {
          throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} was not found!");
        }
        preparedSql = fieldList.getUpdatePreparedSql(dataobject);
      }
    }
    return preparedSql;

  }
  
  /**
   * Builds a comma-separated assignment list in the order getKeys returns. For a=5, b=null,
   * c="O'K" the result is "a=5, b=NULL, c='O''K'". Numbers are written unquoted, null becomes
   * NULL, and anything else is quoted with its single quotes doubled. A null DataObject or one
   * with no keys yields "".
   */
  protected String toSqlString(DataObject dataobject) {
    if (dataobject == null) return "";

    Object[] keys = dataobject.getKeys();

    StringBuffer sb = new StringBuffer();

    if (keys.length > 0)
    {
      String key = keys[0].toString();
      Object value = dataobject.getValue(key);

      if ((value instanceof Number)) {
        sb.append(key + "=" + value);
      }
      else if (value == null) {
        sb.append(key + "=NULL");
      }
      else {
        sb.append(key + "='" + XdaoUtil.escape(value.toString()) + "'");
      }

      for (int i = 1; i < keys.length; i++)
      {
        key = keys[i].toString();
        value = dataobject.getValue(key);

        if ((value instanceof Number)) {
          sb.append(", " + key + "=" + value);
        }
        else if (value == null) {
          sb.append(", " + key + "=NULL");
        }
        else {
          sb.append(", " + key + "='" + XdaoUtil.escape(value.toString()) + "'");
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * Writes "a=?, b=?" and adds the values in the same key order, so each value matches its
   * placeholder position; null values are bound as they are. A null DataObject returns null. With
   * no keys, a PreparedSql is returned on which no SQL string was set.
   */
  protected PreparedSql toPreparedSql(DataObject dataobject) {
    if (dataobject == null) return null;

    PreparedSql preparedSql = new PreparedSql();
    StringBuffer sb = new StringBuffer();
    Object[] keys = dataobject.getKeys();
    if (keys.length > 0)
    {
      sb.append(keys[0] + "=?");
      preparedSql.addValue(dataobject.getValue(keys[0].toString()));

      for (int i = 1; i < keys.length; i++) {
        sb.append(", " + keys[i] + "=?");
        preparedSql.addValue(dataobject.getValue(keys[i].toString()));
      }
      preparedSql.setSqlString(sb.toString());
    }

    return preparedSql;
  }
}
