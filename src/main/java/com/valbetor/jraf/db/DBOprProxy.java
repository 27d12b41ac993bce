/*
 * Static facade over one shared TableGenerator for allocating IDs: single-column sequence values,
 * refreshing a sequence's cached base, and combined-key sequences. The first two methods
 * lower-case their names, and they return -1 for null or empty arguments and for any exception,
 * logging failures at debug level. getNextSequence passes its arguments through unchanged and lets
 * SQLException reach the caller.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.id.TableGenerator;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.StringUtil;

import java.sql.SQLException;
import java.util.Map;

/**
 * DB操作代理类
 *  主要覆盖数据库和代码的交互操作
 */
public class DBOprProxy {
	
	/**
	 * One generator instance is shared by every caller of this class.
	 */
	private static TableGenerator tbGenerator = new TableGenerator();
	

	/**
	 * 获取指定表的下一个序列号，表名为空或获取失败时返回-1
	 */
	public static long getNextSequenceNumber(String tableName) {
		if (StringUtil.isNullOrEmpty(tableName)) {
			return -1;
		}

		// Lower-casing makes "USER" and "user" resolve to the same sequence.
		tableName = tableName.toLowerCase();

		try {
			// The generator's result is cast to Long; any failure, including a failed cast, is
			// caught and reported as -1.
			return ((Long) tbGenerator.generate(tableName)).longValue();
		} catch (Exception e) {
			Log.debugLog(DBOprProxy.class.getName(), "获得“" + tableName + "”表的Sequence失败！");
			return -1;
		}
	}

	/**
	 * 刷新序列的缓存基数，改为从数据库获取最大ID+1
	 * 
	 * @param tableName
	 *            表名
	 * @param sequenceField
	 *            要刷新的字段
	 * @return 刷新结果，参数为空或出错时返回-1
	 */
	public static Integer refreshSeqBlock(String tableName, String sequenceField) {
		if (StringUtil.isNullOrEmpty(tableName)
				|| StringUtil.isNullOrEmpty(sequenceField)) {
			return -1;
		}
		tableName = tableName.toLowerCase();
		sequenceField = sequenceField.toLowerCase();
		try {
			return tbGenerator.refreshSeqBlock(tableName, sequenceField);
		} catch (Exception e) {
			Log.debugLog(DBOprProxy.class.getName(), "更新表 (" + tableName + "),字段 ("
					+ sequenceField + ") 最大自增主键错误!\n"
					+ e.getLocalizedMessage());
			return -1;
		}
	}

	/**
	 * 获取下一个多字段组合主键序列号，结果包含在组合主键(CombinedPrimary)的PrimaryKey字段中
	 * 
	 * @param tableName
	 * @param oPrimarys
	 * @param scName
	 * @return CombinedPrimary
	 * @throws SQLException 
	 */
	public static TableGenerator.CombinedPrimary getNextSequence(
			String tableName, Map<String,?> oPrimarys, String scName) throws SQLException{
		// Unlike the other two methods, this one does not lower-case the table name.
		return tbGenerator.generate(tableName, oPrimarys, scName);
	}
	
}
