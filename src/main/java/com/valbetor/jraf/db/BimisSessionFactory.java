/*
 * Builds the Hibernate session factory for one session configuration and opens BimisSession
 * instances on a JDBC connection. When the configuration names a resource, that file is read from
 * the home path, hbm.xml mappings under Constants.HIBERNATE_JPO_XML_PATH are added recursively,
 * and the result is registered with daoModule before the factory is built. Otherwise the parent
 * factory's configuration and session factory are reused. openSession gives one connection to both
 * a Hibernate and a MyBatis session, and getCurrentSession reads the per-thread stack kept by
 * BimisSession.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.SessionConf;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Constants;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;

import org.apache.ibatis.session.SqlSession;
import org.hibernate.Session;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

/**
 * 获取各种session的工厂类，默认session根据读取的session配置的类型生成    其他各类session可以通过此类的getCurrentSession方法获取
 */
public class BimisSessionFactory extends JrafSessionFactory implements Serializable {
	private static Log log = new Log(BimisSessionFactory.class.getName());
	private static final long serialVersionUID = 1L;
	
	public BimisSessionFactory(SessionConf scf, JrafSessionFactory parentJsf) {
		super(scf, parentJsf);
	}

	@Override
	protected void buildSessionFactory () {
	    log.logDebug("sessionConf: " + sessionConf + ", parentJsf: " + parentJsf);
	    // With no configuration, sessionFactory is left unset.
	    if (sessionConf == null) return;
	    
	    if(sessionConf.getConfigResource() != null) {
	    	 log.logDebug("初始化Hibernate: config.xml::config/applications/session[myBatisConfigResource=" + sessionConf.getConfigResource() + "]");	       
	    	 // buildAcfgConfiguration returns null when the resource is not a regular file under
	    	 // the home path, and that null is what daoModule then receives.
	    	 annotationConfiguration = buildAcfgConfiguration(sessionConf.getConfigResource());
	    	daoModule.setAnnotationConfiguration(annotationConfiguration);
	    	daoModule.registerHibernateConfig();
	    	 sessionFactory = daoModule.getAnnotationConfiguration().buildSessionFactory();
	    } else if (parentJsf != null) {
	        // Without its own resource, this factory shares the parent's configuration and session
	        // factory.
	        configuration = parentJsf.getConfiguration();
	        sessionFactory = parentJsf.getSessionFactory();
	    }
	}
	
	@Override
	public JrafSession openSession(Connection jdbcConnection, JrafSession parentSession) {
		BimisSession bs = null;
		Connection dbconn = jdbcConnection;
	    try {

	        // An explicit connection takes precedence; otherwise the parent session's connection
	        // is used, and having neither is an error.
	        if (dbconn == null) {
	            if (parentSession == null) {
	                throw new BimisException("8002", "使用Hibernate需要提供数据库连接或提供上级session，提供数据库连接必须配置dataSource.请检查Session配置!");
	            } else {
	            	dbconn = parentSession.getConnection();
	            }
	        }
	    } catch (BimisException e) {
	        // The checked BimisException is rethrown unchecked, keeping its error message and
	        // cause.
	        throw new RuntimeException(e.getErrmsg(), e);
	    }
	    Session s  = getSessionFactory().openSession(dbconn);
	    // Both sessions are opened on the same connection.
	    SqlSession sqlsession = getSqlSessionFactory().openSession(dbconn);
	    // The constructor pushes the new session onto the calling thread's stack, so the caller
	    // must close it on the same thread.
	    bs = new BimisSession(this,s,sqlsession);
	    if (parentSession != null) {
	        // A child session is added to its parent session.
	        parentSession.add(bs);
	    }
		return bs;
	}
	
	
    private static Configuration buildConfiguration (String filename) {
        Configuration configuration = new Configuration();
        String fp = FileUtil.getHomePath() + filename;
        File f = new File(fp);
        if (!f.isFile()) {
        	return null;
        }
        configuration.configure(f);
        loadMaps(configuration);
        return configuration;
    }
    private static AnnotationConfiguration buildAcfgConfiguration (String filename) {
        AnnotationConfiguration configuration = new AnnotationConfiguration();
        // The filename is joined to FileUtil.getHomePath() by plain concatenation; a missing or
        // non-regular file returns null without configuring anything.
        String fp = FileUtil.getHomePath() + filename;
        File f = new File(fp);
        if (!f.isFile()) {
        	return null;
        }
        configuration.configure(f);
        loadMaps(configuration);
        return configuration;
    }
    /**
     * A missing or non-directory mapping path is skipped silently, and errors while loading are
     * logged rather than thrown.
     */
    private static void loadMaps (Configuration cfg) {
        File f = null;
        String path = Constants.HIBERNATE_JPO_XML_PATH;
        try {
            f = new File(path);
            if (!f.exists()) {
            	return;
            }
            
            if (!f.isDirectory()) {
            	return;
            }
            loadHBMXml(cfg, f);
        } catch (Exception e) {
        	log.logError(e);
        }
    }
    /**
     * Walks subdirectories depth-first and adds every file whose name ends in .hbm.xml, in
     * directory listing order.
     */
    private static void loadHBMXml  (Configuration cfg, File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                loadHBMXml(cfg, files[i]);
            } else {
                if (files[i].getName().endsWith(".hbm.xml")) {
                    cfg.addFile(files[i]);
                }
            }
        }
    }

	/**
	 * @see com.valbetor.jraf.services.JrafSessionFactory#getCurrentSession()
	 */
	public JrafSession getCurrentSession() {
		// Returns the innermost unclosed BimisSession of the calling thread, or null if there is
		// none.
		return BimisSession.getCurrentSession();
	}
}
