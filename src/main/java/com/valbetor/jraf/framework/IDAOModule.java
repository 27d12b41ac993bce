/*
 * Module contract that collects entity classes and mapper statements and holds a Hibernate
 * AnnotationConfiguration and a MyBatis Configuration. MySqlSessionFactoryBuilder sets the MyBatis
 * configuration, calls registerMybatisConfig, then reads it back.
 */
package com.valbetor.jraf.framework;

import org.apache.ibatis.session.Configuration;
import org.hibernate.cfg.AnnotationConfiguration;

public interface IDAOModule extends IModule {
	public void addPOJOClass(Class<?> clas);

	public void addMapper(String stats);

	public AnnotationConfiguration getAnnotationConfiguration();

	public void setAnnotationConfiguration(
			AnnotationConfiguration annotationConfiguration);

	public Configuration getMybatisConfiguration();

	public void setMybatisConfiguration(Configuration mybatisConfiguration);

	public void registerHibernateConfig();

	public void registerMybatisConfig();

}
