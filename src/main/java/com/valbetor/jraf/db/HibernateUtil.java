package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Log;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Hibernate Utility class for simplifying database work.
 * <p>
 * Gives static access to the Hibernate <tt>Session</tt> of the "bimis"
 * sub session and to its transaction handling.
 * </p>
 */
public class HibernateUtil {
	private static Log log = new Log(HibernateUtil.class.getName());

	/**
	 * 获取当前会话的 bimis 子会话，当前会话未打开或出错时返回 null
	 * 
	 * @return Session the Hibernate Session
	 */
	public static Session currentSession() {
		JrafSession bimisSession = null;
		try {
			bimisSession = JrafSession.getCurrentRootSession();
			if(bimisSession == null){
				// Thrown only to reach the catch below, so callers get null instead.
				throw new RuntimeException("当前会话未打开!");
			}
			// These checks only log; the bimis sub session is returned regardless.
			if (bimisSession.getSession().isOpen() == false) {
				log.logError("Hibernate is close!");
			} else if (bimisSession.getSession().isConnected() == false) {
				log.logError("Hibernate is disConnected!");
			} else if (bimisSession.getSession().connection().isClosed()) {
				log.logError("Hibernate JDBC connection is closed!");
			}
			bimisSession = bimisSession.getSubSession("bimis");
		} catch (Exception e) {
			log.logError(e);
			return null;
		}
		return bimisSession.getSession();
	}

	/**
	 * 创建会话，创建失败时返回 null
	 * 
	 * @return Session the Hibernate Session
	 * @throws BimisException
	 */
	public static Session createSession() throws BimisException {
		JrafSessionFactory jsf = JrafSessionFactory.getInstance("bimis");
		if (jsf == null) {
			log.logError("bimis sessionfactory 创建失败!");
			return null;
		}
		// The "bimis" factory must open a BimisSession, or this cast throws ClassCastException.
		BimisSession bs = (BimisSession) jsf.openSession();
		if (bs == null) {
			log.logError("bimis session 创建失败!");
			return null;
		}
		return bs.getSession();
	}

	/**
	 * Rolls back the transaction and closes the current <tt>Session</tt>.
	 */
	public static void closeSession() {
		// With no current session there is nothing to roll back or close.
		if (BimisSession.getCurrentSession() == null)
			return;

		BimisSession.getCurrentSession().rollbackTransactionAndClose();
	}

	/**
	 * Start a new database transaction.
	 * 
	 * @throws HibernateException
	 */
	public static Transaction beginTransaction() throws HibernateException {
		// Returns null, not an exception, when no session is bound.
		if (BimisSession.getCurrentSession() == null)
			return null;

		BimisSession.getCurrentSession().beginTransaction();

		return BimisSession.getCurrentSession().getTransaction();
	}

	/**
	 * Commit the database transaction.
	 * 
	 * @throws BimisException
	 */
	public static void commit() throws BimisException {
		// Without a current session the commit is silently skipped.
		if (BimisSession.getCurrentSession() == null)
			return;
		BimisSession.getCurrentSession().commitTransaction();
	}

	/**
	 * Rollback the database transaction.
	 * 
	 * @throws Exception
	 */
	public static void rollback() throws Exception {
		// Without a current session, nothing is rolled back and no error is raised.
		if (BimisSession.getCurrentSession() == null)
			return;

		BimisSession.getCurrentSession().rollbackTransaction();
	}
}
