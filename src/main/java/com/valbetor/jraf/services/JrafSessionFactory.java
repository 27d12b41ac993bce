/*
 * Creates and caches one factory per configured session type, building it on first request from
 * SessionsConf. A factory is obtained either by JNDI lookup or by reflectively calling the
 * configured class's (SessionConf, JrafSessionFactory) constructor, after its parent type's
 * factory. Construction builds a Hibernate SessionFactory from the node's own config resource or
 * borrows the parent's, then a MyBatis SqlSessionFactory from a file under the home path.
 * openSession chooses a connection, either a new one for the node's data source or the parent
 * session's, and passes it to the subclass's abstract openSession.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.conf.bimis.SessionConf;
import com.valbetor.jraf.conf.bimis.SessionsConf;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.framework.DAOModule;
import com.valbetor.jraf.framework.IDAOModule;
import com.valbetor.jraf.framework.MySqlSessionFactoryBuilder;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

public abstract class JrafSessionFactory {
	private static Log log = new Log(JrafSessionFactory.class.getName());

	protected SessionFactory sessionFactory = null;

	protected Configuration configuration = null ;

	protected AnnotationConfiguration annotationConfiguration = null ;
	
	private SqlSessionFactory sqlSessionFactory = null;

	protected SessionConf sessionConf = null;

	protected JrafSessionFactory parentJsf = null;

	/**
	 * Guards creation only; getInstance makes its first lookup without holding it.
	 */
	private static Object initLock = new Object();

	/**
	 * Maps type to factory; a null is stored when neither JNDI nor reflection produced a factory,
	 * so that type returns null from then on without retrying.
	 */
	private static Map factorys = new HashMap();
	
	/**
	 * Handed to the MyBatis builder when the SqlSessionFactory is built.
	 */
	protected IDAOModule daoModule = DAOModule.getInstance();

	public static JrafSessionFactory getInstance(){
		return getInstance(JrafSession.BIMIS_SESSION);
	}

	public static JrafSessionFactory getInstance(String type) {
		JrafSessionFactory jsf = null;
		// Unsynchronized fast path; the check is repeated under initLock before any creation.
		if (factorys.containsKey(type))
			return (JrafSessionFactory) factorys.get(type);

		synchronized (initLock) {

			if (factorys.containsKey(type))
				return (JrafSessionFactory) factorys.get(type);

			SessionConf scf = SessionsConf.getInstance().getConf(type);
			if (scf == null)
				return null;
			// The configuration found must report the same type it was looked up by.
			if (!type.equals(scf.getType()))
				return null;

			// JNDI is tried first; a failed lookup is logged and falls through to reflection.
			if (scf.getJndiName() != null) {
				try {
					Object o;
					log.logDebug("fetching JrafSessionFactory from '"
							+ scf.getJndiName() + "'");

					InitialContext initialContext = new InitialContext();
					o = initialContext.lookup(scf.getJndiName());
					jsf = (JrafSessionFactory) PortableRemoteObject.narrow(
							o, JrafSessionFactory.class);

				} catch (Exception e) {
					log.logError("couldn't fetch JrafSessionFactory from jndi '"
							+ scf.getJndiName() + "'");
					log.logError(e);
				}
			}
			if (jsf == null && scf.getFactory() != null) {
				try {
					Constructor constructor;
					JrafSessionFactory parentJsf = null;
					// The parent factory is resolved first through a recursive call; Java monitors
					// are reentrant, so this thread can take initLock again. A missing parent
					// returns null without caching anything.
					if (scf.getParent() != null) {
						parentJsf = getInstance(scf.getParent().getType());
						if (parentJsf == null)
							return null;
					}
					Class oClass = Class.forName(scf.getFactory());
					Class[] types = { SessionConf.class, JrafSessionFactory.class };
					// The configured class needs a public constructor taking (SessionConf,
					// JrafSessionFactory); otherwise the exception is logged and jsf stays null.
					constructor = oClass.getConstructor(types);
					if (constructor == null)
						return null;
					jsf = (JrafSessionFactory) constructor.newInstance(scf,
							parentJsf);
				} catch (Exception e) {
					log.logError(e);
				}
			}

			factorys.put(type, jsf);
			return jsf;
		}
	}

	protected JrafSessionFactory(SessionConf scf, JrafSessionFactory parentJsf) {
		sessionConf = scf;
		this.parentJsf = parentJsf;
		// Hibernate is built before MyBatis, and both are built during construction, inside the
		// caller's initLock.
		buildSessionFactory();
        buildMyBatisSessionFactory();
	}

	protected void buildSessionFactory() {
		if (sessionConf == null)
			return;
		// With no config resource of its own, the node borrows the parent's configuration objects
		// and SessionFactory; with neither, all three stay null.
		if (sessionConf.getConfigResource() != null) {
			annotationConfiguration = (AnnotationConfiguration)new AnnotationConfiguration().configure(sessionConf.getConfigResource());
			sessionFactory = annotationConfiguration.buildSessionFactory();
		} else if (parentJsf != null) {
			configuration = parentJsf.getConfiguration();
			annotationConfiguration = parentJsf.getAcfgConfiguration();
			sessionFactory = parentJsf.getSessionFactory();
		}
	}

	protected void buildMyBatisSessionFactory() {
		if (sessionConf == null)
			return;
        log.logDebug("初始化Mybatis: config.xml::config/applications/session[myBatisConfigResource="
                + sessionConf.getMyBatisConfigResource() + "]");
		if (sessionConf.getMyBatisConfigResource() != null) {
            Reader reader = null;
            try {
                // The resource name is appended directly to the home path; any error is logged and
                // sqlSessionFactory stays null.
                reader = new InputStreamReader(new FileInputStream(new File(getMyBatisPath(sessionConf.getMyBatisConfigResource()))));
                SqlSessionFactoryBuilder builder = new MySqlSessionFactoryBuilder(this.daoModule);
                sqlSessionFactory = builder.build(reader);

            } catch (Exception ex) {
                log.logError(ex);
                log.logError(ex.getMessage());
            }
        }
	}

    private String getMyBatisPath(String filename) {
        return FileUtil.getHomePath() + filename;
    }

	public Configuration getConfiguration() {
		return configuration;
	}

	public AnnotationConfiguration getAcfgConfiguration() {
		return annotationConfiguration;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

    public SqlSessionFactory getSqlSessionFactory()
    {
    	return sqlSessionFactory;
    }
	public JrafSession openSession() {
		return openSession((JrafSession) null);
	}

	public JrafSession openSession(JrafSession parentSession) {
		String dataSource = this.getSessionConf().getDataSource();
		Connection conn = null;
		// The node's own data source yields a new connection; otherwise the parent session's
		// connection is reused, or null if there is no parent.
		if (dataSource != null) {
			try {
				conn = createDbConn(dataSource);
			} catch (SQLException sqle) {
				throw new RuntimeException(
						"couldn't create a database connection", sqle);
			}
		} else {
			conn = parentSession == null ? null : parentSession.getConnection();
		}
		return openSession(conn, parentSession);
	}

	abstract public JrafSession openSession(Connection conn,
			JrafSession parentSession);

	public SessionConf getSessionConf() {
		return this.sessionConf;
	}

	protected static Connection createDbConn(String dbSource)
			throws SQLException {
		return DBConnection.getConnection(dbSource);
	}

	public JrafSession getCurrentSession() {
		// Returns null here; a subclass must override this for getCurrentRootSession to return a
		// session.
		return null;
	}

}
