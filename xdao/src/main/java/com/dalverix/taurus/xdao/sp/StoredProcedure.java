package com.dalverix.taurus.xdao.sp;

import com.dalverix.commons.collection.ArrayUtil;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoException;
import com.dalverix.taurus.xdao.sql.SqlCommand;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.sql.CallableStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 用以执行预存程序. </p>
 */

public class StoredProcedure extends SqlCommand {

	/**
	 * Instantiates a new stored procedure command on the given connection.
	 * @param xdaoConn the xdaoConn
	 */
	public StoredProcedure(XdaoConnection xdaoConn) {
		super(xdaoConn);
	}
	
	/**
	 * 用以载入指定的预存程序
	 * @param procedureName the procedureName
	 * @param parameters the parameters
	 * @param outTypes the outTypes
	 * @return the List
	 * @throws XdaoException the XdaoException
	 */
	public List call(String procedureName, Object[] parameters, int[] outTypes) throws XdaoException {
		ProcedureParameter param = new ProcedureParameter();
		// Null or empty arrays add nothing. All in parameters come before all out types, so the
		// procedure must take them in that order.
		if (!ArrayUtil.isEmpty(parameters)) {
			for (int i = 0; i < parameters.length; i++) {
				param.addInParameter(parameters[i]);
			}
		}
		
		if (!ArrayUtil.isEmpty(outTypes)) {
			for (int i = 0; i < outTypes.length; i++) {
				param.addOutType(outTypes[i]);
			}
		}
		
		return call(procedureName, param);
	}

	/**
	 * 使用不确定的参数列表载入指定的预存程序
	 * @param procedureName the procedureName
	 * @param param the param
	 * @return the List
	 * @throws XdaoException the XdaoException
	 */
	public List call(String procedureName, ProcedureParameter param) throws XdaoException {
		StringBuffer procedure = new StringBuffer();
		// JDBC escape syntax with one placeholder per parameter. Three parameters give {call
		// name(?, ?, ?)}, and none give {call name()}.
		procedure.append("{call ").append(procedureName).append("(");
		int size = 0;
		if (param != null) {
			size = param.size();
			if (size > 0) {
				procedure.append("?");
				for (int i = 1; i < size; i++) {
					procedure.append(", ?");
				}
			}
		}
		procedure.append(")}");

		return call(procedure.toString(), param != null ? param.toArray() : null);
	}

	/**
	 * 执行预存程序
	 * @param procedure the procedure
	 * @param param the param
	 * @return the List
	 * @throws XdaoException the XdaoException
	 */
	public List call(String procedure, Object[] param) throws XdaoException {
		List result = new ArrayList();
		CallableStatement cstmt = null;
		// Defaults to true, so if opening or reading the mode fails, the connection is still
		// rolled back and closed.
		boolean isAutoCommit = true;
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			isAutoCommit = xdaoConn.isAutoCommit();
			cstmt = xdaoConn.getCallableStatement(procedure);

			List outPos = new ArrayList();
			int size = 0;
			if (!ArrayUtil.isEmpty(param)) {
				size = param.length;
			}
			for (int i = 0; i < size; i++) {
				Object obj = param[i];
				boolean setValue = true;
				// An InOutParameter is also an OutType. It is registered as output and also given
				// its value, while a plain OutType gets no value.
				if (obj instanceof OutType) {
					cstmt.registerOutParameter(i + 1, ((OutType) obj).getType());
					outPos.add(new Integer(i + 1));
					if (obj instanceof InOutParameter) {
						obj = ((InOutParameter) obj).getValue();
					} else {
						setValue = false;
					}
				}
				if (setValue) {
					logger.debug("set " + (i + 1) + "th parameter: " + obj);
					// Only strings are re-encoded. Other values go to setObject unchanged.
					if (doConvert && obj instanceof String) {
						cstmt.setString(i + 1, XdaoUtil.convert((String) obj, jvmEncoding, dbEncoding));
					} else {
						cstmt.setObject(i + 1, obj);
					}
				}
			}

			cstmt.execute();
			
			if (outPos.size() > 0) {
				Integer pos = null;
				for (int i = 0; i < outPos.size(); i++) {
					pos = (Integer) outPos.get(i);
					// The result holds only output values, in parameter order. It is empty when
					// there are none.
					result.add(cstmt.getObject(pos.intValue()));
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
			// Rollback and close happen only in auto-commit mode. Otherwise the caller's
			// transaction owns the connection.
			if (isAutoCommit) {
				xdaoConn.rollback();
			}
			throw new XdaoException(e);
		} finally {
			XdaoUtil.close(cstmt);
			if (isAutoCommit) {
				xdaoConn.close();
			}
		}
		if (result.size() > 0 && xdaoConn.isShowSql()) {
			logger.info("Out parameters returned: " + result.size());
		}
		return result;
	}
}
