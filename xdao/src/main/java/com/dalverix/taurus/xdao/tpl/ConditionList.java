package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.sql.PreparedSql;

import java.util.ArrayList;
import java.util.List;

/**
 * ConditionList represents a list of condition expressions<br>
 * such as <code>WHERE</code> clause and <code>ORDER BY</code> clause
 * in your SQL template.
 * 
 */
public class ConditionList extends Template
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 2288434950877404518L;

	/**
	 * Constant for AND logic
	 */
	public final static String LOGIC_AND="AND";
	
	/**
	 * Constant for OR logic
	 */
	public final static String LOGIC_OR="OR";
	
	/**
	 * list of condition expression
	 */
	private List conditions = new ArrayList(); 
	
	/**
	 * Logic of each condition in the conditions list
	 */
	private String logic = LOGIC_AND;
	
	/**
	 * true if all condition expressions in the conditions
	 * will be ignored if data value is empty
	 */
	private boolean ignoreEmpty=false;
	
	/**
	 * Reference to the template configuration for referencing other
	 * conditions in the conditions.
	 */
	private TemplateConfig tplConfig=null;
	
	/**
	 * Constructor of ConditionList
	 * @param id Condition ID
	 * @param tplConfig Template Configuration for referencing other
	 *                  conditions in this condition list.
	 */
	ConditionList(String id, TemplateConfig tplConfig)
	{
		this.id=id;
		this.tplConfig=tplConfig;
	}
	
	/**
	 * Constructor of ConditionList
	 * @param id Condition ID
	 */
	public ConditionList(String id)
	{
		this.id=id;
	}
	
	/**
	 * Set the logic of conditions expression.
	 * @param logic 'AND' or 'OR' of your conditional expressions
	 */
	public void setLogic(String logic)
	{
		this.logic=logic;
	}
	
	/**
	 * Get the logic of conditions expression.
	 * @return 'AND' or 'OR' of your conditional expressions
	 */
	public String getLogic()
	{
		return this.logic;
	}
	
	/**
	 * Add the Condition to this ConditionList
	 */
	public void add(Condition condition)
	{
		// ignore if condition is null
		if ( condition!=null )
			conditions.add(condition);
	}
	
	/**
	 * Add the ConditionList to this ConditionList
	 */
	public void add(ConditionList conditionList)
	{
		// ignore if conditionList is null
		if ( conditionList!=null )
			conditions.add(conditionList);
	}
	
	/**
	 * Remove the Condition in the ConditionList
	 */
	public boolean removeCondition(Condition condition)
	{
		return conditions.remove(condition);
	}
	
	/**
	 * Remove the condition by index
	 */
	public Object removeCondition(int index)
	{
		if ( index>=conditions.size() )
			throw new XdaoRuntimeException(""+index+" is out of range "+conditions.size());
		return conditions.remove(index);
	}
	
	/**
	 * Get list of condition expressions
	 */
    public List getConditions()
    {
       return conditions;
    }
    
    /**
     * Get the number of conditions
     */
    public int size()
    {
    	return conditions.size();
    }
    
    /**
     * true if this list contains no condition
     */
    public boolean isEmpty()
    {
    	return conditions.isEmpty();
    }

    /**
     * Remove all conditions from this list
     */
    public void clear()
    {
    	conditions.clear();
    }
    
	/**
	 * Set the ignore empty setting to the list of condiitions.<br>
	 * If any value of DataObject is empty(null or empty string such ""),
	 * the whole condition list is ignored.
	 * @param ignoreEmpty true to ignore empty condition list,
	 *                    false not to ignore empty condition list
	 */
	public void setIgnoreEmpty(boolean ignoreEmpty)
	{
		this.ignoreEmpty=ignoreEmpty;
	}
	
	/**
	 * Specify whether this condition list should be ignore when
	 * any DataObject value is empty.
	 * @return true for ignoring empty condition list,
	 *         false not to ignore empty condition list.
	 */
	public boolean isIgnoreEmpty()
	{
		return ignoreEmpty;
	}
    
	public String getSqlString(DataObject obj)
	{
		int size=conditions.size();
		
		StringBuffer sb=new StringBuffer(size*16);
		boolean b=false;
		String sql=null;
		Condition c=null;
		for( int i=0; i<size; i++ )
		{
			// an element is a Condition, or a ConditionList added by add(ConditionList)
			c=conditions.get(i) instanceof Condition ? (Condition)conditions.get(i) : null;
			
			if ( c!=null && StringUtil.isEmpty(c.getRefId()) )
				sql=c.getSqlString(obj);
			else
			{
				// a nested condition list, or load another referenced the condition list
				TemplateConfig config=getTemplateConfig();
				ConditionList conditionList=c==null ? (ConditionList)conditions.get(i) : config.getConditionList(c.getRefId());
				if ( conditionList==null )
					throw new XdaoTemplateException("refId "+c.getRefId()+
							" does not exist in conditions "+id);
				sql=conditionList.getSqlString(obj);
				sql=StringUtil.isEmpty(sql) ? null : "("+sql+")";
			}
			
			if ( sql!=null )
			{
				if ( b )
				{
					sb.append(' ').append(logic).append(' ');
				}
				else	
					b=true;
					
				sb.append(sql);
			}
		}
		return sb.toString();
	}
	
	public PreparedSql getPreparedSql(DataObject obj)
	{
		PreparedSql preparedSql = new PreparedSql();
		
		int size=conditions.size();
		
		StringBuffer sb=new StringBuffer(size*16);		
		boolean b=false;
		String sql=null;
		Condition c=null;
		for( int i=0; i<size; i++ )
		{
			// an element is a Condition, or a ConditionList added by add(ConditionList)
			c=conditions.get(i) instanceof Condition ? (Condition)conditions.get(i) : null;
			
			if ( c!=null && StringUtil.isEmpty(c.getRefId()) )
			{
				PreparedSql presql = c.getPreparedSql(obj);
				sql=presql.getSqlString();
				preparedSql.addValues(presql.getValues());
			}
			else
			{
				// a nested condition list, or load another referenced the condition list
				TemplateConfig config=getTemplateConfig();
				ConditionList conditionList=c==null ? (ConditionList)conditions.get(i) : config.getConditionList(c.getRefId());
				if ( conditionList==null )
					throw new XdaoTemplateException("refId "+c.getRefId()+
							" does not exist in conditions "+id);
				PreparedSql presql = conditionList.getPreparedSql(obj);
				sql=StringUtil.isEmpty(presql.getSqlString()) ? null : "("+presql.getSqlString()+")";
				preparedSql.addValues(presql.getValues());
			}
			
			// an ignored condition gives an empty string, which is skipped like a null one
			if ( !StringUtil.isEmpty(sql) )
			{
				if ( b )
					sb.append(' ').append(logic).append(' ');
				else	
					b=true;
				sb.append(sql);
			}
		}

		preparedSql.setSqlString(sb.toString());
		
		return preparedSql;
	}

	public String toString()
	{
		int size=conditions.size();
		if ( size==0 )
			return "";
		
		StringBuffer sb=new StringBuffer();
		sb.append(conditions.get(0));
		Object obj=null;
		for( int i=1; i<size; i++ )
		{
			obj=conditions.get(i);
			sb.append(' ').append(logic).append(' ');
			sb.append(obj);
		}
		
		return " ("+sb.toString()+") ";
	}
	
}
