/*
 * Looks up a DataSource by JNDI name, first under java:comp/env and then in the global initial
 * context; every failure is logged and returns null.
 */
package com.valbetor.jraf.db.ds;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 从JNDI中获取数据源
 * 
 */
public class JndiDataSource extends Provider {
	@Override
	public DataSource getDataSource(String jndiName) {
		try {
			String validJndiName = convertName(jndiName);
			if (validJndiName == null) {
				throw new RuntimeException("未提供数据源JNDI名称");
			}
			Context ctx = new InitialContext();
			DataSource ds = null;
			try {
				Context envctx = (Context) ctx.lookup("java:comp/env");
				ds = (DataSource) envctx.lookup(validJndiName);
			} catch (NamingException e) {
				// Global fallback for when java:comp/env is missing or lacks the name; the warning
				// is logged only if this lookup succeeds.
				ds = (DataSource) ctx.lookup(validJndiName);
				getLog().logWarn("单独线程下获取不到JNID数据源（已脱离J2EE上下文环境）全局搜索成功："
								+validJndiName);
			}
			return ds;
		} catch (Exception e) {
			getLog().logError(e);
		}
		return null;
	}
}
