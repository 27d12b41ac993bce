/*
 * Wraps one Hibernate Session handed in by the caller and forwards save, update, delete, merge,
 * lookup and query-by-example calls to it. It never opens, flushes, commits or closes the session,
 * so the transaction and the session's lifetime stay with whoever created it.
 */
package com.valbetor.jraf.db;

import java.io.Serializable;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Example;

/**
 * 基于Hibernate Session的DAO，由JrafSession.getHdao()创建，供CommonDao完成对象的增删改查。
 * HQL、Criteria、命名查询及SQL查询直接使用getSession()。
 */
public class HibernateDaoImpl {

	private Session session = null;

	public HibernateDaoImpl(Session session) {
		this.session = session;
	}

	/**
	 * 取得Hibernate Session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * 保存对象，返回生成的ID
	 */
	public Serializable save(Object transientInstance) {
		return session.save(transientInstance);
	}

	public void update(Object detachedInstance) {
		session.update(detachedInstance);
	}

	public void saveOrUpdate(Object instance) {
		session.saveOrUpdate(instance);
	}

	public void delete(Object persistentInstance) {
		session.delete(persistentInstance);
	}

	public void persist(Object transientInstance) {
		session.persist(transientInstance);
	}

	public Object merge(Object detachedInstance) {
		return session.merge(detachedInstance);
	}

	/**
	 * 按ID取对象，不存在时返回null
	 */
	public Object findById(Class<?> clazz, Serializable id) {
		// get reads at once and returns null for a missing row, unlike load, which hands back a
		// proxy without checking.
		return session.get(clazz, id);
	}

	/**
	 * 将未修改过的脱管对象重新关联到session(不更新数据库)
	 */
	public void attachClean(Object detachedInstance) {
		session.lock(detachedInstance, LockMode.NONE);
	}

	/**
	 * 将修改过的脱管对象重新关联到session，flush时写回数据库
	 */
	public void attachDirty(Object instance) {
		// Performs the same saveOrUpdate call as the saveOrUpdate method.
		session.saveOrUpdate(instance);
	}

	/**
	 * 按样例对象查询，样例中为null或0的属性不作为条件
	 */
	@SuppressWarnings("unchecked")
	public List<Object> queryByExample(Class<?> clazz, Object example) {
		return session.createCriteria(clazz).add(Example.create(example).excludeZeroes()).list();
	}
}
