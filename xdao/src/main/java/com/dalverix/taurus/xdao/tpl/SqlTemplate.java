/*
 * Base for SQL templates that render parsed statements with a context DataObject, either as a
 * literal SQL string or as a PreparedSql with bound values. Statements are held in add order and,
 * when they carry an id, also by id. Both render paths walk a statement's segments, appending
 * plain text and either a variable's value or a "?". Built-in-variable and whole-object segments
 * are handed to four abstract hooks that subclasses implement. init reads per-template options
 * once and the getters expose them; the ConditionList and FieldList maps hold pieces that the
 * hooks can look up by id.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.NumberUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/*******************************************************************************
 *
 * For example, &lt;insert id="add"&gt;
 * 	... statement and build-in-variable ...
 * &lt;/insert&gt;
 *
 ******************************************************************************/
public abstract class SqlTemplate extends Template
{
	private static final long serialVersionUID = -7517969775335958309L;

	/**
	 * Holds every added statement; the index-based getters and renderers read this list.
	 */
	protected List statements = new ArrayList(); // All Contained Statement
	/**
	 * Holds only statements with a non-empty id; a later statement with the same id replaces the
	 * earlier one here, while both stay in the list.
	 */
	protected Map statementMap = new LinkedHashMap();
	/**
	 * Keyed by ConditionList id; the subclass hooks check this map before anything else.
	 */
	protected Map conditions = new HashMap(); // For maintaining the ConditionList
	protected Map fields = new HashMap(); // For maintaining the FieldList
	/**
	 * The three auto flags default to true, and init turns one off only when its property is
	 * exactly "false".
	 */
	protected boolean autoCommit = true;
	protected boolean autoRollback = true;
	protected boolean autoClose = true;
	protected String ref = null;
	/**
	 * False unless init finds the property set to exactly "true".
	 */
	protected boolean savepoint = false;
	protected String rollbackTo = null;
	/**
	 * -1 means no timeout was configured; init also passes -1 as NumberUtil.parseInt's fallback.
	 */
	protected int sqlTimeout = -1;
	/**
	 * Set only by the package-private constructor; the public constructor leaves it null.
	 */
	protected TemplateConfig tplConfig = null;

	/***************************************************************************
	 * @param id: Template id
	 * @param cfg: TemplateConfig information
	 **************************************************************************/
	SqlTemplate(String id, TemplateConfig cfg)
	{
		this.id = id;
		this.tplConfig = cfg;
	}

	/***************************************************************************
	 * @param id: Template id
	 **************************************************************************/
	public SqlTemplate(String id)
	{
		this.id = id;
	}

	/***************************************************************************
	 * Init Template properties
	 **************************************************************************/
	public void init(Properties prop)
	{
		// Example: a missing property gives null, "false".equals(null) is false, so autoCommit
		// stays true; "FALSE" also leaves it true, because equals is case-sensitive. prop must be
		// non-null.
		this.autoCommit = !"false".equals(prop.getProperty("autoCommit"));
		this.autoRollback = !"false".equals(prop.getProperty("autoRollback"));
		this.autoClose = !"false".equals(prop.getProperty("autoClose"));
		// ref and rollbackTo are stored exactly as given and are null when absent.
		this.ref = prop.getProperty("ref");
		this.savepoint = "true".equals(prop.getProperty("savepoint"));
		this.rollbackTo = prop.getProperty("rollbackTo");

		this.sqlTimeout = NumberUtil.parseInt(prop.getProperty("sqlTimeout"), -1);
	}

	/***************************************************************************
	 * Get autoCommit flag
	 **************************************************************************/
	public boolean isAutoCommit()
	{
		return this.autoCommit;
	}

	/***************************************************************************
	 * Get autoRollback flag
	 **************************************************************************/
	public boolean isAutoRollback()
	{
		return this.autoRollback;
	}

	/***************************************************************************
	 * Get autoClose flag
	 **************************************************************************/
	public boolean isAutoClose()
	{
		return this.autoClose;
	}

	/***************************************************************************
	 * Get ref id
	 **************************************************************************/
	public String getRefId()
	{
		return this.ref;
	}

	public boolean isSavepoint()
	{
		return this.savepoint;
	}

	public String getRollbackId()
	{
		return this.rollbackTo;
	}

	/***************************************************************************
	 * Get sql timeout
	 **************************************************************************/
	public int getSqlTimeout()
	{
		return this.sqlTimeout;
	}

	/***************************************************************************
	 * Add StatementTemplate
	 **************************************************************************/
	public void addStatement(StatementTemplate st)
	{
		// A null statement is ignored; a statement without an id is reachable only by index.
		if (st != null)
		{
			statements.add(st);

			if (!StringUtil.isEmpty(st.getId()))
				statementMap.put(st.getId(), st);
		}
	}

	/***************************************************************************
	 * Get StatementTemplate
	 **************************************************************************/
	public StatementTemplate getStatement(int index)
	{
		// An out-of-range index makes List.get throw, without the bounds message the render
		// methods give.
		return (StatementTemplate)statements.get(index);
	}

	/***************************************************************************
	 * Get StatementTemplate
	 **************************************************************************/
	public StatementTemplate getStatement(String id)
	{
		// Returns null for an unknown id, whereas the id-based render methods throw.
		return (StatementTemplate)statementMap.get(id);
	}

	/***************************************************************************
	 * Get StatementTemplate size
	 **************************************************************************/
	public int getStatementSize()
	{
		return statements.size();
	}

	/***************************************************************************
	 * Add ConditionList
	 **************************************************************************/
	public void addConditionList(ConditionList conditions)
	{
		// The parameter shadows the field, hence this.conditions; a list with an id already
		// present replaces the stored one.
		if (conditions != null)
			this.conditions.put(conditions.getId(), conditions);
	}

	/***************************************************************************
	 * Get ConditionList by Id
	 **************************************************************************/
	public ConditionList getConditionList(String id)
	{
		return (ConditionList)conditions.get(id);
	}

	/***************************************************************************
	 * Add FieldList
	 **************************************************************************/
	public void addFieldList(FieldList fields)
	{
		// Same shadowing and replace-on-same-id rule as for condition lists.
		if (fields != null)
			this.fields.put(fields.getId(), fields);
	}

	/***************************************************************************
	 * Get FieldList by Id
	 **************************************************************************/
	public FieldList getFieldList(String id)
	{
		return (FieldList)fields.get(id);
	}

	/***************************************************************************
	 * @param index: StatementTemplate array index
	 * @param d: Context DataObject
	 * @return SQL statement
	 **************************************************************************/
	public String getSqlString(int index, DataObject d)
	{
		// Only the upper bound is checked; a negative index fails inside List.get.
		if (index >= statements.size())
			throw new XdaoRuntimeException("Index is out of bounds(" + statements.size() + ")!");

		StatementTemplate st = (StatementTemplate)statements.get(index);
		return getSqlString(st, d);
	}

	/***************************************************************************
	 * @param stmtId: StatementTemplate id
	 * @param d: Context DataObject
	 * @return SQL statement
	 **************************************************************************/
	public String getSqlString(String stmtId, DataObject d)
	{
		// An unknown id throws XdaoRuntimeException rather than rendering nothing.
		if (!statementMap.containsKey(stmtId))
			throw new XdaoRuntimeException("Template '" + id + "' does not contain '" + stmtId + "' statement!");

		StatementTemplate st = (StatementTemplate)statementMap.get(stmtId);
		return getSqlString(st, d);
	}

	/***************************************************************************
	 * @param index: StatementTemplate array index
	 * @param d: Context DataObject
	 * @return PreparedSql
	 **************************************************************************/
	public PreparedSql getPreparedSql(int index, DataObject d)
	{
		if (index >= statements.size())
			throw new XdaoRuntimeException("Index is out of bounds(" + statements.size() + ")!");

		StatementTemplate st = (StatementTemplate)statements.get(index);
		return getPreparedSql(st, d);
	}

	/***************************************************************************
	 * @param stmtId: StatementTemplate id
	 * @param d: Context DataObject
	 * @return PreparedSql
	 **************************************************************************/
	public PreparedSql getPreparedSql(String stmtId, DataObject d)
	{
		if (!statementMap.containsKey(stmtId))
			throw new XdaoRuntimeException("Template '" + id + "' does not contain '" + stmtId + "' statement!");

		StatementTemplate st = (StatementTemplate)statementMap.get(stmtId);
		return getPreparedSql(st, d);
	}

	/***************************************************************************
	 * @param st: StatementTemplate
	 * @param d: Context DataObject
	 * @return SQL statement
	 **************************************************************************/
	public String getSqlString(StatementTemplate st, DataObject d)
	{
		// The literal-SQL path: values are written into the text, so no placeholders or bound
		// values come out of this method.
		StringBuffer sql = new StringBuffer();
		String varStr = null;
		TemplateSegment[] segment = st.getSegment();
		TemplateSegment ts = null;

		if (segment != null)
		{
			for (int i = 0; i < segment.length; i++)
			{
				ts = segment[i];
				varStr = ts.getString();

				switch (segment[i].getType())
				{
					// Plain text uses toString(), while the other segment types read getString().
					case TemplateSegment.STRING: // plain string
						sql.append(ts.toString());
						break;

					case TemplateSegment.VARIABLE: // variable
						// The value is read with d.getString and passed through XdaoUtil.escape;
						// no quotes are added here, so the statement text must supply them. A null
						// d, or a null from getString, writes the literal NULL.
						if (d != null)
						{
							varStr = d.getString(varStr);

							if (varStr != null)
								sql.append(XdaoUtil.escape(varStr));
							else
								sql.append("NULL");
						}
						else
							sql.append("NULL");
						break;

					// The subclass resolves the id; in the shown subclasses an id that matches no
					// condition list, field list or template throws XdaoTemplateException.
					case TemplateSegment.TEMPLATE_VAR: // build-in-variable
						sql.append(toSqlString(segment[i].getString(), d));
						break;

					// The subclass decides the shape. For example, InsertSqlTemplate with keys a=1
					// and b="x" writes "(a, b) VALUES (1, 'x')".
					case TemplateSegment.DATAOBJECT: // whole DataObject
						sql.append(toSqlString(d));
						break;
				}
			}
		}

		return sql.toString();
	}

	/***************************************************************************
	 * @param st: StatementTemplate
	 * @param d: Context DataObject
	 * @return PreparedSql
	 **************************************************************************/
	public PreparedSql getPreparedSql(StatementTemplate st, DataObject d)
	{
		// The prepared path: each value goes into the value list in step with its "?" in the text,
		// so positions stay aligned.
		PreparedSql psql = new PreparedSql();
		StringBuffer sql = new StringBuffer();
		PreparedSql p = null;

		TemplateSegment[] segment = st.getSegment();
		if (segment != null)
		{
			for (int i = 0; i < segment.length; i++)
			{
				switch (segment[i].getType())
				{
					case TemplateSegment.STRING: // plain string
						sql.append(segment[i].toString());
						break;

					case TemplateSegment.VARIABLE: // variable
						// Each variable adds exactly one "?" and one value; with a null d, null is
						// bound.
						sql.append("?");
						psql.addValue(d == null ? null : d.getValue(segment[i].getString()));
						break;

					case TemplateSegment.TEMPLATE_VAR: // build-in-variable
						// A null result from the hook is skipped, so the segment adds neither text
						// nor values.
						p = toPreparedSql(segment[i].getString(), d);
						if (p != null)
						{
							sql.append(p.getSqlString());
							psql.addValues(p.getValues());
						}
						break;

					case TemplateSegment.DATAOBJECT: // whole DataObject
						// The shown subclasses return null for a null d, so this segment then
						// drops out entirely.
						p = toPreparedSql(d);
						if (p != null)
						{
							psql.addValues(p.getValues());
							sql.append(p.getSqlString());
						}
						break;
				}
			}

			// The SQL text is set only when segments exist; otherwise the PreparedSql is returned
			// without it.
			psql.setSqlString(sql.toString());
		}

		return psql;
	}

	/***************************************************************************
	 * @param varId Contained in #{...}
	 * @param d DataObject
	 * @return SQL statement
	 **************************************************************************/
	protected abstract String toSqlString(String varId, DataObject d);

	/***************************************************************************
	 * @param varId Contained in #{...}
	 * @param d DataObject
	 * @return PreparedSql
	 **************************************************************************/
	protected abstract PreparedSql toPreparedSql(String varId, DataObject d);

	/***************************************************************************
	 * @param d DataObject
	 * @return PreparedSql
	 **************************************************************************/
	protected abstract PreparedSql toPreparedSql(DataObject d);

	/***************************************************************************
	 * @param d DataObject
	 * @return SQL statement
	 **************************************************************************/
	protected abstract String toSqlString(DataObject d);

	/***************************************************************************
	 * Get SqlTemplate now
	 **************************************************************************/
	public String toString()
	{
		// Lists the statements through their toString, which is their raw SQL text.
		return "Template '" + id + "': " + statements.toString();
	}
}
