/*
 * Gives each thread its own Session, created lazily on that thread's first getSession call, so
 * values put in it are not seen by other threads.
 */
package com.valbetor.jraf.util;

/**
 *
 * <p>Description: 每一个线程一个变量库</p>
 *
 */
public class SessionFactory {

	private static class SessionThreadLocal extends ThreadLocal {
		public Object initialValue() {
			return new Session();
		}

		public Object get() {
			Object obj = super.get();
			if (null == obj) {
				obj = initialValue();
				set(obj);
			}
			return obj;
		}

	}

	private static SessionThreadLocal session = new SessionThreadLocal();

	/**
	 * 生成一个变量库
	 *
	 * @return Session
	 */
	public static Session getSession() {
		return (Session) session.get();
	}

}
