/*
 * Builds the text of a SQL WHERE condition from an ordered list of items, each either a
 * SqlPredicate or a nested SqlWhere group, joined by a single logic operator. Callers fill the
 * list with the chainable add methods. They then render it either as literal SQL through toString
 * or as a PreparedSql, whose '?' markers and bound values come out in the same left-to-right
 * order. Nested groups are rendered recursively and wrapped in parentheses, and a skip-null flag
 * can drop predicates whose value is null.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.sql.PreparedSql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlWhere implements Serializable, Cloneable {
  
  public static final String AND = "AND";
  
  public static final String OR = "OR";
  
  private static final long serialVersionUID = -5798851807601320297L;
  
  /**
   * Placed between rendered items with a space on each side; it is taken as given, so AND, OR or
   * any other string a caller passes is written out unchecked.
   */
  private String logicOperator;
  
  /**
   * Holds SqlPredicate and SqlWhere items; the render methods cast any other item to SqlPredicate,
   * which fails for other types. Insertion order is output order.
   */
  private List predicates;
  
  /**
   * Default used by the no-argument toString and toPreparedSql.
   */
  private boolean skipNullPredicate;
  
  public SqlWhere() {
    logicOperator = AND;
    predicates = new ArrayList();
    skipNullPredicate = false;
  }
  
  public SqlWhere(String operator) {
    this.logicOperator = operator;
    this.predicates = new ArrayList();
    skipNullPredicate = false;
  }
  
  /**
   * Used by clone to hand over a list that has already been copied.
   */
  private SqlWhere(String operator, List predicates, boolean skipNullPredicate) {
    this.logicOperator = operator;
    this.predicates = predicates;
    this.skipNullPredicate = skipNullPredicate;
  }
  
  public SqlWhere add(String field, Object value) {
    predicates.add(new SqlPredicate(field, value));
    return this;
  }
  
  public SqlWhere add(SqlPredicate predicate) {
    predicates.add(predicate);
    return this;
  }
  
  /**
   * The nested group becomes one parenthesised item here; e.g. an AND group holding a and an OR
   * group of b and c renders as "a AND (b OR c)", each letter standing for its predicate's text.
   */
  public SqlWhere add(SqlWhere sqlWhere) {
    predicates.add(sqlWhere);
    return this;
  }
  
  /**
   * Each entry becomes a field/value predicate; keys must be Strings or the cast fails, and items
   * follow the map's iteration order. A null or empty map adds nothing.
   */
  public SqlWhere addAll(Map map) {
    if (map == null || map.isEmpty()) return this;
    Set set = map.entrySet();
    Map.Entry e;
    for (Iterator it = set.iterator(); it.hasNext(); ) {
      e = (Map.Entry) it.next();
      predicates.add(new SqlPredicate((String) e.getKey(), e.getValue()));
    }
    return this;
  }
  
  /**
   * Removes the first item equal to the argument, as List.remove does.
   */
  public SqlWhere remove(SqlPredicate predicate) {
    predicates.remove(predicate);
    return this;
  }
  
  public SqlWhere remove(SqlWhere where) {
    predicates.remove(where);
    return this;
  }
  
  public void setLogicOperator(String operator) {
    this.logicOperator = operator;
  }
  
  public String getLogicOperator() {
    return logicOperator;
  }
  
  public void setSkipNullPredicate(boolean skip) {
    this.skipNullPredicate = skip;
  }
  
  public boolean isSkipNullPredicate() {
    return skipNullPredicate;
  }

  public void clear() {
    predicates.clear();
  }
  
  /**
   * The new list is separate, so adding to or removing from the clone leaves this group unchanged,
   * but the predicate and nested group objects themselves are shared.
   */
  public Object clone() {
    List list = new ArrayList();
    list.addAll(predicates);
    return new SqlWhere(logicOperator, list, skipNullPredicate);
  }
  
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((logicOperator == null) ? 0 : logicOperator.hashCode());
    result = prime * result + ((predicates == null) ? 0 : predicates.hashCode());
    result = prime * result + (skipNullPredicate ? 1231 : 1237);
    return result;
  }

  /**
   * Equal only when flag, operator and items all match position by position, so the same
   * predicates in another order are unequal.
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    
    if (obj instanceof SqlWhere) {
      SqlWhere target = (SqlWhere) obj;
      if (predicates == null && target.predicates != null) return false;
      if (predicates.size() != target.predicates.size()) return false;
      if (skipNullPredicate != target.skipNullPredicate) return false;
      if (logicOperator == null ? target.logicOperator != null : !logicOperator.equals(target.logicOperator)) return false;
      
      for (int i = 0; i < predicates.size(); i++) {
        if (!predicates.get(i).equals(target.predicates.get(i))) return false;
      }
      
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * The parameter shadows the field and is passed down to nested groups, so their own flags are
   * ignored during this call. An empty list gives "".
   */
  public String toString(boolean skipNullPredicate) {
    if (predicates.isEmpty()) return "";
    String op = " " + logicOperator + " ";
    StringBuffer sb = new StringBuffer(predicates.size() * 16);
    
    Object tmpObj = null;
    String tmpStr = null;
    SqlPredicate predicate = null;
    
    for (int i = 0; i < predicates.size(); i++) {
      tmpObj = predicates.get(i);
      if (tmpObj instanceof SqlWhere) {
        tmpStr = ((SqlWhere) tmpObj).toString(skipNullPredicate);
        if (!StringUtil.isEmpty(tmpStr)) tmpStr = "(" + tmpStr + ")";
      } else {
        predicate = (SqlPredicate) tmpObj;
        // A skipped predicate contributes nothing, not even a separator.
        if (skipNullPredicate && predicate.getValue() == null) continue;
        tmpStr = predicate.toString();
      }
      if (!StringUtil.isEmpty(tmpStr)) {
        // The separator goes in only once something has been written, so skipped or empty items
        // never leave a leading or doubled operator.
        if (sb.length() > 0) sb.append(op);
        sb.append(tmpStr);
      }
    }    
    return sb.toString();
  }
  
  /**
   * Returns null only for an empty list; if every item is skipped, the result is a PreparedSql
   * with an empty string. A nested group's values are appended where the group is met, so values
   * stay aligned with the markers: "a ? AND (b ? OR c ?)" binds a, b, c in that order.
   */
  public PreparedSql toPreparedSql(boolean skipNullPredicate) {
    if (predicates.isEmpty()) return null;
    PreparedSql preparedSql = new PreparedSql();
    String op = " " + logicOperator + " ";
    StringBuffer sb = new StringBuffer(predicates.size() * 10);
    
    Object tmpObj = null;
    String tmpStr = null;
    SqlPredicate predicate = null;
    
    for (int i = 0; i < predicates.size(); i++) {
      tmpObj = predicates.get(i);
      if (tmpObj instanceof SqlWhere) {
        PreparedSql psql = ((SqlWhere) tmpObj).toPreparedSql(skipNullPredicate);
        // an empty nested where yields no prepared sql
        if (psql == null) continue;
        tmpStr = psql.getSqlString();
        if (!StringUtil.isEmpty(tmpStr)) tmpStr = "(" + tmpStr + ")";
        preparedSql.addValues(psql.getValues());
      } else {
        predicate = (SqlPredicate) tmpObj;
        if (skipNullPredicate && predicate.getValue() == null) continue;
        // Prepared mode binds the value to a '?'. Otherwise, and for a null value (IS NULL), the
        // predicate's own toString renders it inline.
        if (predicate.isPreparedMode() && predicate.getValue() != null) {
          tmpStr = predicate.getField() + " " + predicate.getComparison() + " ?";
          preparedSql.addValue(predicate.getValue());
        } else {
          tmpStr = predicate.toString();
        }
      }
      if (!StringUtil.isEmpty(tmpStr)) {
        if (sb.length() > 0) sb.append(op);
        sb.append(tmpStr);
      }
    }
    
    preparedSql.setSqlString(sb.toString());
    
    return preparedSql;
  }
  
  public PreparedSql toPreparedSql() {
    return toPreparedSql(skipNullPredicate);
  }
  
  public String toString() {
    return toString(skipNullPredicate);
  }
  
}
