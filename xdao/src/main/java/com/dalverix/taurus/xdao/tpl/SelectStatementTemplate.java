package com.dalverix.taurus.xdao.tpl;

/*******************************************************************************
 * 
 * <code>SelectStatementTemplate</code> with result Class attribute
 * 
 ******************************************************************************/
public class SelectStatementTemplate extends StatementTemplate
{
	private Class resultClass = null;

	/***************************************************************************
	 * @param statement: The SQL string
	 **************************************************************************/
	public SelectStatementTemplate(String statement)
	{
		super(statement);
	}

	/***************************************************************************
	 * get the result class of select statement
	 **************************************************************************/
	public Class getResultClass()
	{
		return this.resultClass;
	}

	/***************************************************************************
	 * set the result class of select statement
	 **************************************************************************/
	public void setResultClass(Class cls)
	{
		this.resultClass = cls;
	}
}
