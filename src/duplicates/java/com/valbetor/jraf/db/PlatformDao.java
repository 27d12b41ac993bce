/*
 * Runs SQL statements and stored procedures over a JDBC connection and turns their results into
 * JDOM elements. A caller sets the SQL with setSql and then its values with setBindValues, since
 * setSql clears the values; for a procedure, the caller instead sets a StoredProc whose element
 * has InParam, OutParam and Result children. The execute and query methods get a connection from
 * ConnectionDispenser when none is held yet. One PreparedStatement field is shared: addBatch,
 * executeTransactionSql and queryForRs create it, and release, executeBatch or closeStatement
 * close it. Each row becomes a Record element with one child per column, built by getJdomRecord or
 * putRecord, and transaction calls go to the root JrafSession.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import sun.misc.BASE64Encoder;

public class PlatformDao {
	private static Log log=new Log(PlatformDao.class.getName());

	/**
	 * Statement text used by addBatch, executeTransactionSql and queryForRs; setSql also resets
	 * the bind values and the shared statement.
	 */
	private String sql;
	/**
	 * Describes the procedure to call: its name plus an element whose InParam and OutParam
	 * children list Param entries, and whose Result child receives the outputs.
	 */
	private StoredProc storedProc;
	/**
	 * Connection used by every statement; it stays null if the constructor lookup throws, and each
	 * execute method then tries again before use.
	 */
	private Connection conn = null;
	/**
	 * The single prepared statement shared by batching, updates and queries; release and the close
	 * methods set it back to null so the next call prepares a fresh one.
	 */
	private PreparedStatement ps = null;
	/**
	 * Positional values for the placeholders in sql; list index 0 is bound to JDBC parameter 1.
	 */
	private ArrayList bindValues = new ArrayList();
	/**
	 * When true, begin, commit and rollback are forwarded to the root JrafSession; with a new
	 * transaction it is forced true, otherwise ConnectionDispenser decides it per database.
	 */
	private boolean isTransaction = true;
	/**
	 * Set by beginTransaction; executeOracleStoredProc releases the statement itself only while
	 * this is still false.
	 */
	private boolean tran = false;

	private String database = null;
	private boolean newTransaction = false;

	/**
	 * Joins the database's current connection rather than a new transaction.
	 */
	public PlatformDao(String database) {
		this(database, false);
	}

	public PlatformDao(String database, boolean newTransaction) {
		try {
			this.database = database;
			this.newTransaction = newTransaction;
			// Any exception from the lookup is swallowed, leaving conn null and isTransaction at
			// its default of true.
			conn = ConnectionDispenser.getConnection(database, newTransaction);
			if (newTransaction) {
				this.isTransaction = true;
			} else {
				this.isTransaction = ConnectionDispenser.transaction(database);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Uses the given connection as is; database stays null and newTransaction false, so a later
	 * lazy lookup, if conn is null, asks ConnectionDispenser for the default database.
	 */
	public PlatformDao(Connection conn) {
		this.conn = conn;

	}

	/**
	 * A null database name is passed on to ConnectionDispenser, which picks the database.
	 */
	public PlatformDao(boolean newTransaction) {
		this(null, newTransaction);
	}

	public PlatformDao() {
		this(null, false);
	}

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the statement.
	 */
	public void setBindValues(ArrayList bindVals) {
		bindValues = new ArrayList(bindVals);
	}

	/**
	 * Returns the live list, so changes made to it by the caller are bound on the next execution.
	 */
	public ArrayList getBindValues() {
		return bindValues;
	}

	/**
	 * Marks this object as inside a transaction even when isTransaction is false and nothing is
	 * forwarded, which later keeps executeOracleStoredProc from releasing the statement.
	 */
	public void beginTransaction() {
		if (isTransaction)
			try {
				JrafSession.getCurrentRootSession().beginTransaction();
			} catch (Exception e) {
				log.logError(e);
			}
		tran = true;
	}

	/**
	 * On success or failure the shared statement is released; a failed commit is logged and
	 * rethrown unchecked so callers need not declare SQLException.
	 */
	public void commitTransaction() {
		if (isTransaction)
			try {
				JrafSession.getCurrentRootSession().commitTransaction();
			} catch (Exception e) {
				log.logError(e);
				releaseConnection();
				throw new RuntimeException(e);
			}
		releaseConnection();
	}

	/**
	 * Closes the given result set, if any, and then the shared statement, logging rather than
	 * throwing close errors; passing null closes only the statement.
	 */
	public void release(ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {
				log.logError(e);
			}
		
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				log.logError(e);
			}
			ps = null;
		}
	}

	/**
	 * Whatever isTransaction and newTransaction hold, the step that runs every time is release
	 * with a null result set, which closes and clears the shared statement.
	 */
	public void releaseConnection() {
		if (isTransaction && newTransaction) {
			try {
				if (null != conn) {
				}
			} catch (Exception e) {

			}
		}
		release((ResultSet)null);
	}

	/**
	 * Rollback errors are logged and swallowed, and the statement is released either way.
	 */
	public void rollBack() {
		try{
			JrafSession.getCurrentRootSession().rollbackTransaction();
		}catch(Exception sqe){
			log.logError(sqe);
		}
		releaseConnection();
	}

	/**
	 * @throws SQLException
	 */
	public void addBatch(ArrayList bindVals) throws SQLException {
		// The statement is prepared once and reused across calls, so all rows of a batch share one
		// SQL text; setSql or executeBatch starts a new one.
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		if (null == ps)
			ps = conn.prepareStatement(sql);
		// Binds this row's values before adding it; e.g. a list of "a" and 5 sets parameter 1 as a
		// string type and parameter 2 as the type SqlTypes picks for Integer.
		bindValues(bindVals);
		ps.addBatch();
	}

	/**
	 * Binds each value at position index plus one because JDBC parameters start at 1; the values
	 * are then kept as the current bind list.
	 */
	private void bindValues(ArrayList bindVals) throws SQLException {
		if (null != bindVals)
			for (int i = 0; i < bindVals.size(); i++) {
				Object val = bindVals.get(i);
				// A null value has no class to look up, so it is bound with VARCHAR as its
				// declared type.
				int sqlType = Types.VARCHAR;
				if (null != val)
					sqlType = SqlTypes.getSQLType(val.getClass());
				SqlTypes.setObject(ps, i + 1, val, sqlType);
			}
		this.setBindValues(bindVals);
	}

	/**
	 * Returns an empty array when no row was added, and closes the statement in every case, so the
	 * next addBatch prepares a new one.
	 */
	public int[] executeBatch() throws SQLException {
		try {
			if (this.ps == null)
				return new int[0];
			return ps.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (null != this.ps) {
				try {
					this.ps.close();
					this.ps = null;
				} catch (Exception sqe) {

				}
			}
		}
	}

	/**
	 * Same as executeBatch, but the statement is closed only when stateFlag is true; passing false
	 * keeps it open so more rows can be added and run with the same SQL.
	 */
	public int[] executeBatch(boolean stateFlag) throws SQLException {
		try {
			if (this.ps == null)
				return new int[0];
			return ps.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (stateFlag && null != this.ps) {
				try {
					this.ps.close();
					this.ps = null;
				} catch (Exception sqe) {

				}
			}
		}
	}

	/**
	 * Close errors are ignored, and ps remains set if close throws.
	 */
	public void closeStatement() {
		if (null != ps)
			try {
				this.ps.close();
				this.ps = null;
			} catch (Exception sqe) {

			}
	}

	/**
	 * In debug mode the procedure's element is printed as gb2312 XML before the call.
	 */
	public Element executeStoredProc() throws SQLException {
		if (BimisConf.isDebug())
			System.out.println(JDomUtil.toXML(storedProc.getSelfElement(),
					"gb2312", true));

		// This entry point runs the SQL Server style procedure call.
		return executeSqlServerStoredProc();
	}

	/**
	 * Calls the procedure described by storedProc and appends to its Result element one Param_id
	 * child per output parameter and one Data element of Records per result set, then returns that
	 * element.
	 */
	public Element executeSybaseStoredProc() throws SQLException {
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);

		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		int paramCount = inList.size() + outList.size();

		// One placeholder per parameter; e.g. two inputs and one output give "?,?,?" after the
		// trailing comma is removed, and no parameters give an empty list.
		StringBuffer params = new StringBuffer("");
		for (int i = 0; i < paramCount; i++) {
			params.append("?,");
		}

		if (params.length() > 0) {
			params = params.deleteCharAt(params.length() - 1);
		}

		// Builds the JDBC escape form, e.g. "{call myProc(?,?,?)}".
		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");

		int paramType;

		ResultSet rs = null;

		try {
			cs = conn.prepareCall(procStr.toString());

			for (int i = 0; i < inList.size(); i++) {
				Element pElement = (Element) inList.get(i);
				String type = pElement.getAttributeValue("type");
				String value = pElement.getAttributeValue("value");
				String id = pElement.getAttributeValue("id");

				// The type attribute holds a java.sql.Types code; a missing or empty one falls
				// back to 12, which is Types.VARCHAR, and the id attribute is the 1-based
				// parameter index.
				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					cs.setString(Integer.parseInt(id), value);
					break;

				case Types.INTEGER:
					cs.setLong(Integer.parseInt(id), Long.parseLong(value));
					break;

				case Types.DOUBLE:
					cs.setDouble(Integer.parseInt(id), Double.parseDouble(value));
					break;

				case Types.TIMESTAMP:
					cs.setTimestamp(Integer.parseInt(id), (Timestamp) SqlTypes
							.getConvertor("Timestamp").convert(value, null));
					break;

				default:
					cs.setString(Integer.parseInt(id), value);
					break;
				}
			}

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				// Outputs must be registered before execute so that their values can be read
				// afterwards.
				cs.registerOutParameter(Integer.parseInt(id), paramType);

			}

			cs.execute();

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");
				// Each output value becomes an element named after its index, e.g. id 3 gives
				// Param_3.
				Element resElement = new Element("Param_" + id);

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;

				case Types.INTEGER:
					resElement.setText(String.valueOf(cs.getLong(Integer
							.parseInt(id))));
					break;

				case Types.DOUBLE:
					resElement.setText(String.valueOf(cs.getDouble(Integer
							.parseInt(id))));
					break;

				case Types.TIMESTAMP:
					resElement.setText(String.valueOf(cs.getTimestamp(Integer
							.parseInt(id))));
					break;

				default:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;
				}

				procElement.getChild("Result").addContent(resElement);
			}

			int updateCount = -1;
			int i = 0;

			// Walks the results in order: update counts are skipped with getMoreResults, and the
			// first result set found is read together with all following ones by the inner loop;
			// the loop ends once there is no update count and no result set.
			do {
				updateCount = cs.getUpdateCount();

				if (updateCount != -1) {
					cs.getMoreResults();
				} else {
					rs = cs.getResultSet();
					Element dataElement = null;
					Element recordElement = null;

					if (null != rs) {
						dataElement = new Element("Data");
						recordElement = null;

						while (rs.next()) {
							recordElement = getJdomRecord(rs);
							dataElement.addContent(recordElement);
						}

						procElement.getChild("Result").addContent(dataElement);

						// Reads every further result set into its own Data element, in the order
						// the procedure returned them.
						while (cs.getMoreResults()) {
							rs = cs.getResultSet();
							dataElement = new Element("Data");
							recordElement = null;

							while (rs.next()) {
								recordElement = getJdomRecord(rs);
								dataElement.addContent(recordElement);
							}

							procElement.getChild("Result").addContent(
									dataElement);

						}
					}
				}

			} while ((updateCount != -1) || (rs != null));

		} catch (SQLException e) {
			if (BimisConf.isDebug())
				System.out.println("SQLException : " + e.getMessage());

			throw e;
		} catch (Exception e) {
			if (BimisConf.isDebug())
				System.out.println("Exception : " + e.getMessage());
			throw new SQLException(e.toString());
		} finally {
			// Closes the last result set and also the shared statement, then the callable
			// statement.
			release(rs);
			if (cs != null)
				try {
					cs.close();
				} catch (SQLException e) {
					log.logError(e);
				}
		}

		return procElement;
	}

	/**
	 * Same parameter handling as executeSybaseStoredProc, but each pass of the outer loop reads at
	 * most one result set before moving on with getMoreResults.
	 */
	private Element executeSqlServerStoredProc() throws SQLException {
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);

		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		int paramCount = inList.size() + outList.size();

		StringBuffer params = new StringBuffer("");
		for (int i = 0; i < paramCount; i++) {
			params.append("?,");
		}

		if (params.length() > 0) {
			params = params.deleteCharAt(params.length() - 1);
		}

		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");

		int paramType;

		ResultSet rs = null;

		try {
			cs = conn.prepareCall(procStr.toString());

			for (int i = 0; i < inList.size(); i++) {
				Element pElement = (Element) inList.get(i);
				String type = pElement.getAttributeValue("type");
				String value = pElement.getAttributeValue("value");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					cs.setString(Integer.parseInt(id), value);
					break;

				case Types.INTEGER:
					cs.setLong(Integer.parseInt(id), Long.parseLong(value));
					break;

				case Types.DOUBLE:
					cs.setDouble(Integer.parseInt(id), Double.parseDouble(value));
					break;

				case Types.TIMESTAMP:
					cs.setTimestamp(Integer.parseInt(id), (Timestamp) SqlTypes
							.getConvertor("Timestamp").convert(value, null));
					break;

				default:
					cs.setString(Integer.parseInt(id), value);
					break;
				}
			}

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				cs.registerOutParameter(Integer.parseInt(id), paramType);

			}

			cs.execute();

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");
				Element resElement = new Element("Param_" + id);

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;

				case Types.INTEGER:
					resElement.setText(String.valueOf(cs.getLong(Integer
							.parseInt(id))));
					break;

				case Types.DOUBLE:
					resElement.setText(String.valueOf(cs.getDouble(Integer
							.parseInt(id))));
					break;

				case Types.TIMESTAMP:
					resElement.setText(String.valueOf(cs.getTimestamp(Integer
							.parseInt(id))));
					break;

				default:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;
				}

				procElement.getChild("Result").addContent(resElement);
			}

			// Per JDBC, results are exhausted when there is no result set and getUpdateCount
			// returns -1, which is when this loop ends.
			int updateCount = -1;

			do {
				updateCount = cs.getUpdateCount();

				if (updateCount != -1) {
					cs.getMoreResults();
				} else {
					rs = cs.getResultSet();
					Element dataElement = null;
					Element recordElement = null;

					if (null != rs) {
						dataElement = new Element("Data");
						recordElement = null;

						while (rs.next()) {
							recordElement = getJdomRecord(rs);
							dataElement.addContent(recordElement);
						}

						procElement.getChild("Result").addContent(dataElement);
						// Moves to the next result, which the next pass inspects through
						// getUpdateCount and getResultSet.
						cs.getMoreResults();
					}
				}

			} while ((updateCount != -1) || (rs != null));

		} catch (SQLException e) {
			if (BimisConf.isDebug())
				System.out.println("SQLException : " + e.getMessage());

			throw e;
		} catch (Exception e) {
			if (BimisConf.isDebug())
				System.out.println("Exception : " + e.getMessage());
			throw new SQLException(e.toString());
		} finally {
			// Only the callable statement is closed here; the shared statement field is left as it
			// is.
			if (cs != null)
				try {
					cs.close();
				} catch (SQLException e) {
					log.logError(e);
				}
		}

		return procElement;
	}

	/**
	 * Binds inputs, registers outputs, executes and fills Param_id elements like the other
	 * procedure calls, but returns the open callable statement so the caller can read further
	 * results and must close it.
	 */
	public CallableStatement executeStoredProcNew() throws SQLException {
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);

		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		int paramCount = inList.size() + outList.size();

		StringBuffer params = new StringBuffer("");

		for (int i = 0; i < paramCount; i++) {
			params.append("?,");
		}

		if (params.length() > 0) {
			params = params.deleteCharAt(params.length() - 1);
		}

		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");

		int paramType;

		ResultSet rs = null;

		try {
			cs = conn.prepareCall(procStr.toString());

			for (int i = 0; i < inList.size(); i++) {
				Element pElement = (Element) inList.get(i);
				String type = pElement.getAttributeValue("type");
				String value = pElement.getAttributeValue("value");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					cs.setString(Integer.parseInt(id), value);
					break;

				case Types.INTEGER:
					cs.setLong(Integer.parseInt(id), Long.parseLong(value));
					break;

				case Types.DOUBLE:
					cs.setDouble(Integer.parseInt(id), Double.parseDouble(value));
					break;

				case Types.TIMESTAMP:
					cs.setTimestamp(Integer.parseInt(id), (Timestamp) SqlTypes
							.getConvertor("Timestamp").convert(value, null));
					break;

				default:
					cs.setString(Integer.parseInt(id), value);
					break;
				}
			}

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				cs.registerOutParameter(Integer.parseInt(id), paramType);

			}

			cs.execute();

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");
				Element resElement = new Element("Param_" + id);

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;

				case Types.INTEGER:
					resElement.setText(String.valueOf(cs.getLong(Integer
							.parseInt(id))));
					break;

				case Types.DOUBLE:
					resElement.setText(String.valueOf(cs.getDouble(Integer
							.parseInt(id))));
					break;

				case Types.TIMESTAMP:
					resElement.setText(String.valueOf(cs.getTimestamp(Integer
							.parseInt(id))));
					break;

				default:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;
				}

				procElement.getChild("Result").addContent(resElement);
			}

		} catch (SQLException e) {
			if (BimisConf.isDebug())
				System.out.println("SQLException : " + e.getMessage());

			// SQL errors are rethrown, while other failures, such as an unparsable id or value,
			// are only printed in debug mode and the statement is still returned.
			throw e;
		} catch (Exception e) {
			if (BimisConf.isDebug())
				System.out.println("Exception : " + e.getMessage());
		}

		return cs;
	}

	/**
	 * 
	 * @return int
	 * @throws SQLException
	 */
	public int executeTransactionSql() throws SQLException {
		// Runs sql as an update with the stored bind values and returns the driver's affected-row
		// count.
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		if (BimisConf.isDebug())
			System.out.println("SQL : " + this.sql);
		ps = conn.prepareStatement(this.sql);
		try {
			// Binding the field's own list stores a fresh copy of it as the current values.
			this.bindValues(bindValues);
			int ret = ps.executeUpdate();

			return ret;
		} catch (SQLException e) {
			if (BimisConf.isDebug())
				System.out.println("SQLException : " + e.getMessage());
			throw e;
		} finally {
			// Closes the statement after the update, so each call prepares the SQL again.
			release((ResultSet) null);
		}
	}

	/**
	 * 
	 * @return ResultSet
	 */
	public ResultSet queryForRs() throws SQLException {
		// Passing -1 for both arguments asks for the whole result without paging.
		return queryForRs(-1, -1);
	}

	/**
	 * 
	 * @ need share prepareStatement
	 */
	public ResultSet queryForRs(int pageSize, int pageNo) throws SQLException {
		// The page arguments do not change the query; executeQuerySql does the paging on the
		// returned rows.
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);
		if (BimisConf.isDebug())
			System.out.println("SQL : " + this.sql);

		ResultSet rs = null;
		// The result set must be scrollable because executeQuerySql jumps with last and absolute;
		// the statement stays in ps, so the caller closes both with release(rs).
		ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		this.bindValues(bindValues);
		rs = ps.executeQuery();

		return rs;
	}

	/**
	 * 
	 * @return Element
	 */
	public Element executeQuerySql(int pageSize, int pageNo)
			throws SQLException {
		ResultSet rs = null;

		// The result is Data with a PageInfo child (RecordCount, PageCount, PageSize, PageNo and,
		// in debug mode, SQL), then Metadata, then one Record per row of the chosen page.
		Element dataElement = new Element("Data");
		Element pageElement = new Element("PageInfo");
		dataElement.addContent(pageElement);

		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));
		if (BimisConf.isDebug()) {
			Element sqlElement = new Element("SQL");
			sqlElement.setText(this.sql);
			pageElement.addContent(sqlElement);
		}

		Element recordElement = null;

		try {
			rs = queryForRs();

			dataElement.addContent(getMetaData(rs));
			if (pageNo < 1)
				pageNo = 1;
			int recordCount = 0;
			int pageCount = 0;
			// Counts rows by moving to the last one; an empty result makes last return false and
			// the count stays 0.
			if (rs.last())
				recordCount = rs.getRow();
			// Rounds up, e.g. 23 records with page size 10 give (23 + 9) / 10 = 3 pages; a page
			// size of 0 or less puts everything on one page.
			if (pageSize > 0)
				pageCount = (recordCount + pageSize - 1) / pageSize;
			else
				pageCount = 1;

			// Clamps the page into range, e.g. page 5 of 3 becomes 3; with no records and a
			// positive page size, pageCount is 0, so PageNo is reported as 0.
			if (pageNo > pageCount)
				pageNo = pageCount;

			pageElement.getChild("RecordCount").setText(
					String.valueOf(recordCount));

			pageElement
					.getChild("PageCount")
					.setText(String.valueOf(pageCount));

			pageElement.getChild("PageSize").setText(String.valueOf(pageSize));

			pageElement.getChild("PageNo").setText(String.valueOf(pageNo));

			if (recordCount == 0)
				return dataElement;

			if (pageSize > 0) {
				// Page 3 of size 10 asks for rows 21 to 30; with 23 records absolute returns false
				// from row 24 on, so only rows 21 to 23 are added.
				int i = pageSize * (pageNo - 1) + 1;
				for (; i <= pageSize * (pageNo - 1) + pageSize; i++) {
					if (rs.absolute(i)) {
						recordElement = getJdomRecord(rs);
						dataElement.addContent(recordElement);
					}
				}
			} else {
				// The do-while form reads the first row before calling next, which is allowed here
				// because at least one record exists.
				rs.first();
				do {
					recordElement = getJdomRecord(rs);
					dataElement.addContent(recordElement);
				} while (rs.next());
			}
			return dataElement;
		} catch (SQLException e) {
			if (BimisConf.isDebug())
				System.out.println("SQLException : " + e.getMessage());
			throw e;
		} finally {
			release(rs);
		}
	}

	/**
	 * 获取meta数据
	 * 
	 * @param rs
	 *            ResultSet
	 * @throws SQLException
	 * @return Element
	 */
	private Element getMetaData(ResultSet rs) throws SQLException {
		// Builds one Field element per column, carrying the lower-cased column name, type name,
		// Java class name, precision as width and scale as decimal.
		Element metaDataXml = new Element("Metadata");
		Element fields = new Element("Fields");
		metaDataXml.addContent(fields);
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		String fieldName = null;

		String fieldType = null;

		String fieldClassType = null;

		int width = 0;
		int decimals = 0;
		Element fieldElement = null;

		for (int i = 0; i < columnCount; i++) {
			fieldElement = new Element("Field");
			fieldName = metaData.getColumnName(i + 1).toLowerCase();
			fieldType = metaData.getColumnTypeName(i + 1);
			fieldClassType = metaData.getColumnClassName(i + 1);
			decimals = metaData.getScale(i + 1);
			width = metaData.getPrecision(i + 1);

			fieldElement.setAttribute("fieldname", fieldName);
			fieldElement.setAttribute("fieldtype", fieldType);
			fieldElement.setAttribute("fieldclasstype", fieldClassType);
			fieldElement.setAttribute("width", Integer.toString(width));
			fieldElement.setAttribute("decimal", Integer.toString(decimals));
			fields.addContent(fieldElement);
		}
		return metaDataXml;
	}

	/**
	 * 返回JDOM格式的Record节点，blob字段以Base64编码输出
	 * 
	 * @throws SQLException
	 */

	public static Element getJdomRecord(ResultSet rs) throws SQLException {
		// Converts the row the result set currently points at into a Record element whose children
		// are named after the lower-cased column names and hold each value as text, with null
		// written as empty text.
		Element recordElement = new Element("Record");
		// Column values are retrieved in forward order.
		ResultSetMetaData metaData = rs.getMetaData();

		int columnCount = metaData.getColumnCount();
		String fieldName = null;
		Object fieldValue = null;
		Element fieldElement = null;

		for (int i = 0; i < columnCount; i++) {
			fieldName = metaData.getColumnName(i + 1).toLowerCase();
			int columnType = metaData.getColumnType(i + 1);
			fieldValue = SqlTypes.getObject(rs, i + 1, columnType);

			if (fieldValue != null) {
				if (!String.class.isAssignableFrom(fieldValue.getClass())) {
					// Decimals are printed with exactly the column's scale digits and no grouping;
					// e.g. with scale 2, a value of 1234.5 becomes 1234.50 (the decimal sign
					// follows the default locale).
					if (BigDecimal.class.isAssignableFrom(fieldValue.getClass())) {
						DecimalFormat sf = (DecimalFormat) DecimalFormat
								.getInstance();
						sf.setGroupingUsed(false);
						sf.setMaximumFractionDigits(metaData.getScale(i + 1));
						sf.setMinimumFractionDigits(metaData.getScale(i + 1));
						fieldValue = sf.format(fieldValue);
					} else if (byte[].class.isAssignableFrom(fieldValue
							.getClass())) {
						// Binary values are written as Base64 text.
						BASE64Encoder base64en = new BASE64Encoder();
						fieldValue = base64en.encode(((byte[]) fieldValue));
					} else if (InputStream.class.isAssignableFrom(fieldValue
							.getClass())) {
						try {
							InputStream in = (InputStream) fieldValue;
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buf = new byte[8192];
							int inLen;
							// Reads the stream in 8192-byte chunks until it ends, then
							// Base64-encodes the collected bytes.
							while ((inLen = in.read(buf)) != -1)
								bos.write(buf, 0, inLen);
							byte[] contents = bos.toByteArray();
							BASE64Encoder base64en = new BASE64Encoder();
							fieldValue = base64en.encode(contents);
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
							fieldValue = "";
						}
					} else if (Clob.class.isAssignableFrom(fieldValue
							.getClass())) {
						try {
							Clob clob = (Clob) fieldValue;
							// Reads as many bytes as available reports; when that is 0 the text is
							// taken from getSubString over the whole length instead.
							InputStream in = clob.getAsciiStream();
							int inLen = in.available();
							byte[] contents = new byte[inLen];
							in.read(contents);
							fieldValue = new String(contents);
							in.close();

							if (0 == inLen)
								fieldValue = clob.getSubString(1, (int) clob
										.length());
							if (0 == inLen)
								fieldValue = clob.getSubString(1, (int) clob.length());
						} catch (Exception e) {
							e.printStackTrace();
							fieldValue = "";
						}
					}

				}
			} else {
				fieldValue = "";
			}
			// field name,relate to schema column name or alias name
			if (null != fieldName && !"".equals(fieldName)) {
				fieldElement = new Element(fieldName);
			} else {// no field name,use columnX replacement
				// A column with no name gets a positional element name, e.g. the second such
				// column becomes column2.
				fieldElement = new Element("column" + String.valueOf(i + 1));
			}
			fieldElement.setText(fieldValue.toString());
			recordElement.addContent(fieldElement);
		}
		return recordElement;
	}

	/**
	 * Oracle form of the procedure call: it also binds and reads NUMERIC values as BigDecimal,
	 * turns each cursor output into a Data element of Records, and rejects other output types.
	 */
	public Element executeOracleStoredProc() throws SQLException {
		if (null == conn)
			conn = ConnectionDispenser.getConnection(database, newTransaction);

		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		List inList = procElement.getChild("InParam").getChildren("Param");
		List outList = procElement.getChild("OutParam").getChildren("Param");
		int paramCount = inList.size() + outList.size();

		StringBuffer params = new StringBuffer("");

		for (int i = 0; i < paramCount; i++) {
			params.append("?,");
		}

		if (params.length() > 0) {
			params = params.deleteCharAt(params.length() - 1);
		}

		StringBuffer procStr = new StringBuffer("{call ");
		procStr.append(storedProc.getName());
		procStr.append("(");
		procStr.append(params);
		procStr.append(")}");

		int paramType;

		ResultSet rs = null;

		try {

			cs = conn.prepareCall(procStr.toString());

			for (int i = 0; i < inList.size(); i++) {
				Element pElement = (Element) inList.get(i);
				String type = pElement.getAttributeValue("type");
				String value = pElement.getAttributeValue("value");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {

				case Types.VARCHAR:
					cs.setString(Integer.parseInt(id), value);
					break;

				case Types.INTEGER:
					cs.setLong(Integer.parseInt(id), Long.parseLong(value));
					break;

				case Types.DOUBLE:
					cs.setDouble(Integer.parseInt(id), Double
							.parseDouble(value));
					break;

				case Types.TIMESTAMP:
					cs.setTimestamp(Integer.parseInt(id), (Timestamp) SqlTypes
							.getConvertor("Timestamp").convert(value, null));
					break;

				// NUMERIC inputs are parsed into BigDecimal, so the value keeps its exact digits.
				case Types.NUMERIC:
					cs.setBigDecimal(Integer.parseInt(id),
							new BigDecimal(value));
					break;

				default:
					cs.setString(Integer.parseInt(id), value);
					break;
				}
			}

			

			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				cs.registerOutParameter(Integer.parseInt(id), paramType);
			}
			
			cs.execute();

			int id=3;
			//out param
			for (int j = 0; j < outList.size(); j++) {
				Element pElement = (Element) outList.get(j);
				id = Integer.parseInt(pElement.getAttributeValue("id"));
				String type = pElement.getAttributeValue("type");
				Element resElement = new Element("Param_" + id);

				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = 12;
				}

				switch (paramType) {
				case Types.VARCHAR:
					resElement.setText(cs.getString(id));
					break;

				case Types.INTEGER:
					resElement.setText(String.valueOf(cs.getLong(id)));
					break;

				case Types.DOUBLE:
					resElement.setText(String.valueOf(cs.getDouble(id)));
					break;

				case Types.TIMESTAMP:
					resElement.setText(String.valueOf(cs.getTimestamp(id)));
					break;
				case Types.NUMERIC:
					// Unlike the other cases, a null NUMERIC output is not turned into text here:
					// toString on it throws, and the catch below rethrows that as an SQLException.
					resElement.setText(cs.getBigDecimal(id).toString());
					break;
				// Oracle cursor type
				case -10:
					// The cursor output is read as a result set, and each row is copied with
					// putRecord.
					rs = (ResultSet) cs.getObject(id);
					Element dataElement = null;
					Element recordElement = null;
					
					if (null != rs) {
						dataElement = new Element("Data");
						recordElement = null;

						while (rs.next()) {
							recordElement = new Element("Record");
							putRecord(rs, recordElement);
							dataElement.addContent(recordElement);
						}

						procElement.getChild("Result").addContent(dataElement);
					}					
					break;

				default:
					// Any other output type ends the call; the catch below wraps this in an
					// SQLException.
					throw new Exception("oracle 过程暂时不支持该数据类型！");
				}

				// Cursor outputs are already stored as Data elements, so no Param_id element is
				// added for them.
				if(paramType!=-10)
				   procElement.getChild("Result").addContent(resElement);
			}
			
		

		} catch (SQLException e) {
			if (ConfigDocument.isDebug()) {
				e.printStackTrace();
				log.logError("oracle2 SQLException : " + e.getMessage());
				log.logError("oracle2 SQLException : " + e);
			}
			throw e;
		} catch (Exception e) {
			if (ConfigDocument.isDebug()) {
				e.printStackTrace();
				log.logError("oracle1 SQLException : " + e.getMessage());
				log.logError("oracle1 SQLException : " + e);
			}
			throw new SQLException(e.toString());
		} finally {
			// Closes the statement and the last cursor read; if beginTransaction was never called
			// on this object, the shared statement is released as well.
			DBConnection.releaseConnection(null, cs, rs);
			if (!tran)
				releaseConnection();
		}

		if (ConfigDocument.isDebug()) {
		}
		return procElement;
	}

	/**
	 * 用于将当前记录的数据存于jdom中的Record节点
	 * 
	 * @param rs
	 *            ResultSet
	 * @param recordElement
	 *            Element
	 * @throws SQLException
	 */
	protected void putRecord(ResultSet rs, Element recordElement)
			throws SQLException {
		// Column values are retrieved in forward order.
		ResultSetMetaData metaData = rs.getMetaData();
		// Reads column labels rather than names, so SQL aliases become the element names.
		int columnCount = metaData.getColumnCount();
		String fieldName = null;
		Object fieldValue = null;
		Element fieldElement = null;
		// Numbers are printed without grouping and with up to ten fraction digits, trailing zeros
		// dropped, e.g. 3.50 becomes 3.5 and 7 stays 7.
		DecimalFormat df = new DecimalFormat("#0.##########");
		df.setGroupingUsed(false);
		for (int i = 0; i < columnCount; i++) {

			fieldName = metaData.getColumnLabel(i + 1).toLowerCase();
			int columnType = metaData.getColumnType(i + 1);
			fieldValue = SqlTypes.getObject(rs, i + 1, columnType);

			if (fieldValue != null) {
				if (String.class.isAssignableFrom(fieldValue.getClass())) {
					// Strings are trimmed, so padded fixed-width values lose their trailing
					// spaces.
					fieldValue = ((String) fieldValue).trim();
				} else if (byte[].class.isAssignableFrom(fieldValue.getClass())) {
					// Binary values are not written out; the text is a key built from the thread,
					// field name, column index and the current time in milliseconds.
					StringBuffer key = new StringBuffer()
							.append(Thread.currentThread().toString()).append(
									"-").append(fieldName).append(i).append("-")
							.append(System.currentTimeMillis());
					fieldValue = key;
				} else if (InputStream.class.isAssignableFrom(fieldValue
						.getClass())) {
					try {
						InputStream in = (InputStream) fieldValue;
						int inLen = 0;

						int idx = 0;

						int bt = 0;

						int cacheLen = 8192;
						byte[] contents = new byte[cacheLen];

						// Reads byte by byte into an array that grows by 8192 each time a chunk
						// fills, with idx counting bytes in the current chunk.
						while (-1 != (bt = in.read())) {
							contents[inLen++] = (byte) bt;
							if (++idx == cacheLen) {
								byte[] tmpBt = new byte[inLen + cacheLen];
								System.arraycopy(contents, 0, tmpBt, 0, inLen);
								contents = tmpBt;
								idx = 0;
							}
						}

						// Cuts the array down to the bytes actually read, e.g. for 10000 bytes the
						// array is 16384 long and idx is 1808, so 16384 - 8192 + 1808 = 10000; the
						// stored text is then a key like the one for byte arrays.
						if (0 < idx) {
							int btLen = contents.length - cacheLen + idx;
							byte[] tmpBt = new byte[btLen];
							System.arraycopy(contents, 0, tmpBt, 0, btLen);
							contents = tmpBt;
						}

						StringBuffer key = new StringBuffer()
								.append(Thread.currentThread().toString())
								.append("-").append(fieldName).append(i).append(
										"-").append(
										System.currentTimeMillis());
						fieldValue = key;

						in.close();
					} catch (Exception e) {
						fieldValue = "";
					}
				} else if (Clob.class.isAssignableFrom(fieldValue.getClass())) {
					try {
						Clob clob = (Clob) fieldValue;
						// Keeps characters from space up to U+FFFD together with CR, LF and tab,
						// and drops all other control characters.
						fieldValue = clob.getSubString(1, (int) clob.length()).replaceAll("[^ -\ufffd\r\n\t]", "");
					} catch (Exception e) {
						fieldValue = "";
					}
				}
				else if (Double.class.isAssignableFrom(fieldValue.getClass()) 
						 || Float.class.isAssignableFrom(fieldValue.getClass()) 
						 || Integer.class.isAssignableFrom(fieldValue.getClass())
						 || BigDecimal.class.isAssignableFrom(fieldValue.getClass())
						 || Long.class.isAssignableFrom(fieldValue.getClass())) {
					try {
						fieldValue = df.format(fieldValue);
					} catch (Exception e) {
						fieldValue = "";
					}
				}
			} else {
				fieldValue = "";
			}

			if (null != fieldName && !"".equals(fieldName)) {				
				// A label of "1", as from selecting the literal 1, is not a legal XML element name
				// for JDOM, so it is renamed column1.
				if("1".equals(fieldName)) {
					fieldName = "column"+fieldName;
				} 
				fieldElement = new Element(fieldName);
			} else {
				fieldElement = new Element("column" + String.valueOf(i + 1));
			}
			fieldElement.setText(fieldValue.toString());
			recordElement.addContent(fieldElement);
		}
	}

	/**
	 * 插入一条记录
	 * 
	 */

	public long insertOneRecord(Element dataElement) throws Exception {
		// A new OROperation is made for each call and does the insert with the data element.
		OROperation orOpr = new OROperation();
		return orOpr.insertOneRecord(dataElement);
	}

	/**
	 * 更新一条记录
	 * 
	 * @return void
	 */
	public void updateOneRecord(Element dataElement) throws Exception {
		OROperation orOpr = new OROperation();
		orOpr.updateOneRecord(dataElement);
	}

	public String getSql() {
		return this.sql;
	}

	/**
	 * Call this before setBindValues, because it clears the bind values; it also drops the
	 * reference to the current statement so the next call prepares one for the new SQL.
	 */
	public void setSql(String sql) {
		this.sql = sql;
		if (null != this.bindValues)
			this.bindValues.clear();
		ps = null;
	}

	public StoredProc getStoredProc() {
		return storedProc;
	}

	/**
	 * Must be set before any of the procedure methods run, since each reads its name and parameter
	 * element.
	 */
	public void setStoredProc(StoredProc storedProc) {
		this.storedProc = storedProc;
	}

}
