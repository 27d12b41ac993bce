/*
 * Issues Hibernate numeric IDs from the seq_block row whose name is the configured sequence name.
 * configure must run before generate, because it stores the name, column and ID class and builds
 * the locking select and the guarded update. generate takes a connection from DBConnection, runs
 * the read-and-increment loop with autocommit off, and commits. When the row is missing, the loop
 * inserts it with idx 1 and reads again. SQL errors roll the work back, are logged, and make
 * generate return null.
 */
package com.valbetor.jraf.id;

import com.valbetor.jraf.db.DBConnection;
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
import org.hibernate.id.IdentifierGeneratorFactory;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.type.Type;
import org.hibernate.util.PropertiesHelper;

/**
 * <h1>Block性质的ID生成器</h1>
 * 该生成器利用数据库表seq_block完成ID的分配：每个序列名称对应表中的一条记录(name,idx,colname)，
 * 每次生成时取出当前idx作为ID，并将idx加1写回。序列记录不存在时会自动插入初始记录。
 * <h2>配置方法：</h2>
 * 方法一：集中配置
 * 
 * <pre>
 * 
 * 
 * 
 * 
 * &lt;!-- 这里配置各个字段的类型。 --&gt;
 * &lt;typedef name=&quot;IDType&quot; class=&quot;com.valbetor.jraf.type.IDType&quot; /&gt;
 * &lt;typedef name=&quot;LongIDType&quot; class=&quot;com.valbetor.jraf.type.LongIDType&quot; /&gt;
 * 
 * &lt;typedef name=&quot;BaseObjectType&quot; class=&quot;com.valbetor.jraf.type.BaseObjectType&quot; /&gt;
 * 
 * 
 * 
 * 
 * &lt;!-- 集中配置ID生成器 --&gt;
 * &lt;generator name=&quot;hbnidgenerator&quot; class=&quot;com.valbetor.jraf.id.HBNIDGenerator&quot;&gt;
 *     &lt;param name=&quot;seqname&quot;&gt;blktableA&lt;/param&gt;
 *     &lt;param name=&quot;column&quot;&gt;blktablecolumnA&lt;/param&gt;
 * &lt;/generator&gt; 
 * 
 * 
 * 
 * 
 * &lt;!-- 单主键配置 --&gt;
 * &lt;id name=&quot;id&quot; type=&quot;longIDType&quot;&gt;
 *     &lt;generator class=&quot;hbnidgenerator&quot;/&gt;
 * &lt;/id&gt;
 * </pre>
 * 
 * 方法二：非集中配置
 * 
 * <pre>
 * 
 * 
 * 
 * 
 * 
 * &lt;!-- 这里配置各个字段的类型。 --&gt;
 * &lt;typedef name=&quot;IDType&quot; class=&quot;com.valbetor.jraf.type.IDType&quot; /&gt;
 * &lt;typedef name=&quot;LongIDType&quot; class=&quot;com.valbetor.jraf.type.LongIDType&quot; /&gt;
 * 
 * &lt;typedef name=&quot;BaseObjectType&quot; class=&quot;com.valbetor.jraf.type.BaseObjectType&quot; /&gt;
 * 
 * 
 * 
 * 
 * 
 * 
 * &lt;!-- 单主键配置 --&gt;
 * 
 * &lt;id name=&quot;id&quot; type=&quot;IDType&quot;&gt; 
 *     &lt;generator class=&quot;com.valbetor.jraf.id.HBNIDGenerator&quot;&gt;
 *         &lt;param name=&quot;seqname&quot;&gt;blktableB&lt;/param&gt;
 *         &lt;param name=&quot;column&quot;&gt;blktablecolumnB&lt;/param&gt;
 *     &lt;/generator&gt;
 * &lt;/id&gt;
 * </pre>
 * 
 */
public class HBNIDGenerator implements PersistentIdentifierGenerator, Configurable {
    private Log log = new Log(getClass());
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
    protected String SEQ_TABLE_NAME = "seq_block";

    /**
     * Comes from the seqname parameter. It selects the seq_block row and is pasted directly into
     * the SQL text.
     */
    private String seqName;

    /**
     * Comes from the column parameter, with "id" as the default. It is only written into the row
     * inserted by sqlCreateStrings.
     */
    private String columnName;

    private String query;

    /**
     * Writes the new idx only while the row still holds the idx that was read. Its row count tells
     * the loop whether to retry.
     */
    private String update;

    /**
     * The mapped ID type's class, which createNumber uses to convert the long result.
     */
    private Class returnClass;

    protected Dialect dialect;

    /**
     * 插入序列初始记录的sql语句
     */
    public String[] sqlCreateStrings(Dialect dialect) throws HibernateException {
        // Starts a new sequence at idx 1, so the first number generate returns for it is 1.
        return new String[] { "insert into " + SEQ_TABLE_NAME + "(name,idx,colname) values ( '" + seqName + "',1,'"
                + columnName + "' )" };
    }

    /**
     * 删除序列记录的sql语句
     */
    public String[] sqlDropStrings(Dialect dialect) throws HibernateException {
        StringBuffer sqlDropString = new StringBuffer().append("delete ").append(SEQ_TABLE_NAME).append(
                " where name='").append(seqName).append("'");
        return new String[] { sqlDropString.toString() };
    }

    /**
     * 生成器的键
     */
    public Object generatorKey() {
        return seqName;
    }

    /**
     * Autocommit is switched off on the DBConnection connection, and the increment is committed
     * before the value is converted. A number is returned only after its increment has been
     * committed.
     */
    public Serializable generate(SessionImplementor session, Object obj) throws HibernateException {
        Connection conn = null;
        try {
            conn = DBConnection.getConnection();
            conn.setAutoCommit(false);
            long result = ((Long) doWorkInCurrentTransaction(conn, null)).longValue();
            conn.commit();
            return IdentifierGeneratorFactory.createNumber(result, returnClass);
        } catch (SQLException e) {
            // On an SQL error the work is rolled back, the error is logged, and null is returned
            // instead of an exception.
            try {
                conn.rollback();
            } catch (SQLException e1) {
                SQL.error("generate id conn.rollback Error:", e1);
            }
            log.logError(e);
            return null;
        }

        finally {
            // The connection is closed on every path; a failure to close is only logged.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    SQL.error("generate id conn.close Error:", e);
                }
            }
        }
    }

    /**
     * 配置
     * 
     */
    public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
        this.dialect = dialect;
        // Generators configured without seqname all share the row whose name is the empty string.
        seqName = PropertiesHelper.getString(SEQNAME, params, "");
        columnName = PropertiesHelper.getString(COLUMN, params, DEFAULT_COLUMN_NAME);
        returnClass = type.getReturnedClass();
        // The dialect adds its lock hint and FOR UPDATE clause, so the row that was read stays
        // locked for the rest of the transaction where the database supports row locks.
        query = "select idx from " + dialect.appendLockHint(LockMode.UPGRADE, SEQ_TABLE_NAME) + " where name='"
                + seqName + "'" + dialect.getForUpdateString();
        update = "update " + SEQ_TABLE_NAME + " set idx = ? where idx=? and name = ?";
    }

    /**
     * Example: with idx 7 in the row, the select reads 7 and the update sets 8 where idx is 7. One
     * row changes and 7 is returned. If another writer had already moved idx to 8, no row changes
     * and the loop reads again, returning 8 and storing 9.
     */
    private Serializable doWorkInCurrentTransaction(Connection conn, String sql) throws SQLException {
        /*
         * 首先取当前的idx，然后将idx+1更新至数据库表；若更新时idx已被其他程序修改则重试。
         * 序列记录不存在时先插入初始记录再重新查询。
         */
        int result = 0;
        int rows = 0;
        do {
            // 用查询得到当前的idx
            sql = query;
            SQL.debug(query);
            PreparedStatement qps = conn.prepareStatement(sql);
            try {
                ResultSet rs = qps.executeQuery();
                // The insert runs, and continue jumps to the loop test with rows still 0, so the
                // select runs again. On a missing row the first number returned is 1.
                if (!rs.next()) {
                    rs.close();
                    String err = "could not read a hi value - you need to populate the table: " + seqName;
                    log.logError(err);
                    sql = this.sqlCreateStrings(dialect)[0];
                    qps = conn.prepareStatement(sql);
                    qps.executeUpdate();
                    continue;
                } else {
                    // 当前的idx
                    result = rs.getInt(1);
                    rs.close();
                }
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
                ups.setInt(1, result + 1);
                // 当前的idx
                ups.setInt(2, result);
                // 序列号名称
                ups.setString(3, seqName);
                // A count of 0 means idx no longer equals the value read, which sends the loop
                // back to the select.
                rows = ups.executeUpdate();
            } catch (SQLException sqle) {
                log.logError("could not update hi value in: " + seqName, sqle);
                throw sqle;

            } finally {
                ups.close();
            }
        } while (rows == 0);
        // Returned as a Long because generate unboxes the result with a Long cast.
        return new Long(result);
    }
}
