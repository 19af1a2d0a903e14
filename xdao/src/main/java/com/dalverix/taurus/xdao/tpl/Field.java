package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.io.Serializable;
import java.util.Properties;

/**
 * Field is an essential part of the INSERT or UPDATE clause.<br>
 * 
 */
public class Field implements Serializable
{
	public static final String KEY = "key";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String QUOTE = "quote";
	public static final String IGNORE_VALUE = "ignoreValue";
	public static final String IGNORE_EMPTY = "ignoreEmpty";
	
	/**
	 * serial version
	 */
	private static final long serialVersionUID = -641067329119216304L;
	
	/**
	 * key value from DataObject
	 */
	private String key=null;
	
	/**
	 * Field name in database
	 */
	private String name=null;
	
	/**
	 * Ignore if value is matched
	 */
	private String ignoreValue=null;
	
	/**
	 * true for ignoring this field if empty
	 */
	private boolean ignoreEmpty=false;
	
	/**
	 * Value for insertion/update without key from DataObject
	 */
	private String value=null;
	
	/**
	 * true to quote the value from DataObject<br>
	 * As for the case of using <code>value</code>
	 * without key, this quote setting does not affect.
	 */
	private String quote="auto";
	
	/**
	 * Quote mode: QUOTE_MODE_TRUE always quotes, QUOTE_MODE_FALSE never quotes, QUOTE_MODE_AUTO quotes strings only
	 */
	private int quoteMode=XdaoUtil.QUOTE_MODE_AUTO;
	
	/**
	 * initializing the field
	 */
	public void init(Properties prop)
	{
		key=prop.getProperty(KEY);
		name=prop.getProperty(NAME);
		ignoreValue=prop.getProperty(IGNORE_VALUE);
		ignoreEmpty="true".equals(prop.getProperty(IGNORE_EMPTY));
		value=prop.getProperty(VALUE);
		String p=prop.getProperty(QUOTE);
		if ( !StringUtil.isEmpty(p) )
		{
			quote=p;
			if ( "true".equals(quote) )
				quoteMode=XdaoUtil.QUOTE_MODE_TRUE;
			else if ( "false".equals(quote) )
				quoteMode=XdaoUtil.QUOTE_MODE_FALSE;
		}
	}
	
	/**
	 * Get the key value from the parameter DataObject
	 */
	public String getKey()
	{
		return key;
	}
	
	/**
	 * Set the key value from the parameter DataObject
	 * @param key key value from the parameter DataObject
	 */
	public void setKey(String key)
	{
		this.key=key;
	}
	
	/**
	 * Get the corresponding field name in the database
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set the corresponding field name in the database
	 * @param name database field name
	 */
	public void setName(String name)
	{
		this.name=name;
	}
	
	/**
	 * Get the ignore value of this field so that if this
	 * value in the parameter DataObject matches the ignore value,
	 * then this field is skipped in the update.
	 */
	public String getIgnoreValue()
	{
		return ignoreValue;
	}
	
	/**
	 * Set the ignore value of this field so that if this
	 * value in the parameter DataObject matches the ignore value,
	 * then this field is skipped in the update
	 * @param ignoreValue regular expression to match DataObject value
	 */
	public void setIgnoreValue(String ignoreValue)
	{
		this.ignoreValue=ignoreValue;
	}
	
	/**
	 * true if this field should be ignored when empty
	 */
	public boolean isIgnoreEmpty()
	{
		return ignoreEmpty;
	}
	
	/**
	 * Set true to ignore this field if it is empty
	 * @param ignoreEmpty set to true for ignoring this field if it is empty
	 */
	public void setIgnoreEmpty(boolean ignoreEmpty)
	{
		this.ignoreEmpty=ignoreEmpty;
	}
	
	/**
	 * Get the value which is literal value using for
	 * insertion or update clause without key from DataObject
	 * @return the value which is literal value using for
	 *         insertion or update clause without key from DataObject
	 */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Set the value which is literal value using for
     * insertion or update clause without key from DataObject
	 * @param value the value which is literal value using for
     * insertion or update clause without key from DataObject
	 */
	public void setValue(String value)
	{
		this.value=value;
	}
	
	/**
	 * Get the quote setting
	 * @return "true" for quoting the DataObject value, "false" means not quoting
	 */
	public String getQuote()
	{
		return quote;
	}
	
	/**
	 * Set the quite setting
	 * @param quote yes for quoting the DataObject value, false means not quoting
	 */
	public void setQuote(String quote)
	{
		this.quote=quote;
		quoteMode="true".equals(quote) ? XdaoUtil.QUOTE_MODE_TRUE : "false".equals(quote) ? XdaoUtil.QUOTE_MODE_FALSE : XdaoUtil.QUOTE_MODE_AUTO;
	}
	
	/**
	 * True to ignore this field based on the given value
	 * @return true to ignore this field based on the given value
	 */
	public boolean ignore(Object objValue)
	{
		if ( ignoreEmpty==true )
			if ( objValue==null || ( (objValue instanceof String) && "".equals(objValue)))
				return true;
		
		// check if this field should be ignored based on
		// the given value and the ignore value setting of this field
		if ( objValue!=null )
		{
			String strValue=objValue instanceof String ? 
					(String)objValue : objValue.toString();
			if ( !StringUtil.isEmpty(ignoreValue) && strValue.matches(ignoreValue) )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Get the data object based on the parameter data object
	 */
	public Object getData(DataObject obj)
	{
		Object objValue=null;
		if ( obj!=null )
			objValue=obj.getValue(this.key);
		if ( objValue!=null )
		{
			if ( quoteMode==XdaoUtil.QUOTE_MODE_TRUE 
				|| (quoteMode==XdaoUtil.QUOTE_MODE_AUTO && objValue instanceof String) )
				objValue="'"+XdaoUtil.escape(objValue.toString())+"'";
		}
		else
		{
			if ( quoteMode==XdaoUtil.QUOTE_MODE_TRUE )
				objValue="''";
		}
		return objValue;
	}
	
	public String toString()
	{
		return key+":"+name+(value==null ? "" : "="+value);
	}
}
