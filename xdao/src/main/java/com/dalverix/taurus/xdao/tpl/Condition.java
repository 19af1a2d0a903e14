package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Condition represents conditional expression in <code>ConditionList</code>
 * in your template such as <code>WHERE</code> clause.<br>
 * 
 */
public class Condition implements Serializable
{
	public final static String KEY="key";
	public final static String QUOTE="quote";
	public final static String IGNORE_VALUE="ignoreValue";
	public final static String IGNORE_EMPTY="ignoreEmpty";
	public final static String REF="ref";
	public final static String CONST="const";
	public final static String PREPARED_MODE="preparedMode";
	
	/**
	 * serial version
	 */
	private static final long serialVersionUID = 8205562800050569386L;

	/**
	 * key in the parameter DataObject
	 */
	private String key = null;
	
	/**
	 * conditional expression
	 */
	private String template = "";
	
	/**
	 * true to quote the value in DataObject
	 */
	private String quote="auto";
	
	/**
	 * true to ignore the value of this condition expression
	 */
	private boolean ignoreEmpty=false;
	
	/**
	 * regular expression for value in DataObject<br>
	 */
	private String ignoreValue=null;
	
	/**
	 * reference another condition list
	 */
	private String refId=null;
	
	/**
	 * true to represent this template is constant, not variable
	 */
	private boolean isConst=false;
	
	/**
	 * true to use PreparedStatement mode
	 */
	private boolean preparedMode=true;
	
	/**
	 * quote mode: QUOTE_MODE_TRUE always quotes, QUOTE_MODE_FALSE never quotes, QUOTE_MODE_AUTO quotes strings only
	 */
	private int quoteMode=XdaoUtil.QUOTE_MODE_AUTO;
	
	/**
	 * Constructor of Condition
	 */
	public Condition(String template)
	{
		this.template=template;
	}
	
	/**
	 * Constructor of Condition
	 */
	public Condition(String template, String quote)
	{
		this.template=template;
		setQuote(quote);
	}
	
	/**
	 * Constructor of Condition
	 */
	public Condition(String template, String quote, boolean preparedMode)
	{
		this.template=template;
		setQuote(quote);
		this.preparedMode=preparedMode;
	}
	
	public void init(Properties prop)
	{
		key=prop.getProperty(KEY);
		String p=prop.getProperty(QUOTE);
		if ( !StringUtil.isEmpty(p) )
		{
			quote=p;
			if ( "true".equals(quote) )
				quoteMode=XdaoUtil.QUOTE_MODE_TRUE;
			else if ( "false".equals(quote) )
				quoteMode=XdaoUtil.QUOTE_MODE_FALSE;
		}
		this.ignoreValue=prop.getProperty(IGNORE_VALUE);
		this.ignoreEmpty="true".equals(prop.getProperty(IGNORE_EMPTY));
		this.preparedMode="true".equals(prop.getProperty(PREPARED_MODE));
		this.refId=prop.getProperty(REF);
		this.isConst=CONST.equals(prop.getProperty(CONST));
	}
	
	/**
	 * Set the key in the parameter DataObject
	 * @param key key in the parameter DataObject
	 */
	public void setKey(String key)
	{
		this.key=key;
	}
	
	/**
	 * Get the key in the parameter DataObject
	 * @return the key in the parameter DataObject
	 */
	public String getKey()
	{
		return this.key;
	}
	
	/**
	 * Set the quite setting of whether this value of DataObject
	 * should be quoted or not.
	 * @param quote 'true' for quoting the value of DataObject,
	 *              'false' for not quoting the value of DataObject
	 */
	public void setQuote(String quote)
	{
		this.quote=quote;
		quoteMode="true".equals(quote) ? XdaoUtil.QUOTE_MODE_TRUE : "false".equals(quote) ? XdaoUtil.QUOTE_MODE_FALSE : XdaoUtil.QUOTE_MODE_AUTO;
	}
	
	/**
	 * Specify whether the value of DataObject should be quoted or not.
	 * @return "true" for quoting the value of DataObject,
	 *         "false" for not quoting the value of DataObject
	 */
	public String getQuote()
	{
		return this.quote;
	}
	
	/**
	 * Set the ignore value<br>
	 * When the value of the DataObject matches this value, this condition
	 * will be ignored.
	 * @param ignoreValue regular expression to match DataObject value
	 */
	public void setIgnoreValue(String ignoreValue)
	{
		this.ignoreValue=ignoreValue;
	}
	
	/**
	 * Get the ignore value<br>
	 * When the value of the DataObject matches this value, this condition
	 * will be ignored.
	 * @return regular expression to match DataObject value
	 */
	public String getIgnoreValue()
	{
		return ignoreValue;
	}
	
	/**
	 * Set the ignore empty setting to the condition expression.<br>
	 * If this value of DataObject is empty(null or empty string such ""),
	 * the whole condition expression is ignored.
	 * @param ignoreEmpty true to ignore empty condition expression,
	 *                    false not to ignore empty condition expression
	 */
	public void setIgnoreEmpty(boolean ignoreEmpty)
	{
		this.ignoreEmpty=ignoreEmpty;
	}
	
	/**
	 * Specify whether this condition expression should be ignore when
	 * the DataObject value is empty.
	 * @return true for ignoring empty condition expression,
	 *         false not to ignore empty condition expression.
	 */
	public boolean isIgnoreEmpty()
	{
		return ignoreEmpty;
	}
	
	/**
	 * Get the condition list reference id
	 * @return the condition list reference id
	 */
	public String getRefId()
	{
		return this.refId;
	}
	
	/**
	 * Set the condition list reference id
	 * @param id condition list reference id
	 */
	public void setRefId(String id)
	{
		this.refId=id;
	}
	
	/**
	 * Get the prepared mode
	 * @return true means PreparedStatement mode
	 */
	public boolean isPreparedMode()
	{
		return this.preparedMode;
	}
	
	/**
	 * Set the prepared mode
	 * @param preparedMode true to set to prepared mode
	 */
	public void setPreparedMode(boolean preparedMode)
	{
		this.preparedMode=preparedMode;
	}
	
	/**
	 * Get the template of condition expression<br>
	 * This template is the condition expression with the variable
	 * of a DataObject key already.
	 * For example, if the template is <code>NAME='{#NAME$}' AND
	 * TEL='{#NAME}'</code> and the keys of DataObject are <code>NAME
	 * and TEL</code>, this template will be
	 * <code>NAME='value of NAME' AND TEL='value of TEL'</code>.
	 * @return the template of condition expression
	 */
	public String getTemplate()
	{
		return template;
	}
	
	/**
	 * Get the template of condition expression<br>
	 * This template is the condition expression with the variable
	 * of a DataObject key already.
	 * For example, if the template is <code>NAME='{#NAME$}' AND
	 * TEL='{#NAME}'</code> and the keys of DataObject are <code>NAME
	 * and TEL</code>, this template will be
	 * <code>NAME='value of NAME' AND TEL='value of TEL'</code>.
	 * @return the template of condition expression
	 */
	public String toString()
	{
		return template;
	}
	
	/**
	 * Get the string of the SQL of this condition expression<br>
	 * based on the given DataObject.
	 * @param obj DataObject containing data for this condition expression
	 * @return the condition expression string with the variables already
	 *         have been replaced with the value of DataObject based on the
	 *         keys of DataObject.
	 */
	public String getSqlString(DataObject obj)
	{
		if ( isConst )
			return template;
		Object value=null;
		if ( obj!=null )
			value=obj.getValue(key);
		
		if ( ignoreEmpty && ( value==null || "".equals(value) ) )
			return null;
		
		if ( value!=null )
		{
			String strValue=null;
			if ( value instanceof Collection )
			{
				strValue=XdaoUtil.mergeCollection((Collection)value,quoteMode);
				value=strValue;
			} 
			else
			{
			    if ( value instanceof String )
			    {
			        strValue = (String)value;
			        value=XdaoUtil.escape(strValue);
			        if ( quoteMode==XdaoUtil.QUOTE_MODE_AUTO )
			            value="'"+value+"'";
			    }
			    else
			        strValue = value.toString();
			    if ( quoteMode==XdaoUtil.QUOTE_MODE_TRUE )
			        value="'"+value+"'";
			}
			if ( !StringUtil.isEmpty(ignoreValue) && strValue.matches(ignoreValue) )
				return null;
		} 
		else
		{
		    if ( quoteMode==XdaoUtil.QUOTE_MODE_TRUE )
		        value = "''";
		}
		
		Map map=new HashMap();
		map.put(key,value);
		
		return StringUtil.replaceVariable(template, map);
	}
	
	/**
	 * Get the PreparedSql of this condition expression.<br>
	 * The difference between <code>getSqlString()</code> is that
	 * the replacement of the same key will be using '?' and the
	 * value of the key will be added into get value
	 * of <code>PreparedSql</code> object.
	 * @param obj DataObject containing data for this condition expression
	 * @return the <code>PreparedSql</code> object containing condition
	 *         expression and data corresponding to the DataObject key.
	 */
	public PreparedSql getPreparedSql(DataObject obj)
	{
		if ( isConst )
			return new PreparedSql(template);
		
		PreparedSql preparedSql = new PreparedSql();
		Object value=null;
		if ( obj!=null )
			value=obj.getValue(key);
		
		if ( ignoreEmpty && ( value==null || "".equals(value) ) )
			return new PreparedSql("");
		
		String parambind;
		if ( value instanceof Collection )
		{
			StringBuffer sb=new StringBuffer(( (Collection)value ).size()*4);
			Iterator it=( (Collection)value ).iterator();
			if ( it.hasNext() )
			{
				Object v=it.next();
				preparedSql.addValue(v);
	            sb.append("?");				
	            while ( it.hasNext() )
				{
	                v=it.next();
	                preparedSql.addValue(v);
				    sb.append(",?");
				}
			}
			parambind=sb.toString();
		} 
		else
		{
		    preparedSql.addValue(value);
		    parambind = "?";
		}

		if ( value!=null && !StringUtil.isEmpty(ignoreValue) && value.toString().matches(ignoreValue) )
			return new PreparedSql("");
		
		Map map=new HashMap();
		map.put(key,parambind);
		preparedSql.setSqlString(StringUtil.replaceVariable(template, map));
		
		return preparedSql;
	}
	

}
