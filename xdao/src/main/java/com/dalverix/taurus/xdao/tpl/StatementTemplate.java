package com.dalverix.taurus.xdao.tpl;

/*******************************************************************************
 * 
 * <code>StatementTemplate</code> text info
 * For example, &lt;statement id=&quot;id&quot;&gt;
 * &lt;![CDATA[
 * 	... SQL statement and build-in-variable ...
 * ]]&gt;
 * &lt;/statement&gt;
 * 
 ******************************************************************************/
public class StatementTemplate extends Template
{
	private static final long serialVersionUID = -4136665056314037877L;

	private String statement = null; // The SQL string
	private String handler = null;
	private Class resultClass = null;
	private TemplateSegment[] templateSegment; // The content parsed out

	/***************************************************************************
	 * @param statement The SQL string
	 **************************************************************************/
	public StatementTemplate(String statement)
	{
		this.statement = statement;

		// Parse out the SQL statement
		this.templateSegment = TemplateSegment.parse(statement);
	}

	/***************************************************************************
	 * Get the SQL statement.
	 **************************************************************************/
	public String getStatement()
	{
		return this.statement;
	}

	/***************************************************************************
	 * Set the result handler.
	 **************************************************************************/
	public void setHandler(String handler)
	{
		this.handler = handler;
	}

	/***************************************************************************
	 * Get the handler ID.
	 **************************************************************************/
	public String getHandler()
	{
		return handler;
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

	/***************************************************************************
	 * @return TemplateSegment[]
	 **************************************************************************/
	public TemplateSegment[] getSegment()
	{
		return this.templateSegment;
	}

	/***************************************************************************
	 * Get the SQL statement now.
	 **************************************************************************/
	public String toString()
	{
		return statement;
	}
}
