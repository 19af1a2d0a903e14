package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.sql.PreparedSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>FieldList</code> is a list of fields represented by
 * <code>Field</code> class.<br>
 * @see Field
 */
public class FieldList extends Template
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 7972619761899886113L;

	/**
	 * list of Field
	 */
	private List fieldList = new ArrayList();
	
	/**
	 * Constructor of FieldList
	 * @param id the ID of this FieldList template
	 */
	public FieldList(String id)
	{
		this.id=id;
	}
	
	/**
	 * Add the Field into this FieldList
	 */
	public void add(Field field)
	{
		if ( field!=null )
			fieldList.add(field);
	}
	
	/**
	 * Get the Field by index
	 * @param index the index of the Field
	 * @return the Field based on the given index
	 */
    public Field get(int index)
    {
    	if ( index >= fieldList.size() )
    		throw new XdaoRuntimeException(""+index+" is out of range "+fieldList.size());
    	return (Field)fieldList.get(index);
    }
    
    /**
     * Get the number of fields in the data fieldList.
     * @return the number of fields in the data fieldList.
     */
    public int size()
    {
		return fieldList.size();
	}

    /**
     * Get the Field list
     * @return the Field list
     */
    public List getFields()
    {
    	return fieldList;
    }

	/**
	 * Get the update SQL string for UPDATE clause<br>
	 * UPDATE clause which are constructed by the data
	 * from the parameter DataObject.<br>
	 */
	public String getUpdateSql(DataObject obj)
    {
		StringBuffer sb=new StringBuffer(fieldList.size()*16);
		
		boolean b=false;
		Iterator i=fieldList.iterator();
		while( i.hasNext() )
		{
			Field f=(Field)i.next();
			Object value=f.getValue();
			if ( value==null )
			{
				value=f.getData(obj);
				// the check reads the data value itself, not its quoted form
				if ( f.ignore(obj==null ? null : obj.getValue(f.getKey())) )
					continue;
			}
			if ( b )
				sb.append(", ");
			else
				b=true;
			sb.append(f.getName()).append("=").append(value);
		}
		
    	return sb.toString();
    }
	
	/**
	 * Get the PreparedSql for UPDATE clause<br>
	 * @param obj DataObject containing this template's data
	 * @return PreparedSql for UPDATE clause
	 */
	public PreparedSql getUpdatePreparedSql(DataObject obj)
    {
		PreparedSql preparedSql=new PreparedSql();
		
		StringBuffer sb=new StringBuffer(fieldList.size()*16);
		
		boolean b=false;
		Iterator i=fieldList.iterator();
		while( i.hasNext() )
		{
			Field f=(Field)i.next();
			Object value=f.getValue();
			if ( value==null && !StringUtil.isEmpty(f.getKey()) )
			{
				value=obj.getValue(f.getKey());
				if ( f.ignore(value) )
					continue;
			}
			if ( b )
				sb.append(", ");
			else
				b=true;
			
			if (f.getValue() == null) {
				sb.append(f.getName() + "=?");
				preparedSql.addValue(value);
			} else {
				sb.append(f.getName() + "=" + value);
			}
		}
		
		preparedSql.setSqlString(sb.toString());
		return preparedSql;
    }
	
	/**
	 * Get the insert SQL string for INSERT clause<br>
	 * INSERT clause are constructed by the data from
	 * the parameter DataObject.<br>
	 */
	public String getInsertSql(DataObject obj)
	{
		int size=fieldList.size();
		
		StringBuffer sb=new StringBuffer(size*16);
		StringBuffer valueSb=new StringBuffer(size*16);
		
		sb.append("(");
		boolean b=false;
		Iterator i=fieldList.iterator();
		while( i.hasNext() )
		{
			Field f=(Field)i.next();
			Object value=f.getValue();
			if ( value==null )
			{
				// no fixed value, take it from the DataObject
				value=f.getData(obj);
				// the check reads the data value itself, not its quoted form
				if ( f.ignore(obj==null ? null : obj.getValue(f.getKey())) )
					continue;
			}
			if ( b )
			{
				sb.append(", ");
				valueSb.append(", ");
			}
			else
				b=true;
			sb.append(f.getName());
			valueSb.append(value);		
		}
		sb.append(") VALUES (").append(valueSb).append(")");
		
		return sb.toString();
	}
	
	/**
	 * Get the PreparedSql of insertion<br>
	 * PreparedSql for INSERT clause is handled by the PreparedStatement.
	 * @param obj the parameter DataObject
	 * @return the PreparedSql for insertion
	 */
	public PreparedSql getInsertPreparedSql(DataObject obj)
	{
		PreparedSql preparedSql=new PreparedSql();
		
		int size=fieldList.size();
		
		StringBuffer sb=new StringBuffer(size*16);
		StringBuffer valueSb=new StringBuffer(size*16);
		
		sb.append("(");
		boolean b=false;
		Iterator i=fieldList.iterator();
		while( i.hasNext() )
		{
			Field f=(Field)i.next();
			Object value=f.getValue();
			if ( value==null && !StringUtil.isEmpty(f.getKey()) )
			{
				value=obj.getValue(f.getKey());
				if ( f.ignore(value) )
					continue;
			}
			if ( b )
			{
				sb.append(", ");
				valueSb.append(", ");
			}
			else
			{
				b=true;
			}
			sb.append(f.getName());
			
			if (f.getValue() == null) {
				valueSb.append("?");
				preparedSql.addValue(value);
			} else {
				valueSb.append(value);
			}
		}
		sb.append(") VALUES (").append(valueSb).append(")");

		preparedSql.setSqlString(sb.toString());
		return preparedSql;
	}
	
	public String toString()
	{
		return fieldList.toString();
	}
}
