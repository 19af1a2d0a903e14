/*
 * Builds a PreparedSql for a stored-procedure call from a statement's parsed segments. Statements
 * are kept in add order and chosen by index. OutParameter sets are kept by id and matched to a
 * statement through that statement's own id. Each variable segment becomes a "?" whose bound value
 * is one of three things: a fresh InOutParameter carrying the context value, the shared OutType
 * descriptor, or the plain context value. Every other segment is copied as text.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.sp.InOutParameter;
import com.dalverix.taurus.xdao.sp.OutType;
import com.dalverix.taurus.xdao.sql.PreparedSql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 *
 * Stored Procedure template object
 *
 ******************************************************************************/
public class ProcedureTemplate extends Template
{
	private static final long serialVersionUID = 4111767246213575409L;

	/**
	 * Statements in add order; getPreparedSql(int, ...) indexes into this list.
	 */
	protected List statements = new ArrayList();
	/**
	 * Keyed by OutParameter id and read with the statement's id, so a parameter set applies to a
	 * statement only when the two ids are equal; adding a set with the same id replaces the
	 * earlier one.
	 */
	protected Map outParameter = new HashMap();

	/***************************************************************************
	 * @param id: template id
	 **************************************************************************/
	public ProcedureTemplate(String id)
	{
		this.id = id;
	}

	/***************************************************************************
	 * Add StatementTemplate
	 **************************************************************************/
	public void addStatement(StatementTemplate st)
	{
		// A null statement is skipped, so the list never holds null entries.
		if (st != null)
			statements.add(st);
	}

	/***************************************************************************
	 * Get StatementTemplate
	 **************************************************************************/
	public StatementTemplate getStatement(int index)
	{
		// An index outside the list makes List.get throw IndexOutOfBoundsException.
		return (StatementTemplate)statements.get(index);
	}

	/***************************************************************************
	 * Get StatementTemplate size
	 **************************************************************************/
	public int getStatementSize()
	{
		return statements.size();
	}

	/***************************************************************************
	 * Add OutParameter
	 **************************************************************************/
	public void addOutParameter(OutParameter op)
	{
		// op must be non-null, because its id is read to form the key.
		outParameter.put(op.getId(), op);
	}

	/***************************************************************************
	 * Get OutParameter
	 **************************************************************************/
	public OutParameter getOutParameter(String id)
	{
		return (OutParameter)outParameter.get(id);
	}

	/***************************************************************************
	 * @param index: StatementTemplate array index
	 * @param d: Context DataObject
	 * @return PreparedSql
	 **************************************************************************/
	public PreparedSql getPreparedSql(int index, DataObject d)
	{
		// Only the upper bound is checked here; a negative index reaches List.get and fails there.
		if (index >= statements.size())
			throw new XdaoRuntimeException("Index is out of bounds(" + statements.size() + ")!");

		StatementTemplate st = (StatementTemplate)statements.get(index);
		return getPreparedSql(st, d);
	}

	/***************************************************************************
	 * @param strmt: StatementTemplate
	 * @param d: Context DataObject
	 * @return PreparedSql
	 **************************************************************************/
	public PreparedSql getPreparedSql(StatementTemplate strmt, DataObject d)
	{
		// The lookup may find nothing; outParam is then null and every variable binds its value
		// from d.
		OutParameter outParam = (OutParameter)outParameter.get(strmt.getId());
		PreparedSql psql = new PreparedSql();
		StringBuffer sql = new StringBuffer();

		// With no segments, the returned PreparedSql gets neither SQL text nor values.
		TemplateSegment[] segment = strmt.getSegment();
		if (segment != null)
		{
			InOutParameter inout;
			OutType out;
			String var;

			for (int i = 0; i < segment.length; i++)
			{
				switch (segment[i].getType())
				{
					// Example: segments "{call p(", variable a, ", ", variable b, ")}" with only b
					// declared give "{call p(?, ?)}", bound to d's value for a and then b's
					// OutType. Every variable segment reads d, so d must be non-null.
					case TemplateSegment.VARIABLE: // variable
						sql.append("?");
						var = segment[i].getString();

						if (outParam != null && outParam.contains(var))
						{
							out = outParam.get(var);

							if (out instanceof InOutParameter)
							{
								// A new object is built for each call, so the input value from d
								// is set on the copy and never on the shared descriptor held by
								// the OutParameter.
								inout = new InOutParameter(out.getName(), out.getType());
								inout.setValue(d.getValue(var));

								psql.addValue(inout);
							}
							else
								psql.addValue(outParam.get(var));
						}
						else
							psql.addValue(d.getValue(var));
						break;

					// Every segment type other than VARIABLE is copied as its raw string; built-in
					// variables are not expanded on this path.
					default:
						sql.append(segment[i].getString());
						break;
				}
			}
			// The SQL text is set only when segments exist.
			psql.setSqlString(sql.toString());
		}

		return psql;
	}
}
