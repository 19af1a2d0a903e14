/*
 * Turns each template variable into SQL text or a PreparedSql for a DELETE statement. A variable
 * is looked up first in this template's own conditions, then as another SQL template in the
 * TemplateConfig, and last as a shared condition list; an unknown id throws XdaoTemplateException.
 * When no variable is involved, the two DataObject-only methods build an equality test for each of
 * the object's keys, joined with AND.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.util.XdaoUtil;

/**
 * Implementation of DELETE SQL template<br>
 * This SQL template will deal with DELETE clause in the template.<br>
 *
 */
public class DeleteSqlTemplate extends SqlTemplate
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 9159038183291601661L;

	/**
	 * Constructor of DeleteSqlTemplate
	 * @param id the ID of this DELETE SQL template
	 */
	public DeleteSqlTemplate(String id)
	{
		super(id);
	}

	/**
	 * Get the SQL string based on each variable in the template<br>
	 */
    protected String toSqlString(String varId, DataObject dataobject)
    {
		// A condition list defined inside this template wins over any configured template or list
		// with the same id.
		if ( conditions.containsKey(varId) )
		{
			ConditionList conditionList = (ConditionList)conditions.get(varId);
			return conditionList.getSqlString(dataobject);
		} 
		else
		{
			TemplateConfig config = super.getTemplateConfig();
			// Another SQL template is tried before a shared condition list of the same id.
			SqlTemplate sqlTpl = config.getSqlTemplate(varId);
			String str="";
			if ( sqlTpl!=null )
			{
		          if(sqlTpl.getStatementSize()==0)
		          throw new XdaoTemplateException("Template #{"+varId+"} has no statement!");
		        // Only statement 0 of the referenced template is used; the size check above
		        // guarantees it exists.
		        str=sqlTpl.getSqlString(0,dataobject);
			}
			else
			{
				ConditionList conditionList = config.getConditionList(varId);
				
				// The id matched neither an SQL template nor a condition list, so it cannot be
				// resolved.
				if ( conditionList==null )
					throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} is invalid!");
				
				str=conditionList.getSqlString(dataobject);
			}
			
			return str;
		}

	}
        
	/**
	 * Get the Prepared SQL based on each variable in the template<br>
	 * In the case of the same variable in the template, PreparedStatment
	 * will use '?' place holder. Thus, this object will also return 
	 * all values used in the '?' place holder.<br>
	 */
    protected PreparedSql toPreparedSql(String varId, DataObject dataobject)
    {
    	if ( conditions.containsKey(varId) )
		{
			ConditionList conditionList = (ConditionList)conditions.get(varId);
			return conditionList.getPreparedSql(dataobject);
		} 
		else
		{
			TemplateConfig config = super.getTemplateConfig();
			SqlTemplate sqlTpl = config.getSqlTemplate(varId);
			// This empty object is replaced in both branches below; it only gives the variable a
			// value before they run.
			PreparedSql preparedSql=new PreparedSql();
			if ( sqlTpl!=null )
			{
		          if(sqlTpl.getStatementSize()==0)
		          throw new XdaoTemplateException("Template #{"+varId+"} has no statement!");
		        preparedSql=sqlTpl.getPreparedSql(0,dataobject);
		        
			}
			else
			{
				ConditionList conditionList = config.getConditionList(varId);
				
				if ( conditionList==null )
					throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} is invalid!");
				
				preparedSql = conditionList.getPreparedSql(dataobject);
			}
			return preparedSql;
		}
	}       
    
    protected PreparedSql toPreparedSql(DataObject dataobject)
    {
        // A null DataObject yields null here, while the string form below yields an empty string.
        if(dataobject==null)
            return null;
        PreparedSql preparedSql = new PreparedSql();
        StringBuffer sb = new StringBuffer();
        Object keys[] = dataobject.getKeys();
        // With no keys, setSqlString is skipped and no values are added.
        if(keys.length>0){
            // Placeholders and values are appended in the same key order so binding lines up; keys
            // ID and NAME give "ID=? AND NAME=?" with the two values in that order.
            sb.append(keys[0] + "=?");
			preparedSql.addValue(dataobject.getValue(keys[0].toString()));
			
            for(int i=1; i< keys.length;i++){
            	
            	sb.append(" AND " + keys[i] + "=?");
				preparedSql.addValue(dataobject.getValue(keys[i].toString()));
            }
			preparedSql.setSqlString(sb.toString());
        }
        return preparedSql;
    }

   protected String toSqlString(DataObject dataobject)
    {
        if(dataobject==null)
            return "";
        Object keys[] = dataobject.getKeys();
        StringBuffer sb = new StringBuffer();
        if(keys.length>0){
            String key = keys[0].toString();
            // Numbers are written bare and everything else is escaped and single-quoted, so ID=5
            // and NAME=Bob give "ID=5 AND NAME='Bob'".
            if (dataobject.getValue(key) instanceof Number){
	                 sb.append(key + "=" + dataobject.getValue(key));
		    }else{
	                sb.append(key + "='" + XdaoUtil.escape(dataobject.getString(key)) + "'");
	           }

            for(int i=1; i< keys.length;i++){
            	key = keys[i].toString();
                if (dataobject.getValue(key) instanceof Number){
            	  sb.append(" AND " + key + "=" + dataobject.getValue(key));
				}else{
            	  sb.append(" AND " + key + "='" + XdaoUtil.escape(dataobject.getString(key)) + "'");
				}
			}
        }
        return sb.toString();
    }
}
