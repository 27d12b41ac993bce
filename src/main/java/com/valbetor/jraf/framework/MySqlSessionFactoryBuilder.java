/*
 * Builds a MyBatis SqlSessionFactory from an XML reader using MyXMLConfigBuilder instead of the
 * standard parser. The parsed configuration is routed through the given DAO module so the module
 * can register its own entries before the factory is built.
 */
package com.valbetor.jraf.framework;

import java.io.IOException;
import java.io.Reader;

import org.apache.ibatis.exceptions.ExceptionFactory;
import org.apache.ibatis.executor.ErrorContext;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * @Function:自定义SqlSessionFactoryBuilder类，不使用MyBatis原生的XMLConfigBuilder方法，初始化SqlSessionFactory
 * 
 */

public class MySqlSessionFactoryBuilder
  extends SqlSessionFactoryBuilder
{
  private IDAOModule daoModule;
  
  public MySqlSessionFactoryBuilder(IDAOModule daoModule)
  {
    this.daoModule = daoModule;
  }
  
  /**
   * 实现父类的build(Reader reader)方法
   */
  public SqlSessionFactory build(Reader reader)
  {
    SqlSessionFactory sf;
    try {
      MyXMLConfigBuilder parser = new MyXMLConfigBuilder(reader);
      // The module's configuration must be set before registerMybatisConfig runs, and the factory
      // is built from whatever the module returns afterward.
      this.daoModule.setMybatisConfiguration(parser.parse());
      
      this.daoModule.registerMybatisConfig();
      Configuration config = this.daoModule.getMybatisConfiguration();
      
      sf = build(config);
    } catch (Exception e) {
      // Any failure is wrapped as a MyBatis exception. The finally block still resets the thread's
      // ErrorContext and closes the reader, and a close failure is thrown instead, even after a
      // successful build.
      throw ExceptionFactory.wrapException("Error building SqlSession.", e); } finally {
      ErrorContext.instance().reset();
      try {
        reader.close();
      } catch (IOException e) {
        throw ExceptionFactory.wrapException("Error closing Reader.", e);
      }
    }
    return sf;
  }
}
