/*
 * Hands out JDBC connections for a named database while a root JrafSession is open on the thread.
 * Default and datacenter names reuse the connection of the matching sub-session. A new transaction
 * or any other name gets a connection from DBConnection.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.util.Hashtable;

public class ConnectionDispenser {

	private static Log log = new Log(ConnectionDispenser.class.getName());

	/**
	 * Overriding get re-creates the Connections map whenever the stored value is null, so each
	 * thread gets a map.
	 */
	private static class ThreadLocalConnection extends ThreadLocal {
		public Object initialValue() {
			return new Connections();
		}

		public Object get() {
			Object obj = super.get();
			if (null == obj) {
				obj = this.initialValue();
				this.set(obj);
			}
			return obj;
		}
	}

	private static ThreadLocalConnection thrconn = new ThreadLocalConnection();

	public static Connection getConnection(String database,
			boolean newTransaction) {
		try {
			JrafSession rootSession = null;
			rootSession = JrafSession.getCurrentRootSession();
			// Any exception, including this missing root session, is logged and becomes a null
			// return, so callers must check for null.
			if (rootSession == null) {
				throw new RuntimeException("Current Root Session  未打开!");
			}
			if (newTransaction) {
				return DBConnection.getConnection(database);
			} else {
				// Names match ignoring case: null or valbetor.database maps to the bimis
				// sub-session, and datacenter or valbetor.datacenter maps to the datacenter one.
				if (database == null
						|| database.equalsIgnoreCase("valbetor.database")) {
					return rootSession.getSubSession("bimis")
							.getConnection();
				} else if ("datacenter"
						.equalsIgnoreCase(database)
						|| "valbetor.datacenter"
								.equalsIgnoreCase(database)) {
					return rootSession.getSubSession(
							"datacenter").getConnection();
				} else {
					return DBConnection.getConnection(database);
				}
			}
		} catch (Exception ex) {
			log.logError(ex);
			return null;
		}

	}

	public static boolean transaction(String database) {
		return true;
	}

	public static void releaseConnection(String database) {
	}

	static class Connections {
		private Hashtable cons = new Hashtable();

		public ConnectionType getConnType(String database) {
			ConnectionType ct = null;
			String key = database;
			// Null or empty names share the valbetor.database key, but the ConnectionType is still
			// opened with the name as given.
			if (null == database || "".equals(database))
				key = "valbetor.database";

			ct = (ConnectionType) cons.get(key);
			if (null == ct) {
				ct = new ConnectionType(database);
				cons.put(key, ct);
			}

			return ct;
		}

		public void releaseConnType(String database) {
			String key = database;
			if (null == database || "".equals(database))
				key = "valbetor.database";

			cons.remove(key);
		}

		public int size() {
			return cons.size();
		}
	}

	static class ConnectionType {
		private boolean transaction = false;
		private Connection con = null;

		public ConnectionType(String database) {
			// A connection failure is swallowed, so getConnection then returns null.
			try {
				con = DBConnection.getConnection(database);
				transaction = false;
			} catch (Exception e) {
			}
		}

		public void setTransaction(boolean tran) {
			transaction = tran;
		}

		public boolean isTransaction() {
			return transaction;
		}

		public Connection getConnection() {
			return con;
		}
	}

}
