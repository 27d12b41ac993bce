/*
 * Keeps a per-thread stack of open Bimis sessions so the innermost one can be found anywhere on
 * the thread. The three-argument constructor pushes the new session and close pops it, so opens
 * and closes must nest. The connection-based constructor does not push.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.util.LinkedList;

import org.apache.ibatis.session.SqlSession;
import org.hibernate.Session;

public class BimisSession extends JrafSession {
	private static Log log	= new Log(BimisSession.class.getName());
	public static final String type = "bimis";
	/**
	 * Holds one LinkedList per thread, created on the first push, with the most recent session at
	 * index 0.
	 */
	static ThreadLocal currentSessionStack = new ThreadLocal();	
	
	public BimisSession(BimisSessionFactory sessionFactory,Session session,SqlSession sqlsession){
		super(session,sessionFactory);
		this.setSqlsession(sqlsession);
		this.pushCurrentSession();
	}	
	
	public BimisSession(Connection conn, JrafSession parentSession, JrafSessionFactory sessionFactory){
		super(conn, parentSession, sessionFactory);
	}
	
	private  void pushCurrentSession() {
		LinkedList stack = (LinkedList)currentSessionStack.get();
		if (stack==null) {
			stack = new LinkedList();			
			currentSessionStack.set(stack);
		}
		stack.addFirst(this);				
	}
		
	public static BimisSession getCurrentSession(){
		BimisSession session = null;
		LinkedList stack = (LinkedList)currentSessionStack.get();
		if (stack!=null && !stack.isEmpty())
			session = (BimisSession)stack.getFirst();
		return session;		
	}		
	
	protected void popCurrentSession() {
		LinkedList stack = (LinkedList)currentSessionStack.get();
		// Only the session on top may be removed; any other case is logged and the stack is left
		// unchanged.
		if (stack==null || stack.isEmpty() || stack.getFirst()!=this) 
			log.logWarn(Thread.currentThread().getName()+":can't pop current session: are you calling close() multiple times ?");
		else {
			stack.removeFirst();
			if (stack.size()>0)
				log.logWarn(Thread.currentThread().getName()+":BimisSession stack size=" + stack.size());
		}
	}
	
	
	public String getType() {
		return type;
	}
	
	
	public void close() {
		try {
			super.close();
		}  finally {
			// Popping in finally keeps the stack in step even when the parent close throws.
			popCurrentSession();
		}
	}	
	
	
}
