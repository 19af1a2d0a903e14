package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.TemplateConfig;
import com.dalverix.taurus.xdao.sql.PreparedSql;

/**
 * Default implementation of standard SQL template<br>
 * Note: For general SQL, this class is also available<br>
 * However, if you are using specialized SQL such as SELECT,
 * INSERT, UPDATE, DELETE, you should use those specialized
 * SQL templates: SelectSqlTemplate, InsertSqlTemplate,
 * UpdateSqlTemplate, DeleteSqlTemplate.<br>
 *
 */
public class DefaultSqlTemplate extends SqlTemplate
{
	/**
	 * serial version
	 */
	private static final long serialVersionUID = 5236706183845053387L;

	/**
	 * Constructor of DefaultSqlTemplate
	 * @param id the ID of this Standard SQL template
	 */
	public DefaultSqlTemplate(String id)
	{
		super(id);
	}
	
    /**
     * Get the SQL string based on each variable in the template<br>
     */
    protected String toSqlString(String varId, DataObject dataobject)
    {
        String str = "";
        
		if ( conditions.containsKey(varId) )
		{
			ConditionList conditionList = (ConditionList)conditions.get(varId);
			return conditionList.getSqlString(dataobject);
		} 
		else
		{
			TemplateConfig config = super.getTemplateConfig();
			SqlTemplate sqlTpl = config.getSqlTemplate(varId);
			if ( sqlTpl!=null )
			{
				if(sqlTpl.getStatementSize()==0)
			          throw new XdaoTemplateException("Template #{"+varId+"} has no statement!");
			    str = sqlTpl.getSqlString(0,dataobject);
			}
			else
			{
				ConditionList conditionList = config.getConditionList(varId);
				
				if ( conditionList==null )
					throw new XdaoTemplateException("Template '" + id + "': #{" + varId + "} is invalid!");
				
				str = conditionList.getSqlString(dataobject);
			}
		}

		return str;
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
    
    /**
     * toSqlString(DataObject dataobject) in DefaultTemplate will throw exception
     * DefaultTemplate must specify which condition list to referring.
     * @param dataobject not used here
     * @exception XdaoTemplateException always thrown
     */
    public String toSqlString(DataObject dataobject)
	{							
		// a default template cannot build SQL without a 'type' attribute
		throw new XdaoTemplateException("Please specify 'type' attribute for template '"+id+"'");
	}
	
    /**
     * toPreparedSql(DataObject dataobject) in DefaultTemplate will throw exception
     * DefaultTemplate must specify which condition list to referring.
     * @param dataobject not used here
     * @exception XdaoTemplateException always thrown
     */
    protected PreparedSql toPreparedSql(DataObject dataobject)
	{							
		// a default template cannot build SQL without a 'type' attribute
		throw new XdaoTemplateException("Please specify 'type' attribute for template '"+id+"'");
	}
}
