/*
 * Adds nothing to XMLConfigBuilder: the one constructor passes the reader straight to the parent,
 * so parsing works exactly as in MyBatis's own builder.
 */
package com.valbetor.jraf.framework;

import java.io.Reader;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;

/**
 * 解析MyBatis主配置文件(config.xml中session的myBatisConfigResource)，由MySqlSessionFactoryBuilder使用。
 * <p>
 * 只解析主配置(settings、typeAliases、plugins、environments等)；SQL映射文件不在主配置中列出，
 * 解析后由DAOModule.registerMybatisConfig()按数据库类型目录(dbType及public)扫描加入。
 * </p>
 */
public class MyXMLConfigBuilder extends XMLConfigBuilder {

	public MyXMLConfigBuilder(Reader reader) {
		super(reader);
	}
}
