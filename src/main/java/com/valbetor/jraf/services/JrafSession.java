/*
 * Models a tree of database sessions, where each node holds whichever of a Hibernate Session, a
 * JDBC Connection and a MyBatis SqlSession its factory's configuration provides. Callers start
 * from the root session returned by the default factory and ask for sub-sessions by type; a type
 * that is not open yet is opened through its configured parent chain. Transaction calls recurse
 * over the subSessions list: beginTransaction handles this node and then its children, while
 * commit, rollback and close handle the children before the node itself. Type, equality and
 * hashing all read the type from the factory's configuration, so these need a non-null factory.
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

/**
 * jraf的Session代表了一系统局部的分支，功能同Hibernate类似，只是其功能要比
 * Hibernate丰富且强大，应用步骤如下：
 *
 * 1. 从jraf session root点开始
 * JrafSession j=JrafSession.getCurrentRootSession();
 * 默认情况下，jraf session root的类型为:bimis
 * 请通过jraf.jar中的config.xml文件和进行配置
 *
 * 2.取得其子分支
 * JrafSession js=j.getSubSession(“scms”)
 * 子分支的条件由配置来定
 *
 * 3.取得JrafSession后就可以做各种操作了
 * 操作Hibernate:URSession
 * HibernateDaoImpl h=js.getHdao();
 * 操作JDBC Connection:
 * Connection conn=js.getConnection();
 * 操作JRAF native dao
 * PlatformDao pd=js.getPdao();
 */
public abstract class JrafSession {
	/**
	 * bimis的type
	 */
	public static final String BIMIS_SESSION = "bimis";
	/**
	 * bus的type
	 */
	public static final String BUS_SESSION = "bus";
	/**
	 * datacenter的type
	 */
	public static final String DATACENTER_SESSION = "datacenter";
	/**
	 * oa的type
	 */
	public static final String OA_SESSION = "oa";
	/**
	 * mail的type
	 */
	public static final String MAIL_SESSION = "mail";
	/**
	 * workflow的type
	 */
	public static final String WORKFLOW_SESSION = "workflow";
	/**
	 * jbpm的type
	 */
	public static final String JBPM_SESSION = "jbpm";
	/**
	 * assess的type
	 */
	public static final String ASSESS_SESSION = "assess";
	/**
	 * scms的type
	 */
	public static final String SCMS_SESSION = "scms";
	/**
	 * ws的type
	 */
	public static final String WS_SESSION = "ws";
	/**
	 * csas的type
	 */
	public static final String CSAS_SESSION = "csas";
	/**
	 * bcrm的type
	 */
	public static final String BCRM_SESSION = "bcrm";

	/**
	 * cifs的type
	 */
	public static final String CIFS_SESSION = "cifs";
	
	public static final String EBANK_SESSION = "dc_ebank";
	


	private static Log log = new Log(JrafSession.class.getName());

	/**
	 * Delegates to the default bimis factory; what comes back depends on that factory subclass's
	 * getCurrentSession.
	 */
	public static JrafSession getCurrentRootSession() {
		return JrafSessionFactory.getInstance().getCurrentSession();
	}

	/**
	 * Creation time in milliseconds, used with the type as this session's identity, so two
	 * sessions of the same class and type created in the same millisecond compare equal.
	 */
	private long cmpid = System.currentTimeMillis();

	/**
	 * Built on the first getHdao call and reused for the life of this object.
	 */
	private HibernateDaoImpl m_hdao = null;

	private PlatformDao m_pdao = null;

	private MybatisDaoImpl nameSql = null;

	/**
	 * Comes either from a constructor argument or from the Hibernate session's own connection;
	 * close nulls it.
	 */
	private Connection m_conn = null;

	/**
	 * When non-null, transactions go through Hibernate rather than through JDBC autocommit.
	 */
	protected Session session = null;

	/**
	 * Set only by a Hibernate-backed beginTransaction; commitTransaction and rollbackTransaction
	 * clear it in finally.
	 */
	protected Transaction transaction = null;

	protected JrafSession parent = null;

	protected JrafSessionFactory sessionFactory = null;

	protected SqlSession sqlsession = null;

	/**
	 * Raw list of child sessions; every traversal casts its elements to JrafSession.
	 */
	protected List subSessions = new ArrayList();

	public JrafSession() {
		this((Session) null);
	}

	/**
	 * No constructor sets the MyBatis session; it must be supplied through setSqlsession.
	 */
	public JrafSession(Connection conn, Session session,
			JrafSession parentSession, JrafSessionFactory sessionFactory) {
		this.parent = parentSession;
		this.session = session;
		this.m_conn = conn;
		this.sessionFactory = sessionFactory;
	}



	public JrafSession(Connection conn, JrafSession parentSession,
			JrafSessionFactory sessionFactory) {
		// Reuses the parent's Hibernate session, so children of a Hibernate node share it.
		this(conn, parentSession == null ? null : parentSession.getSession(),
				parentSession, sessionFactory);

	}




	public SqlSession getSqlsession() {
		return sqlsession;
	}

	public void setSqlsession(SqlSession sqlsession) {
		this.sqlsession = sqlsession;
	}

	public JrafSession(JrafSession parentSession,
			JrafSessionFactory sessionFactory) {
		// Inherits both the connection and the Hibernate session from the parent.
		this(parentSession == null ? null : parentSession.getConnection(),
				parentSession, sessionFactory);
	}


	public JrafSession(Session session) {
		this(session, (JrafSessionFactory) null);
	}

	public JrafSession(Session session, JrafSessionFactory sessionFactory) {
		// Takes the JDBC connection from the Hibernate session, so both handles refer to the same
		// connection.
		this(session != null ? session.connection() : null, session, null,
				sessionFactory);
	}

	/**
	 * 增加子jraf session(当根session已开启事务时，同时为子session开启事务)
	 */
	public boolean add(JrafSession session) {
		// The parent link is set before any transaction is begun on the child.
		session.setParent(this);
		JrafSession root = getCurrentRootSession();
		// The child joins an active root transaction: either a Hibernate transaction is open on
		// the root, or the root is a JDBC node with autocommit off.
		if (root.transaction != null || root.inJdbcTransaction())
			session.beginTransaction();
		// Duplicates are not checked; ArrayList.add always returns true.
		return subSessions.add(session);
	}

	/**
	 * 开始一个transaction(同时对其子session开始transaction,同时写子session的)
	 * 不要混合使用begin，commit/rollback，close应该leave
	 * close/commitTransactionAndClose/rollbackTransactionAndClose配对使用
	 * commitTransactionAndClose/rollbackTransactionAndClose可以多次调用
	 */
	public void beginTransaction() {
		try {
			// Only a node with both a connection and a configured data source starts a transaction
			// itself; other nodes just pass the call on to their children.
			if (m_conn != null && this.getDataSource() != null) {
				if (session != null) {
					// A second begin before commit or rollback throws, because transaction is
					// still set.
					if (transaction != null)
						throw new RuntimeException(
								"transaction can't begin twice!");
					transaction = session.beginTransaction();
				} else {
					// For a JDBC-only node, turning autocommit off is the transaction start that
					// inJdbcTransaction later detects.
					m_conn.setAutoCommit(false);
				}
			}
			Iterator chlds = this.getChilds();
			while (chlds.hasNext()) {
				JrafSession s = (JrafSession) chlds.next();
				s.beginTransaction();
			}
		} catch (Exception e) {
			// The empty handleException hook runs first, then any failure, including the
			// begin-twice error, is wrapped.
			handleException();
			throw new RuntimeException("couldn't begin a transaction", e);
		}
	}

	/**
	 * close当前的session(以及其所有子session) 不要混合使用begin，commit/rollback，close应该leave
	 */
	public void close() {
		try {
			// Children close first; closeChilds logs their errors and does not rethrow them.
			closeChilds();
			subSessions.clear();
			if (session != null
					&& this.getSessionFactory().getSessionConf()
							.getConfigResource() != null
					&& session != null) {
				if (session.isOpen()) {
					session.close();
					session = null;
				}
			}
			// The connection is closed here only when this node's own configuration names a data
			// source.
			if (this.getSessionFactory().getSessionConf().getDataSource() != null
					&& m_conn != null) {
				if (!m_conn.isClosed()) {
					m_conn.close();
					m_conn = null;
				}
			}
			if(this.getSessionFactory().getSessionConf().getMyBatisConfigResource() != null
			&&sqlsession!=null)
			{
				sqlsession.close();
				sqlsession = null;
			}
		} catch (Exception e) {
			log.logError(e);
			// The message mentions hibernate, but it covers any failure in this block, and the
			// finally block still runs.
			throw new RuntimeException("couldn't close the hibernate connection", e);

		} finally {

			// Any handle still non-null after the configuration-checked steps above is closed here
			// regardless of configuration.
			if (session != null) {
				session.close();
				session = null;
			}
			if(sqlsession != null)
			{
				sqlsession.close();
				sqlsession = null;
			}
			if (m_conn != null) {
				try {
					m_conn.close();
					m_conn = null;
				} catch (Exception e) {
					// Errors during this final cleanup are only logged, and m_conn is nulled
					// either way.
					log.logError(e.getMessage());
				} finally {
					m_conn = null;
				}
			}

		}

	}

	/**
	 * 一次提交当前jrafsession以及子子孙孙的提交，
	 * 只提交有transaction的session
	 */
	public void commitTransaction() {
		try {
			// Children commit before this node, and a child's exception stops the walk before this
			// node commits.
			Iterator chlds = this.getChilds();
			while (chlds.hasNext()) {
				JrafSession s = (JrafSession) chlds.next();
				s.commitTransaction();
			}
			if (session != null) { // hibernateSession != null, use hibernate flush
				// Flushing first sends pending changes to the database even when no transaction is
				// held.
				session.flush();
				if (this.transaction != null) {
					this.transaction.commit();
					this.transaction = null;
				} else {
					// A node with its own data source but no open transaction is an error; without
					// a data source, the flush alone is accepted.
					if (this.getSessionFactory().getSessionConf()
							.getDataSource() != null)
						throw new RuntimeException(this.getClass().getName()
								+ " can't commit : no transaction started!");
				}
			} else {
				// jdbc connection != null, use connection commit
				if (m_conn != null && this.getDataSource() != null) {
					// Restoring autocommit after the commit also makes inJdbcTransaction false for
					// this node.
					m_conn.commit();
					m_conn.setAutoCommit(true);

				}

			}

		} catch (Exception e) {
			this.handleException();
			// RuntimeExceptions are rethrown as they are; checked exceptions such as SQLException
			// are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("couldn't commit transaction", e);
		} finally {
			// Cleared even on failure, so a following rollback or close does not reuse a finished
			// transaction.
			this.transaction = null;
		}

	}

	/**
	 * 相当于commitTransaction＋close，只不过close即是抛错了也会被close
	 */
	public void commitTransactionAndClose() {
		try {
			// close runs in finally, so resources are released whether or not the commit throws; a
			// commit error is logged and rethrown.
			commitTransaction();
		} catch (RuntimeException e) {
			log.logError(e);
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * 根据Id和Type计算hashCode
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit time into 32 bits by XORing its high and low halves; for cmpid = 2^32 +
		// 5 this gives 4, so the result so far is 31 + 4 = 35.
		result = prime * result + (int) (cmpid ^ (cmpid >>> 32));
		result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
		return result;
	}

	/**
	 * 根据Id和Type判断两个JrafSession是否相等
	 */
	@Override
	public boolean equals(Object arg0) {
		if (arg0 == null)
			return false;
		if (this == arg0)
			return true;
		// Requires the exact same class, so subclasses never equal each other even when type and
		// time match.
		if (!this.getClass().equals(arg0.getClass()))
			return false;
		JrafSession js = (JrafSession) arg0;
		if (!(js.getType().equals(this.getType())))
			return false;

		if (this.cmpid != js.cmpid)
			return false;
		return true;
	}

	/**
	 * 取得jdbc Connection
	 */
	public Connection getConnection() {
		return m_conn;
	}

	/**
	 * 取得HibernateDao, 主要目的是为了和Ursession做兼容
	 */
	public HibernateDaoImpl getHdao() {
		// Later calls return the cached instance; the error below is raised only while no
		// Hibernate session exists.
		if (m_hdao != null)
			return m_hdao;

		if (this.getSession() == null)
			throw new RuntimeException("未配置Hibernate，不能获取Hibernate Dao!");
		m_hdao = new HibernateDaoImpl(this.getSession());

		return m_hdao;
	}

	public MybatisDaoImpl getNameSql() {
		// Same lazy pattern as getHdao, backed by the session given to setSqlsession.
		if (nameSql != null)
			return nameSql;
		if (this.getSqlsession() == null)
			throw new RuntimeException("未配置mybatis，不能获取mybatis session DAO!");
		nameSql=new MybatisDaoImpl(this.getSqlsession());
		return nameSql;
	}

	/**
	 * 获得PlatformDAO
	 */
	public PlatformDao getPdao() {

		// Same lazy pattern, backed by the JDBC connection.
		if (m_pdao != null)
			return m_pdao;
		if (this.getConnection() == null)
			throw new RuntimeException("未配置数据库连接不能获取JDBC Dao!");
		m_pdao = new PlatformDao(this.getConnection());
		return m_pdao;
	}

	/**
	 * 如果有Hibernate则取得Hibernate Session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * 取得jraf sessionFactory
	 */
	public JrafSessionFactory getSessionFactory() {
		return this.sessionFactory;
	}

	/**
	 * 通过type的名称，取得其子节点Session，如果未曾开过，则新开一个。
	 */
	public JrafSession getSubSession(String type) {
		JrafSession ret = null;
		if (type == null)
			return null;
		// Searches this node and its descendants first, so repeated calls for one type return the
		// same open session.
		ret = findSession(type);
		if (ret != null)
			return ret;
		SessionConf scf = sessionFactory.getSessionConf().findConf(type);
		// findConf returning null is logged as the type not being below this node, and null is
		// returned.
		if (scf == null) {
			log.logError("所需子节点不在本节点" + this.getType() + "后代中，不能取得JrafSession for:"
					+ type);
			return null;
		}

		return this.OpenSubSession(scf);
	}

	/**
	 * 取得hibernateSession的公用事务
	 */
	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * 取得当前session代表的type
	 */
	public String getType() {
		// The type is not stored on the session; it is read from the factory's configuration on
		// every call.
		return this.getSessionFactory().getSessionConf().getType();
	}

	public void rollbackIfExist() {
		rollbackTransaction();
	}

	/**
	 * 回滚后代中持有transaction的session，自身如果有transaction也会回滚
	 * transaction会为null，此时可以commit,rollback，close
	 */
	public void rollbackTransaction() {
		try {
			// Children roll back first; their SQL and Hibernate errors are logged inside their own
			// call, so the walk usually continues.
			Iterator chlds = this.getChilds();
			while (chlds.hasNext()) {
				JrafSession s = (JrafSession) chlds.next();
				s.rollbackTransaction();
			}
			try {
				if (this.getDataSource() != null && m_conn != null) {
					// Without a Hibernate transaction, a JDBC rollback runs only on an open
					// connection with autocommit off; autocommit stays off afterwards.
					if (transaction != null) {
						transaction.rollback();
						transaction = null;
					} else {
						if (!m_conn.isClosed() && !m_conn.getAutoCommit())
							m_conn.rollback();
					}
				}
			} catch (HibernateException he) {
				log.logError(he);
			} catch (SQLException e) {
				log.logError(e);
			}
		} finally {
			// Cleared even if rollback threw, so commit or close can follow.
			this.transaction = null;
		}
	}

	/**
	 * 相当于rollbackTransaction＋close，只不过close即是抛错了也会被close
	 */
	public void rollbackTransactionAndClose() {
		try {
			// Rollback errors are logged and swallowed so that close always runs; an exception
			// from close itself still propagates.
			rollbackTransaction();
		} catch (Exception e) {
			log.logError(e);
		}
		close();
	}

	/**
	 * 根据Type名称，查找子JrafSession
	 */
	private JrafSession findSession(String type) {
		JrafSession ret = null;
		if (type == null)
			return ret;
		// This node matches first; otherwise the children are searched depth first, stopping at
		// the first match.
		if (type.equals(this.getType()))
			return this;
		Iterator chlds = this.getChilds();
		JrafSession chld;

		while (chlds.hasNext() && ret == null) {
			chld = (JrafSession) chlds.next();
			ret = chld.findSession(type);
		}
		return ret;
	}

	/**
	 * 取得本节点数据源名
	 */
	private String getDataSource() {
		// A null factory counts as having no data source.
		if (sessionFactory == null)
			return null;
		return sessionFactory.getSessionConf().getDataSource();
	}

	private boolean inJdbcTransaction() {
		try {
			// True only for a node with no Hibernate session, its own data source, and an open
			// connection with autocommit off; an SQLException counts as false.
			return session == null && m_conn != null && getDataSource() != null
					&& !m_conn.isClosed() && !m_conn.getAutoCommit();
		} catch (SQLException e) {
			log.logError(e);
			return false;
		}
	}

	protected void closeChilds() {
		try {
			// Any exception here is logged and not rethrown, so the caller's close goes on to
			// release this node's own resources.
			Iterator chlds = this.getChilds();
			while (chlds.hasNext()) {
				log.logDebug("JrafSession.closeChilds!!!!!!!!!!!!!!!!!!!111");
				JrafSession s = (JrafSession) chlds.next();
				s.close();
			}
		} catch (Exception e) {
			log.logError(e);
		}
	}

	/**
	 * 取得父节点
	 */
	protected JrafSession getParent() {
		return parent;
	}

	/**
	 * Empty hook called before beginTransaction and commitTransaction rethrow; subclasses can
	 * override it.
	 */
	protected void handleException() {

	}

	/**
	 * 开一个子Session
	 */
	protected JrafSession OpenSubSession(SessionConf scf) {
		JrafSession parentjs = null;
		// Opens the configured parent type first, reusing it from this subtree when present, then
		// opens the requested type under it through that type's factory. For example, with the
		// chain bimis → scms → X and scms not open, asking for X opens scms under bimis and then X
		// under scms.
		SessionConf pscf = scf.getParent();

		// A configuration with no parent cannot be opened as a sub-session.
		if (pscf == null)
			return null;
		parentjs = this.findSession(pscf.getType());
		if (parentjs == null)
			parentjs = this.OpenSubSession(pscf);

		if (parentjs == null) {
			log.logError("上级节点不存在，或所需节点:" + scf.getType() + "不在本节点下:"
					+ this.getClass().getName());
			return null;
		}
		JrafSessionFactory jfactory = JrafSessionFactory.getInstance(scf
				.getType());
		return jfactory.openSession(parentjs);
	}

	protected void setParent(JrafSession parent) {
		this.parent = parent;
	}

	JrafSession getChild(int i) {
		// An index at or past the end yields null instead of throwing.
		if (subSessions.size() <= i)
			return null;
		return (JrafSession) subSessions.get(i);
	}

	JrafSession getChild(String type) {
		if (type == null)
			return null;
		// Looks only at direct children, unlike findSession.
		Iterator its = this.getChilds();
		JrafSession child;
		while (its.hasNext()) {
			child = (JrafSession) its.next();
			if (type.equals(child.getType()))
				return child;
		}
		return null;
	}

	Iterator getChilds() {
		// A live ArrayList iterator, so adding or removing children during a traversal fails on
		// the next step.
		return subSessions.iterator();
	}

	boolean remove(JrafSession session) {
		return subSessions.remove(session);
	}

	public void flushSession() {
		// Sends pending Hibernate changes and MyBatis batched statements without committing; a
		// closed Hibernate session is skipped.
		if(this.session != null)
		{
			if(session.isOpen())
			{
				session.flush();
		    }
		}
		if(this.sqlsession != null)
		{
			sqlsession.flushStatements();
		}
	}

}
