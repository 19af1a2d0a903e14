package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.util.XdaoUtil;

/*******************************************************************************
 * 
 * Insert SQL template
 * 
 ******************************************************************************/
public class InsertSqlTemplate extends SqlTemplate
{
	private static final long serialVersionUID = -4499155468193519200L;

	/***************************************************************************
	 * @param id Template id
	 **************************************************************************/
	public InsertSqlTemplate(String id)
	{
		super(id);
	}

	/***************************************************************************
	 * Replace the build-in-variable
	 * 
	 * @param varId The build-in-variable id
	 * @param d The context DataObject
	 * @return Get the SQL string
	 **************************************************************************/
	protected String toSqlString(String varId, DataObject d)
	{
		// Handling of #{@conditions}
		if (conditions.containsKey(varId))
		{
			ConditionList c = (ConditionList)conditions.get(varId);
			return c.getSqlString(d);
		}
		else if (fields.containsKey(varId))
		{
			// Handling of #{@fields}
			FieldList f = (FieldList)fields.get(varId);
			return f.getInsertSql(d);
		}
		else
		{
			// Handling of #{template.statement} or #{template}
			TemplateConfig tpl = super.getTemplateConfig();
			SqlTemplate t = tpl.getSqlTemplate(varId);

			String sql = "";
			if (t != null)
			{
				if (t.getStatementSize() == 0)
					throw new XdaoTemplateException("Template #{" + varId + "} has no statement!");

				sql = t.getSqlString(0, d);
			}
			else
			{
				// Handling of #{@conditions} there is in Config
				ConditionList c = tpl.getConditionList(varId);
				if (c != null)
					sql = c.getSqlString(d);
				else
				{
					FieldList f = tpl.getFieldList(varId);
					if (f != null)
						sql = f.getInsertSql(d);
					else
						throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} was not found!");
				}
			}

			return sql;
		}
	}

	/***************************************************************************
	 * Get the preparedSql
	 * 
	 * @param varId Contained in #{...}
	 * @param d DataObject
	 * @return PreparedSql
	 **************************************************************************/
	protected PreparedSql toPreparedSql(String varId, DataObject d)
	{
		// Handling of #{@conditions}
		if (conditions.containsKey(varId))
		{
			ConditionList c = (ConditionList)conditions.get(varId);
			return c.getPreparedSql(d);
		}
		else if (fields.containsKey(varId))
		{
			// Handling of #{@fields}
			FieldList f = (FieldList)fields.get(varId);
			return f.getInsertPreparedSql(d);
		}
		else
		{
			// Handling of #{template.statement} or
			// #{template}
			PreparedSql psql = null;

			TemplateConfig tpl = super.getTemplateConfig();
			SqlTemplate t = tpl.getSqlTemplate(varId);

			if (t != null)
			{
				if (t.getStatementSize() == 0)
					throw new XdaoTemplateException("Template #{" + varId + "} has no statement!");

				// Get definition in template
				psql = t.getPreparedSql(0, d);
			}
			else
			{
				// Handling of #{@conditions} there is in Config
				ConditionList c = tpl.getConditionList(varId);
				if (c != null)
					psql = c.getPreparedSql(d);
				else
				{
					FieldList f = tpl.getFieldList(varId);
					if (f != null)
						psql = f.getInsertPreparedSql(d);
					else
						throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} was not found!");
				}
			}

			return psql;
		}
	}

	/***************************************************************************
	 * Convert DataObject to the column and VALUES list
	 * 
	 * @param d DataObject
	 * @return Get the column and VALUES SQL string
	 **************************************************************************/
	protected String toSqlString(DataObject d)
	{
		if (d == null)
			return "";

		StringBuffer sql = new StringBuffer();
		Object[] keys = d.getKeys();
		if (keys.length > 0)
		{
			String key;
			StringBuffer value = new StringBuffer();
			Object obj;

			key = keys[0].toString();
			obj = d.getValue(key);
			sql.append("(" + key);

			if (obj instanceof Number)
				value.append(") VALUES (" + obj);
			else if (obj == null)
				value.append(") VALUES (NULL");
			else
				value.append(") VALUES ('" + XdaoUtil.escape(obj.toString()) + "'");

			for (int i = 1; i < keys.length; i++)
			{
				key = keys[i].toString();
				sql.append(", " + key);

				obj = d.getValue(key);
				if (obj instanceof Number)
					value.append(", " + obj);
				else if (obj == null)
					value.append(", NULL");
				else
					value.append(", '" + XdaoUtil.escape(obj.toString()) + "'");
			}
			sql.append(value.append(")"));
		}

		return sql.toString();
	}

	/***************************************************************************
	 * Get the column and VALUES PreparedSql
	 * 
	 * @param d DataObject
	 * @return PreparedSql
	 **************************************************************************/
	protected PreparedSql toPreparedSql(DataObject d)
	{
		if (d == null)
			return null;

		PreparedSql psql = new PreparedSql();
		StringBuffer sql = new StringBuffer();
		Object[] keys = d.getKeys();
		if (keys.length > 0)
		{
			StringBuffer value = new StringBuffer();

			sql.append("(" + keys[0]);
			value.append(") VALUES (?");

			psql.addValue(d.getValue(keys[0].toString()));

			for (int i = 1; i < keys.length; i++)
			{
				sql.append(", " + keys[i]);
				value.append(", ?");

				psql.addValue(d.getValue(keys[i].toString()));
			}
			sql.append(value.append(")"));
			psql.setSqlString(sql.toString());
		}

		return psql;
	}
}
