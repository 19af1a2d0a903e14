/*
 * One comparison for a WHERE clause: a field, an operator and a value, turned into SQL text by
 * toString. Constructors without a quote flag quote the value only when it is a String;
 * constructors without an operator use "=". preparedMode defaults to true and is only stored,
 * compared and hashed here. Quoted strings go through XdaoUtil.escape unless escaping is off, and
 * LIKE values use their own escape set.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.io.Serializable;

public class SqlPredicate implements Serializable {
    /**
     * Characters passed to XdaoUtil.escape together with escapeChar when the operator is LIKE.
     */
    private static final char[] _ESCAPE_LIKE_CHAR = { '\'', '_', '%' };
    /**
     * Default escape character; only a different one makes toString add an explicit escape clause.
     */
    private static final char _DEFAULT_ESCAPE_CHAR = '\\';
    private static final long serialVersionUID = 7019681014015454825L;
    private String field = null;
    private String comparison = null;
    private Object value = null;
    private boolean quote = false;
    private boolean preparedMode = true;
    private boolean escape = true;
    private char escapeChar = SqlPredicate._DEFAULT_ESCAPE_CHAR;

    public SqlPredicate(final String field, final Object value) {
        // E.g. new SqlPredicate("AGE", 30) is unquoted and renders AGE = 30, while a String value
        // would be quoted.
        this(field, "=", value, value instanceof String);
    }

    public SqlPredicate(final String field, final Object value, final boolean quote) {
        this(field, "=", value, quote);
    }

    public SqlPredicate(final String field, final Object value, final boolean quote, final boolean preparedMode) {
        this(field, "=", value, quote, preparedMode);
    }

    public SqlPredicate(final String field, final String comparison, final Object value) {
        this(field, comparison, value, value instanceof String);
    }

    public SqlPredicate(final String field, final String comparison, final Object value, final boolean quote) {
        this.field = field;
        this.comparison = comparison;
        this.value = value;
        this.quote = quote;
    }

    public SqlPredicate(final String field, final String comparison, final Object value, final boolean quote, final boolean preparedMode) {
        this(field, comparison, value, quote);
        this.preparedMode = preparedMode;
    }

    public String getField() {
        return this.field;
    }

    public SqlPredicate setField(final String field) {
        this.field = field;
        return this;
    }

    public String getComparison() {
        return this.comparison;
    }

    public SqlPredicate setComparison(final String comparison) {
        this.comparison = comparison;
        return this;
    }

    public Object getValue() {
        return this.value;
    }

    public SqlPredicate setValue(final Object value) {
        this.value = value;
        return this;
    }

    public boolean isQuote() {
        return this.quote;
    }

    public SqlPredicate setQuote(final boolean quote) {
        this.quote = quote;
        return this;
    }

    public boolean isPreparedMode() {
        return this.preparedMode;
    }

    public SqlPredicate setPreparedMode(final boolean preparedMode) {
        this.preparedMode = preparedMode;
        return this;
    }

    public boolean isEscape() {
        return this.escape;
    }

    public SqlPredicate setEscape(final boolean escape) {
        this.escape = escape;
        return this;
    }

    public char getEscapeChar() {
        return this.escapeChar;
    }

    public SqlPredicate setEscapeChar(final char escapeChar) {
        this.escapeChar = escapeChar;
        return this;
    }

    public String toString() {
        // A null value always renders field IS NULL, whatever the operator or quote flag, so "<>"
        // with null still gives IS NULL.
        if (this.value == null) {
            return this.field + " IS NULL";
        }
        if (this.quote) {
            // The operator is matched to LIKE after trimming and ignoring case, so " like " also
            // qualifies.
            final boolean like = this.comparison.trim().equalsIgnoreCase("like");
            Object tmpValue = this.value;
            // Only String values are escaped; other quoted values go between the quotes as their
            // own toString text.
            if (this.escape && this.value instanceof String) {
                if (like) {
                    tmpValue = XdaoUtil.escape((String)this.value, SqlPredicate._ESCAPE_LIKE_CHAR, this.escapeChar);
                }
                else {
                    tmpValue = XdaoUtil.escape((String)this.value);
                }
            }
            // With escape char '!' and operator LIKE, the text ends in escape '!', telling the
            // database which character marks a literal wildcard; the default backslash adds no
            // clause.
            if (like && this.escapeChar != SqlPredicate._DEFAULT_ESCAPE_CHAR) {
                return this.field + " " + this.comparison + " '" + tmpValue + "' escape '" + this.escapeChar + "'";
            }
            return this.field + " " + this.comparison + " '" + tmpValue + "'";
        }
        else {
            // Unquoted values are inserted as their toString text with no escaping, so numbers and
            // SQL expressions pass through unchanged.
            return this.field + " " + this.comparison + " " + this.value;
        }
    }

    /**
     * Hashes every field, including preparedMode and escapeChar as its char code, matching the
     * fields equals compares.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.comparison == null) ? 0 : this.comparison.hashCode());
        result = prime * result + (this.escape ? 1231 : 1237);
        result = prime * result + this.escapeChar;
        result = prime * result + ((this.field == null) ? 0 : this.field.hashCode());
        result = prime * result + (this.preparedMode ? 1231 : 1237);
        result = prime * result + (this.quote ? 1231 : 1237);
        result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
        return result;
    }

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof check, so subclass instances can compare equal.
        if (!(obj instanceof SqlPredicate)) {
            return false;
        }
        final SqlPredicate other = (SqlPredicate)obj;
        if (this.comparison == null) {
            if (other.comparison != null) {
                return false;
            }
        }
        else if (!this.comparison.equals(other.comparison)) {
            return false;
        }
        if (this.escape != other.escape) {
            return false;
        }
        if (this.escapeChar != other.escapeChar) {
            return false;
        }
        if (this.field == null) {
            if (other.field != null) {
                return false;
            }
        }
        else if (!this.field.equals(other.field)) {
            return false;
        }
        if (this.preparedMode != other.preparedMode) {
            return false;
        }
        if (this.quote != other.quote) {
            return false;
        }
        if (this.value == null) {
            if (other.value != null) {
                return false;
            }
        }
        else if (!this.value.equals(other.value)) {
            return false;
        }
        return true;
    }
}
