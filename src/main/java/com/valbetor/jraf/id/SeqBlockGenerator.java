/*
 * Issues Hibernate numeric IDs from the seq_block row named by the seqname parameter, using a
 * JrafSession connection opened from the bimis session factory. configure must run before
 * generate, since it fills in the name, the ID class and both SQL statements. generate is
 * synchronized on the instance and reads idx under the dialect's row lock. It then advances idx
 * with an update that matches only the value read, looping until one row changes. A missing row
 * raises IdentifierGenerationException, while other SQL errors are logged and produce a null ID.
 */
package com.valbetor.jraf.id;

import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerationException;
import org.hibernate.id.IdentifierGeneratorFactory;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.type.Type;
import org.hibernate.util.PropertiesHelper;

/**
 * <h1>Block性质的ID生成器</h1>
 * 该生成器利用数据库表seq_block完成ID的分配：每个序列名称对应表中的一条记录，
 * 每次生成时取出当前idx作为ID，并将idx加1写回。序列记录不存在时抛出IdentifierGenerationException。
 * <h2>配置方法：</h2>
 * 方法一：集中配置
 * 
 * <pre>
 * &lt;!-- 这里配置各个字段的类型。 --&gt;<br>
 *          &lt;typedef name=&quot;docTitleType&quot; class=&quot;com.valbetor.jraf.type.DocStringType&quot; /&gt;<br>
 *          &lt;typedef name=&quot;docAreaType&quot; class=&quot;com.valbetor.jraf.type.DocStringType&quot; /&gt;<br>
 *          <br>
 *          &lt;typedef name=&quot;BaseObjectType&quot; class=&quot;com.valbetor.jraf.type.BaseObjectType&quot; /&gt;<br>
 *          <br>
 *          &lt;typedef name=&quot;longIDType&quot; class=&quot;com.valbetor.jraf.type.LongIDType&quot; /&gt;<br>
 *          <br>
 *          <br>
 * &lt;!-- 集中配置ID生成器 --&gt;<br>
 *       &lt;generator name=&quot;seqblockgeneratorA&quot; class=&quot;com.valbetor.jraf.id.SeqBlockGenerator&quot; &gt;<br>
 *           &lt;param name=&quot;seqname&quot;&gt;base&lt;/param&gt;<br>
 *           &lt;param name=&quot;column&quot;&gt;col2A&lt;/param&gt;<br>
 *         &lt;/generator&gt; <br>
 *          <br>
 * &lt;!-- 单主键配置 --&gt;<br>
 *         &lt;id name=&quot;id&quot; type=&quot;longIDType&quot;&gt;<br>
 *                &lt;generator class=&quot;seqblockgeneratorA&quot;/&gt;<br>
 *          &lt;/id&gt;<br>
 * </pre>
 * 
 * 方法二：非集中配置
 * 
 * <pre>
 *          &lt;!-- 这里配置各个字段的类型。 --&gt;<br>
 *          &lt;typedef name=&quot;docTitleType&quot; class=&quot;com.valbetor.jraf.type.DocStringType&quot; /&gt;<br>
 *          &lt;typedef name=&quot;docAreaType&quot; class=&quot;com.valbetor.jraf.type.DocStringType&quot; /&gt;<br>
 *          <br>
 *          &lt;typedef name=&quot;BaseObjectType&quot; class=&quot;com.valbetor.jraf.type.BaseObjectType&quot; /&gt;<br>
 *          <br>
 *          &lt;typedef name=&quot;longIDType&quot; class=&quot;com.valbetor.jraf.type.LongIDType&quot; /&gt;<br>
 *          <br>
 * &lt;!-- 单主键配置 --&gt;<br>
 *          &lt;id name=&quot;id&quot; type=&quot;longIDType&quot;&gt;<br>
 *                &lt;generator class=&quot;com.valbetor.jraf.id.SeqBlockGenerator&quot;&gt;<br>
 *                   &lt;param name=&quot;seqname&quot;&gt;baseB&lt;/param&gt;<br>
 *                &lt;param name=&quot;column&quot;&gt;col2B&lt;/param&gt;<br>
 *                    &lt;/generator&gt;<br>
 *               &lt;/id&gt;<br>
 * </pre>
 * 
 */
public class SeqBlockGenerator implements
		PersistentIdentifierGenerator, Configurable {

	private static Log log = new Log(SeqBlockGenerator.class);
	/**
	 * Statements are logged at debug level under the org.hibernate.SQL category, the same category
	 * Hibernate uses for its own SQL.
	 */
	private static final org.apache.commons.logging.Log SQL = org.apache.commons.logging.LogFactory.getLog("org.hibernate.SQL");

	/**
	 * 表中字段在配置集中的标签
	 */
	public static final String COLUMN = "column";

	/**
	 * 缺省的字段名称
	 */
	public static final String DEFAULT_COLUMN_NAME = "id";

	/**
	 * 生成ID所用序列的配置标签
	 */
	public static final String SEQNAME = "seqname";

	/**
	 * 配置参数<br>
	 * 
	 * 序列号的表
	 */
	public static final String SEQ_TABLE_NAME = "seq_block";

	private String seqName;

	private String columnName;

	private String query;

	private String update;

	private Class returnClass;

	/**
	 * 插入序列初始记录的sql语句
	 */
	public String[] sqlCreateStrings(Dialect dialect) throws HibernateException {
		// The insert names no columns, so seq_block must have exactly the columns name, idx and
		// column name in that order. The sequence starts at idx 0, which makes 0 its first ID.
		return new String[] {
				"insert into " + SEQ_TABLE_NAME + " values ( '" + seqName
						+ "',0,'" + columnName + "' )" };
	}

	/**
	 * 删除序列记录的sql语句
	 */
	public String[] sqlDropStrings(Dialect dialect) {
		StringBuffer sqlDropString = new StringBuffer().append("delete ")
				.append(SEQ_TABLE_NAME).append(" where name='")
				.append(seqName).append("'");
		return new String[] { sqlDropString.toString() };
	}

	/**
	 * 生成器的键
	 */
	public Object generatorKey() {
		// Generators configured with the same seqname return equal keys.
		return seqName;
	}

	/**
	 * 生成ID
	 */
	public synchronized Serializable generate(SessionImplementor session, Object object) throws HibernateException {
		Connection conn;
		// The session is closed in finally on every path, including when an exception other than
		// SQLException propagates.
		JrafSession bimis = JrafSessionFactory.getInstance("bimis").openSession();
		try {
			conn = bimis.getConnection();
			// The loop returns an Integer, so IDs stay within int range before createNumber
			// converts them to the mapped class.
			int result = ((Integer) doWorkInCurrentTransaction(conn, null)).intValue();
			return IdentifierGeneratorFactory.createNumber(result, returnClass);

		} catch (SQLException e) {
			// An SQL error is logged and yields a null ID rather than an exception.
			log.logError(e);
			return null;
		}

		finally {
			if (bimis != null) {
				bimis.close();
			}
		}
	}

	/**
	 * 配置
	 * 
	 */
	public void configure(Type type, Properties params, Dialect dialect)
			throws MappingException {
		// A missing seqname falls back to the empty string, and a missing column falls back to
		// "id". columnName is used only in the insert statement.
		seqName = PropertiesHelper.getString(SEQNAME, params, "");
		columnName = PropertiesHelper.getString(COLUMN, params,
				DEFAULT_COLUMN_NAME);
		returnClass = type.getReturnedClass();
		// The lock hint and FOR UPDATE clause come from the dialect, so the row that was read
		// stays locked by this transaction.
		query = "select idx from "
				+ dialect.appendLockHint(LockMode.UPGRADE, SEQ_TABLE_NAME)
				+ " where name='" + seqName + "'"
				+ dialect.getForUpdateString();
		// The update matches both the name and the old idx, so it changes nothing if another
		// writer moved idx after the read.
		update = "update " + SEQ_TABLE_NAME
				+ " set idx = ? where idx=? and name = ?";
	}

	/**
	 * Example: after sqlCreateStrings the row holds 0. The select reads 0, the update sets 1 where
	 * idx is 0, one row changes and 0 is returned. If a concurrent writer had already set 1, the
	 * update finds no row and the loop repeats with 1.
	 */
	private Serializable doWorkInCurrentTransaction(Connection conn, String sql) throws SQLException {
		/* 
		 * 首先取当前的idx，然后将idx+1更新至数据库表；若更新时idx已被其他程序修改则重试。
		 */
		int result;
		int rows;
		do {
			// 用查询得到当前的idx
			sql = query;
			SQL.debug(query);
			PreparedStatement qps = conn.prepareStatement(query);
			try {
				ResultSet rs = qps.executeQuery();
				// A missing row is not created here. IdentifierGenerationException is not an
				// SQLException, so it passes both catch blocks and reaches the Hibernate caller.
				if (!rs.next()) {
					String err = "could not read a hi value - you need to populate the table: "
							+ seqName;
					log.logError(err);
					throw new IdentifierGenerationException(err);
				}
				// 当前的idx
				result = rs.getInt(1);
				rs.close();
			} catch (SQLException sqle) {
				log.logError("could not read a hi value", sqle);
				throw sqle;
			} finally {
				qps.close();
			}
			sql = update;
			SQL.debug(update);
			PreparedStatement ups = conn.prepareStatement(update);
			try {
				// 新的idx值
				ups.setInt(1,result + 1);
				// 当前的idx
				ups.setInt(2,result);
				// 序列号名称
				ups.setString(3,seqName);
				// Zero rows updated means idx changed since the read, which sends control back to
				// the select.
				rows = ups.executeUpdate();
			} catch (SQLException sqle) {
				log.logError("could not update hi value in: " + seqName, sqle);
				throw sqle;

			} finally {
				ups.close();
			}
		} while (rows == 0);
		// Returned as an Integer because generate unboxes the result with an Integer cast.
		return new Integer(result);
	}
}
