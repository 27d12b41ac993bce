/*
 * Looks up a DataSource through JNDI. The requested name first goes through convertName, then is
 * resolved inside the java:comp/env context. Any failure is logged and the method returns null
 * instead of throwing.
 */
package com.valbetor.jraf.db.ds;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * JNDI的DataSource提供者
 * @see com.valbetor.jraf.db.ds.Provider
 * 
 */
public class JndiDataSource extends Provider {

	public DataSource getDataSource(String jndiName) {
		try {
			String validJndiName = convertName(jndiName);
			if (validJndiName == null) {
				throw new RuntimeException("未提供数据源JNDI名称");
			}

			Context ctx = new InitialContext();
			Context envctx = (Context) ctx.lookup("java:comp/env");
			return (DataSource) envctx.lookup(validJndiName);
		} catch (Exception e) {
			getLog().logError(e);
			return null;
		}
	}

}
