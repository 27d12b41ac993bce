/*
 * Hands out Hibernate identifiers from a counter row in the seq_block table, keyed by the
 * configured sequence name. configure must run first, since it builds the select and update
 * statements from that name, the dialect's lock syntax and the table field. generate then takes a
 * fresh connection from DBConnection, outside the Hibernate session, and runs the
 * read-and-increment loop in its own transaction. It commits and converts the value to the mapped
 * id type. The create and drop strings add or remove that counter row.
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

public class HBNIDGenerator implements PersistentIdentifierGenerator, Configurable {
    
    private Log log = new Log(getClass());
    private static final org.apache.commons.logging.Log SQL = org.apache.commons.logging.LogFactory.getLog("org.hibernate.SQL");
    public static final String COLUMN = "column";
    public static final String DEFAULT_COLUMN_NAME = "id";
    public static final String SEQNAME = "seqname";
    
    /**
     * Read by configure and by the create and drop strings; a change made after configure does not
     * reach the stored query or update.
     */
    protected String SEQ_TABLE_NAME = "seq_block";
    private String seqName;
    private String columnName;
    private String query;
    private String update;
    private Class returnClass;
    protected Dialect dialect;
    
    /** 
     * The key of the sequence
     */
    public Object generatorKey() {
        return seqName;
    }
    
    /** 
     * Create the sequence if not exists
     */
    public String[] sqlCreateStrings(Dialect dialect) throws HibernateException {
        return new String[]{"insert into " + SEQ_TABLE_NAME + "(name,idx,colname) values ( '" + seqName + "',1,'" + columnName + "' )"};
        
    }
    /** 
     * Drop the sequence.
     */
    public String[] sqlDropStrings(Dialect dialect) throws HibernateException {
        StringBuffer sqlDropString = new StringBuffer().append("delete ").append(SEQ_TABLE_NAME).append(" where name='").append(seqName).append("'");
        return new String[]{sqlDropString.toString()};
    }
    
	/**
	 * Synchronized per generator instance; a failure rolls back and is rethrown as
	 * HibernateException, and if the rollback itself fails, that rollback error is thrown instead.
	 */
	public synchronized Serializable generate(SessionImplementor session, Object obj) throws HibernateException
	{

		Connection conn = null;
		Serializable ser = null;
		try
		{
			conn = DBConnection.getConnection();
			conn.setAutoCommit(false);
			// This is the counter value read before the increment.
			long result = (Long) doWorkInCurrentTransaction(conn, null);
			conn.commit();
			ser = IdentifierGeneratorFactory.createNumber(result, returnClass);
		}
		catch (Exception e)
		{
			try
			{
				if (null != conn)
					conn.rollback();
			}
			catch (SQLException e1)
			{
				SQL.error("generate id conn.rollback Error:", e1);
				throw new HibernateException(e1);
			}
			log.logError(e);
			throw new HibernateException(e);
		}
		finally
		{
			if (conn != null)
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					SQL.error("generate id conn.close Error:", e);
				}
		}
		return ser;
	}
    
    /** 
     * Configure the sequence
     */
    public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
        this.dialect = dialect;
        
        seqName = PropertiesHelper.getString(SEQNAME, params, "");
        columnName = PropertiesHelper.getString(COLUMN, params, DEFAULT_COLUMN_NAME);
        returnClass = type.getReturnedClass();
        // Selects with the dialect's upgrade lock hint and FOR UPDATE clause, so the counter row
        // stays locked until commit on databases that honor them.
        query = "select idx from " + dialect.appendLockHint(LockMode.UPGRADE, SEQ_TABLE_NAME) + " where name='" + seqName + "'" + dialect.getForUpdateString();
        // The idx=? condition makes the update count 0 when the counter changed since it was read,
        // which sends the loop round again.
        update = "update " + SEQ_TABLE_NAME + " set idx = ? where idx=? and name = ?";
    }
    
    /**
     * Reads the counter and writes it back one higher, returning the value read: with idx 5 it
     * returns 5 and leaves 6. The sql argument only holds the statement text in use.
     */
    private Serializable doWorkInCurrentTransaction(Connection conn, String sql) throws SQLException {
        PreparedStatement qps;
        int result = 0;
        int rows = 0;
        do {
            // The loop ensures atomicity of the
            // select + update even for no transaction
            // or read committed isolation level
            sql = query;
            SQL.debug(query);
            qps = conn.prepareStatement(sql);
            
            try {
                ResultSet rs = qps.executeQuery();
                // No row yet: one is inserted starting at 1. A continue in a do-while jumps to the
                // condition, and rows is still 0, so the select runs again and reads the new row.
                if (!rs.next()) {
                    rs.close();
                    String err = "could not read a hi value - you need to populate the table: " + seqName;
                    log.logError(err);
                    sql = sqlCreateStrings(dialect)[0];
                    qps = conn.prepareStatement(sql);
                    qps.executeUpdate();
                    continue;
                }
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
                ups.setInt(1, result + 1);
                ups.setInt(2, result);
                ups.setString(3, seqName);
                rows = ups.executeUpdate();
            } catch (SQLException sqle) {
                log.logError("could not update hi value in: " + seqName, sqle);
                throw sqle;
            } finally {
                ups.close();
            }
        } while (rows == 0);
        
        return new Long(result);
    }
}
