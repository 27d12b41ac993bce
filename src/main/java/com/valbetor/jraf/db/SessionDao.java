/*
 * Runs SQL and stored procedures on a JrafSession's connection and returns the results as JDOM
 * elements. An instance holds the current SQL text, its bind values, a prepared statement and a
 * stored-procedure description. setSql resets the binds and the statement. addBatch and
 * executeBatch run one statement over several bind lists. executeQuerySql returns a paged "Data"
 * element with page info, column metadata and records, and executeStoredProc writes output
 * parameters and result sets into the procedure's own element. Single-record inserts and updates
 * are passed on to OROperation.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Clob;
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
 * 用会话的方式访问数据库。及在会话中能实现数据库的各种操作。
 */

public class SessionDao {
	private static Log log = new Log(SessionDao.class.getName());

	private String sql;

	private StoredProc storedProc;

	/**
	 * Shared by addBatch, executeBatch and executeQuerySql. It is null whenever no statement is
	 * open, and addBatch uses that to decide when to prepare a new one.
	 */
	private PreparedStatement ps = null;

	private JrafSession jrafSession = null;

	/**
	 * Holds the caller's list itself, not a copy, once setBindValues or bindValues stores it.
	 */
	private ArrayList bindValues = new ArrayList();

	/**
	 * 构造函数
	 * @param jrafSession
	 */
	public SessionDao(JrafSession jrafSession) {
		this.jrafSession = jrafSession;
	}

	/**
	 * @param bindVals
	 * @throws SQLException
	 */
	public void addBatch(ArrayList bindVals) throws SQLException {
		// The statement is prepared once from the current sql and reused for later batch entries
		// until executeBatch closes it or setSql resets it.
		if (null == ps) {
			ps = jrafSession.getConnection().prepareStatement(sql);
		}

		bindValues(bindVals);
		ps.addBatch();
	}

	/**
	 * 设置SQL 中的绑定变量的值
	 * @param bindVals
	 * @throws SQLException
	 */
	private void bindValues(ArrayList bindVals) throws SQLException {
		if (null != bindVals) {
			for (int i = 0; i < bindVals.size(); i++) {
				Object val = bindVals.get(i);
				// A null value has no class to map, so it is bound as VARCHAR. Parameter indexes
				// are 1-based, so list item 0 fills the first placeholder.
				int sqlType = Types.VARCHAR;
				if (null != val) {
					sqlType = SqlTypes.getSQLType(val.getClass());
				}
				SqlTypes.setObject(ps, i + 1, val, sqlType);
			}
		}
		// Stores the list just bound, so getBindValues reports the values from the last bind.
		setBindValues(bindVals);
	}

	/**
	 * @param bindVals
	 */
	public void setBindValues(ArrayList bindVals) {
		this.bindValues = bindVals;
	}

	/**
	 * 获取绑定的变量值
	 * @return
	 */
	public ArrayList getBindValues() {
		return bindValues;
	}

	/**
	 * @return
	 * @throws SQLException
	 */
	public int[] executeBatch() throws SQLException {
		try {
			return ps.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			// Closing and clearing ps makes the next addBatch prepare a fresh statement; errors
			// from close are ignored.
			if (null != ps) {
				try {
					ps.close();
					ps = null;
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 执行查询SQL，并生成XML数据
	 * @param pageSize 页记录数
	 * @param pageNo 查询页号
	 * @return
	 */
	public Element executeQuerySql(int pageSize, int pageNo)
			throws BimisException {
		if (BimisConf.isDebug())
			log.logDebug("SQL : " + sql);
		ResultSet rs = null;
		try {
			Element dataElement = new Element("Data");
			Element pageElement = new Element("PageInfo");
			dataElement.addContent(pageElement);
			pageElement.addContent(new Element("RecordCount"));
			pageElement.addContent(new Element("PageCount"));
			pageElement.addContent(new Element("PageSize"));
			pageElement.addContent(new Element("PageNo"));
			// In debug mode the SQL text is also placed inside PageInfo.
			if (BimisConf.isDebug()) {
				Element sqlElement = new Element("SQL");
				sqlElement.setText(sql);
				pageElement.addContent(sqlElement);
			}
			Element recordElement = null;
			// A scroll-insensitive cursor is needed because the code below moves with last,
			// absolute and first.
			ps = jrafSession.getConnection().prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			bindValues(bindValues);
			rs = ps.executeQuery();

			// 获取表结构信息
			dataElement.addContent(getMetaData(rs));

			if (pageNo < 1) {
				pageNo = 1;
			}
			int recordCount = 0;
			int pageCount = 0;

			// last moves to the final row, whose row number is the record count. On an empty
			// result it returns false and the count stays 0.
			if (rs.last()) {
				recordCount = rs.getRow();
			}
			if (pageSize > 0) {
				pageCount = (recordCount + pageSize - 1) / pageSize;
			} else {
				pageCount = 1;
			}
			// With 23 rows and pageSize 10 there are 3 pages, so a request for page 5 is reported
			// as page 3. With no rows and pageSize 10, pageCount is 0 and pageNo becomes 0.
			if (pageNo > pageCount) {
				pageNo = pageCount;
			}
			pageElement.getChild("RecordCount").setText(
					String.valueOf(recordCount));
			pageElement.getChild("PageCount").setText(
					String.valueOf(pageCount));
			pageElement.getChild("PageSize").setText(String.valueOf(pageSize));
			pageElement.getChild("PageNo").setText(String.valueOf(pageNo));

			// Returning here keeps the unpaged branch from reading a row through first and
			// do-while when none exists.
			if (recordCount == 0) {
				return dataElement;
			}

			// 设置结果集
			if (pageSize > 0) {
				// Page 3 of size 10 reads rows 21 to 30. absolute returns false past the last row,
				// so a short final page just yields fewer records.
				for (int i = pageSize * (pageNo - 1) + 1; i <= pageSize * (pageNo - 1) + pageSize; i++) {
					if (rs.absolute(i)) {
						recordElement = new Element("Record");
						putRecord(rs, recordElement);
						dataElement.addContent(recordElement);
					}
				}
			} else {
				// A pageSize of zero or less returns every row.
				rs.first();
				do {
					recordElement = new Element("Record");
					putRecord(rs, recordElement);
					dataElement.addContent(recordElement);
				} while (rs.next());
			}
			return dataElement;
		} catch (SQLException e) {
			throw new BimisException("执行数据库查询出错!", e);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
			if (null != ps) {
				try {
					ps.close();
					ps = null;
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 生成结果集表结构的元素
	 * @param rs
	 * @return
	 */
	private Element getMetaData(ResultSet rs) throws SQLException {

		Element metaDataXml = new Element("Metadata");
		Element fields = new Element("Fields");
		metaDataXml.addContent(fields);
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		String fieldName;
		String fieldType;
		String fieldClassType;
		int width;
		int decimals;
		Element fieldElement = null;
		for (int i = 0; i < columnCount; i++) {
			fieldElement = new Element("Field");
			// Column names are lowercased, and precision and scale are reported as width and
			// decimal.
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
	 * 转换一条记录
	 * @param rs
	 * @param recordElement
	 * @throws SQLException
	 */
	private void putRecord(ResultSet rs, Element recordElement)
			throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		String fieldName = null;
		Object fieldValue = null;
		int columnType;
		Element fieldElement = null;
		for (int i = 0; i < columnCount; i++) {
			fieldName = metaData.getColumnName(i + 1).toLowerCase();
			columnType = metaData.getColumnType(i + 1);
			// Values are read through SqlTypes using the column's JDBC type code.
			fieldValue = SqlTypes.getObject(rs, i + 1, columnType);
			// 处理数据类型，二进制数据转换成BASE64编码，CLOB转换成字符串
			// 要判断空
			if (fieldValue != null) {
				// Strings pass through unchanged. Byte arrays and streams become Base64 text and
				// Clobs become their full text, with a read failure giving an empty string; other
				// objects use toString below.
				if (!String.class.isAssignableFrom(fieldValue.getClass())) {
					if (byte[].class.isAssignableFrom(fieldValue.getClass())) {
						fieldValue = new String(Base64.encodeBase64((byte[]) fieldValue));
					} else if (InputStream.class.isAssignableFrom(fieldValue
							.getClass())) {
						try {
							InputStream in = (InputStream) fieldValue;
							byte[] contents = IOUtils.toByteArray(in);
							fieldValue = new String(Base64.encodeBase64(contents));
							in.close();
						} catch (Exception e) {
							fieldValue = "";
						}
					} else if (Clob.class.isAssignableFrom(fieldValue.getClass())) {
						try {
							Clob clob = (Clob) fieldValue;
							fieldValue = clob.getSubString(1, (int) clob.length());
						} catch (Exception e) {
							fieldValue = "";
						}
					}
				}
			} else {
				fieldValue = "";
			}
			// 如果列名为空，要判断
			if (null != fieldName && !"".equals(fieldName)) {
				// When the lowercased name is empty, the else branch names the element by
				// position, so an unnamed second column becomes "column2".
				fieldElement = new Element(fieldName);
			} else {
				// 设置成列序号
				fieldElement = new Element("column" + String.valueOf(i + 1));
			}
			fieldElement.setText(fieldValue.toString());
			recordElement.addContent(fieldElement);
		}
	}

	/**
	 * 执行存储过程，返回带有执行结果的存储过程元素
	 * 
	 * @throws BimisException
	 */
	public Element executeStoredProc() throws BimisException {
		if (BimisConf.isDebug()) {
			log.logDebug(JDomUtil.toXML(storedProc.getSelfElement(), "gb2312",
					true));
		}
		return executeSqlServerStoredProc();
	}

	/**
	 * 以 {call 名称(?,...)} 方式调用存储过程，结果放入 Result 元素
	 * @throws BimisException
	 */
	private Element executeSqlServerStoredProc() throws BimisException {
		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		try {
			// 获取入参数据
			List inList = procElement.getChild("InParam").getChildren("Param");
			// 获取输出参数定义
			List outList = procElement.getChild("OutParam").getChildren(
					"Param");
			// Each Param under InParam and OutParam carries an id, which is its 1-based
			// placeholder position, and an optional type, a java.sql.Types code that defaults to
			// VARCHAR.
			int paramCount = inList.size() + outList.size();

			// ---生成参数占位符
			StringBuffer params = new StringBuffer("");
			// Two inputs and one output give "{call name(?,?,?)}"; with no parameters the list
			// stays empty and yields "{call name()}".
			for (int i = 0; i < paramCount; i++) {
				params.append("?,");
			}
			if (params.length() > 0)
				params = params.deleteCharAt(params.length() - 1);

			StringBuffer procStr = new StringBuffer("{call ");
			procStr.append(storedProc.getName());
			procStr.append("(");
			procStr.append(params);
			procStr.append(")}");

			Element pElement;
			ResultSet rs = null;

			cs = jrafSession.getConnection().prepareCall(procStr.toString());
			// ---设置绑定变量的值
			for (int i = 0; i < inList.size(); i++) {
				pElement = (Element) inList.get(i);
				String type = pElement.getAttributeValue("type");
				String value = pElement.getAttributeValue("value");
				String id = pElement.getAttributeValue("id");
				int paramType;
				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = Types.VARCHAR;
				}

				// Input values are converted from their value attribute by type; any type other
				// than the four listed is bound as a string.
				switch (paramType) {
				case Types.VARCHAR:
					cs.setString(Integer.parseInt(id), value);
					break;
				case Types.DOUBLE:
					cs.setDouble(Integer.parseInt(id), Double
							.parseDouble(value));
					break;
				case Types.INTEGER:
					cs.setLong(Integer.parseInt(id), Long.parseLong(value));
					break;
				case Types.TIMESTAMP:
					cs.setTimestamp(
							Integer.parseInt(id),
							(Timestamp) SqlTypes.getConvertor("Timestamp")
									.convert(value, null));
					break;
				default:
					cs.setString(Integer.parseInt(id), value);
				}
			}

			for (int i = 0; i < outList.size(); i++) {
				pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");
				int paramType;
				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = Types.VARCHAR;
				}
				cs.registerOutParameter(Integer.parseInt(id), paramType);
			}

			cs.execute();

			// --- 获取存储过程返回结果
			// 先获取out 参数
			for (int i = 0; i < outList.size(); i++) {
				pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");
				// Output values are read back by id and added to the Result child as elements
				// named "Param_" plus the id.
				Element resElement = new Element("Param_" + id);
				int paramType;
				if (null != type && !"".equals(type)) {
					paramType = Integer.parseInt(type);
				} else {
					paramType = Types.VARCHAR;
				}

				switch (paramType) {
				case Types.VARCHAR:
					resElement.setText(cs.getString(Integer.parseInt(id)));
					break;
				case Types.DOUBLE:
					resElement.setText(String.valueOf(cs.getDouble(Integer
							.parseInt(id))));
					break;
				case Types.INTEGER:
					resElement.setText(String.valueOf(cs.getLong(Integer
							.parseInt(id))));
					break;
				case Types.TIMESTAMP:
					resElement.setText(String.valueOf(cs.getTimestamp(Integer
							.parseInt(id))));
					break;
				default:
					resElement.setText(cs.getString(Integer.parseInt(id)));
				}
				procElement.getChild("Result").addContent(resElement);
			}

			// 获取结果集
			Element dataElement;
			Element recordElement = null;
			int updateCount = -1;
			// Each pass looks at the current result. An update count is skipped with
			// getMoreResults, and a result set becomes a Data element of Records. The loop ends
			// when there is neither.
			do {
				updateCount = cs.getUpdateCount();
				if (updateCount != -1)
					cs.getMoreResults();
				else {
					rs = cs.getResultSet();
					if (null != rs) {
						dataElement = new Element("Data");
						while (rs.next()) {
							recordElement = new Element("Record");
							putRecord(rs, recordElement);
							dataElement.addContent(recordElement);
						}
						procElement.getChild("Result").addContent(dataElement);
						cs.getMoreResults();
					}
				}
			} while (updateCount != -1 || rs != null);
			return procElement;
		} catch (Exception e) {
			// Any failure, including a non-numeric id or type attribute, is wrapped in a
			// BimisException.
			throw new BimisException("执行存储过程出错！", e);
		} finally {
			if (null != cs) {
				try {
					cs.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 通用的插入Element所描述的记录
	 * @param dataElement
	 * @return
	 * @throws Exception
	 */
	public long insertOneRecord(Element dataElement) throws Exception {
		// Delegates to OROperation, which creates its own PlatformDao instead of using
		// jrafSession.
		OROperation orOpr = new OROperation();
		return orOpr.insertOneRecord(dataElement);
	}

	/**
	 * @param dataElement
	 * @throws Exception
	 */
	public void updateOneRecord(Element dataElement) throws Exception {
		OROperation orOpr = new OROperation();
		orOpr.updateOneRecord(dataElement);
	}

	/**
	 * @param sql 设置查询sql
	 */
	public void setSql(String sql) {
		this.sql = sql;
		// The list is cleared in place, so a list the caller passed to setBindValues or addBatch
		// is emptied too.
		if (null != bindValues)
			bindValues.clear();
		// Dropping ps makes the next addBatch prepare the new SQL.
		ps = null;
	}

	/**
	 * @return 返回需要执行的存储过程
	 */
	public StoredProc getStoredProc() {
		return storedProc;
	}

	/**
	 * @param storedProc 设置执行的存储过程
	 */
	public void setStoredProc(StoredProc storedProc) {
		this.storedProc = storedProc;
	}
}
