package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/*******************************************************************************
 * 
 * Select SQL template
 * 
 ******************************************************************************/
public class SelectSqlTemplate extends SqlTemplate
{
	private static final long serialVersionUID = -5673577098640051696L;

	/***************************************************************************
	 * @param id: Template id
	 **************************************************************************/
	public SelectSqlTemplate(String id)
	{
		super(id);
	}

	/***************************************************************************
	 * Replace the build-in-variable
	 * 
	 * @param varId: The build-in-variable id
	 * @param d: The context DataObject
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
			return getFieldList(f);
		}
		else
		{
			// Handling of #{template.statement} or
			// #{template}
			TemplateConfig tpl = super.getTemplateConfig();
			SqlTemplate t = tpl.getSqlTemplate(varId);

			String sql = "";
			if (t != null)
			{
				if (t.getStatementSize() == 0)
					throw new XdaoTemplateException("Template #{" + varId + "} has no statement!");
				else
					sql = t.getSqlString(0, d);
			}
			else
			{
				// Handling of #{@conditions} there is in
				// Config
				ConditionList c = tpl.getConditionList(varId);
				if (c != null)
					sql = c.getSqlString(d);
				else
				{
					FieldList f = tpl.getFieldList(varId);
					if (f != null)
						sql = getFieldList(f);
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
	public PreparedSql toPreparedSql(String varId, DataObject d)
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
			return new PreparedSql(getFieldList(f));
		}
		else
		{
			// Handling of #{template.statement} or
			// #{template}
			TemplateConfig tpl = super.getTemplateConfig();
			SqlTemplate t = tpl.getSqlTemplate(varId);

			PreparedSql psql = new PreparedSql();
			if (t != null)
			{
				if (t.getStatementSize() == 0)
					throw new XdaoTemplateException("Template #{" + varId + "} has no statement!");
				else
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
						psql.setSqlString(getFieldList(f));
					else
						throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} was not found!");
				}
			}

			return psql;
		}
	}

	/***************************************************************************
	 * Convert DataObject to AND-joined conditions
	 * 
	 * @param d DataObject
	 * @return Get the condition SQL string
	 **************************************************************************/
	protected String toSqlString(DataObject d)
	{
		if (d == null)
			return "";

		Object[] keys = d.getKeys();

		StringBuffer sql = new StringBuffer();
		if (keys.length > 0)
		{
			String key;

			key = keys[0].toString();
			sql.append(getValue(d, key));

			for (int i = 1; i < keys.length; i++)
			{
				key = keys[i].toString();
				sql.append(" AND " + getValue(d, key));
			}
		}

		return sql.toString();
	}

	/***************************************************************************
	 * Get AND-joined condition PreparedSql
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
			sql.append(getPreparedValue(psql, d, keys[0].toString()));

			for (int i = 1; i < keys.length; i++)
			{
				sql.append(" AND " + getPreparedValue(psql, d, keys[i].toString()));
			}

			psql.setSqlString(sql.toString());
		}

		return psql;
	}

	private String getValue(DataObject d, String key)
	{
		String str = "";

		Object obj = d.getValue(key);

		if (obj instanceof Number)
			str = key + "=" + obj;
		else if (obj instanceof Collection)
			str = key + " IN (" + XdaoUtil.mergeCollection((Collection)obj, XdaoUtil.QUOTE_MODE_AUTO) + ")";
		else if (obj == null)
			str = key + " IS NULL";
		else
			str = key + "='" + XdaoUtil.escape(obj.toString()) + "'";

		return str;
	}

	/***************************************************************************
	 * The condition of one key, as getValue writes it, with its values bound
	 * 
	 * @param psql PreparedSql that takes the values
	 * @param d DataObject
	 * @param key the key
	 * @return the condition SQL string
	 **************************************************************************/
	private String getPreparedValue(PreparedSql psql, DataObject d, String key)
	{
		Object obj = d.getValue(key);

		if (obj == null)
			return key + " IS NULL";

		if (!(obj instanceof Collection))
		{
			psql.addValue(obj);
			return key + "=?";
		}

		StringBuffer str = new StringBuffer(key + " IN (");
		for (Iterator it = ((Collection)obj).iterator(); it.hasNext();)
		{
			psql.addValue(it.next());
			str.append(it.hasNext() ? "?, " : "?");
		}
		return str.append(")").toString();
	}

	private String getFieldList(FieldList fieldList)
	{
		StringBuffer str = new StringBuffer(fieldList.size() * 10);

		List fl = fieldList.getFields();
		if (fl.size() > 0)
		{
			Field f = (Field)fl.get(0);
			str.append(f.getName());

			for (int i = 1; i < fl.size(); i++)
			{
				f = (Field)fl.get(i);
				str.append(", " + f.getName());
			}
		}

		return str.toString();
	}
}
