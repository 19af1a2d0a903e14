/*
 * Mutable description of one SELECT: paging (start row, max row), DISTINCT, select list, table,
 * joins, where, group by, having and order by. It also holds the result class, special field
 * names, a timeout and a select field mode. Setters return this so calls chain, e.g.
 * select(...).from(...).where(...); setQueryTimeout alone returns void. The object holds no SQL
 * itself; generators read these fields, and DataPage changes fields on the same instance while
 * paging. equals, hashCode and toString cover the fields so instances can be compared or printed.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryParameter implements Serializable {
    /**
     * Select field mode codes; the default selectFieldMode of 0 equals SELECT_FIELD_MODE0.
     */
    public static final int SELECT_FIELD_MODE0 = 0;
    public static final int SELECT_FIELD_MODE1 = 1;
    public static final int SELECT_FIELD_MODE2 = 2;
    public static final int SELECT_FIELD_MODE3 = 3;
    private static final long serialVersionUID = 1318960541474531962L;
    /**
     * Defaults are start row 0 and max row -1. DataPage treats a max row of 0 or less as unset
     * when choosing a page size, and sets -1 on both while building a count query.
     */
    private int startRow = 0;
    private int maxRow = -1;
    private boolean distinct = false;
    /**
     * Select list text, "*" by default. The select method replaces it wholesale, so DISTINCT or
     * aggregate text can be written here.
     */
    private String selectField = "*";
    private String table = null;
    /**
     * Rendered join clauses in call order; null until the first join, leftJoin or rightJoin call
     * creates the list.
     */
    private List joinList = null;
    /**
     * Holds either a raw String or a SqlWhere, depending on which where overload was called last.
     */
    private Object where = null;
    private String groupBy = null;
    private String having = null;
    private String orderBy = null;
    private Class resultClass;
    private String keepTypeField = null;
    private String byteField = null;
    private int queryTimeout = -1;
    private int selectFieldMode = 0;

    /**
     * Package-private, so only code in this package creates instances; result rows default to
     * DataObject.
     */
    QueryParameter() {
        this.resultClass = DataObject.class;
    }

    public int getStartRow() {
        return this.startRow;
    }

    public QueryParameter setStartRow(final int startRow) {
        this.startRow = startRow;
        return this;
    }

    public int getMaxRow() {
        return this.maxRow;
    }

    public QueryParameter setMaxRow(final int maxRow) {
        this.maxRow = maxRow;
        return this;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public QueryParameter setDistinct(final boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public String getSelectField() {
        return this.selectField;
    }

    /**
     * Replaces the whole select list; DataPage uses this to swap in COUNT(*) and then restore the
     * earlier text.
     */
    public QueryParameter select(final String selectField) {
        this.selectField = selectField;
        return this;
    }

    public String getTable() {
        return this.table;
    }

    public QueryParameter from(final String table) {
        this.table = table;
        return this;
    }

    public List getJoinList() {
        return this.joinList;
    }

    /**
     * Appends the clause text as given, e.g. join("B", "A.ID", "B.A_ID") adds "JOIN B ON
     * A.ID=B.A_ID"; nothing is quoted or checked.
     */
    public QueryParameter join(final String table, final String field1, final String field2) {
        if (this.joinList == null) {
            this.joinList = new ArrayList();
        }
        this.joinList.add("JOIN " + table + " ON " + field1 + "=" + field2);
        return this;
    }

    public QueryParameter leftJoin(final String table, final String field1, final String field2) {
        if (this.joinList == null) {
            this.joinList = new ArrayList();
        }
        this.joinList.add("LEFT JOIN " + table + " ON " + field1 + "=" + field2);
        return this;
    }

    public QueryParameter rightJoin(final String table, final String field1, final String field2) {
        if (this.joinList == null) {
            this.joinList = new ArrayList();
        }
        this.joinList.add("RIGHT JOIN " + table + " ON " + field1 + "=" + field2);
        return this;
    }

    public Object getWhere() {
        return this.where;
    }

    public QueryParameter where(final String where) {
        this.where = where;
        return this;
    }

    public QueryParameter where(final SqlWhere where) {
        this.where = where;
        return this;
    }

    /**
     * Replaces any earlier where with a new SqlWhere holding only this predicate; to combine
     * predicates, build a SqlWhere and pass it to the other overload.
     */
    public QueryParameter where(final SqlPredicate predicate) {
        this.where = new SqlWhere().add(predicate);
        return this;
    }

    public String getOrderBy() {
        return this.orderBy;
    }

    public QueryParameter orderBy(final String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String getGroupBy() {
        return this.groupBy;
    }

    public QueryParameter groupBy(final String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public String getHaving() {
        return this.having;
    }

    public QueryParameter having(final String having) {
        this.having = having;
        return this;
    }

    public Class getResultClass() {
        return this.resultClass;
    }

    public QueryParameter setResultClass(final Class resultClass) {
        this.resultClass = resultClass;
        return this;
    }

    public String getKeepTypeField() {
        return this.keepTypeField;
    }

    public QueryParameter setKeepTypeField(final String keepTypeField) {
        this.keepTypeField = keepTypeField;
        return this;
    }

    public String getByteField() {
        return this.byteField;
    }

    public QueryParameter setByteField(final String byteField) {
        this.byteField = byteField;
        return this;
    }

    public int getSelectFieldMode() {
        return this.selectFieldMode;
    }

    public QueryParameter setSelectFieldMode(final int mode) {
        this.selectFieldMode = mode;
        return this;
    }

    public int getQueryTimeout() {
        return this.queryTimeout;
    }

    public void setQueryTimeout(final int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    /**
     * Combines every field except resultClass with the usual multiply-by-31 pattern; booleans map
     * to 1231 or 1237. Leaving resultClass out still keeps equal objects hashing alike, since
     * equals compares a superset of these fields.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.byteField == null) ? 0 : this.byteField.hashCode());
        result = prime * result + (this.distinct ? 1231 : 1237);
        result = prime * result + ((this.groupBy == null) ? 0 : this.groupBy.hashCode());
        result = prime * result + ((this.having == null) ? 0 : this.having.hashCode());
        result = prime * result + ((this.joinList == null) ? 0 : this.joinList.hashCode());
        result = prime * result + ((this.keepTypeField == null) ? 0 : this.keepTypeField.hashCode());
        result = prime * result + this.maxRow;
        result = prime * result + ((this.orderBy == null) ? 0 : this.orderBy.hashCode());
        result = prime * result + this.queryTimeout;
        result = prime * result + ((this.selectField == null) ? 0 : this.selectField.hashCode());
        result = prime * result + this.selectFieldMode;
        result = prime * result + this.startRow;
        result = prime * result + ((this.table == null) ? 0 : this.table.hashCode());
        result = prime * result + ((this.where == null) ? 0 : this.where.hashCode());
        return result;
    }

    /**
     * Field-by-field comparison, null-aware for object fields and including resultClass; where is
     * compared through the held object's own equals.
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof rather than an exact class check, so a subclass instance can compare equal to
        // a QueryParameter.
        if (!(obj instanceof QueryParameter)) {
            return false;
        }
        final QueryParameter other = (QueryParameter)obj;
        if (this.byteField == null) {
            if (other.byteField != null) {
                return false;
            }
        }
        else if (!this.byteField.equals(other.byteField)) {
            return false;
        }
        if (this.distinct != other.distinct) {
            return false;
        }
        if (this.groupBy == null) {
            if (other.groupBy != null) {
                return false;
            }
        }
        else if (!this.groupBy.equals(other.groupBy)) {
            return false;
        }
        if (this.having == null) {
            if (other.having != null) {
                return false;
            }
        }
        else if (!this.having.equals(other.having)) {
            return false;
        }
        if (this.joinList == null) {
            if (other.joinList != null) {
                return false;
            }
        }
        else if (!this.joinList.equals(other.joinList)) {
            return false;
        }
        if (this.keepTypeField == null) {
            if (other.keepTypeField != null) {
                return false;
            }
        }
        else if (!this.keepTypeField.equals(other.keepTypeField)) {
            return false;
        }
        if (this.maxRow != other.maxRow) {
            return false;
        }
        if (this.orderBy == null) {
            if (other.orderBy != null) {
                return false;
            }
        }
        else if (!this.orderBy.equals(other.orderBy)) {
            return false;
        }
        if (this.queryTimeout != other.queryTimeout) {
            return false;
        }
        if (this.resultClass == null) {
            if (other.resultClass != null) {
                return false;
            }
        }
        else if (!this.resultClass.equals(other.resultClass)) {
            return false;
        }
        if (this.selectField == null) {
            if (other.selectField != null) {
                return false;
            }
        }
        else if (!this.selectField.equals(other.selectField)) {
            return false;
        }
        if (this.selectFieldMode != other.selectFieldMode) {
            return false;
        }
        if (this.startRow != other.startRow) {
            return false;
        }
        if (this.table == null) {
            if (other.table != null) {
                return false;
            }
        }
        else if (!this.table.equals(other.table)) {
            return false;
        }
        if (this.where == null) {
            if (other.where != null) {
                return false;
            }
        }
        else if (!this.where.equals(other.where)) {
            return false;
        }
        return true;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(512);
        sb.append("startRowNum: " + this.startRow + "\r\n");
        sb.append("maxRow: " + this.maxRow + "\r\n");
        sb.append("distinct: " + this.distinct + "\r\n");
        sb.append("selectField: " + this.selectField + "\r\n");
        sb.append("table: " + this.table + "\r\n");
        sb.append("joinList: " + this.joinList + "\r\n");
        sb.append("where: " + this.where + "\r\n");
        sb.append("groupBy: " + this.groupBy + "\r\n");
        sb.append("having: " + this.having + "\r\n");
        sb.append("orderBy: " + this.orderBy + "\r\n");
        sb.append("resultClass: " + this.resultClass + "\r\n");
        sb.append("keepTypeField: " + this.keepTypeField + "\r\n");
        sb.append("byteField: " + this.byteField + "\r\n");
        sb.append("queryTimeout: " + this.queryTimeout + "\r\n");
        sb.append("selectFieldMode: " + this.selectFieldMode + "\r\n");
        return sb.toString();
    }
}
