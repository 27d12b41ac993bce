/*
 * A JrafSession that holds a Hibernate Session and a MyBatis SqlSession and is tracked on a
 * per-thread stack, so code can fetch the innermost open session of the current thread. The
 * factory-side constructor pushes the new instance onto the calling thread's stack. close() runs
 * the superclass close and then pops the instance in a finally block, so the pop happens even when
 * closing throws. Sessions on one thread must be closed in reverse order of opening, because the
 * pop only removes an instance that is on top. The connection-based constructor does not push.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.util.LinkedList;

import org.apache.ibatis.session.SqlSession;
import org.hibernate.Session;

/**
 * 此Session由工厂BimisSessionFactory产生，    根据操作不同可能会使用到的数据库实例也不同    通过获取此类的实例可以获取当前的Hibernate和MyBatis的session
 * 
 */
public class BimisSession extends JrafSession {
	private static Log log = new Log(BimisSession.class.getName());

	/**
	 * Session type identifier returned by getType.
	 */
	public static final String type = "bimis";
	/**
	 * 线程局部变量，每个线程都存有一个堆栈
	 */
	static ThreadLocal currentSessionStack = new ThreadLocal();
	
	public BimisSession (BimisSessionFactory sessionFactory, Session session, SqlSession sqlsession) {
		
		super(session, sessionFactory);
		setSqlsession(sqlsession);
		// Registers this session as the thread's current session as soon as it is built.
		pushCurrentSession();
	}
	
	public BimisSession (Connection conn, JrafSession parentSession, JrafSessionFactory sessionFactory) {
		super(conn, parentSession, sessionFactory);
	}
	
	/**
	 * 将当前Session放入本线程的堆栈中，供getCurrentSession()使用
	 *
	 */
	private void pushCurrentSession () {
	    LinkedList stack = (LinkedList) currentSessionStack.get();
	    if (stack == null) {
	        stack = new LinkedList();
	        currentSessionStack.set(stack);
	    }
	    // The newest session goes to the head, so the head is always the innermost open session.
	    stack.addFirst(this);
	}
	
	/**
	 * 获取当前线程正在使用的session, 如果没有session则返回null
	 */
	public static BimisSession getCurrentSession () {
	    BimisSession session = null;
	    LinkedList stack = (LinkedList) currentSessionStack.get();
	    if (stack != null) {
	        if (!stack.isEmpty()) {
	            // The head is the most recently opened session on this thread that has not yet
	            // been closed.
	            session = (BimisSession) stack.getFirst();
	            log.logDebug("the size of currentSessionStack is " + stack.size());
	        }
	    }
	    return session;
	}
	
	/**
	 * 将当前session从堆栈中弹出
	 */
	protected void popCurrentSession () {
	    LinkedList stack = (LinkedList) currentSessionStack.get();
	    // The identity check means closing a session that is not on top leaves the stack unchanged
	    // and only logs a warning.
	    if (stack != null && !stack.isEmpty() && stack.getFirst() == this) {
	        stack.removeFirst();
	        // Entries left after the pop are outer sessions still open on this thread, and they
	        // are reported as a warning.
	        if(stack.size()>0) {
	        	log.logWarn(Thread.currentThread().getName()+":BimisSession stack size="+stack.size());
	        }
	    } else {
	    	log.logWarn(Thread.currentThread().getName()+":can't pop current session: are you calling close() multiple times ?");
	    }
	}
	
	/**
	 * @see com.valbetor.jraf.services.JrafSession#getType()
	 */
	public String getType() {
	    return type;
	}
	@Override
	public void close() {
		try {
		super.close();
		} finally {
			popCurrentSession();
		}
	}
}
