/*
 * Represents one node in a tree of database sessions. Each node may hold a Hibernate session, a
 * JDBC connection and a MyBatis SqlSession, and passes transaction begin, commit, rollback and
 * close on to its child sessions; commit, rollback and close reach the children before this node.
 * Sub-sessions are found by type with a depth-first search of the tree, or opened through the
 * factory for that type after any missing ancestors are opened. A child added while the root
 * session is in a transaction starts its own transaction right away. DAOs are built on first
 * request and cached on the node.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.conf.bimis.SessionConf;
import com.valbetor.jraf.db.HibernateDaoImpl;
import com.valbetor.jraf.db.MybatisDaoImpl;
import com.valbetor.jraf.db.PlatformDao;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class JrafSession {
    
    public final static String BIMIS_SESSION = "bimis";
    
    public final static String BUS_SESSION = "bus";
    
    public final static String DATACENTER_SESSION = "datacenter";
    
    public final static String OA_SESSION = "oa";

    public final static String MAIL_SESSION = "mail";
    
    public final static String WORKFLOW_SESSION = "workflow";
    
    public final static String JBPM_SESSION = "jbpm";
    
    public final static String ASSESS_SESSION = "assess";
    
    public final static String SCMS_SESSION = "scms";
    
    public final static String WS_SESSION = "ws";
    
    public final static String CSAS_SESSION = "csas";
    
    public final static String BCRM_SESSION = "bcrm";
    
    public final static String CIFS_SESSION = "cifs";
    
    public final static String EBANK_SESSION = "dc_ebank";
    
    public final static String GLIS_SESSION = "glis";
    
    private static Log log = new Log(JrafSession.class.getName());
    
    /**
     * Creation time in milliseconds, which equals compares together with the type, so two sessions
     * of one type created in the same millisecond compare equal.
     */
    private long cmpid = System.currentTimeMillis();
    
	protected Session session;

	protected Connection m_conn;
	protected Transaction transaction;
	

	/**
	 * Set by the constructors and again by add, which makes the receiving node the parent.
	 */
	protected JrafSession parent;

    protected JrafSessionFactory sessionFactory;
	
	private HibernateDaoImpl m_hdao;

	private MybatisDaoImpl nameSql;
    protected SqlSession sqlsession;
	public SqlSession getSqlsession() {
		return sqlsession;
	}

	public void setSqlsession(SqlSession sqlsession) {
		this.sqlsession = sqlsession;
	}

	private PlatformDao m_pdao;
	
	/**
	 * Raw list of child JrafSession objects, kept in insertion order; a session added twice is
	 * held twice.
	 */
	protected List subSessions = new ArrayList();

    /**
     * Asks the default-type factory for its current session; the base factory returns null, so add
     * needs a subclass that returns a real root.
     */
    public static JrafSession getCurrentRootSession() {
        return JrafSessionFactory.getInstance().getCurrentSession();
    }
	
	public JrafSession() {
	    this((Session)null);
	}
	
	   public JrafSession(Connection conn, Session session, JrafSession parentSession, JrafSessionFactory sessionFactory){
	        this.parent = parentSession;
	        this.session = session;
	        m_conn = conn;
            this.sessionFactory = sessionFactory;
	    }
	   /**
	    * Passes on the parent's Hibernate session so that parent and child work in the same
	    * Hibernate session.
	    */
	   public JrafSession(Connection conn, JrafSession parentSession, JrafSessionFactory sessionFactory){
	        this(conn, parentSession == null?null:parentSession.getSession(), parentSession, sessionFactory);
	   }
	    /**
	     * Borrows the parent's JDBC connection, or passes null when there is no parent.
	     */
	    public JrafSession(JrafSession parentSession, JrafSessionFactory sessionFactory){
	        this(parentSession == null?null:parentSession.getConnection(), parentSession, sessionFactory);
	    }
    public JrafSession(Session session){
        this(session, (JrafSessionFactory)null);
    }
    
    /**
     * Takes its JDBC connection from the Hibernate session itself and has no parent.
     */
    public JrafSession(Session session, JrafSessionFactory sessionFactory){
        this(session != null?session.connection():null, session, null, sessionFactory);
    }

	/**
	 * If the root has a Hibernate transaction, or is a JDBC-only session with autocommit off, the
	 * new child begins its own transaction before it is appended, so it joins work already in
	 * progress.
	 */
	public boolean add(JrafSession session) {
	    session.setParent(this);
	    
	    JrafSession root = getCurrentRootSession();
	    if(root.transaction != null || root.inJdbcTransaction())
	        session.beginTransaction();
	    return subSessions.add(session);
	}
	
	/**
	 * This node only starts a transaction when it has a connection and its configuration names a
	 * data source: a Hibernate transaction if a Hibernate session exists, otherwise autocommit is
	 * turned off. Children start after the parent. Any failure, including the begin-twice error,
	 * runs the handleException hook and is rethrown wrapped.
	 */
	public void beginTransaction(){
	    try{
	    if(m_conn != null && getDataSource() != null){
	        if(session != null){
                if(transaction != null)
                    throw new RuntimeException("transaction can't begin twice!");
                transaction = session.beginTransaction();
	        }else
	            m_conn.setAutoCommit(false);
	    }
	    for(Iterator chlds = getChilds(); chlds.hasNext();){
	        JrafSession s = (JrafSession) chlds.next();
	        s.beginTransaction();
	    }
	    }catch(Exception e){
	        handleException();
	        throw new RuntimeException("couldn't begin a transaction", e);
	    }
	}

	/**
	 * Closes children first and empties the list, then closes the resources its configuration
	 * declares: the Hibernate session when there is a config resource, the connection when there
	 * is a data source, the SqlSession when there is a MyBatis resource. The finally block then
	 * closes whatever is still non-null, so all three fields end as null. A null factory makes the
	 * checks throw, and that error is logged and rethrown.
	 */
	public void close() {
	    try{
	        closeChilds();
	        subSessions.clear();
	        if(session != null && this.getSessionFactory().getSessionConf().getConfigResource() != null && session != null && session.isOpen()){
	            session.close();
	            session = null;
	        }
	        if(this.getSessionFactory().getSessionConf().getDataSource() != null && m_conn != null && !m_conn.isClosed()){
	            m_conn.close();
	            m_conn = null;
	        }
            if(this.getSessionFactory().getSessionConf().getMyBatisConfigResource() != null && sqlsession != null){
                sqlsession.close();
                sqlsession = null;
            }
	    }catch(Exception e){
	        log.logError(e);
            throw new RuntimeException("couldn't close the hibernate connection", e);
    	}finally{
    	    if(session != null){
    	        session.close();
    	        session = null;
    	    }
            if(sqlsession != null){
                sqlsession.close();
                sqlsession = null;
            }
            if(m_conn != null)
                try {
                    m_conn.close();
                    m_conn = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            finally{
                    m_conn = null;
            }
    	}
	}

	/**
	 * Children commit first; if one throws, this node does not commit, handleException runs, and
	 * the error propagates. With Hibernate the session is flushed and then committed. A missing
	 * transaction is an error only when a data source is configured. Without Hibernate the JDBC
	 * commit runs and autocommit is restored.
	 */
	public void commitTransaction(){
	    try{
            
            for(Iterator chlds = getChilds(); chlds.hasNext();){
                JrafSession s = (JrafSession) chlds.next();
                s.commitTransaction();
            }
	    if(session != null){
	        session.flush();
	        if(transaction != null){
	            transaction.commit();
	            transaction = null;
	        }else if(this.getSessionFactory().getSessionConf().getDataSource() != null)
	            throw new RuntimeException(this.getClass().getName()+" can't commit : no transaction started!");
	    }else if(m_conn != null && getDataSource() != null){
	        m_conn.commit();
	        m_conn.setAutoCommit(true);
	    }
	    }catch(Exception e){
	        handleException();
	        
	        if(e instanceof RuntimeException)
	            throw (RuntimeException) e;
	        else
	            throw new RuntimeException("couldn't commit transaction", e);
	    }finally{
            transaction = null;
	    }
	}

	/**
	 * Close runs whether the commit succeeds or fails; a commit failure is logged and rethrown
	 * after closing.
	 */
	public void commitTransactionAndClose() {
	    try{
            commitTransaction();
	    }catch(RuntimeException e){
	        log.logError(e);
	        close();
	        throw e;
	    }
	    
        close();
	}

	/**
	 * Sessions are equal when they share a type and creation time; an argument that is not a
	 * JrafSession throws ClassCastException.
	 */
	public boolean equals(Object arg0) {
	    if(arg0 == null)
	        return false;
		JrafSession js = (JrafSession) arg0;
		if(js.getType().equals(this.getType()) && cmpid == js.cmpid)
			return true;
		return false;
	}

	public Connection getConnection() {
		return m_conn;
	}

	/**
	 * Built once and cached; it needs a Hibernate session, otherwise it throws.
	 */
	public HibernateDaoImpl getHdao() {
	    if(m_hdao != null)
	        return m_hdao;
	    if(getSession() == null)
            throw new RuntimeException("未配置Hibernate，不能获取Hibernate Dao!");
		m_hdao = new HibernateDaoImpl(this.getSession());
		
		return m_hdao;
	}

	/**
	 * 获取NameSql Mybatis数据库访问的dao
	 */
	public MybatisDaoImpl getNameSql(){
		if(nameSql != null)
	        return nameSql;
	    if(getSqlsession() == null)
            throw new RuntimeException("未配置mybatis，不能获取mybatis session DAO!");
		nameSql = new MybatisDaoImpl(this.getSqlsession());
		
		return nameSql;
	}

	
	/**
	 * Built once on the JDBC connection and cached; it throws when there is no connection.
	 */
	public PlatformDao getPdao() {
	    if(m_pdao != null)
	        return m_pdao;
	    if(getConnection() == null)
            throw new RuntimeException("未配置数据库连接不能获取JDBC Dao!");
		m_pdao = new PlatformDao(getConnection());
		return m_pdao;
	}

	public Session getSession() {
		return session;
	}

    public JrafSessionFactory getSessionFactory() {
        return sessionFactory;
    }

	/**
	 * Returns this node or an existing descendant of the requested type. Otherwise it looks up
	 * that type's configuration under this factory's configuration and opens it through
	 * OpenSubSession. It returns null and logs when no such configuration exists.
	 */
	public JrafSession getSubSession(String type) {
	    JrafSession ret = null;
	    if(type == null)
	        return null;
	    ret = findSession(type);
	    if(ret != null)
	        return ret;
	    
	    SessionConf scf = sessionFactory.getSessionConf().findConf(type);
        if(scf == null){
            log.logError("所需子节点不在本节点"+getType()+"后代中，不能取得JrafSession for:" + type);
            return null;
        }
        return OpenSubSession(scf);

	}

	public Transaction getTransaction() {
		return transaction;
	}

	public String getType() {
		return getSessionFactory().getSessionConf().getType();
	}

	public void rollbackIfExist() {
		rollbackTransaction();

	}


	
	/**
	 * Children roll back first. This node then rolls back only when it has a data source and a
	 * connection: the Hibernate transaction if one is open, otherwise a JDBC rollback, but only
	 * when the connection is open with autocommit off. Hibernate and SQL errors are only logged;
	 * the transaction field is cleared in every case.
	 */
	public void rollbackTransaction() {
	    try{
	    for(Iterator chlds = getChilds(); chlds.hasNext();){
	        JrafSession s = (JrafSession) chlds.next();
	        s.rollbackTransaction();
	    }
	    
	    try {
	        if( getDataSource() != null && m_conn != null){
                if (transaction != null) {
                    transaction.rollback();
                    transaction = null;
                }else if (!m_conn.isClosed() && !m_conn.getAutoCommit())
	                    m_conn.rollback();
	        }
	    } catch (HibernateException e) {
	        log.logError(e);
	    } catch (SQLException e) {
	        log.logError(e);
	    }
	    }finally{

            transaction = null;
        
	    }
	}

	/**
	 * Rollback errors are logged and swallowed so that close always runs.
	 */
	public void rollbackTransactionAndClose() {
	    try{
            rollbackTransaction();
	    }catch(Exception e){
	        log.logError(e);
	    }
        close();
	}
	
	/**
	 * The first child whose close throws stops the loop, and the remaining children stay open; the
	 * error is logged, not rethrown.
	 */
	protected void closeChilds() {
		try {
		    for(Iterator chlds = getChilds(); chlds.hasNext();){
		    	System.out.println("JrafSession.closeChilds!!!!!!!!!!!!!!!!!!!111");
		        JrafSession s = (JrafSession) chlds.next();
		        s.close();
		    }
        } catch (Exception e) {
            log.logError(e);
       }
	}
	
	/**
	 * Depth-first, pre-order search that returns this node on a type match, otherwise the first
	 * match found among the children in list order.
	 */
	private JrafSession findSession(String type) {
        JrafSession ret = null;
        if(type == null)
            return ret;
	    if(type.equals(this.getType()))
	        return this;
	    Iterator chlds = getChilds();
	    for(; chlds.hasNext() && ret == null; ){
	        JrafSession chld = (JrafSession) chlds.next();
	        ret = chld.findSession(type);
	    }
        return ret;
    }
	
	/**
     * @return 返回 dataSource。
     */
    private String getDataSource() {
        if(sessionFactory == null)
            return null;
        return sessionFactory.getSessionConf().getDataSource();
    }

    /**
     * True only for a node with no Hibernate session whose open connection has autocommit off; a
     * SQLException counts as false.
     */
    private boolean inJdbcTransaction() {
        try {
            return session == null && m_conn != null && getDataSource() != null
                    && !m_conn.isClosed() && !m_conn.getAutoCommit();
        } catch (SQLException e) {
            log.logError(e);
            return false;
        }
    }

    protected JrafSession getParent() {
        return parent;
    }
	
    /**
     * Hook called before begin and commit failures are rethrown; it does nothing here.
     */
    protected void handleException() {
    }
    
    /**
     * Opens a session for scf under its configured parent, opening missing ancestors recursively.
     * A configuration with no parent yields null. Example: with configurations bimis, bus under
     * bimis and ws under bus, asking a bimis node for ws finds no bus session. It opens bus under
     * the bimis node, then opens ws under bus through the ws factory.
     */
    protected JrafSession OpenSubSession(SessionConf scf) {
        JrafSession parentjs = null;
        SessionConf pscf = scf.getParent();
        if(pscf == null)
            return null;
        parentjs = findSession(pscf.getType());
        if(parentjs == null)
            parentjs = OpenSubSession(pscf);
        if(parentjs == null){
            log.logError("上级节点不存在，或所需节点:"+scf.getType()+"不在本节点下:" + this.getClass().getName());
            return null;
        }
        
        return JrafSessionFactory.getInstance(scf.getType()).openSession(parentjs);
    }

    /**
     * @param parent 要设置的 parent。
     */
    protected void setParent(JrafSession parent) {
        this.parent = parent;
    }
    
    /**
     * Out-of-range indexes give null; a negative index throws from the list.
     */
    JrafSession getChild(int i) {
        if(subSessions.size() <= i)
            return null;
        return (JrafSession) subSessions.get(i);
    }
    
    /**
     * Looks only at direct children and returns the first one of the given type.
     */
    JrafSession getChild(String type){
        if(type == null)
            return null;
        Iterator its = getChilds();
        for(;its.hasNext();){
            JrafSession child = (JrafSession) its.next();
            if(type.equals(child.getType()))
                return child;
        }
        return null;
    }
    
    Iterator getChilds() {
	    return subSessions.iterator();
	}

    /**
     * Removes the first child that equals the argument, which means same type and creation time.
     */
    boolean remove(JrafSession session) {
	    return subSessions.remove(session);
	}

}
