/*
 * Inserts or updates one table row described by a JDOM element. Its "sysName" and "name"
 * attributes pick a table definition from ConfigDocument, and its child elements carry the column
 * values by name. Each public method builds a parameterized SQL string with a matching bind list
 * and runs it as a transactional statement on a fresh PlatformDao. The connection is released in a
 * finally block, and any failure is printed and rethrown.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.util.ConfigDocument;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class OROperation {

	/**
	 * Returns the sequence value used as the key, or -1 when the table definition has no "pk"
	 * attribute and no sequence number is drawn.
	 */
	public long insertOneRecord(Element dataElement) throws Exception {
		long seq = -1;

		PlatformDao platformDao = new PlatformDao();

		String tableName = dataElement.getAttributeValue("name");

		String sysName = dataElement.getAttributeValue("sysName");

		Element tableElement = ConfigDocument.getTableElement(sysName, tableName);
		String pkName = tableElement.getAttributeValue("pk");

		try {
			// 获得主键值
			if (null != pkName) {
				seq = DBOprProxy.getNextSequenceNumber(tableName);
			}
			ArrayList bindVals = new ArrayList();

			// 构造插入语句
			String sql = buildInsertOneRecordSql(dataElement, tableElement, seq, bindVals);
			platformDao.setSql(sql);
			platformDao.setBindValues(bindVals);

			// 执行数据库插入操作
			platformDao.executeTransactionSql();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			platformDao.releaseConnection();
		}

		return seq;
	}

	/**
	 * The sequence key comes first when seq is not -1, then every column child of the table
	 * definition in order. Each is bound after conversion by its type, and a column missing from
	 * dataElement is converted from null. For example, pk ID plus column NAME give "insert
	 * T(ID,NAME) values(?,?)" with binds [seq, name]. At least one column is required, since the
	 * trailing comma is always cut.
	 */
	private String buildInsertOneRecordSql(Element dataElement, Element tableElement, long seq, ArrayList bindVals) {
		String tableName = dataElement.getAttributeValue("name");
		String pkName = "";
		StringBuffer fields = new StringBuffer();
		StringBuffer values = new StringBuffer();
		// 主键值不为空的情况
		if (seq != -1) {
			pkName = tableElement.getAttributeValue("pk");
			fields.append(pkName).append(",");
			values = new StringBuffer("?,");
			bindVals.add(new Long(seq));
		}

		List list = tableElement.getChildren();
		for (int i = 0; i < list.size(); i++) {
			Element element = (Element) list.get(i);

			String type = element.getAttribute("type").getValue();
			String fieldName = element.getAttribute("name").getValue();
			String fieldValue = dataElement.getChildTextTrim(fieldName);

			fields.append(fieldName).append(",");
			// 目前一律采用绑定变量
			values.append("?,");
			bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
		}
		// 去掉最后的","
		fields = fields.deleteCharAt(fields.length() - 1);
		values = values.deleteCharAt(values.length() - 1);

		StringBuffer sql = new StringBuffer("insert ");
		sql.append(tableName).append("(").append(fields).append(")").append(" values(").append(values).append(")");
		return sql.toString();
	}

	public void updateOneRecord(Element dataElement) throws Exception {
		PlatformDao platformDao = new PlatformDao();

		ArrayList bindVals = new ArrayList();
		// 构造更新语句
		String sql = buildUpdateOneRecordSql(dataElement, bindVals);

		try {
			platformDao.setSql(sql);
			platformDao.setBindValues(bindVals);

			// 执行数据库更新操作
			platformDao.executeTransactionSql();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			platformDao.releaseConnection();
		}
	}

	/**
	 * SET lists only non-key columns present in dataElement, and columns marked pk="true" form the
	 * WHERE clause. Bind values are added SET first, then WHERE, matching the order of the
	 * placeholders.
	 */
	private String buildUpdateOneRecordSql(Element dataElement, ArrayList bindVals) {
		String sysName = dataElement.getAttributeValue("sysName");
		String tableName = dataElement.getAttributeValue("name");

		Element tableElement = ConfigDocument.getTableElement(sysName, tableName);

		StringBuffer values = new StringBuffer();
		StringBuffer conditions = new StringBuffer();

		List list = tableElement.getChildren();
		ArrayList pkList = new ArrayList();
		String[] pkInfo = new String[3];
		String type = new String();
		String fieldName = new String();
		String fieldValue = new String();
		for (int i = 0; i < list.size(); i++) {
			Element element = (Element) list.get(i);

			type = element.getAttribute("type").getValue();
			fieldName = element.getAttribute("name").getValue();
			fieldValue = dataElement.getChildTextTrim(fieldName);

			if ("true".equals(element.getAttributeValue("pk"))) {
				pkInfo = new String[3];
				pkInfo[0] = fieldName;
				pkInfo[1] = type;
				pkInfo[2] = fieldValue;
				pkList.add(pkInfo);
			} else {
				if (null != fieldValue) // 如果字段的值为空，跳过不处理
				{
					values.append(fieldName).append("=?,");
					bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
				}
			}
		}

		// 表定义了序列主键时，仅以该字段作为更新条件
		String seqName = tableElement.getAttributeValue("pk");
		// When the table defines a sequence key, any pk="true" columns are dropped and that key
		// alone, converted as long, becomes the condition.
		if (null != seqName) {
			pkList.clear();
			pkInfo[0] = seqName;
			pkInfo[1] = "long";
			pkInfo[2] = dataElement.getChildTextTrim(seqName);
			pkList.add(pkInfo);
		}

		for (int i = 0; i < pkList.size(); i++) {
			pkInfo = (String[]) (String[]) pkList.get(i);

			fieldName = pkInfo[0];
			type = pkInfo[1];
			fieldValue = pkInfo[2];

			conditions.append(fieldName).append("=? and ");
			bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
		}

		// This cuts the last comma and the trailing "and ", giving for example "NAME=?,AGE=? where
		// ID=? ". A table with nothing to set or no key condition makes these deletes throw.
		values = values.deleteCharAt(values.length() - 1);
		conditions.delete(conditions.length() - 4, conditions.length());

		StringBuffer sql = new StringBuffer("update ").append(tableName).append(" set ").append(values).append(" where ").append(conditions);
		return sql.toString();
	}
}
