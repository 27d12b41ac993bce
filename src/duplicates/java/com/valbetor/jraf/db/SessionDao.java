/*
 * Runs SQL and stored procedures on a JrafSession's connection and returns the results as JDOM
 * elements. setSql sets a plain statement and empties the current bind list; values are bound
 * afterwards or supplied per batch row. executeQuerySql pages a scrollable result set into a Data
 * element with PageInfo, Metadata and Record children. Batches reuse one PreparedStatement across
 * addBatch calls until executeBatch closes it. A stored procedure is described by a StoredProc
 * element, and its output parameters and result sets are written back into that same element.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import sun.misc.BASE64Encoder;

public class SessionDao {
	private static Log log = new Log(SessionDao.class.getName());

	private String sql;

	private StoredProc storedProc;

	/**
	 * Shared by addBatch, bindValues and executeBatch; it is created lazily and set back to null
	 * once closed or when new SQL is set.
	 */
	private PreparedStatement ps = null;

	private JrafSession jrafSession = null;

	/**
	 * Held by reference, so setSql empties the very list last passed to setBindValues or addBatch.
	 */
	private ArrayList bindValues = new ArrayList();


	public SessionDao(JrafSession jrafSession) {
		this.jrafSession = jrafSession;
	}

	/**
	 * The first call after setSql prepares the statement. Later calls reuse it and add one more
	 * parameter set each, so every row list must match the same placeholders.
	 */
	public void addBatch(ArrayList bindVals) throws SQLException {
		if (null == ps)
			ps = jrafSession.getConnection().prepareStatement(sql);

		bindValues(bindVals);
		ps.addBatch();
	}

	/**
	 * Parameters are numbered from 1 in list order. A null value is bound as VARCHAR because it
	 * has no class; any other value uses the SQL type SqlTypes maps its class to. The list then
	 * becomes the current bind list.
	 */
	private void bindValues(ArrayList bindVals) throws SQLException {
		if (null != bindVals) {

			for (int i = 0; i < bindVals.size(); i++) {
				Object val = bindVals.get(i);
				int sqlType = Types.VARCHAR;
				if (null != val)
					sqlType = SqlTypes.getSQLType(val.getClass());
				SqlTypes.setObject(ps, i + 1, val, sqlType);
			}
		}
		setBindValues(bindVals);
	}

	public void setBindValues(ArrayList bindVals) {
		this.bindValues = bindVals;
	}

	public ArrayList getBindValues() {
		return this.bindValues;
	}

	/**
	 * Returns one update count per batched row. The statement is closed and cleared whether or not
	 * the batch succeeds, so the next addBatch starts a new batch.
	 */
	public int[] executeBatch() throws SQLException {
		try {
			return ps.executeBatch();
		} catch (SQLException e) {			
			throw e;
		} finally {
			if (null != ps) {
				try {
					ps.close();
					ps = null;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The result set is scroll-insensitive so that last() can count rows and absolute() can jump
	 * to a page. A non-positive pageSize returns every row as a single page. SQL errors are
	 * wrapped in BimisException, and both the result set and the statement are closed.
	 */
	public Element executeQuerySql(int pageSize, int pageNo) throws BimisException {
		if (BimisConf.isDebug())
			System.out.println("SQL : " + sql);
		ResultSet rs = null;
		try {
			Element dataElement = new Element("Data");
			Element pageElement = new Element("PageInfo");
			dataElement.addContent(pageElement);
			pageElement.addContent(new Element("RecordCount"));
			pageElement.addContent(new Element("PageCount"));
			pageElement.addContent(new Element("PageSize"));
			pageElement.addContent(new Element("PageNo"));

			// 如果是调试模式，把执行的sql语句信息打包到返回结果中
			if (BimisConf.isDebug()) {
				Element sqlElement = new Element("SQL");
				sqlElement.setText(this.sql);
				pageElement.addContent(sqlElement);
			}

			Element recordElement = null;

			ps = jrafSession.getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			bindValues(bindValues);
			rs = ps.executeQuery();

			dataElement.addContent(getMetaData(rs));

			if (pageNo < 1)
				pageNo = 1;

			int recordCount = 0;
			int pageCount = 0;

			// last() returns false on an empty result, leaving the count at 0.
			if (rs.last())
				recordCount = rs.getRow();
			if (pageSize > 0)
				pageCount = (recordCount + pageSize - 1) / pageSize;
			else
				pageCount = 1;
			// For example, 25 rows at size 10 give 3 pages, and pageNo 5 becomes 3.
			if (pageNo > pageCount)
				pageNo = pageCount;

			// 填充XML元素的数值部分
			pageElement.getChild("RecordCount").setText(String.valueOf(recordCount));
			pageElement.getChild("PageCount").setText(String.valueOf(pageCount));
			pageElement.getChild("PageSize").setText(String.valueOf(pageSize));
			pageElement.getChild("PageNo").setText(String.valueOf(pageNo));

			// 没有记录不必再往下做
			if (recordCount == 0)
				return dataElement;

			if (pageSize > 0) {
				// Rows are numbered from 1, so page 3 at size 10 reads rows 21 to 30. absolute()
				// returns false past the end, so the last page may hold fewer records.
				for (int i = pageSize * (pageNo - 1) + 1; i <= pageSize * (pageNo - 1) + pageSize; i++) {
					if (rs.absolute(i)) {
						recordElement = new Element("Record");
						putRecord(rs, recordElement);
						dataElement.addContent(recordElement);
					}
				}
			} else {
				// The row count is non-zero here, so first() lands on a row before the do-while
				// reads it.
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
				} catch (Exception e) {
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
				}
				ps = null;
			}
		}
	}

	/**
	 * Describes each column as a Field with its lower-cased name, database type name, Java class
	 * name, precision as width and scale as decimal.
	 */
	private Element getMetaData(ResultSet rs) throws SQLException {
		Element metaDataXml = new Element("Metadata");
		Element fields = new Element("Fields");
		metaDataXml.addContent(fields);
		ResultSetMetaData metaData = rs.getMetaData();

		int columnCount = metaData.getColumnCount();
		Element fieldElement = null;
		for (int i = 0; i < columnCount; i++) {
			fieldElement = new Element("Field");
			String fieldName = metaData.getColumnName(i + 1).toLowerCase();
			String fieldType = metaData.getColumnTypeName(i + 1);
			String fieldClassType = metaData.getColumnClassName(i + 1);
			int decimals = metaData.getScale(i + 1);
			int width = metaData.getPrecision(i + 1);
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
	 * Writes one child per column, named by the lower-cased column name, or columnN when the name
	 * is empty. Strings stay as they are, byte arrays and streams become Base64, CLOBs become
	 * their full text, and anything else uses toString. Null values and failed stream or CLOB
	 * reads become empty text.
	 */
	private void putRecord(ResultSet rs, Element recordElement) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		String fieldName = null;
		Object fieldValue = null;

		Element fieldElement = null;

		for (int i = 0; i < columnCount; i++) {
			fieldName = metaData.getColumnName(i + 1).toLowerCase();
			int columnType = metaData.getColumnType(i+1);
			fieldValue = SqlTypes.getObject(rs, i + 1, columnType);
			if(fieldValue!=null)
			{ 
				if(String.class.isAssignableFrom(fieldValue.getClass()))
				{
					//字符串无需转换
				}
				else if(byte[].class.isAssignableFrom(fieldValue.getClass()))
				{
					//如果是byte[]对象
					BASE64Encoder base64en = new BASE64Encoder();
					fieldValue = base64en.encode((byte[])(byte[])fieldValue);
				}
				else if(java.io.InputStream.class.isAssignableFrom(fieldValue.getClass()))
				{
					//如果是IO流对象,将流基于Base64编码发送传回来
					try
					{
						//转换成二进制
						java.io.InputStream in = (java.io.InputStream)fieldValue; 
						java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1)
							bos.write(buf, 0, n);
						byte[] contents = bos.toByteArray();
					   
						//二进制转Base64
						BASE64Encoder base64en = new BASE64Encoder();  
						fieldValue=base64en.encode(contents);
						in.close();
					}
					catch(Exception e)
					{
						fieldValue="";
					}
				}
				else if(java.sql.Clob.class.isAssignableFrom(fieldValue.getClass()))
				{
					//如果是大文本对象
					try
					{
						//转换成二进制
						java.sql.Clob clob = (java.sql.Clob) fieldValue;
						java.io.Reader in = clob.getCharacterStream();
						java.io.CharArrayWriter cw = new java.io.CharArrayWriter();
						char[] cbuf = new char[4096];
						int n;
						while ((n = in.read(cbuf)) != -1)
							cw.write(cbuf, 0, n);
						char[] contents = cw.toCharArray();
						//二进制转字符串
						fieldValue=new String(contents);					  
						in.close();
					}
					catch(Exception e)
					{
						fieldValue="";
					}
				}
			}
			else
			{
				// 空字符串
				fieldValue ="";
			}

			if (null != fieldName && !"".equals(fieldName))
				fieldElement = new Element(fieldName);
			else
				fieldElement = new Element("column" + String.valueOf(i + 1));
			fieldElement.setText(fieldValue.toString());
			recordElement.addContent(fieldElement);
		}
	}

	/**
	 * In debug mode the procedure description is printed as gb2312-encoded XML before the call.
	 */
	public Element executeStoredProc() throws BimisException {
		if (BimisConf.isDebug())
			System.out.println(JDomUtil.toXML(storedProc.getSelfElement(), "gb2312", true));

		return executeSqlServerStoredProc();

	}

	/**
	 * Calls {call name(?,...)} with one placeholder per in and out Param, so two inputs and one
	 * output give {call P(?,?,?)}. Each Param's id attribute is its 1-based position, and its type
	 * attribute is a java.sql.Types code, defaulting to VARCHAR when absent or empty. Any failure,
	 * including a non-numeric id or value, is wrapped in BimisException.
	 */
	private Element executeSqlServerStoredProc() throws BimisException {
		CallableStatement cs = null;
		Element procElement = storedProc.getSelfElement();
		try {
			List inList = procElement.getChild("InParam").getChildren("Param");
			List outList = procElement.getChild("OutParam").getChildren("Param");
			int paramCount = inList.size() + outList.size();
			StringBuffer params = new StringBuffer("");
			for (int i = 0; i < paramCount; i++)
				params.append("?,");

			if (params.length() > 0)
				params = params.deleteCharAt(params.length() - 1);

			StringBuffer procStr = new StringBuffer("{call ");
			procStr.append(storedProc.getName());
			procStr.append("(");
			procStr.append(params);
			procStr.append(")}");

			ResultSet rs = null;
			cs = jrafSession.getConnection().prepareCall(procStr.toString());

			// 输入参数
			for (int i = 0; i < inList.size(); i++) {
				Element pElement = (Element) inList.get(i);
				String type = pElement.getAttributeValue("type");
				String value = pElement.getAttributeValue("value");
				String id = pElement.getAttributeValue("id");

				int paramType;
				if (null != type && !"".equals(type))
					paramType = Integer.parseInt(type);
				else
					paramType = java.sql.Types.VARCHAR;

				// INTEGER is bound as long and TIMESTAMP is parsed by the Timestamp convertor; any
				// other code is bound as a string.
				switch (paramType) {
					case java.sql.Types.INTEGER:
						cs.setLong(Integer.parseInt(id), Long.parseLong(value));
						break;
					case java.sql.Types.VARCHAR:
						cs.setString(Integer.parseInt(id), value);
						break;
					case java.sql.Types.DOUBLE:
						cs.setDouble(Integer.parseInt(id), Double.parseDouble(value));
						break;
					case Types.TIMESTAMP:
						cs.setTimestamp(Integer.parseInt(id), (Timestamp) SqlTypes.getConvertor("Timestamp").convert(value, null));
						break;
					default:
						cs.setString(Integer.parseInt(id), value);
						break;
				}
			}

			// 注册输出参数
			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");

				int paramType;
				if (null != type && !"".equals(type))
					paramType = Integer.parseInt(type);
				else
					// 默认是字符串
					paramType = java.sql.Types.VARCHAR;

				cs.registerOutParameter(Integer.parseInt(id), paramType);
			}

			cs.execute();

			// 获取返回参数的值
			for (int i = 0; i < outList.size(); i++) {
				Element pElement = (Element) outList.get(i);
				String type = pElement.getAttributeValue("type");
				String id = pElement.getAttributeValue("id");

				// Each output value becomes a Param_<id> element under the Result child, which the
				// procedure element must already contain.
				Element resElement = new Element("Param_" + id);

				int paramType;
				if (null != type && !"".equals(type))
					paramType = Integer.parseInt(type);
				else
					// 默认是字符串
					paramType = java.sql.Types.VARCHAR;

				switch (paramType) {
					case java.sql.Types.INTEGER:
						resElement.setText(String.valueOf(cs.getLong(Integer.parseInt(id))));
						break;
					case java.sql.Types.VARCHAR:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
					case java.sql.Types.DOUBLE:
						resElement.setText(String.valueOf(cs.getDouble(Integer.parseInt(id))));
						break;
					case Types.TIMESTAMP:
						resElement.setText(String.valueOf(cs.getTimestamp(Integer.parseInt(id))));
						break;
					default:
						resElement.setText(cs.getString(Integer.parseInt(id)));
						break;
				}

				procElement.getChild("Result").addContent(resElement);
			}

			// 获取返回的结果集
			int updateCount = -1;
			// Walks every result the call produced. Update counts are skipped and each result set
			// becomes a Data element of Records. The loop ends when the driver reports neither,
			// meaning update count -1 and no result set.
			do {
				updateCount = cs.getUpdateCount();
				if (updateCount != -1)
					cs.getMoreResults();
				else {
					rs = cs.getResultSet();
					if (null != rs) {
						Element dataElement = new Element("Data");
						Element recordElement = null;

						while (rs.next()) {
                            recordElement=new Element("Record");
							putRecord(rs, recordElement);

							dataElement.addContent(recordElement);
						}

						procElement.getChild("Result").addContent(dataElement);
						cs.getMoreResults();
					}
				}

			} while (updateCount != -1 || rs != null);
			// The returned element is the StoredProc's own element, so running the same procedure
			// again appends a second set of results to it.
			return procElement;
		} catch (Exception e) {			
			throw new BimisException("执行存储过程出错！", e);
		} finally {
			if (null != cs) {
				try {
					cs.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Delegates to OROperation, which works through its own PlatformDao; this session's connection
	 * is not passed on.
	 */
	public long insertOneRecord(Element dataElement) throws Exception {
		OROperation orOpr = new OROperation();
		return orOpr.insertOneRecord(dataElement);
	}

	public void updateOneRecord(Element dataElement) throws Exception {
		OROperation orOpr = new OROperation();
		orOpr.updateOneRecord(dataElement);
	}

	/**
	 * The old statement is dropped without being closed and the current bind list is emptied, so
	 * bind values must be set after this call.
	 */
	public void setSql(String sql) {
		this.sql = sql;
		if (null != this.bindValues)// 每次需要清空绑定变量值
			this.bindValues.clear();
		ps = null;
	}

	public StoredProc getStoredProc() {
		return storedProc;
	}

	public void setStoredProc(StoredProc storedProc) {
		this.storedProc = storedProc;
	}
}
