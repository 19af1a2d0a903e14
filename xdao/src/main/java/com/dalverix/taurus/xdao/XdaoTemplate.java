package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.CollectionUtil;
import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.CommonLogger;
import com.dalverix.commons.util.LogUtil;
import com.dalverix.taurus.xdao.sp.StoredProcedure;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.sql.SelectCommand;
import com.dalverix.taurus.xdao.sql.SqlCommand;
import com.dalverix.taurus.xdao.tpl.OutParameter;
import com.dalverix.taurus.xdao.tpl.ProcedureTemplate;
import com.dalverix.taurus.xdao.tpl.SelectSqlTemplate;
import com.dalverix.taurus.xdao.tpl.SqlTemplate;
import com.dalverix.taurus.xdao.tpl.StatementTemplate;
import com.dalverix.taurus.xdao.tpl.TransactionTemplate;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * XdaoTemplate executes DML operation.
 */
public class XdaoTemplate implements Serializable {
	private static final long serialVersionUID = -6184063509626807547L;

	/**
	 * Logger for this class
	 */
	private CommonLogger logger = LogUtil.LOGGER;
	private XdaoConnection xdaoConn = null;
	private TemplateConfig[] templateConfig;
	
	private String jvmEncoding;
	private String dbEncoding;
	private boolean doConvert;
	
	/**
	 * Create a XdaoTemplate object using the specified XdaoConnection and TemplateConfig array argument.
	 * @param xdaoConn the specified XdaoConnection used to execute xDao operation
	 * @param templateConfig the TemplateConfig array that is specified by the caller
	 */
	public XdaoTemplate(XdaoConnection xdaoConn, TemplateConfig[] templateConfig) {
		this.xdaoConn = xdaoConn;
		this.templateConfig = templateConfig;
		// The connection's logger replaces the default, so xdaoConn must not be null here.
		this.logger = xdaoConn.getLogger();
		
		jvmEncoding = xdaoConn.getJvmEncoding();
		dbEncoding = xdaoConn.getDbEncoding();
		// Conversion is switched on when either encoding is non-empty, so setting only one side is
		// enough to enable it.
		doConvert = (!StringUtil.isEmpty(jvmEncoding) || !StringUtil.isEmpty(dbEncoding));
	}
	
	/**
	 * Set Logger to this object.
	 * @param logger the Logger argument.
	 */
	public void setLogger(CommonLogger logger) {
		this.logger = logger;
	}
	
	/**
	 * Execute the specified <code>select</code> template with the data.
	 * @param id	the template id
	 * @param obj	the DataObject used to set parameters and variable values
	 * @return the select result
	 * @throws XdaoException	
	 */
	public TemplateResult executeQuery(String id, DataObject obj) throws XdaoException {
		SqlTemplate template = getSqlTemplate(id);
		
		if(!(template instanceof SelectSqlTemplate)) {
			String msg = "Template '" + id + "' type is not 'select'!";
			logger.error(msg);
			throw new XdaoException(msg);
		}
		
		TemplateResult result = null;
		int size;
		
		try {
			// The connection is opened only if needed, and it is closed afterwards only when the
			// template is auto-close.
			if(xdaoConn.isClosed())
				xdaoConn.open();
			
			size = template.getStatementSize();
			result = new TemplateResult(size);
			
			for(int i = 0; i < size; i++) {
				result.add(template.getStatement(i).getId(), executeQueryTemplate(template, i, obj));
			}
		} catch (SQLException se) {
			logger.error(se, se);
			throw new XdaoException(se);
		} finally {
			if(template.isAutoClose())
				xdaoConn.close();
		}
		return result;
	}
	
	/**
	 * Execute the specified <code>select</code> template with the DataList data.
	 * @param id	the template id
	 * @param dataList the DataList used to set parameters and variable values
	 * @return the select result
	 * @throws XdaoException	
	 */
	public TemplateResult executeQuery(String id, DataList dataList) throws XdaoException {
		SqlTemplate template = getSqlTemplate(id);
		
		if(!(template instanceof SelectSqlTemplate))
			throw new XdaoException("Template '" + id + "' type is not 'select'!");
		
		TemplateResult result = null;
		int size;
		
		try {
			if(xdaoConn.isClosed())
				xdaoConn.open();
			
			size = template.getStatementSize();
			result = new TemplateResult(size);
			
			for(int i = 0; i < size; i++) {
				result.add(template.getStatement(i).getId(), executeQueryTemplate(template, i, dataList));
			}
			
			
		} catch (SQLException se) {
			logger.error(se, se);
			throw new XdaoException(se);
		} finally {
			if(template.isAutoClose())
				xdaoConn.close();
		}
		return result;
	}
	
	/**
	 * Execute the specified <code>select</code> template with the Map data.
	 * @param id	the template id
	 * @param dataMap the Map used to set parameters and variable values
	 * @return the select result
	 * @throws XdaoException	
	 */
	public TemplateResult executeQuery(String id, Map dataMap) throws XdaoException {
		SqlTemplate template = getSqlTemplate(id);
		
		if(!(template instanceof SelectSqlTemplate))
			throw new XdaoException("Template '" + id + "' type is not 'select'!");
		
		TemplateResult result = null;
		StatementTemplate stmt;
		int size;
		String stmtId = null;
		
		try {
			if(xdaoConn.isClosed())
				xdaoConn.open();
			
			size = template.getStatementSize();
			result = new TemplateResult(size);
			
			for(int i = 0; i < size; i++) {
				stmt = template.getStatement(i);
				stmtId = stmt.getId();
				// Statements with an empty id are not run, since their data is looked up by id. A
				// missing map entry runs the statement once with null data.
				if(!StringUtil.isEmpty(stmtId)) {
					result.add(stmtId, executeQueryTemplate(template, i, dataMap.get(stmtId)));
				}
			}
		} catch (SQLException se) {
			logger.error(se, se);
			throw new XdaoException(se);
		} finally {
			if(template.isAutoClose())
				xdaoConn.close();
		}
		return result;
	}
	
	/**
	 * Execute the specified <code>insert</code>, <code>update</code> or <code>delete</code> template with the DataObject data.
	 * @param id	the template id
	 * @param obj	the DataObject used to set parameters and variable values
	 * @return the updated result
	 * @throws XdaoException	
	 */
	public TemplateResult executeUpdate(String id, DataObject obj) throws XdaoException {
		SqlTemplate template = getSqlTemplate(id);
		return executeUpdate(template, obj);
	}
	
	/**
	 * Execute the specified <code>insert</code>, <code>update</code> or <code>delete</code> template with the DataList data.
	 * @param id	the template id
	 * @param dataList the DataList used to set parameters and variable values
	 * @return the updated result
	 * @throws XdaoException	
	 */
	public TemplateResult executeUpdate(String id, DataList dataList) throws XdaoException {
		SqlTemplate template = getSqlTemplate(id);
		return executeUpdate(template, dataList);
	}
	
	/**
	 * Execute the specified <code>insert</code>, <code>update</code> or <code>delete</code> template with the Map data.
	 * @param id	the template id
	 * @param dataMap the Map used to set parameters and variable values
	 * @return the updated result
	 * @throws XdaoException	
	 */
	public TemplateResult executeUpdate(String id, Map dataMap) throws XdaoException {
		SqlTemplate template = getSqlTemplate(id);
		return executeUpdate(template, dataMap);
	}
	
	/**
	 * Execute the template list within a transaction
	 * @param id	the transaction template id
	 * @param map the Map used to set data for the templates
	 * @return the transation result of the TemplateResult array
	 * @throws XdaoException	
	 */
	public TemplateResult[] executeTransaction(String id, Map map) throws XdaoException {
		// Every template in the transaction runs on one connection with auto-commit forced off.
		// The connection is always closed at the end, whatever the templates' auto-close setting.
		TransactionTemplate tt = getTransactionTemplate(id);
		SqlTemplate sqlTemplate = null;
		TemplateResult result[] = null;
		int size;
		
		try {
			if(xdaoConn.isClosed())
				xdaoConn.open();
			if(xdaoConn.isAutoCommit())
				xdaoConn.setAutoCommit(false);
			size = tt.size();
			result = new TemplateResult[size];
			for(int i = 0; i < size; i++) {
				sqlTemplate = tt.getTemplate(i);
				// Each template gets its data from the map under its own id, and commit is false
				// so nothing is committed until every template has run.
				result[i] = executeUpdateTemplate(sqlTemplate, map.get(sqlTemplate.getId()), false);
				// The savepoint is taken after the template has run, so rolling back to it keeps
				// that template's changes.
				if(sqlTemplate.isSavepoint())
					xdaoConn.setSavepoint(sqlTemplate.getId());
			}
			xdaoConn.commit();
		} catch (Exception e) {
			logger.error(e, e);
			// sqlTemplate is the template that was running when the failure happened. If it names
			// a rollback id, the work up to that savepoint is kept and committed. If that commit
			// fails, or there is no rollback id, everything is rolled back.
			if(sqlTemplate != null && !StringUtil.isEmpty(sqlTemplate.getRollbackId())) {
				xdaoConn.rollback(sqlTemplate.getRollbackId());
				try {
					xdaoConn.commit();
				} catch (SQLException se) {
					logger.error(se, se);
					xdaoConn.rollback();
				}
			} else
				xdaoConn.rollback();
			throw new XdaoException(e);
		} finally {
			xdaoConn.close();
		}
		
		return result;
	}
	
	/**
	 * Execute the specified stored procedure with the DataObject data.
	 * @param id	the procedure template id
	 * @param obj	the DataObject used to set parameters
	 * @return the TemplateResult storing a DataObject of out parameters per statement
	 * @throws XdaoException	
	 */
	public TemplateResult executeProcedure(String id, DataObject obj) throws XdaoException {
		ProcedureTemplate template = getProcedureTemplate(id);
		StoredProcedure sproc = new StoredProcedure(xdaoConn);
		StatementTemplate stmt;
		List result = null;
		int size;
		String stmtId;
		PreparedSql psql;
		
		size = template.getStatementSize();
		TemplateResult retValue  = new TemplateResult(size);
		
		for(int i = 0; i < size; i++) {
			stmt = template.getStatement(i);
			psql = template.getPreparedSql(stmt, obj);
			// A statement whose prepared SQL is null is not called, and it gets no result entry.
			if(psql != null) {
				stmtId = stmt.getId();
				result = sproc.call(psql.getSqlString(), psql.getValues());
				// An empty out-parameter list also leaves no entry for the statement.
				if(!CollectionUtil.isEmpty(result))
					retValue.add(stmtId, outToDataObject(result, template, stmtId));
			}
		}
		return retValue;
	}
	
	/**
	 * Execute the specified stored procedure with the DataList data.
	 * @param id	the procedure template id
	 * @param dataList	the DataList used to set parameters
	 * @return the TemplateResult storing a DataList of out parameter DataObjects per statement
	 * @throws XdaoException
	 */
	public TemplateResult executeProcedure(String id, DataList dataList) throws XdaoException {
		ProcedureTemplate template = getProcedureTemplate(id);
		StoredProcedure sproc = new StoredProcedure(xdaoConn);
		StatementTemplate stmt;
		List result;
		DataList tmpList;
		int size, dataSize;
		String stmtId;
		PreparedSql psql;
		
		size = template.getStatementSize();
		TemplateResult retValue  = new TemplateResult(size);
		
		for(int i = 0; i < size; i++) {
			stmt = template.getStatement(i);
			tmpList = new DataList(dataList.size());
			stmtId = stmt.getId();
			dataSize = dataList.size();
			for(int j = 0; j < dataSize; j++) {
				psql = template.getPreparedSql(stmt, dataList.get(j));
				if(psql != null) {
					result = sproc.call(psql.getSqlString(), psql.getValues());
					if(!CollectionUtil.isEmpty(result))
						tmpList.add(outToDataObject(result, template, stmtId));
				}
			}
			// Every statement gets an entry, even when no row returned out values. In that case
			// the entry is an empty list.
			retValue.add(stmtId, tmpList);
		}
		
		return retValue;
	}
	
	/**
	 * Execute the specified stored procedure with the Map data.
	 * @param id	the procedure template id
	 * @param dataMap	the Map of statement id to DataObject or DataList
	 * @return the TemplateResult storing the out parameters per statement
	 * @throws XdaoException
	 */
	public TemplateResult executeProcedure(String id, Map dataMap) throws XdaoException {
		ProcedureTemplate template = getProcedureTemplate(id);
		StoredProcedure sproc = new StoredProcedure(xdaoConn);
		StatementTemplate stmt;
		List result;
		Object obj;
		DataList tmpList;
		int size, dataSize;
		String stmtId;
		PreparedSql psql;
		
		size = template.getStatementSize();
		TemplateResult retValue  = new TemplateResult(size);
		
		for(int i = 0; i < size; i++) {
			stmt = template.getStatement(i);
			stmtId = stmt.getId();
			if(StringUtil.isEmpty(stmtId))
				continue;
			obj = dataMap.get(stmtId);
			// A map value that is neither a DataObject nor a DataList is ignored, and its
			// statement is not run.
			if(obj instanceof DataObject) {
				psql = template.getPreparedSql(stmt, (DataObject)obj);
				if(psql != null) {
					result = sproc.call(psql.getSqlString(), psql.getValues());
					if(!CollectionUtil.isEmpty(result))
						retValue.add(stmtId, outToDataObject(result, template, stmtId));
				}
			} else if(obj instanceof DataList) {
				DataList list = (DataList)obj;
				tmpList = new DataList(list.size());
				dataSize = list.size();
				for(int j = 0; j < dataSize; j++) {
					psql = template.getPreparedSql(stmt, list.get(j));
					if(psql != null) {
						result = sproc.call(psql.getSqlString(), psql.getValues());
						if(!CollectionUtil.isEmpty(result))
							tmpList.add(outToDataObject(result, template, stmtId));
					}
				}
				retValue.add(stmtId, tmpList);
			}
		}
		
		return retValue;
	}
	
	public XdaoConnection getXdaoConnection() {
		return xdaoConn;
	}
	
	private DataObject outToDataObject(List result, ProcedureTemplate template, String statementId) throws XdaoException {
		OutParameter outParam = template.getOutParameter(statementId);
		if(outParam == null) {
			String msg = "No OutParameter for " + statementId + " statement!";
			logger.error(msg);
			throw new XdaoException(msg);
		}
		
		// Out values are mapped to parameter names by position, so their counts must match
		// exactly.
		if(result.size() != outParam.size()) {
			String msg = "Result size " + result.size() + " is not same as OutParameter size " + outParam.size();
			logger.error(msg);
			throw new XdaoException(msg);
		}
		
		DataObject obj = new DataObject();
		List paramName;
		int size;
		paramName = outParam.getParameterName();
		size = result.size();
		// For example, results [10, "OK"] with names [count, status] give count=10 and
		// status="OK".
		for(int i = 0; i < size; i++) {
			obj.setValue((String)paramName.get(i), result.get(i));
		}
		return obj;
	}
	
	/**
	 * Execute the specified <code>insert</code>, <code>update</code> or <code>delete</code> template with the data.
	 * @param template	the SqlTemplate to be executed 
	 * @param obj		the data for binding
	 * @return the Integer object in the TemplateResult
	 * @throws XdaoException	
	 */
	private TemplateResult executeUpdate(SqlTemplate template, Object obj) throws XdaoException {
		if(template instanceof SelectSqlTemplate) {
			String msg = "'The type of template '" + template.getId() + "' is 'select' that cannot be used for executeUpdate()!";
			logger.error(msg);
			throw new XdaoException(msg);
		}
		
		TemplateResult result = null;
		try {
			if(xdaoConn.isClosed())
				xdaoConn.open();
			
			// A template that is not auto-commit needs the connection in manual mode, so all its
			// statements are committed once, together, below.
			if(!template.isAutoCommit() && xdaoConn.isAutoCommit())
				xdaoConn.setAutoCommit(false);	
			
			// The template wants auto-commit but the connection is in manual mode, so
			// executeUpdateTemplate commits after every single row.
			boolean commit = (template.isAutoCommit() && !xdaoConn.isAutoCommit());
			result = executeUpdateTemplate(template, obj, commit);
			if(!template.isAutoCommit())
				xdaoConn.commit();
			
		} catch(Exception e) {
			logger.error(e, e);
			// The rollback happens only when the template asks for it. Otherwise uncommitted work
			// is left on the connection.
			if(template.isAutoRollback())
				xdaoConn.rollback();
			throw new XdaoException(e);
		} finally {
			if(template.isAutoClose())
				xdaoConn.close();
		}
		
		return result;
	}
	
	private DataList executeQueryTemplate(SqlTemplate template, int index, Object data) throws XdaoException {
		StatementTemplate stmt = template.getStatement(index);
		DataList resultList = null;
		DataList dataList = null;
		DataObject dataobject = null;
		// A DataObject, null or any other data runs the statement once. A DataList runs it once
		// per element.
		int size = 1;
		
		if(data instanceof DataObject) {
			dataobject = (DataObject)data;
		} else if(data instanceof DataList) {
			dataList = (DataList)data;
			size = dataList.size();
		}
		
		PreparedSql psql;
		SelectCommand command = new SelectCommand(xdaoConn);
		String sql = null;
		Object[] values = null;
		QueryParameter param = new QueryParameter();
		// A negative template timeout means "not set", and the connection's timeout is used
		// instead.
		int timeout = (template.getSqlTimeout() > -1) ? 
						  template.getSqlTimeout() : xdaoConn.getSqlTimeout();
		param.setQueryTimeout(timeout);
		if(stmt.getResultClass() != null)
			param.setResultClass(stmt.getResultClass());
		
		// The counter is advanced before the body, so the "continue" on empty SQL still moves
		// forward. The logged position is 1-based.
		for(int i = 0; i < size;) {
			
			if(dataList != null)
				dataobject = dataList.get(i);
			
			i++;
			
			if(xdaoConn.isPreparedMode()) {
				psql = template.getPreparedSql(stmt, dataobject);
				sql = psql.getSqlString();
				values = psql.getValues();
			} else {
				sql = template.getSqlString(stmt, dataobject);
			}

			if(StringUtil.isEmpty(sql)) {
				logger.warn(template.getId() + " template " + index + "th(" + i + ") statement got empty sql string!");
				continue;
			}
			
			// Results of all rows are concatenated into one list. The result is null when every
			// row produced empty SQL.
			if(resultList == null)
				resultList = command.executeQuery(sql, values, param);
			else
				resultList.addAll(command.executeQuery(sql, values, param));
		}
		
		return resultList;
	}
	
	private TemplateResult executeUpdateTemplate(SqlTemplate template, 
												 Object data, boolean commit) 
																throws SQLException {
		DataObject obj = null;
		DataList dataList = null;
		Map dataMap = null;
		Object o;
		DataList tmpList = null;
		
		// Data is normalised to a list of rows. A single DataObject becomes a one-element list.
		if(data instanceof DataObject) {
			obj = (DataObject)data;
			dataList = new DataList(new ArrayList(1));
			dataList.add(obj);
		} else if(data instanceof DataList) {
			dataList = (DataList)data;
		} else if(data instanceof Map) {
			dataMap = (Map)data;
			tmpList = new DataList();
		} else {
			// Null or unrecognised data still runs every statement once, with an empty DataObject.
			dataList = new DataList(new ArrayList(1));
			dataList.add(new DataObject());
		}
			
		
		StatementTemplate stmt;
		String sql = null;
		PreparedSql psql;
		Object[] values = null;
		int timeout = (template.getSqlTimeout() > -1) ? 
						  template.getSqlTimeout() : xdaoConn.getSqlTimeout();
		SqlCommand command = new SqlCommand(xdaoConn);
		int affectedNum;
		
		int size = template.getStatementSize();
		TemplateResult result = new TemplateResult(size);
		for(int i = 0; i < size; i++) {
			stmt = template.getStatement(i);
			// With a Map, each statement takes its rows from the entry under its id. Statements
			// with an empty id, or with no DataObject or DataList entry, are skipped and get no
			// result entry.
			if(dataMap != null) {
				if(StringUtil.isEmpty(stmt.getId()))
					continue;
				o = dataMap.get(stmt.getId());
				if(o instanceof DataList) {
					dataList = (DataList)o;
				} else if(o instanceof DataObject) {
					// tmpList is reused across statements, so it is cleared before it holds the
					// single DataObject.
					tmpList.clear();
					tmpList.add((DataObject)o);
					dataList = tmpList;
				} else
					continue;
			}
			// The count is the sum of affected rows over all rows bound to this statement. Rows
			// skipped for empty SQL add nothing.
			affectedNum = 0;
			for(int j = 0; j < dataList.size(); j++) {
				obj = dataList.get(j);

				if(xdaoConn.isPreparedMode()) {
					psql = template.getPreparedSql(stmt, obj);
					sql = psql.getSqlString();
					values = psql.getValues();
				} else {
					// Non-prepared mode looks the SQL up by statement index, not by the statement
					// object.
					sql = template.getSqlString(i, obj);
				}

				if(StringUtil.isEmpty(sql)) {
					logger.warn(template.getId() + " template " + i + "th(" + j + ") statement got empty sql string!");
					continue;
				}
				
				affectedNum += command.executeUpdate(sql, values, timeout);

				if(commit)		// save the in-transaction data into persistence storage
					xdaoConn.commit();
			}
			
			result.add(stmt.getId(), new Integer(affectedNum));
		}

		return result;
	}
	
	private SqlTemplate getSqlTemplate(String id) {
		SqlTemplate template = null;
			
		// Configs are searched in array order, and the first one that defines the id wins.
		for(int i = 0; i < templateConfig.length; i++) {
			template = templateConfig[i].getSqlTemplate(id);
			
			if(template != null)
				break;
		}

		if(template == null) {
			String msg = "SqlTemplate '" + id + "' was not found!";
			logger.error(msg);
			// A missing template is reported as an unchecked exception, not as XdaoException.
			throw new XdaoRuntimeException(msg);
		}
		
		return template;
	}
	
	private TransactionTemplate getTransactionTemplate(String id) {
		TransactionTemplate template = null;
			
		for(int i = 0; i < templateConfig.length; i++) {
			template = templateConfig[i].getTransaction(id);
			
			if(template != null)
				break;
		}

		if(template == null) {
			String msg = "TransactionTemplate '" + id + "' was not found!";
			logger.error(msg);
			throw new XdaoRuntimeException(msg);
		}
		
		return template;
	}
	
	private ProcedureTemplate getProcedureTemplate(String id) {
		ProcedureTemplate template = null;
			
		for(int i = 0; i < templateConfig.length; i++) {
			template = templateConfig[i].getProcedure(id);
			
			if(template != null)
				break;
		}

		if(template == null) {
			String msg = "ProcedureTemplate '" + id + "' was not found!";
			logger.error(msg);
			throw new XdaoRuntimeException(msg);
		}
		
		return template;
	}
	
	public TemplatePage getTemplatePage(String tempId, String stmtId, Object data) throws XdaoException {
		SqlTemplate template = getSqlTemplate(tempId);
		StatementTemplate stmt = template.getStatement(stmtId);
		return new TemplatePage(xdaoConn, template, stmt, data);
	}
}
