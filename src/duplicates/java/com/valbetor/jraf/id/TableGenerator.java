/*
 * Hands out sequential long IDs from seq_block rows keyed by the name passed to generate, which
 * must be a String. Each call opens its own DBConnection connection and runs one transaction: it
 * reads idx, then either inserts a new row or writes idx+1, and commits. SQL errors are rolled
 * back, logged and rethrown as a plain Exception that carries the driver message.
 */
package com.valbetor.jraf.id;

import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <h1>表生成的Identifier</h1>
 * <p>
 * 该生成器使用框架库中的表
 * seq_block(idx number(20),name varchar(100))<br> 
 * 在创建Identifier时给一个name，则会在表中取name为该name的记录，从中取出idx值，并将它加1赋给该表。不存在则添加一个记录<br>
 * </p>
 * 
 */
public class TableGenerator implements IdentifierGenerator {

	private static Log log = new Log(TableGenerator.class.getName());

	private String query = "select idx from seq_block where name=?";

	private String insert = "insert into seq_block (idx,name) values (?,?)";

	private String update = "update seq_block set idx=? where name=?";

	/**
	 * 生成
	 * 
	 * @param object
	 *            作为生成用名称的字符串
	 * 
	 * @return id
	 * 
	 * @throws Exception
	 *             异常
	 */
	public synchronized Serializable generate(Object object) throws Exception {
		Connection conn = null;
		long result = 0;
		int rows = 0;
		try {

			conn = DBConnection.getConnection();
			conn.setAutoCommit(false);

			PreparedStatement qps = conn.prepareStatement(query);
			try {

				qps.setString(1,(String) object);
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

			// A new name is inserted with idx 2 and returns 1, so the next call reads 2. An
			// existing name returns its stored idx and stores idx+1; for example, 5 returns 5 and
			// leaves 6.
			if (0 == rows) {

				PreparedStatement ips = conn.prepareStatement(insert);
				try {
					ips.setLong(1,2);
					ips.setString(2,(String) object);
					rows = ips.executeUpdate();
					result = 1;
				} catch (SQLException sqle) {
					throw sqle;
				} finally {
					ips.close();
				}
			} else {
				// synchronized orders calls on this instance only, and this update matches on the
				// name alone.
				PreparedStatement ups = conn.prepareStatement(update);
				try {
					ups.setLong(1,result + 1);
					ups.setString(2,(String) object);
					rows = ups.executeUpdate();
				} catch (SQLException sqle) {
					throw sqle;
				} finally {
					ups.close();
				}
			}
			conn.commit();
			return new Long(result);
		} catch (SQLException sqle) {
			conn.rollback();
			log.logError(sqle);
			throw new Exception("创建SeqID异常" + sqle.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

	}

}
