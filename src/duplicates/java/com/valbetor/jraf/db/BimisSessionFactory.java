/*
 * Builds the Hibernate configuration for Bimis sessions and opens sessions that pair a Hibernate
 * Session with a MyBatis SqlSession on one JDBC connection. The configuration comes from a file
 * under the home path plus every .hbm.xml mapping in its hbm directory. When no resource is set,
 * it is taken from the parent factory instead.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.SessionConf;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;

import org.apache.ibatis.session.SqlSession;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class BimisSessionFactory extends JrafSessionFactory implements
		Serializable {
	private static Log log = new Log(BimisSessionFactory.class.getName());
	private static final long serialVersionUID = 1L;

	
	public BimisSessionFactory(SessionConf scf,JrafSessionFactory parentJsf){
		super(scf,parentJsf);
	}
	
	@Override
	protected void buildSessionFactory() {
		if(this.sessionConf == null)
			return;
		// The resource must name an existing file under the home path, since buildConfiguration
		// returns null otherwise.
		if (this.sessionConf.getConfigResource() != null) {
			this.configuration = buildConfiguration(this.sessionConf.getConfigResource());
			this.sessionFactory = this.configuration.buildSessionFactory();
		} else if (this.parentJsf != null) {
			this.configuration = this.parentJsf.getConfiguration();
			this.sessionFactory = this.parentJsf.getSessionFactory();
		}
		
	}

	@Override
	public JrafSession openSession(Connection jdbcConnection, JrafSession parentSession){
		BimisSession bs = null;
		Connection dbconn = jdbcConnection;
		try{
			// A missing connection is taken from the parent session; with neither, error 8002 is
			// rethrown as a RuntimeException carrying its message.
			if (dbconn == null) {
				if (parentSession == null) {
					throw new BimisException("8002","使用Hibernate需要提供数据库连接或提供上级session，"
							+ "提供数据库连接必须配置dataSource."
							+ "请检查Session配置!");
				} else {
					dbconn = parentSession.getConnection();
				}
			}
		}catch(BimisException e){
			throw new RuntimeException(e.getErrmsg(),e);
		}
		Session s = this.getSessionFactory().openSession(dbconn);
		SqlSession sqlsession = this.getSqlSessionFactory().openSession(dbconn);
		// The new session pushes itself onto the thread's session stack, and a parent, when given,
		// also records it through add.
		bs = new BimisSession(this, s, sqlsession);
		if (parentSession != null)
			parentSession.add(bs);
		return bs;
	}
	
	
	private static Configuration buildConfiguration(String filename) {
		// 加载hibernate 配置文件
		Configuration configuration = new Configuration();
		String fp = FileUtil.getHomePath() + filename;
		File f = new File(fp);
		if (!f.isFile())
			return null;
		configuration.configure(f);
		// 加载hibernate映射文件
		loadMaps(configuration);
		return configuration;
	}
	
	// 加载hibernate映射文件
	private static void loadMaps(Configuration cfg) {
		File f = null;
		String path = FileUtil.getHomePath() + "hbm";
		try {
			f = new File(path);
			if (!f.exists())
				return;

			if (!f.isDirectory())
				return;

			File[] files = f.listFiles();

			int i;
			// Only files directly in the hbm directory ending in .hbm.xml are added; an exception
			// is logged and stops the loop, keeping mappings already added.
			for (i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".hbm.xml"))
					cfg.addFile(files[i]);
			}
		} catch (Exception e) {
			log.logError(e);
		}

	}
	
	
	@Override
	public JrafSession getCurrentSession() {
		return BimisSession.getCurrentSession();
	}


}
