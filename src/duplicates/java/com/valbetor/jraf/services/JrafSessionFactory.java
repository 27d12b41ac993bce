/*
 * Creates and caches one session factory for each session type in the sessions configuration,
 * taken from JNDI or built by reflection from the class the configuration names, after the parent
 * type's factory has been obtained. Each factory builds a Hibernate SessionFactory from its own
 * config resource or reuses its parent's, and a MyBatis SqlSessionFactory from its own resource.
 * openSession gets a connection from the configured data source, or borrows the parent session's,
 * and passes it to the subclass's openSession(Connection, JrafSession).
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.conf.bimis.SessionConf;
import com.valbetor.jraf.conf.bimis.SessionsConf;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.util.Log;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public abstract class JrafSessionFactory {
    private static Log log = new Log(JrafSessionFactory.class.getName());
    protected SessionFactory sessionFactory = null;
    protected Configuration configuration = null;
    private SqlSessionFactory sqlSessionFactory = null;
    protected SessionConf sessionConf = null;
    protected JrafSessionFactory parentJsf = null;
    /**
     * Serialises factory creation; factorys maps each type to its factory, including a cached null
     * when creation failed.
     */
    private static Object initLock = new Object();
    private static Map factorys = new HashMap();
    /**
     * Default type is the bimis session.
     */
    public static JrafSessionFactory getInstance() {
        return getInstance(JrafSession.BIMIS_SESSION);
    }
    /**
     * The first lookup runs without the lock and is repeated inside it before building. Null is
     * returned when the type has no configuration or the configuration reports a different type.
     * JNDI is tried first, and a failure there is logged before falling back to reflection. The
     * parent type's factory is fetched recursively under the same reentrant lock; if it is null,
     * null is returned without caching. Otherwise the result is cached even when null, so later
     * calls do not retry.
     */
    public static JrafSessionFactory getInstance(String type) {
        JrafSessionFactory jsf = null;
        if(factorys.containsKey(type))
            return (JrafSessionFactory) factorys.get(type);
        synchronized(initLock ){
            if(factorys.containsKey(type))
                return (JrafSessionFactory) factorys.get(type);
            SessionConf scf = SessionsConf.getInstance().getConf(type);
            if(scf == null || !type.equals(scf.getType()))
                return null;
            if(scf.getJndiName() != null)
                try {
                    log.logDebug("fetching JrafSessionFactory from '" + scf.getJndiName() + "'");
                    InitialContext initialContext = new InitialContext();
                    Object o = initialContext.lookup(scf.getJndiName());
                    jsf = (JrafSessionFactory) PortableRemoteObject.narrow(o, JrafSessionFactory.class);
                } catch (Exception e) {
                    log.logError("couldn't fetch JrafSessionFactory from jndi '" + scf.getJndiName() + "'");
                    log.logError(e);
                }
            if(jsf == null && scf.getFactory() != null)
                try {
                    JrafSessionFactory parentJsf = null;
                    if(scf.getParent() != null){
                        parentJsf = getInstance(scf.getParent().getType());
                        if(parentJsf == null)
                            return null;
                    }
                    Class oClass = Class.forName(scf.getFactory());
                    Class p[] = {SessionConf.class, JrafSessionFactory.class};
                    Constructor constructor = oClass.getConstructor(p);
                    if(constructor == null)
                        return null;
                    jsf = (JrafSessionFactory) constructor.newInstance(new Object[] {scf, parentJsf});
                } catch (Exception e) {
                   log.logError(e);
                }
            factorys.put(type, jsf);
        }
        return jsf;
        
    }


    /**
     * Subclasses need a public constructor with this signature, because getInstance finds it by
     * reflection; both underlying factories are built here.
     */
    protected JrafSessionFactory(SessionConf scf, JrafSessionFactory parentJsf){
        this.sessionConf = scf;
        this.parentJsf = parentJsf;
        buildSessionFactory();
        buildMyBatisSessionFactory();
    }
    
    /**
     * A config resource of its own takes priority; otherwise the parent's configuration and
     * SessionFactory are shared; with neither, both stay null.
     */
    protected void buildSessionFactory(){
        if(sessionConf == null)
            return;
        if(sessionConf.getConfigResource() != null){
            configuration = new Configuration().configure(sessionConf.getConfigResource());
            
            sessionFactory = configuration.buildSessionFactory();
        }else if(parentJsf != null){
            configuration = parentJsf.getConfiguration();
            sessionFactory = parentJsf.getSessionFactory();
        }
    }

    /**
     * Load or parse errors are printed and swallowed, which leaves sqlSessionFactory null.
     */
    protected void buildMyBatisSessionFactory(){
        if(sessionConf == null)
            return;
        System.out.println("sessionConf.getMyBatisConfigResource():::::::" + sessionConf.getMyBatisConfigResource());
        if(sessionConf.getMyBatisConfigResource() != null){
        	Reader reader = null;
			try {
				reader = Resources.getResourceAsReader(sessionConf.getMyBatisConfigResource());
				SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
				System.out.println("SqlSessionFactoryBuilder builder");
				sqlSessionFactory = builder.build(reader);
				System.out.println("sqlSessionFactory:::::::::" + sqlSessionFactory);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
    }
    
    public Configuration getConfiguration() {
        return configuration;
    }
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }
    
    public SqlSessionFactory getSqlSessionFactory() {
        return sqlSessionFactory;
    }

    public JrafSession openSession(){
        return openSession((JrafSession)null);
    }
    
    /**
     * A configured data source gets a fresh connection, with SQLException wrapped; otherwise the
     * parent's connection is reused, or null without a parent.
     */
    public JrafSession openSession(JrafSession parentSession){
        
        String dataSource = getSessionConf().getDataSource();
        Connection conn = null;
        if(dataSource != null) {
	        try {
	 	       	 conn = createDbConn(dataSource);
	 	    } catch (SQLException sqle) {
	            throw new RuntimeException("couldn't create a database connection", sqle);
	        }
        }else
        	conn = parentSession == null?null:parentSession.getConnection();
        return openSession(conn, parentSession);
    }

    /**
     * Subclasses build the concrete session around the connection and parent given here.
     */
    public abstract JrafSession openSession(Connection conn, JrafSession parentSession);
    
    
    public SessionConf getSessionConf() {
        return sessionConf;
    }

    
    protected static Connection createDbConn(String dbSource) throws java.sql.SQLException {
        return DBConnection.getConnection(dbSource);
    }

	/**
	 * Returns null here; subclasses must override it for getCurrentRootSession and add to work.
	 */
	public JrafSession getCurrentSession() {
		return null;
	}
}
