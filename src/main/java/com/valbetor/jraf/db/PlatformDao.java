/*
 * Runs SQL and stored procedures over one JDBC connection per instance and turns the results into
 * JDOM elements. The connection comes from ConnectionDispenser in the constructor, and each
 * execute method fetches it again if it is still null. For plain SQL, callers set the statement
 * text with setSql, then the bind values, then run it as an update, a raw query, a paged query or
 * a batch. For procedures, callers set a StoredProc whose element describes the parameters, and
 * the results are appended to that element. All statement work goes through the shared field ps,
 * so calls on one instance must not interleave across threads.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jdom.Element;

/**
 * <p>Description: 
 *    务操作类
 * </p>
 */
public class PlatformDao{
	/**
	 * Shared by all instances; used for error logging and for debug output gated by
	 * BimisConf.isDebug().
	 */
	private static Log log = new Log(PlatformDao.class.getName());// 日志

	/**
	 * Connection conn 连接
	 */
	private Connection conn = null;
	/**
	 * PreparedStatement ps sql查询
	 */
	private PreparedStatement ps = null;
	/**
	 * String sql sql语句
	 */
	private String sql;

	/**
	 * StoredProc storedProc 存储过程类
	 */
	private StoredProc storedProc;

	/**
	 * ArrayList bindValues sql查询字段类
	 */
	private ArrayList bindValues = new ArrayList();
	/**
	 * boolean isTransaction 是否启用事务
	 */
	private boolean isTransaction = true;
	/**
	 * boolean tran 是否在事务中操作
	 */
	private boolean tran = false;
	/**
	 * String database 数据库
	 */
	private String database = null;

	/**
	 * boolean newTransaction 是否新建事务
	 */
	private boolean newTransaction = false;

	/**
	 * Same as the two-argument form with newTransaction false, so ConnectionDispenser decides
	 * whether transaction calls are forwarded for this database.
	 */
	public PlatformDao(String database){
		this(database, false);
	}

	public PlatformDao(String database,boolean newTransaction){
		try{
			this.database=database;
			this.newTransaction = newTransaction;
			// If this or the dispenser check throws, the empty catch below leaves conn null, and
			// the first execute method asks the dispenser again.
			conn = ConnectionDispenser.getConnection(database, newTransaction);
			// A new transaction always turns transaction handling on; otherwise the dispenser's
			// per-database setting is used.
			if(newTransaction){
				isTransaction = true;
			}else{
				isTransaction = ConnectionDispenser.transaction(database);
			}
		}
		catch (Exception e){
		}
	}
	
	/**
	 * Uses the given connection as is. database stays null and isTransaction keeps its default
	 * true, so begin, commit and rollback still go to the current JrafSession.
	 */
	public PlatformDao(Connection conn){
		this.conn = conn;
	}

	/**
	 * 类构造函数1
	 * 
	 * @param newTran 是否新建事务
	 */
	public PlatformDao(boolean newTran){
		// Passes a null database name, leaving the choice of connection to ConnectionDispenser.
		this(null, newTran);
	}

	/**
	 * 类构造函数2 JDBC
	 */
	public PlatformDao(){
		// Null database and no new transaction; see the two-argument constructor.
		this(null, false);
	}

	/**
	 * <p>Title: setBindValues</p>
	 * <p>Description: 设置sql查询ArrayList</p>
	 * @param bindVals
	 */
	public <E> void setBindValues(List<E> bindVals){
		// Copies the caller's list, so changing that list afterwards does not change what the next
		// execute binds.
		bindValues = new ArrayList(bindVals);
	}

	/**
	 * <p>Title: getBindValues</p>
	 * <p>Description: 返回查询条件</p>
	 * @return
	 */
	public ArrayList getBindValues(){
		// Returns the live list rather than a copy; setSql clears this same list in place.
		return bindValues;
	}

	/**
	 * <p>Title: beginTransaction</p>
	 * <p>Description: 开始事务</p>
	 */
	public void beginTransaction(){
		// The session is only touched when transactions are enabled, but tran is set either way. A
		// failure is logged and not thrown.
		if (isTransaction){
			try{
				JrafSession.getCurrentRootSession().beginTransaction();
			}
			catch (Exception e){
				log.logError(e);
			}
		}
		tran = true;
	}

	/**
	 * <p>Title: commitTransaction</p>
	 * <p>Description: 提交事务</p>
	 */
	public void commitTransaction(){
		// On a commit failure the statement is released first and the cause is rethrown wrapped in
		// a RuntimeException. On success it is released below.
		if (isTransaction){
			try{
				JrafSession.getCurrentRootSession().commitTransaction();
			}
			catch (Exception e){
				log.logError(e);
				this.releaseConnection();
				throw new RuntimeException(e);
			}
		}
		this.releaseConnection();
	}

	/**
	 * <p>Title: release</p>
	 * <p>Description: 释放连接</p>
	 * @param rs
	 */
	public void release(ResultSet rs){
		// Closes the given result set (if any) and then the shared statement. ps is set to null so
		// the next execute or addBatch prepares a fresh statement. Close errors are only logged.
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException e){
				log.logError(e);
			}
		}
		if (ps != null){
			try{
				ps.close();
			}
			catch (SQLException e){
				log.logError(e);
			}
			ps = null;
		}
	}

	/**
	 * <p>Title: releaseConnection</p>
	 * <p>Description: 释放连接</p>
	 */
	public void releaseConnection(){
		if (isTransaction && newTransaction){
			try{
				if (null != conn){}
			}
			catch (Exception e){}
		}
		// Closes only the shared statement, by passing no result set; conn stays assigned to this
		// instance.
		this.release((ResultSet) null);
	}

	/**
	 * <p>Title: rollBack</p>
	 * <p>Description: 回滚事务</p>
	 */
	public void rollBack(){
		// Rollback errors are logged, and the statement is released whether or not the rollback
		// succeeded.
		try{
			JrafSession.getCurrentRootSession().rollbackTransaction();
		}
		catch (Exception de){
			log.logError(de);
		}
		releaseConnection();
	}

	/**
	 * 方法addBatch说明：将sql语句存入statement对象中
	 * @param bindVals void
	 * @throws SQLException 
	 */
	public void addBatch(ArrayList bindVals) throws SQLException{
		// The statement is prepared from sql only on the first call, and later calls add rows to
		// the same one. So sql must be set before the first addBatch, and setSql (which nulls ps)
		// starts a new batch.
		if (null == conn){
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		}
		if (null == ps){
			ps = conn.prepareStatement(sql);
		}
		// Each call binds its own list and also stores it as bindValues.
		this.bindValues(bindVals);
		ps.addBatch();
	}

	/**
	 * <p>Title: bindValues</p>
	 * <p>Description: 设置对象</p>
	 * @param bindVals
	 * @throws SQLException
	 */
	private void bindValues(ArrayList bindVals) throws SQLException{
		if (null != bindVals){
			// Values go to parameters 1..n in list order. A null has no class, so it is bound as
			// VARCHAR; other values use the SQL type SqlTypes maps from their class. For example,
			// [7, null] binds parameter 1 with the type mapped for Integer and parameter 2 as a
			// VARCHAR null.
			for (int i = 0; i < bindVals.size(); i++){
				Object val = bindVals.get(i);
				int sqlType = java.sql.Types.VARCHAR;
				if (null != val){
					sqlType = SqlTypes.getSQLType(val.getClass());
				}
				SqlTypes.setObject(ps, i + 1, val, sqlType);
			}
		}
		// Stores a copy of the bound list, so getBindValues reflects the last values bound.
		this.setBindValues(bindVals);
	}

	/**
	 * 方法executeBatch说明：执行批处理并关闭statement
	 * @throws SQLException int[]
	 */
	public int[] executeBatch() throws SQLException{
		// With no statement (no addBatch since the last reset), this returns an empty array and
		// does not touch the database.
		try{
			if (ps==null)
				return new int[0];
			return ps.executeBatch();
		}
		catch (SQLException e){
			// Rethrown unchanged; the finally block still closes the statement.
			throw e;
		}
		finally{
			// Closing and nulling ps even after a failure means the next addBatch prepares a new
			// statement rather than reusing half-run batch state.
			if (null != ps){
				try{
					ps.close();
					ps = null;
				}
				catch (Exception e){}
			}
		}
	}

	/**
	 * <p>Title: executeBatch</p>
	 * <p>Description: 执行批处理，stateFlag为true时关闭statement</p>
	 * @return
	 * @throws SQLException
	 */
	public int[] executeBatch(boolean stateFlag) throws SQLException{
		// With stateFlag false, ps stays open after execution, so further addBatch calls reuse the
		// same prepared statement. The caller then ends it with closeStatement or
		// executeBatch(true).
		try{
			if (ps==null)
				return new int[0];
			return ps.executeBatch();
		}
		catch (SQLException e){
			throw e;
		}
		finally{
			if (stateFlag){
				if (null != ps){
					try{
						ps.close();
						ps = null;
					}
					catch (Exception e){}
				}
			}
		}
	}

	/**
	 * If close throws, the error is dropped and ps keeps its reference.
	 */
	public void closeStatement(){
		if (null != ps){
			try{
				ps.close();
				ps = null;
			}
			catch (Exception e){}
		}
	}

	/**
	 * <p>Title: executeStoredProc</p>
	 * <p>Description: 执行存储过程</p>
	 * @return
	 * @throws SQLException
	 */
	public Element executeStoredProc() throws SQLException{
		// Only the debug log (the procedure element as gb2312 XML) is conditional. The SQL Server
		// variant below runs on every call.
		if (BimisConf.isDebug())
			log.logDebug(JDomUtil.toXML(storedProc.getSelfElement(), "gb2312",
					true));
			return this.executeSqlServerStoredProc();
	}

	/**
	 * The procedure element must have InParam, OutParam and Result children. JDOM's getChild
	 * returns null for a missing child, which fails here with a NullPointerException.
	 */
	public Element executeSybaseStoredProc() throws SQLException{
		if (null == conn){
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		}
		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		// One placeholder per parameter. For example, 2 inputs and 1 output build "?,?,?,", and
		// after trimming the call is "{call name(?,?,?)}".
		int paramCount = inList.size() + outList.size();
		StringBuffer params = new StringBuffer("");
		for (int i = 0; i < paramCount; i++){
			params.append("?,");
		}
		// Drops the trailing comma. With no parameters the buffer is empty and the call becomes
		// "{call name()}".
		if (params.length() > 0){
			params = params.deleteCharAt(params.length() - 1);
		}
		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");
		ResultSet rs = null;
		try{
			// From here on, any failure, including bad attribute text, is caught below and reaches
			// the caller as an SQLException.
			cs = conn.prepareCall(procStr.toString());
			// 绑定参数赋值
			Element pElement = null;
			String type = null;
			String value = null;
			String id = null;
			int paramType = java.sql.Types.VARCHAR;
			// 设置输入参数
			for (int i = 0; i < inList.size(); i++){
				pElement = (Element) inList.get(i);
				type = pElement.getAttributeValue("type");
				value = pElement.getAttributeValue("value");
				id = pElement.getAttributeValue("id");
				// A missing or empty type attribute means VARCHAR.
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				switch (paramType){
					case Types.INTEGER:
						cs.setLong(Integer.parseInt(id), Long.parseLong(value));
						break;
					case Types.DOUBLE:
						cs.setDouble(Integer.parseInt(id), Double
								.parseDouble(value));
						break;
					case Types.VARCHAR:
						cs.setString(Integer.parseInt(id), value);
						break;
					case Types.TIMESTAMP:
						// TIMESTAMP text is converted by the convertor SqlTypes registers under
						// "Timestamp". Codes not handled by the switch fall to setString.
						cs.setTimestamp(Integer.parseInt(id),
								(Timestamp) SqlTypes.getConvertor("Timestamp")
										.convert(value, null));
						break;
					default:
						cs.setString(Integer.parseInt(id), value);
						break;
				}
			}

			// Input and output ids together must fill every index from 1 to paramCount, because
			// the placeholder count is their sum.
			for (int i = 0; i < outList.size(); i++){
				pElement = (Element) outList.get(i);
				type = pElement.getAttributeValue("type");
				id = pElement.getAttributeValue("id");
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				cs.registerOutParameter(Integer.parseInt(id), paramType);
			}
			cs.execute();
			// 返回输出参数数据
			for (int i = 0; i < outList.size(); i++){
				pElement = (Element) outList.get(i);
				type = pElement.getAttributeValue("type");
				id = pElement.getAttributeValue("id");
				Element resElement = new Element("Param_" + id);
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				switch (paramType){
					case Types.INTEGER:
						resElement
								.setText(String.valueOf(cs
										.getLong(Integer.parseInt(id))));
						break;
					case Types.DOUBLE:
						resElement.setText(String.valueOf(cs
								.getDouble(Integer.parseInt(id))));
						break;
					case Types.VARCHAR:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
					case Types.TIMESTAMP:
						resElement
								.setText(String.valueOf(cs
										.getTimestamp(Integer.parseInt(id))));
						break;
					default:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
				}
				procElement.getChild("Result").addContent(resElement);
			}
			// 返回结果集
			int updateCount = -1;
			int i = 0;
			do{
				updateCount = cs.getUpdateCount();
				if (updateCount == -1){
					rs = cs.getResultSet();
					if (null != rs){
						Element dataElement = new Element("Data");
						Element recordElement = null;
						while (rs.next()){
							recordElement = getJdomRecord(rs);
							dataElement.addContent(recordElement);
						}
						procElement.getChild("Result").addContent(dataElement);
						// Drains the following results for as long as getMoreResults reports
						// another result set. When it returns false, the outer loop rechecks the
						// update count.
						while (cs.getMoreResults()){
							rs = cs.getResultSet();
							dataElement = new Element("Data");
							recordElement = null;
							while (rs.next()){
								recordElement = getJdomRecord(rs);
								dataElement.addContent(recordElement);
							}
							procElement.getChild("Result").addContent(
									dataElement);
						}
					}
				}
				else cs.getMoreResults();
			}
			while (updateCount != -1 || rs != null);
		}
		catch (SQLException e){
			// SQLExceptions are rethrown unchanged after an optional debug log.
			if (BimisConf.isDebug())
				log.logDebug("SQLException : " + e.getMessage());
			throw e;
		}
		catch (Exception e){
			// Other exceptions, such as NumberFormatException from attribute parsing, are wrapped
			// with their cause so callers only deal with SQLException.
			if (BimisConf.isDebug())
				log.logDebug("Exception : " + e.getMessage());
			throw new SQLException(e.getMessage(), e);
		}
		finally{
			/**
			 * 释放连接
			 */
			this.release(rs);
			// release above closes rs and the shared ps field; the callable statement is separate
			// and is closed here.
			if (null != cs){
				try{
					cs.close();
				}
				catch (SQLException e){
					log.logError(e);
				}
			}
		}
		// Returns the element from storedProc.getSelfElement(), now carrying the Param_ and Data
		// children added under Result.
		return procElement;
	}

	/**
	 * <p>Title: executeSqlServerStoredProc</p>
	 * <p>Description: 执行存储过程，结果集不在此释放</p>
	 * @return
	 * @throws SQLException
	 */
	private Element executeSqlServerStoredProc() throws SQLException{
		// Follows the same parameter binding and output reading as executeSybaseStoredProc; only
		// the result-set loop differs.
		if (null == conn){
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		}
		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		int paramCount = inList.size() + outList.size();
		StringBuffer params = new StringBuffer("");
		for (int i = 0; i < paramCount; i++){
			params.append("?,");
		}
		if (params.length() > 0){
			params = params.deleteCharAt(params.length() - 1);
		}
		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");
		ResultSet rs = null;
		try{
			cs = conn.prepareCall(procStr.toString());
			// 绑定参数赋值
			Element pElement = null;
			String type = null;
			String value = null;
			String id = null;
			int paramType = java.sql.Types.VARCHAR;
			// 设置输入参数
			for (int i = 0; i < inList.size(); i++){
				pElement = (Element) inList.get(i);
				type = pElement.getAttributeValue("type");
				value = pElement.getAttributeValue("value");
				id = pElement.getAttributeValue("id");
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				switch (paramType){
					case Types.INTEGER:
						cs.setLong(Integer.parseInt(id), Long.parseLong(value));
						break;
					case Types.DOUBLE:
						cs.setDouble(Integer.parseInt(id), Double
								.parseDouble(value));
						break;
					case Types.VARCHAR:
						cs.setString(Integer.parseInt(id), value);
						break;
					case Types.TIMESTAMP:
						cs.setTimestamp(Integer.parseInt(id),
								(Timestamp) SqlTypes.getConvertor("Timestamp")
										.convert(value, null));
						break;
					default:
						cs.setString(Integer.parseInt(id), value);
						break;
				}
			}

			for (int i = 0; i < outList.size(); i++){
				pElement = (Element) outList.get(i);
				type = pElement.getAttributeValue("type");
				id = pElement.getAttributeValue("id");
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				cs.registerOutParameter(Integer.parseInt(id), paramType);
			}
			cs.execute();
			// 返回输出参数数据
			for (int i = 0; i < outList.size(); i++){
				pElement = (Element) outList.get(i);
				type = pElement.getAttributeValue("type");
				id = pElement.getAttributeValue("id");
				Element resElement = new Element("Param_" + id);
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				switch (paramType){
					case Types.INTEGER:
						resElement
								.setText(String.valueOf(cs
										.getLong(Integer.parseInt(id))));
						break;
					case Types.DOUBLE:
						resElement.setText(String.valueOf(cs
								.getDouble(Integer.parseInt(id))));
						break;
					case Types.VARCHAR:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
					case Types.TIMESTAMP:
						resElement
								.setText(String.valueOf(cs
										.getTimestamp(Integer.parseInt(id))));
						break;
					default:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
				}
				procElement.getChild("Result").addContent(resElement);
			}
			// 返回结果集
			int updateCount = -1;
			// After each result set, one getMoreResults advances and the next pass rechecks. This
			// way interleaved update counts and result sets are all visited until both signals
			// show the end.
			do{
				updateCount = cs.getUpdateCount();
				if (updateCount == -1){
					rs = cs.getResultSet();
					if (null != rs){
						Element dataElement = new Element("Data");
						Element recordElement = null;
						while (rs.next()){
							recordElement = getJdomRecord(rs);
							dataElement.addContent(recordElement);
						}
						procElement.getChild("Result").addContent(dataElement);
						cs.getMoreResults();
					}
				}
				else cs.getMoreResults();
			}
			while (updateCount != -1 || rs != null);
		}
		catch (SQLException e){
			if (BimisConf.isDebug())
				log.logDebug("SQLException : " + e.getMessage());
			throw e;
		}
		catch (Exception e){
			if (BimisConf.isDebug())
				log.logDebug("SQLException : " + e.getMessage());
			throw new SQLException(e.getMessage(), e);
		}
		// No finally block here closes cs or rs, so both stay open after the method returns.
		return procElement;
	}

	/**
	 * <p>Title: executeStoredProcNew</p>
	 * <p>Description: 执行存储过程并返回CallableStatement</p>
	 * @return
	 * @throws SQLException
	 */
	public CallableStatement executeStoredProcNew() throws SQLException{
		// Binds the parameters, executes, and copies the output parameters into the procedure
		// element. It returns the open CallableStatement, so the caller reads any result sets and
		// closes it.
		if (null == conn){
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		}
		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		int paramCount = inList.size() + outList.size();
		StringBuffer params = new StringBuffer("");
		for (int i = 0; i < paramCount; i++){
			params.append("?,");
		}
		if (params.length() > 0){
			params = params.deleteCharAt(params.length() - 1);
		}
		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");
		ResultSet rs = null;
		try{
			// Exceptions other than SQLException are only logged in debug mode, and the method
			// still returns whatever cs holds.
			cs = conn.prepareCall(procStr.toString());
			// 绑定参数赋值
			Element pElement = null;
			String type = null;
			String value = null;
			String id = null;
			int paramType = java.sql.Types.VARCHAR;
			// 设置输入参数
			for (int i = 0; i < inList.size(); i++){
				pElement = (Element) inList.get(i);
				type = pElement.getAttributeValue("type");
				value = pElement.getAttributeValue("value");
				id = pElement.getAttributeValue("id");
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				switch (paramType){
					case Types.INTEGER:
						cs.setLong(Integer.parseInt(id), Long.parseLong(value));
						break;
					case Types.DOUBLE:
						cs.setDouble(Integer.parseInt(id), Double
								.parseDouble(value));
						break;
					case Types.VARCHAR:
						cs.setString(Integer.parseInt(id), value);
						break;
					case Types.TIMESTAMP:
						cs.setTimestamp(Integer.parseInt(id),
								(Timestamp) SqlTypes.getConvertor("Timestamp")
										.convert(value, null));
						break;
					default:
						cs.setString(Integer.parseInt(id), value);
						break;
				}
			}

			for (int i = 0; i < outList.size(); i++){
				pElement = (Element) outList.get(i);
				type = pElement.getAttributeValue("type");
				id = pElement.getAttributeValue("id");
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				cs.registerOutParameter(Integer.parseInt(id), paramType);
			}
			cs.execute();
			// 返回输出参数数据
			for (int i = 0; i < outList.size(); i++){
				pElement = (Element) outList.get(i);
				type = pElement.getAttributeValue("type");
				id = pElement.getAttributeValue("id");
				Element resElement = new Element("Param_" + id);
				if (null != type && !"".equals(type)){
					paramType = Integer.parseInt(type);
				}
				else{
					paramType = java.sql.Types.VARCHAR;
				}
				switch (paramType){
					case Types.INTEGER:
						resElement
								.setText(String.valueOf(cs
										.getLong(Integer.parseInt(id))));
						break;
					case Types.DOUBLE:
						resElement.setText(String.valueOf(cs
								.getDouble(Integer.parseInt(id))));
						break;
					case Types.VARCHAR:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
					case Types.TIMESTAMP:
						resElement
								.setText(String.valueOf(cs
										.getTimestamp(Integer.parseInt(id))));
						break;
					default:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
				}
				procElement.getChild("Result").addContent(resElement);
			}
		}
		catch (SQLException e){
			if (BimisConf.isDebug())
				log.logDebug("SQLException : " + e.getMessage());
			throw e;
		}
		catch (Exception e){
			if (BimisConf.isDebug())
				log.logDebug("Exception : " + e.getMessage());
		}
		return cs;
	}

	/**
	 * <p>Title: executeTransactionSql</p>
	 * <p>Description: 执行更新语句</p>
	 * @return
	 * @throws SQLException
	 */
	public int executeTransactionSql() throws SQLException{
		// Prepares a new statement on every call (any earlier ps reference is replaced), binds the
		// current bindValues, and returns the affected row count.
		if (null == conn){
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		}
		if (BimisConf.isDebug())
			log.logDebug("SQL : " + sql);
		// Prepared outside the try, so a prepare failure propagates with nothing yet to close.
		ps = conn.prepareStatement(sql);
		try{
			this.bindValues(bindValues);
			int ret = ps.executeUpdate();
			return ret;
		}
		catch (SQLException e){
			if (BimisConf.isDebug())
				log.logDebug("SQLException : " + e.getMessage());
			throw e;
		}
		finally{
			/**
			 * 释放连接
			 */
			this.release((ResultSet) null);
		}
	}

	/**
	 * <p>Title: queryForRs</p>
	 * <p>Description: 返回结果集</p>
	 * @return
	 * @throws SQLException
	 */
	public ResultSet queryForRs() throws SQLException{
		// Delegates with -1 for both paging arguments.
		return queryForRs(-1, -1);
	}

	/**
	 * <p>Title: queryForRs</p>
	 * <p>Description: 返回结果集</p>
	 * @return
	 * @throws SQLException
	 */
	public ResultSet queryForRs(int pageSize, int pageNo) throws SQLException{
		// The returned result set and ps stay open; the caller must pass the set to release.
		if (null == conn){
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		}
		if (BimisConf.isDebug())
			log.logDebug("SQL : " + sql);
		ResultSet rs = null;
		// Scroll-insensitive and read-only so that executeQuerySql can call last, absolute and
		// first on the result.
		ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		this.bindValues(bindValues);
		rs = ps.executeQuery();
		return rs;
	}

	/**
	 * <p>Title: executeQuerySql</p>
	 * <p>Description: 分页查询并返回数据元素</p>
	 * @return
	 * @throws SQLException
	 */
	public Element executeQuerySql(int pageSize, int pageNo) throws SQLException{
		// Builds Data with a PageInfo child first, then Metadata, then one Record per row of the
		// requested page.
		ResultSet rs = null;
		Element dataElement = new Element("Data");
		Element pageElement = new Element("PageInfo");
		dataElement.addContent(pageElement);
		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));

		// The SQL text is exposed in PageInfo only in debug mode.
		if (BimisConf.isDebug()){
			Element sqlElement = new Element("SQL");
			sqlElement.setText(sql);
			pageElement.addContent(sqlElement);
		}
		Element recordElement = null;
		try{
			rs = this.queryForRs();
			dataElement.addContent(getMetaData(rs));
			// Page numbers below 1 become 1, so asking for page 0 or -1 returns the first page.
			if (pageNo < 1){ // 针对上一页第一页的问题
				pageNo = 1;
			}
			int recordCount = 0;
			int pageCount = 0;
			// Moving to the last row gives the row count from its row number. An empty result
			// makes last return false, so the count stays 0.
			if ((rs.last())){
				recordCount = rs.getRow();
			}
			if (pageSize > 0){
				// Ceiling division: 23 records with pageSize 10 gives (23+9)/10 = 3 pages.
				pageCount = ((recordCount + pageSize - 1) / pageSize); // 总共页数
			}
			else{
				pageCount = 1; // pageSize<=0 只有一页
			}
			// Clamps to the last page. With 0 records and pageSize 10, pageCount is 0, so the
			// reported PageNo is 0 and the early return below skips the rows.
			if (pageNo > pageCount){
				pageNo = pageCount;
			}
			pageElement.getChild("RecordCount").setText(
					String.valueOf(recordCount));
			pageElement.getChild("PageCount").setText(
					String.valueOf(pageCount));
			pageElement.getChild("PageSize").setText(
					String.valueOf(pageSize));
			pageElement.getChild("PageNo").setText(String.valueOf(pageNo));
			if (recordCount == 0){
				return dataElement;
			}
			if (pageSize > 0){
				// Page 3 of size 10 asks for rows 21 to 30. With 23 records, absolute returns
				// false for rows 24 to 30, so only three Records are added.
				for (int i = pageSize * (pageNo - 1) + 1; i <= pageSize
						* (pageNo - 1) + pageSize; i++){
					if (rs.absolute(i)){
						recordElement = getJdomRecord(rs);
						dataElement.addContent(recordElement);
					}
				}
			}
			else{
				// With pageSize 0 or less every row is returned. recordCount is above 0 here, so
				// first lands on a row before the do-while reads it.
				rs.first();
				do{
					recordElement = getJdomRecord(rs);
					dataElement.addContent(recordElement);
				}
				while ((rs.next()));
			}
		}
		catch (SQLException e){
			if (BimisConf.isDebug())
				log.logDebug("SQLException : " + e.getMessage());
			throw e;
		}
		finally{
			/**
			 * 释放连接
			 */
			this.release(rs);
		}
		return dataElement;
	}

	/**
	 * <p>Title: getMetaData</p>
	 * <p>Description: 此方法读取rs中的字段信息</p>
	 * @param rs
	 * @throws SQLException
	 */
	private Element getMetaData(ResultSet rs) throws SQLException{
		// Adds one Field per column, with the column name lowercased, the type name, the Java
		// class name, and width taken from getPrecision.
		Element metaDataXml = new Element("Metadata");
		Element fields = new Element("Fields");
		metaDataXml.addContent(fields);
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		Element fieldElement = null;
        
		for (int i = 0; i < columnCount; i++){
			fieldElement = new Element("Field");
			String fieldName = metaData.getColumnName(i + 1).toLowerCase();
			String fieldType = metaData.getColumnTypeName(i + 1);
			String fieldClassType = metaData.getColumnClassName(i + 1);
			int width = metaData.getScale(i + 1);
			width = metaData.getPrecision(i + 1);
			fieldElement.setAttribute("fieldname", fieldName);
			fieldElement.setAttribute("fieldtype", fieldType);
			fieldElement.setAttribute("fieldclasstype", fieldClassType);
			fieldElement.setAttribute("width", Integer.toString(width));
			fields.addContent(fieldElement);
		}
		return metaDataXml;
	}

	/**
	 * <p>Title: getJdomRecord</p>
	 * <p>Description: 将当前记录转换为Record元素</p>
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static Element getJdomRecord(ResultSet rs) throws SQLException{
		// Reads only the row the cursor is on, so the caller must have positioned it. Each column
		// becomes a child element named after the lowercased column name.
		Element recordElement = new Element("Record");
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		// 循环外声明变量以减少对象创建
		String fieldName = null;
		Object fieldValue = null;
		Element fieldElement = null;
		for (int i = 0; i < columnCount; i++){
			fieldName = metaData.getColumnName(i + 1).toLowerCase();
			int columnType = metaData.getColumnType(i+1);
			// SqlTypes reads the value according to the column's JDBC type code. Strings and other
			// plain objects are later written with toString.
			fieldValue = SqlTypes.getObject(rs,i+1,columnType);
			/**
			 * **************** 兼容支持二进制类型 **********************
			 */
			if(fieldValue != null){
				if (!String.class.isAssignableFrom(fieldValue.getClass())){
					if (byte[].class.isAssignableFrom(fieldValue.getClass())){
						// Byte arrays become Base64 text, so binary data fits in XML text; the
						// bytes 1,2,3 become "AQID".
						fieldValue = new String(Base64.encodeBase64((byte[])fieldValue));
					}else if (InputStream.class.isAssignableFrom(fieldValue.getClass())){
						try{
							InputStream in = (InputStream)fieldValue;
							// The stream is read in full, Base64-encoded and then closed. Any read
							// error yields an empty string instead of failing the row.
							byte[] contents = IOUtils.toByteArray(in);
							fieldValue = new String(Base64.encodeBase64(contents));
							//rs.getBinaryStream()会耗尽资源，必须显示关闭
							in.close();
						}catch (Exception e){
							fieldValue = "";
						}						
					}else if (Clob.class.isAssignableFrom(fieldValue.getClass())){
						try{
							Clob clob = (Clob)fieldValue;
			                // Clob content is read from its ASCII stream and decoded with the
			                // platform default charset. Any error yields an empty string.
			                InputStream in = clob.getAsciiStream();
			                byte[] contents = IOUtils.toByteArray(in);
			                fieldValue = new String(contents);
			                in.close();
						}catch (Exception e){
							fieldValue = "";
						}
					}
				}
			}else{
				// SQL NULL is written as empty text, so a null and an empty string look the same
				// in the output.
				fieldValue = "";
			}
			if (null != fieldName && !"".equals(fieldName)){
				// JDOM's Element constructor rejects names that are not valid XML, so a column
				// label such as one with a space throws here.
				fieldElement = new Element(fieldName);
			}else{
				// Columns with no name are named by position, for example column2 for the second
				// column.
				fieldElement = new Element("column" + String.valueOf(i + 1));
			}
			fieldElement.setText(fieldValue.toString());
			recordElement.addContent(fieldElement);
		}
		return recordElement;
	}

	/**
	 * <p>Title: insertOneRecord</p>
	 * <p>Description: 插入一条记录</p>
	 * @param dataElement
	 * @throws Exception
	 */
	public long insertOneRecord(Element dataElement) throws Exception{
		// Creates a new OROperation per call and passes only the element, without this object's
		// connection, SQL or bind values.
		OROperation orOpr = new OROperation();
		return orOpr.insertOneRecord(dataElement);
	}

	/**
	 * <p>Title: updateOneRecord</p>
	 * <p>Description: 更新一条记录</p>
	 * @param dataElement
	 * @throws Exception
	 */
	public void updateOneRecord(Element dataElement) throws Exception{
		// Same delegation as insertOneRecord, with nothing returned.
		OROperation orOpr = new OROperation();
		orOpr.updateOneRecord(dataElement);
	}

	/**
	 * <p>Title: getSql</p>
	 * @return
	 */
	public String getSql(){
		return sql;
	}

	/**
	 * <p>Title: setSql</p>
	 * <p>Description: 设置sql语句并清空绑定值</p>
	 * @param sql
	 */
	public void setSql(String sql){
		// Clears bindValues in place, so setBindValues must be called after setSql, not before. ps
		// is dropped without being closed.
		this.sql = sql;
		if (null != bindValues)
			bindValues.clear();
		ps = null;
	}

	/**
	 * <p>Title: getStoredProc</p>
	 * @return
	 */
	public StoredProc getStoredProc(){
		// May be null until setStoredProc is called.
		return storedProc;
	}

	/**
	 * <p>Title: setStoredProc</p>
	 * @param storedProc
	 */
	public void setStoredProc(StoredProc storedProc){
		// Must be set before any stored-procedure execute method, since they all start from
		// storedProc.getSelfElement().
		this.storedProc = storedProc;
	}
}
