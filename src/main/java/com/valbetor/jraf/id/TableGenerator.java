/*
 * Issues numeric keys from the seq_block table and, for tables with compound keys, from the
 * current maximum of a column. generate(Object) treats its argument as a sequence name and
 * increments that row in its own transaction, creating the row on first use. refreshSeqBlock
 * resets a table's counter row to one past the largest value of a column. The compound-key
 * generate keeps the last number per table and key values in a static cache, reading the table
 * only on a miss. CombinedPrimary lets a caller drop that cached number.
 */
package com.valbetor.jraf.id;

import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TableGenerator implements IdentifierGenerator {
	private static Log log = new Log(TableGenerator.class.getName());

	private String query = "select idx from seq_block where name=?";
	private String insert = "insert into seq_block (idx,name) values (?,?)";
	private String update = "update seq_block set idx=? where name=?";
	private String refresh = "update seq_block set idx=(select (max(idField)+1) as idx from tableName) where name='tableName'";

	/**
	 * Returns the stored idx and saves idx + 1, so 7 returns 7 and stores 8; a name with no row is
	 * inserted with 2 and 1 is returned. The argument must be a String, and synchronized orders
	 * calls on this instance only.
	 */
	@Override
	public synchronized Serializable generate(Object object)
			throws Exception {
		Connection conn = null;
		long result = 0;
		int rows = 0;
		try {
			conn = DBConnection.getConnection();
			conn.setAutoCommit(false);

			PreparedStatement qps = conn.prepareStatement(query);
			try {
				qps.setString(1, (String)object);
				ResultSet rs = qps.executeQuery();
				if (rs.next()) {
					result = rs.getLong(1);
					rows = 1;
				}
				rs.close();
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				qps.close();
			}

			if (0 == rows) {
				PreparedStatement ips = conn.prepareStatement(insert);
				try {
					ips.setLong(1, 2L);
					ips.setString(2, (String)object);
					rows = ips.executeUpdate();
					result = 1L;
				} catch (SQLException sqle) {
					throw sqle;
				} finally {
					ips.close();
				}
			} else {
				PreparedStatement ups = conn.prepareStatement(update);
				try {
					ups.setLong(1, result + 1L);
					ups.setString(2, (String)object);
					rows = ups.executeUpdate();
				} catch (SQLException sqle) {
					throw sqle;
				} finally {
					ups.close();
				}
			}

			conn.commit();
		} catch (SQLException sqle) {
			// A SQL error rolls back and is rethrown as a plain Exception carrying the driver
			// message.
			if (null != conn)
				conn.rollback();
			log.logError(sqle);
			throw new Exception("创建SeqID异常" + sqle.getMessage());
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
		return new Long(result);
	}
	
	/**
	 * Sets the counter row named after the table to max(sequenceField) + 1 of that table by
	 * substituting both names into the refresh template. Returns the updated row count, or 0 when
	 * a SQLException is caught and rolled back without being rethrown.
	 */
	public synchronized Integer refreshSeqBlock(String tableName, String sequenceField) throws Exception{
		Connection conn = null;
		PreparedStatement qps = null;
		int refreshCount = 0;
		try {
			conn = DBConnection.getConnection();
			conn.setAutoCommit(false);
			
			String refreshSql = refresh;
			refreshSql = refreshSql.replaceAll("tableName", tableName);
			refreshSql = refreshSql.replaceAll("idField", sequenceField);
			qps = conn.prepareStatement(refreshSql);
			refreshCount = qps.executeUpdate();
			conn.commit();
		} catch (SQLException sqle) {
			if (null != conn) {
				conn.rollback();
			}
		} finally {
			if (null != qps) {
				qps.close();
			}
			if(null!=conn){
				conn.close();
			}
		}
		return refreshCount;
	}
	
	/**
	 * Shared by every instance: maps a key from getCombinedPrimaryKey to the last number handed
	 * out for it.
	 */
	private final static Map<String, Number> COMBINED_PRIMARY_CACHE = new HashMap<String, Number>();

	/**
	 * 
	 * @param tableName 某个表名称
	 * @param oPrimarys 需要自行生成ID的组合主键列及对应值
	 * @param scName 需要自动生成的列的名字
	 * @return 组合主键的ID值。实际就是（select max(scName) from tableName where x1=w1 and
	 *         x2=w2）+1.为提高效率，如果出现要求获取对应组合主键主键值的情况时，采用缓存机制。
	 *         缓存key由表名及组合主键的值组成。
	 * 
	 *         注意此缓存机制存在一定的弊端，对于本地读取的下一个值，前提是没有其他线程从上一次读取一直到现在有在数据库中新增这条记录
	 *         ，不然将会造成主键重复的错误，此时将重新从数据库中读取，然后再保存入缓存中（这点并不完美）
	 * 
	 * @throws java.sql.SQLException
	 */
	public final CombinedPrimary generate(String tableName,Map<String, ?> oPrimarys,String scName) throws SQLException {
		String oPrimaryKey = getCombinedPrimaryKey(tableName, oPrimarys);

		Number sNumber = null; // nextValue
		// The whole lookup, including any database read, runs under the cache lock, so concurrent
		// compound-key calls wait for one another.
		synchronized (COMBINED_PRIMARY_CACHE) {
			sNumber = (Number) COMBINED_PRIMARY_CACHE.get(oPrimaryKey);
		
			if (null == sNumber) { // 如果缓存中没有保存
                Connection conn = null;
                
                PreparedStatement pps = null;
                try {
                    StringBuilder sql = new StringBuilder();
                    sql.append("select max(").append(scName).append(") from ").append(
                            tableName).append(" where 1=1");
                    // The key columns are iterated again when binding, so the map must keep its
                    // iteration order and not change during the call; every value is bound in its
                    // String.valueOf form.
                    for (String columna : oPrimarys.keySet()) {
                        sql.append(" and ").append(columna).append("=?");
                    }
                    
                    
                    
                    conn = DBConnection.getConnection();
                    
                    conn.setAutoCommit(true);
                    
                    pps = conn.prepareStatement(sql.toString());
                    int paramIndex = 1;
                    for (String columna : oPrimarys.keySet()) {
                        pps.setString(paramIndex++, String.valueOf(oPrimarys.get(columna)));
                    }
                    
                    ResultSet rs = pps.executeQuery();
                    // max over no matching rows is SQL NULL, which getLong reads as 0, so the
                    // first number for a new key is 1.
                    if (rs.next()) {
                        sNumber = new Long(rs.getLong(1));
                    } else {
                        sNumber =new Long(0);
                    }
                    rs.close();
                } catch (SQLException sqle) {
                    throw sqle;
                } finally {
                    if (null != pps) {
                        pps.close();
                    }
                    if (null != conn) {
                        conn.close();
                    }
                }
			}
			// For example, table T with keys {a=1, b=X} and a stored maximum of 4 gives 5 and
			// caches T_1_X as 5; the next call returns 6 without a query.
			sNumber = (Number) new Long(sNumber.longValue() + 1L);
			COMBINED_PRIMARY_CACHE.put(oPrimaryKey, sNumber);
		}
		
		return new CombinedPrimary(this, oPrimarys, oPrimaryKey, sNumber);
	}

	/**
	 * Joins the table name and each key value with underscores in the map's iteration order; the
	 * column names are not part of the key.
	 */
	private String getCombinedPrimaryKey(String tableName,
			Map<String, ?> oPrimarys) {
		StringBuilder keys = new StringBuilder(tableName);
		for (String columna : oPrimarys.keySet()) {
			keys.append("_").append(oPrimarys.get(columna));
		}
		
		return keys.toString();
	}

	/**
	 * 移除缓存中对应的值
	 * 
	 * @param cPrimary
	 */
	protected final void removeCache(CombinedPrimary cPrimary) {
		// 1.只有在线程一直都持有synchronized的情况下，多条记录保存，是不会出现上面说的弊端的
		// 2.如果线程保存入库时处于某件原因处于阻塞，其间有线程读取了相同的下一个值，此时将会出现相关主键的问题
		// 所以在此处判断其是否真实存在于缓存中。
		synchronized (COMBINED_PRIMARY_CACHE) {
			Number cacheNum = (Number) COMBINED_PRIMARY_CACHE
					.get(cPrimary.cacheKey);
			// Removes the entry only while it still holds this object's number, so a larger number
			// issued since then stays cached; equals or a longValue compare covers different
			// Number types.
			if (cacheNum != null && (cPrimary.nextValue.equals(cacheNum)
					|| (cPrimary.nextValue.longValue() == cacheNum
							.longValue()))) {
				COMBINED_PRIMARY_CACHE.remove(cPrimary.cacheKey);
			}
		}
	}

	/**
	 * Result of a compound-key generate, holding the key values, the cache key and the issued
	 * number; removeCache makes the next generate for the same key read the maximum from the table
	 * again.
	 */
	public static class CombinedPrimary {
		private final TableGenerator myGenerator;
		public final Map<String, ?> oPrimarys;
		public final String cacheKey; // 自定义的缓存key值（为提高效率，多个线程可共同使用，尽可能的避免多次突破synchronized界限）

		public final Number nextValue;

		protected CombinedPrimary(TableGenerator myGenerator,
				Map<String, ?> oPrimarys, String cacheKey, Number nextValue) {
			this.myGenerator = myGenerator;
			this.oPrimarys = oPrimarys;
			this.cacheKey = cacheKey;
			this.nextValue = nextValue;
		}

		/**
		 * 移除缓存中对应的值
		 */
		public void removeCache() {
			this.myGenerator.removeCache(this);
		}
	}
}
