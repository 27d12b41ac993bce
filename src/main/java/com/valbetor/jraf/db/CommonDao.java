package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.XmlUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.jdom.Element;

/**
 * The common dao exposed by the framework. This dao offer interfaces to communicate with database
 * 
 * 
 */

public class CommonDao {

	// 默认的分页记录数 1000
	public static final int DEFAULT_PAGE_SIZE = 1000;

	private static Log log = new Log(CommonDao.class.getName());

	private JrafSession jrafSession = null;

	// This attribute is used to record current page no. Default is 1
	private int pageNo = 1;

	// This attribute is used to record page size. Default is 1000
	private int pageSize = DEFAULT_PAGE_SIZE;

	// This attribute is used to record record count. Default is 0
	private int recordCount = 0;

	/**
	 * Constructor: Create a new instance of CommonDao using current root session context
	 * 
	 * 
	 */
	public CommonDao() {
		super();
		this.jrafSession = JrafSession.getCurrentRootSession();
	}

	/**
	 * Constructor: Create a new instance of CommonDao using current given session context
	 * 
	 * 
	 */
	public CommonDao(JrafSession jfs) {
		super();
		this.jrafSession = jfs;
	}

	public static HashMap<String, Object> objectToHash(Object obj) throws IllegalArgumentException, IllegalAccessException {

		if (obj == null) {
			return null;
		} else if (obj instanceof HashMap) {
			return (HashMap) obj;
		}
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			Object objVal = null;
			field.setAccessible(true);
			objVal = field.get(obj);
			hashMap.put(field.getName(), objVal);
		}
		return hashMap;
	}

	/**
	 * 将List<HashMap>对象转为对象List
	 * 
	 * @param list
	 * @param clz
	 * @return
	 */
	private static List hashMapToObjList(List list, Class<?> clz) {
		if (list == null || list.size() == 0) {
			return list;
		}
		List objList = new ArrayList();// 转换生成的list对象
		Object obj = null; // 当前循环对象

		Map objMap = null;// 当前对象属性map
		try {
			for (int i = 0; i < list.size(); i++) {

				if (list.get(i) instanceof Map<?, ?>) {
					objMap = (Map) list.get(i);// 遍历对象
					obj = Class.forName(clz.getName()).newInstance();
					Iterator it = objMap.keySet().iterator();// 获取属性名的Iterator对象

					while (it.hasNext()) {

						String colName = it.next().toString();// 获取属性名
						Object value = objMap.get(colName);// 获取属性值

						// 构造方法名
						colName = colName.substring(0, 1).toUpperCase() + colName.substring(1).toLowerCase();
						String methodName = "set" + colName;
						try {
							Method method = findSetter(obj.getClass(), methodName);
							method.invoke(obj, value);
						} catch (Exception e) {
							continue;
						}
					}
					objList.add(obj);
				} else
					objList.add(list.get(i));
			}
		} catch (Exception e) {
			log.logError(e);
		}
		return objList;

	}

	private static Method findSetter(Class<?> clz, String methodName) {
		// 忽略大小写查找单参数的set方法
		for (Method m : clz.getMethods()) {
			if (m.getName().equalsIgnoreCase(methodName) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		return null;
	}

	/**
	 * 将ResultSet对象转为对象List
	 * 
	 * @param rs
	 * @param cls
	 * @return
	 */
	private static List resultSetToList(ResultSet rs, Class cls) {

		try {
			List lst = new ArrayList();// 转换生成的list对象
			ResultSetMetaData meta = rs.getMetaData();

			Object obj = null;
			while (rs.next()) {
				obj = Class.forName(cls.getName()).newInstance();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// 获取属性名
					String colName = meta.getColumnName(i);
					// 构造方法名
					colName = colName.substring(0, 1).toUpperCase() + colName.substring(1).toLowerCase();
					String methodName = "set" + colName;
					Object value = rs.getObject(i);
					if (null != value) {
						Method method = findSetter(obj.getClass(), methodName);
						method.invoke(obj, value);
					}
				}
				lst.add(obj);
			}
			return lst;
		} catch (Exception ex) {
			log.logError(ex);
			throw new IllegalArgumentException("Fail to convert result set", ex);
		}
	}

	/**
	 * 将未修改过的脱管对象重新关联到当前session
	 * 
	 * @param detachedObject
	 *            the instance to attach
	 */
	public void attachClean(Object detachedObject) {
		try {
			jrafSession.getHdao().attachClean(detachedObject);
		} catch (RuntimeException re) {
			log.logError(re);
			throw re;
		}
	}

	public void attachDirty(Object instance) {
		try {
			jrafSession.getHdao().attachDirty(instance);
		} catch (RuntimeException re) {
			log.logError(re);
			throw re;
		}
	}

	/**
	 * 开始事务
	 * 
	 * 
	 * @throws BimisException
	 */
	public void beginTransaction() throws BimisException {
		try {
			jrafSession.beginTransaction();
		} catch (Exception e) {
			log.logError(e);
			throw new BimisException("Fail to beginTransaction", e);
		}
	}

	/**
	 * 提交事务
	 * 
	 * 
	 * @throws BimisException
	 */
	public void commitTransaction() throws BimisException {
		try {
			jrafSession.commitTransaction();
		} catch (Exception e) {
			log.logError(e);
			throw new BimisException("Fail to commitTransaction", e);
		}
	}

	/**
	 * Create an XML elment and put the resultData into the newly built XML data object element
	 * 
	 * @param resultData
	 * @return
	 */
	public Element createDataObjectElement(List<?> resultData) {
		return XmlUtil.createDataObjectElement(resultData);
	}

	public Element createDataObjectElement(Object resultData) {
		return XmlUtil.createDataObjectElement(resultData);
	}

	public Element createDataObjectElementWithPage(List<?> resultData, int recordCount, int pageSize, int pageNo) {
		Element dataElement = createDataObjectElement(resultData);
		Element pageElement = createPageElement(recordCount, pageSize, pageNo);
		dataElement.addContent(pageElement);
		return dataElement;
	}

	public Element createDataObjectElementWithPage(Element resultEle, int recordCount, int pageSize, int pageNo) {
		Element pageElement = createPageElement(recordCount, pageSize, pageNo);
		resultEle.addContent(pageElement);
		return resultEle;
	}

	private Element createPageElement(int recordCount, int pageSize, int pageNo) {
		Element pageElement = new Element("PageInfo");
		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));
		if (pageNo < 1) {
			pageNo = 1;
		}
		int pageCount = 0;
		if (pageSize > 0) {
			pageCount = (recordCount + pageSize - 1) / pageSize;
		} else {
			pageCount = 1;
		}
		if (pageNo > pageCount) {
			pageNo = pageCount;
		}
		pageElement.getChild("RecordCount").setText(String.valueOf(recordCount));
		pageElement.getChild("PageCount").setText(String.valueOf(pageCount));
		pageElement.getChild("PageSize").setText(String.valueOf(pageSize));
		pageElement.getChild("PageNo").setText(String.valueOf(pageNo));
		return pageElement;
	}

	/**
	 * 删除持久化对象
	 * 
	 * @param persistentObject
	 *            需要删除的实体类
	 * @throws BimisException
	 *             抛出出错信息
	 */
	public void delete(Object persistentObject) throws BimisException {
		try {
			jrafSession.getHdao().delete(persistentObject);
		} catch (HibernateException ex) {
			log.logError("Fail to delete", ex);
			throw new BimisException("Fail to delete", ex);
		}
	}

	/**
	 * 批量删除持久化对象
	 * 
	 * @param persistentObjs
	 *            需要删除的持久化对象集合
	 * @throws BimisException
	 */
	public void deleteBatch(List<?> persistentObjs) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjs.size(); i++) {
				obj = persistentObjs.get(i);
				jrafSession.getHdao().delete(obj);

				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjs.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}

		} catch (HibernateException ex) {
			log.logError("Fail to update batch", ex);
			throw new BimisException("Fail to update batch", ex);
		}
	}

	/**
	 * 执行批量更新或删除的hql语句
	 * 
	 * @param queryName
	 *            hql语句
	 * @param values
	 *            位置参数值
	 * @return 受影响的记录数
	 * @throws BimisException
	 */
	public int executeBatch(final String queryName, final Object[] values) throws BimisException {
		int execObjs = 0;
		try {

			Query queryObject = this.jrafSession.getHdao().getSession().createQuery(queryName);

			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					queryObject.setParameter(i, values[i]);
				}
			}
			execObjs = queryObject.executeUpdate();
		} catch (HibernateException ex) {
			log.logError("Fail to delete batch", ex);
			throw new BimisException("Fail tlo delete batch", ex);
		}
		return execObjs;
	}

	/**
	 * Get a ref to hibernate session
	 * 
	 * 
	 * @return
	 */
	public Session getSession() {
		return jrafSession.getHdao().getSession();
	}

	/**
	 * Get a ref to mybatis sqlSession
	 * 
	 * 
	 * @return
	 */
	public SqlSession getSqlSession() {

		return jrafSession.getNameSql().getSqlsession();
	}

	/**
	 * 执行存储过程并将指定的结果转为XML元素
	 * 
	 * @param nameSqlId
	 * @param parameterObject
	 * @param resultName
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public Element executeStoredProcedureNamedSqlForList(String nameSqlId, Object parameterObject, String resultName) throws IllegalArgumentException, IllegalAccessException {
		List<Object> resultData = null;
		resultData = (List<Object>) executeStoredProcedureNamedSql(nameSqlId, parameterObject).get(resultName);

		return createDataObjectElement(resultData);
	}

	public Object executeStoredProcedureNamedSqlForCode(String nameSqlId, Object parameterObject, String resultName) throws IllegalArgumentException, IllegalAccessException {
		Object resultData = null;
		resultData = executeStoredProcedureNamedSql(nameSqlId, parameterObject).get(resultName);

		return resultData;
	}

	public Map<?, ?> executeStoredProcedureNamedSql(String nameSqlId, Object parameterObject) throws IllegalArgumentException, IllegalAccessException {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return null;

		Map<?, ?> paraObjMap = objectToHash(parameterObject);

		jrafSession.getNameSql().getSqlsession().selectOne(nameSqlId, paraObjMap);

		return paraObjMap;
	}

	public void executeSpecialStoredProcedureNamedSql(String nameSqlId, Object parameterObject, String resultName, Class clz) throws IllegalArgumentException, IllegalAccessException {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return;

		Map<?, ?> paraObjMap = objectToHash(parameterObject);
		List result = jrafSession.getNameSql().getSqlsession().selectList(nameSqlId, paraObjMap);
		if (null != result && paraObjMap.get(resultName) == null) {
			result = hashMapToObjList(result, clz);
		} else {
			result = resultSetToList((ResultSet) paraObjMap.get(resultName), clz);
		}

		((Map) paraObjMap).put(resultName, result);
		if (paraObjMap != parameterObject) { // 参数为一般对象时, 结果写回其同名字段
			for (Field field : parameterObject.getClass().getDeclaredFields()) {
				if (field.getName().equals(resultName)) {
					field.setAccessible(true);
					field.set(parameterObject, result);
				}
			}
		}
	}

	/**
	 * get an object by the model class and the id.
	 * 
	 * @param clazz
	 * @param id
	 * @return
	 */
	public Object findById(Class<?> clazz, Serializable id) {
		return jrafSession.getHdao().findById(clazz, id);
	}

	public Object getById(Class<?> clazz, Serializable id) {
		return jrafSession.getSession().get(clazz, id);
	}

	/**
	 * Flush the session
	 * 
	 * 
	 * @throws BimisException
	 */
	public void flushSession() throws BimisException {
		try {
			jrafSession.flushSession();
		} catch (HibernateException e) {
			log.logError("Fail to flush session", e);
			throw new BimisException("Fail to flush session", e);
		}
	}

	/**
	 * Get current page no.
	 * 
	 * 
	 * @return Current page no.
	 */
	public int getPageNo() {
		return pageNo;
	}

	/**
	 * Get current page size.
	 * 
	 * 
	 * @return Current page size.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Get the record count.
	 * 
	 * 
	 * @return The record count.
	 */
	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * Set current page no. A legitimate page no begins at value 1
	 * 
	 * 
	 * @param pageNo
	 *            Current page no, which is the current page of all bother query functions.
	 */
	protected void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * Set current page size, which is the record count per page of all bother query functions.
	 * 
	 * 
	 * @param pageSize
	 *            Current page size.
	 */
	protected void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Set current record count of all bother query functions
	 * 
	 * 
	 * @param recordCount
	 *            Current record count.
	 */
	protected void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	/**
	 * 对一个给定的对象进行merge操作
	 * 
	 * @param detachedInstance
	 * 
	 */
	public Object merge(Object detachedInstance) {
		try {
			return jrafSession.getHdao().merge(detachedInstance);
		} catch (RuntimeException re) {
			log.logError(re);
			throw re;
		}
	}

	/**
	 * 对持久化对象进行persist操作
	 * 
	 * @param transientInstance
	 */
	public void persist(Object transientInstance) {
		try {
			jrafSession.getHdao().persist(transientInstance);
		} catch (RuntimeException re) {
			log.logError(re);
			throw re;
		}
	}

	/**
	 * Query by example
	 * 
	 * @param clazz
	 * @param persistentObject
	 *            model object used as the example
	 * @return
	 * @throws BimisException
	 */
	public Element queryByExample(Class<?> clazz, Object persistentObject) throws BimisException {
		return createDataObjectElement(jrafSession.getHdao().queryByExample(clazz, persistentObject));
	}

	public List<Object> queryByExampleForList(Class<?> clazz, Object persistentObject) throws BimisException {
		return jrafSession.getHdao().queryByExample(clazz, persistentObject);
	}

	public Element queryByExampleWithPage(Class<?> clazz, Object persistentObject, Element pageElement) throws BimisException {
		List<?> list = queryByExampleForListWithPage(clazz, persistentObject, pageElement);
		return createDataObjectElementWithPage(list, getRecordCount(), getPageSize(), getPageNo());
	}

	public List<?> queryByExampleForListWithPage(Class<?> clazz, Object persistentObject, Element pageElement) throws BimisException {
		setPageInfo(pageElement);
		try {
			// create a Criteria instance，rowCount
			Criteria criteria = jrafSession.getHdao().getSession().createCriteria(clazz).add(Example.create(persistentObject).excludeZeroes());
			criteria.setProjection(Projections.rowCount());
			setRecordCount(Integer.valueOf(criteria.uniqueResult().toString()));
			criteria.setProjection(null);
			criteria.setFirstResult((getPageNo() - 1) * getPageSize());
			criteria.setMaxResults(getPageSize());
			return criteria.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}

	}

	/**
	 * @param queryStr
	 * @param paramNames
	 * @param paramValues
	 * @param isSingle 是否只要第一个结果集
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForList(String queryStr, Object[] paramNames, Object[] paramValues, boolean isSingle) throws BimisException {
		if (paramNames != null && paramNames.length > 0 && paramValues != null && paramValues.length > 0 && paramNames.length != paramValues.length) {
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		}
		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			for (int i = 0; (paramValues != null && i < paramValues.length); i++) {
				applyNamedParameterToQuery(queryObject, paramNames[i].toString(), paramValues[i]);
			}
			
			if (isSingle) {
				queryObject.setFirstResult(0);
				queryObject.setMaxResults(1);
			}
			
			return queryObject.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * @param queryStr
	 * @param parameterMap 参数化后的参数对象
	 * @param isSingle 是否只要第一个结果集
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForList(String queryStr, Map<String, ?> parameterMap, boolean isSingle) throws BimisException {
		try {
			Query queryObject = getSession().createQuery(queryStr);
			if (parameterMap != null && !parameterMap.isEmpty()) {
				for (String key : parameterMap.keySet()) {
					applyNamedParameterToQuery(queryObject, key, parameterMap.get(key));
				}
			}
			
	
			if (isSingle) {
				queryObject.setFirstResult(0);
				queryObject.setMaxResults(1);
			}
			
			return queryObject.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * @param queryStr
	 * @param paramNames
	 * @param paramValues
	 * @return
	 * @throws BimisException
	 * @deprecated
	 */
	@Deprecated
	public Element queryByHql(String queryStr, Object[] paramNames, Object[] paramValues) throws BimisException {
		if (paramNames != null && paramNames.length > 0 && paramValues != null && paramValues.length > 0 && paramNames.length != paramValues.length) {
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		}
		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			for (int i = 0; (paramValues != null && i < paramValues.length); i++) {
				applyNamedParameterToQuery(queryObject, paramNames[i].toString(), paramValues[i]);
			}

			return createDataObjectElement(queryObject.list());
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * 使用普通hql语句查询列表
	 * 
	 * @param queryStr
	 * @param paramValues
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForList(String queryStr, List<?> paramValues) throws BimisException {
		return queryByHqlForListWithPage(queryStr, paramValues, null);
	}

	/**
	 * 使用普通hql语句查询列表
	 * 
	 * @param queryObject
	 * @param paramValues
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForList(Query queryObject, List<?> paramValues) throws BimisException {
		return queryByHqlForListWithPage(queryObject, paramValues, null);
	}

	/**
	 * 使用普通hql语句查询列表
	 * 
	 * @param queryStr
	 * @param paramValues
	 * @return
	 * @throws BimisException
	 */

	public Element queryByHql(String queryStr, List<?> paramValues) throws BimisException {
		return createDataObjectElement(queryByHqlForListWithPage(queryStr, paramValues, null));
	}

	/**
	 * @param queryStr
	 * @param paramNames
	 * @param paramValues
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public Element queryByHqlWithPage(String queryStr, Object[] paramNames, Object[] paramValues, Element pageElement) throws BimisException {
		if (paramNames != null && paramNames.length > 0 && paramValues != null && paramValues.length > 0 && paramNames.length != paramValues.length) {
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		}
		setPageInfo(pageElement);
		List tempList = null;
		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			for (int i = 0; (paramValues != null && i < paramValues.length); i++) {
				applyNamedParameterToQuery(queryObject, paramNames[i].toString(), paramValues[i]);
			}
			tempList = queryObject.list();
			this.setRecordCount(tempList.size());
			queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
			queryObject.setMaxResults(this.getPageSize());
			tempList = queryObject.list();

			return createDataObjectElementWithPage(tempList, getRecordCount(), getPageSize(), getPageNo());
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}

	}

	/**
	 * @param queryStr
	 * @param parameterMap 参数化后的参数对象
	 * @param pageElement 分页对象
	 * @return
	 * @throws BimisException
	 */
	public Element queryByHqlWithPage(String queryStr, Map<String, ?> parameterMap, Element pageElement) throws BimisException {
		setPageInfo(pageElement);
		try {
			String countStr = "";
			// 针对含有distinct的查询语句进行特殊的拼写
			if (queryStr.toLowerCase().indexOf("distinct") > 0) {
				countStr = "select count(" + queryStr.substring(queryStr.toLowerCase().indexOf("distinct"), queryStr.toLowerCase().indexOf("from")).trim() + ") " + queryStr.substring(queryStr.toLowerCase().indexOf("from"));
			} else {
				countStr = "select count(*) " + queryStr.substring(queryStr.toLowerCase().indexOf("from"));
			}

			Query countQuery = getSession().createQuery(countStr); // 查询个数语句
			Query queryObject = getSession().createQuery(queryStr); // 查询语句

			if (parameterMap != null) {
				for (String name : parameterMap.keySet()) {
					applyNamedParameterToQuery(countQuery, name, parameterMap.get(name));
					applyNamedParameterToQuery(queryObject, name, parameterMap.get(name));
				}
			}

			Long count = Long.class.cast(countQuery.uniqueResult());
			this.setRecordCount(count.intValue());
			queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
			queryObject.setMaxResults(this.getPageSize());
			return createDataObjectElementWithPage(queryObject.list(), getRecordCount(), getPageSize(), getPageNo());
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * 使用hql分页查询,注意返回值是一个List对象.
	 * 
	 * @param query
	 * @param pageElement
	 * @return List对象
	 */
	public List queryListWithPage(Query query, Element pageElement) {
		// 获取总记录数
		int count = query.list().size();
		// 设置分页初始化信息
		setPageInfo(pageElement);
		setRecordCount(count);
		query.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
		query.setMaxResults(this.getPageSize());
		return query.list();
	}

	public Element queryByCriteria(Criteria cr) throws BimisException {
		try {
			return createDataObjectElement(cr.list());
		} catch (HibernateException ex) {
			log.logError("Fail to find objects by criteria", ex);
			throw new BimisException("Fail to find objects by criteria", ex);
		}
	}

	/**
	 * @param cr
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public Element queryByCriteriaWithPage(Criteria cr, Element pageElement) throws BimisException {
		try {
			setPageInfo(pageElement);

			int totalRows = (Integer) cr.setProjection(Projections.rowCount()).uniqueResult();
			// 再把Projection和ResultTransformer改回来,才能让Criteria执行真正需要的查询
			setRecordCount(totalRows);
			cr.setProjection(null);
			cr.setResultTransformer(Criteria.ROOT_ENTITY);
			cr.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
			cr.setMaxResults(this.getPageSize());
			return createDataObjectElementWithPage(cr.list(), getRecordCount(), getPageSize(), getPageNo());
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * 根据传入的查询规则,返回符合输入条件的实体对象集合
	 * 
	 * @param cr
	 *            Hib查询对象
	 * @param pageElement
	 *            页面元素对象
	 * @param order
	 *            order关键字
	 * @return
	 * @throws BimisException
	 */
	public Element queryByCriteriaWithPageForOrder(Criteria cr, Element pageElement, Order order) throws BimisException {
		try {
			setPageInfo(pageElement);
			int totalRows = (Integer) cr.setProjection(Projections.rowCount()).uniqueResult();
			// 再把Projection和ResultTransformer改回来,才能让Criteria执行真正需要的查询
			setRecordCount(totalRows);
			cr.setProjection(null);
			cr.setResultTransformer(Criteria.ROOT_ENTITY);
			cr.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
			cr.setMaxResults(this.getPageSize());
			if (order != null)
				cr.addOrder(order);
			return createDataObjectElementWithPage(cr.list(), getRecordCount(), getPageSize(), getPageNo());
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * @param queryStr
	 * @param paramValues
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public Element queryByHqlWithPage(String queryStr, List<?> paramValues, Element pageElement) throws BimisException {
		List tempList = queryByHqlForListWithPage(queryStr, paramValues, pageElement);
		return createDataObjectElementWithPage(tempList, getRecordCount(), getPageSize(), getPageNo());
	}

	/**
	 * 使用普通hql语句分页查询
	 * 
	 * @param queryobj
	 * @param paramValues
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public Element queryByHqlWithPage(Query queryobj, List<?> paramValues, Element pageElement) throws BimisException {
		List tempList = queryByHqlForListWithPage(queryobj, paramValues, pageElement);
		return createDataObjectElementWithPage(tempList, getRecordCount(), getPageSize(), getPageNo());
	}

	/**
	 * @param queryStr
	 * @param paramValues
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForListWithPage(String queryStr, List<?> paramValues, Element pageElement) throws BimisException {
		setPageInfo(pageElement);

		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);

			if (paramValues != null) {
				for (int i = 0; i < paramValues.size(); i++) {
					queryObject.setParameter(i, paramValues.get(i));
				}
			}

			if (pageElement != null) {
				this.setRecordCount(queryObject.list().size());
				queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
				queryObject.setMaxResults(this.getPageSize());
			}
			return queryObject.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}

	}

	/**
	 * @param queryStr
	 * @param parameterMap
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForListWithPage(String queryStr, Map<String, ?> parameterMap, Element pageElement) throws BimisException {
		setPageInfo(pageElement);
		try {
			String countStr = "";
			// 针对含有distinct的查询语句进行特殊的拼写
			if (queryStr.toLowerCase().indexOf("distinct") > 0) {
				countStr = "select count(" + queryStr.substring(queryStr.toLowerCase().indexOf("distinct"), queryStr.toLowerCase().indexOf("from")).trim() + ") " + queryStr.substring(queryStr.toLowerCase().indexOf("from"));
			} else {
				countStr = "select count(*) " + queryStr.substring(queryStr.toLowerCase().indexOf("from"));
			}
			Query countQuery = getSession().createQuery(countStr); // 查询个数语句

			Query queryObject = getSession().createQuery(queryStr); // 查询语句

			if (parameterMap != null) {
				for (String name : parameterMap.keySet()) {
					applyNamedParameterToQuery(countQuery, name, parameterMap.get(name));
					applyNamedParameterToQuery(queryObject, name, parameterMap.get(name));
				}
			}
			if (pageElement != null) {
				Long count = Long.class.cast(countQuery.uniqueResult());
				this.setRecordCount(count.intValue());
				queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
				queryObject.setMaxResults(this.getPageSize());
			}
			return queryObject.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * 使用普通hql语句查询列表
	 * 
	 * @param queryStr
	 * @param paramNames
	 * @param paramValues
	 *            paramValues大小应等于paramNames大小
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForListForParamList(String queryStr, List<?> paramNames, List<?> paramValues, Element pageElement) throws BimisException {
		setPageInfo(pageElement);
		try {
			Query query = this.jrafSession.getHdao().getSession().createQuery(queryStr);

			Object obj = null;

			if (paramNames != null && paramValues != null) {
				if (paramNames.size() != paramValues.size()) {
					throw new BimisException("001", "sql参数传递错误！");
				}
				String paramName = null;
				for (int i = 0; i < paramNames.size(); i++) {
					paramName = String.valueOf(paramNames.get(i));
					obj = paramValues.get(i);
					if (obj instanceof java.util.Collection<?>) {
						query.setParameterList(paramName, (java.util.Collection<?>) obj);
					} else if (obj instanceof Object[]) {
						query.setParameterList(paramName, (Object[]) obj);
					} else {
						query.setParameter(paramName, obj);
					}
				}
			}

			if (pageElement != null) {
				this.setRecordCount(query.list().size());
				query.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
				query.setMaxResults(this.getPageSize());
			}
			return query.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * 使用普通hql语句分页查询
	 * 
	 * @param queryObject
	 * @param paramValues
	 * @param pageElement
	 * @return
	 * @throws BimisException
	 */
	public List queryByHqlForListWithPage(Query queryObject, List<?> paramValues, Element pageElement) throws BimisException {
		if (queryObject == null) {
			throw new IllegalArgumentException("The first parameter must not be null.");
		}
		setPageInfo(pageElement);
		try {
			if (paramValues != null) {
				for (int i = 0; i < paramValues.size(); i++) {
					queryObject.setParameter(i, paramValues.get(i));
				}
			}
			if (pageElement != null) {
				this.setRecordCount(queryObject.list().size());
				queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
				queryObject.setMaxResults(this.getPageSize());
			}
			return queryObject.list();
		} catch (HibernateException ex) {
			log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

	/**
	 * 使用普通hql语句查询列表
	 * 
	 * @param queryStr
	 * @param paramValues
	 *            Hql语句中参数个数应等于paramValues大小
	 * @return
	 * @throws BimisException
	 */
	public List queryAllByHqlForList(String queryStr, List<?> paramValues) throws BimisException {
		return queryByHqlForListWithPage(queryStr, paramValues, null);
	}

	/**
	 * 使用普通hql语句查询列表
	 * 
	 * @param queryObject
	 * @param paramValues
	 *            Hql语句中参数个数应等于paramValues大小
	 * @return
	 * @throws BimisException
	 * @deprecated
	 */
	@Deprecated
	public List queryAllByHqlForList(Query queryObject, List<?> paramValues) throws BimisException {
		return queryByHqlForListWithPage(queryObject, paramValues, null);
	}

	/**
	 * 
	 * Apply the given binding to the given query object.
	 * 
	 * @param queryObject
	 *            Query Object
	 * 
	 * @param paramName
	 *            parameter name
	 * 
	 * @param value
	 *            parameter value
	 * 
	 * @throws HibernateException
	 *             if there is a Hibernate problem
	 */
	protected void applyNamedParameterToQuery(Query queryObject, String paramName, Object value) throws HibernateException {

		if (value instanceof java.util.Collection<?>) {
			queryObject.setParameterList(paramName, (java.util.Collection<?>) value);
		} else if (value instanceof Object[]) {
			queryObject.setParameterList(paramName, (Object[]) value);
		} else {
			queryObject.setParameter(paramName, value);
		}
	}

	/**
	 * Get query result for nameSql with given parameter object
	 * 
	 * @param nameSqlId
	 * @param parameterObject
	 * @return
	 */
	public Element queryByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		List<?> tempList = queryByNamedSqlForList(nameSqlId, parameterObject);
		if (tempList == null)
			return null;
		return createDataObjectElement(tempList);
	}

	/**
	 * Get list result for nameSql with given parameter object
	 * 
	 * @param nameSqlId
	 * @param parameterObject
	 * @return
	 * @throws BimisException
	 */
	public List<?> queryByNamedSqlForList(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return null;
		try {
			if (parameterObject == null) {
				return jrafSession.getNameSql().getSqlsession().selectList(nameSqlId);
			} else {
				return jrafSession.getNameSql().getSqlsession().selectList(nameSqlId, parameterObject);
			}

		} catch (Exception ex) {
			log.logError("Fail to queryByNamedSqlForList", ex);
			throw new BimisException("Fail to queryByNamedSqlForList", ex);
		}
	}

	/**
	 * Get list result for nameSql with given pageInfo and parameter object, and record the total count.
	 * 
	 * @param nameSqlId
	 * @param pageElement
	 * @param parameterObject
	 * @return
	 * @throws BimisException
	 */
	public List<?> queryByNamedSqlForListWithPage(String nameSqlId, Element pageElement, Object parameterObject)
			throws BimisException {
		List<Object> resultData = null;
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return null;
		try {
			setPageInfo(pageElement);

			RowBoundsExt rb = null;
			if (getPageSize() > 0) {
				if (getPageNo() < 1) {
					setPageNo(1);
				}
				rb = new RowBoundsExt((getPageNo() - 1) * getPageSize(), getPageSize());
			}
			if (parameterObject == null && rb == null) {
				resultData = jrafSession.getSqlsession().selectList(nameSqlId);
			} else {
				if(rb != null) {
					resultData = jrafSession.getSqlsession().selectList(nameSqlId, parameterObject, rb);
					setRecordCount(rb.getCount());
				} else {
					resultData = jrafSession.getSqlsession().selectList(nameSqlId, parameterObject);
				}
			}
			return resultData;

		} catch (Exception ex) {
			log.logError("Fail to queryByNamedSqlForList", ex);
			throw new BimisException("Fail to queryByNamedSqlForList", ex);
		}
	}

	/**
	 * 获取SQL返回结果集
	 * 
	 * @param nameSqlId
	 * @param parameterObject
	 * @return
	 * @throws BimisException
	 */
	public Object queryOneByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {

		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return null;
		try {
			if (parameterObject == null) {
				return jrafSession.getNameSql().getSqlsession().selectOne(nameSqlId);
			} else {
				return jrafSession.getNameSql().getSqlsession().selectOne(nameSqlId, parameterObject);
			}
		} catch (Exception ex) {
			log.logError("Fail to queryOneByNamedSql", ex);
			throw new BimisException("Fail to queryOneByNamedSql", ex);
		}
	}

	public Element queryByNamedSqlWithPage(String nameSqlId, Element pageElement, Object parameterObject) {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return null;
		// nameSql
		jrafSession.getNameSql().setNameSqlId(nameSqlId);

		// 绑定变量
		jrafSession.getNameSql().setBindValues(parameterObject);

		// 分页区域设置
		setPageInfo(pageElement);
		// 执行NameSql,并获取返回结果
		return jrafSession.getNameSql().executeNameSql(this.getPageSize(), this.getPageNo());
	}

	public int deleteByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return 0;
		try {
			if (parameterObject == null) {
				return jrafSession.getNameSql().getSqlsession().delete(nameSqlId);
			} else {
				return jrafSession.getNameSql().getSqlsession().delete(nameSqlId, parameterObject);
			}
		} catch (Exception ex) {
			log.logError("Fail to deleteByNamedSql", ex);
			throw new BimisException("Fail to deleteByNamedSql", ex);
		}
	}

	public int updateByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return 0;
		try {
			if (parameterObject == null) {
				return jrafSession.getNameSql().getSqlsession().update(nameSqlId);
			} else {
				return jrafSession.getNameSql().getSqlsession().update(nameSqlId, parameterObject);
			}
		} catch (Exception ex) {
			log.logError("Fail to updateByNamedSql", ex);
			throw new BimisException("Fail to updateByNamedSql", ex);
		}
	}

	public int insertByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim()))
			return 0;
		try {
			if (parameterObject == null) {
				return jrafSession.getNameSql().getSqlsession().insert(nameSqlId);
			} else {
				return jrafSession.getNameSql().getSqlsession().insert(nameSqlId, parameterObject);
			}
		} catch (Exception ex) {
			log.logError("Fail to insertByNamedSql", ex);
			throw new BimisException("Fail to insertByNamedSql", ex);
		}
	}

	public void rollBack() {
		try {
			jrafSession.rollbackIfExist();
		} catch (Exception e) {
			log.logError(e);
		}
	}

	/**
	 * 保存实体类
	 * 
	 * @param persistentObject
	 *            需要保存的实体类
	 * @return 返回保存对象的ID
	 * @throws BimisException
	 *             抛出异常信息
	 */
	public Serializable save(Object persistentObject) throws BimisException {
		try {
			Serializable id = jrafSession.getHdao().save(persistentObject);
			return id;
		} catch (HibernateException ex) {
			log.logError("Fail to save persistentObject", ex);
			throw new BimisException("Fail to save persistentObject", ex);
		}
	}

	/**
	 * 批量保存实体类
	 * 
	 * @param persistentObjects
	 *            需要保存的持久化对象集合
	 * @throws BimisException
	 *             抛出异常信息
	 */
	public void saveBatch(List<?> persistentObjects) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjects.size(); i++) {
				obj = persistentObjects.get(i);
				jrafSession.getHdao().save(obj);
				// 分批刷新并清空session,避免内存溢出
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjects.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (HibernateException ex) {
			log.logError("Fail to save persistentObjects", ex);
			throw new BimisException("Fail to save persistentObjects", ex);
		}
	}

	public void saveOrUpdateBatch(List<?> persistentObjects) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjects.size(); i++) {
				obj = persistentObjects.get(i);
				jrafSession.getHdao().saveOrUpdate(obj);
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjects.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (HibernateException ex) {
			log.logError("Fail to save persistentObjects", ex);
			throw new BimisException("Fail to save persistentObjects", ex);
		}
	}

	/**
	 * 保存或更新实体类
	 * 
	 * @param persistentObject
	 * @throws BimisException
	 */
	public void saveOrUpdate(Object persistentObject) throws BimisException {
		try {
			jrafSession.getHdao().saveOrUpdate(persistentObject);
		} catch (HibernateException ex) {
			log.logError("Fail to save or update persistentObject", ex);
			throw new BimisException("Fail to save or update persistentObject", ex);
		}
	}

	private void setPageInfo(Element pageElement) {

		if (pageElement != null) {
			if (pageElement.getChild("PageSize") != null && Integer.parseInt(pageElement.getChild("PageSize").getText()) > 1) {
				this.setPageSize(Integer.parseInt(pageElement.getChild("PageSize").getText()));
			}
			if (pageElement.getChild("PageNo") != null && Integer.parseInt(pageElement.getChild("PageNo").getText()) >= 1) {
				this.setPageNo(Integer.parseInt(pageElement.getChild("PageNo").getText()));
			}
		}
	}

	/**
	 * 更新持久化对象
	 * 
	 * @param persistentObject
	 *            实体类
	 * @throws BimisException
	 *             抛出异常
	 */
	public void update(Object persistentObject) throws BimisException {
		try {
			this.jrafSession.getHdao().update(persistentObject);
		} catch (HibernateException ex) {
			log.logError("Fail to update", ex);
			throw new BimisException("Fail to update", ex);
		}
	}

	/**
	 * 批量修改持久化对象
	 * 
	 * @param persistentObjs
	 *            需要修改的持久化对象集合
	 */
	public void updateBatch(List<?> persistentObjs) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjs.size(); i++) {
				obj = persistentObjs.get(i);
				jrafSession.getHdao().update(obj);
				// 分批刷新并清空session,避免内存溢出
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjs.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (HibernateException ex) {
			log.logError("Fail to update batch", ex);
			throw new BimisException("Fail to update batch", ex);
		}
	}

	/**
	 * Execute a query for persistent instances, binding one or more values to positional parameters of the query for
	 * unique result.Return a Object.
	 * 
	 * @param queryName
	 *            The string name of the query.
	 * @param values
	 *            Positional query parameter values.
	 * 
	 * @return Object
	 */
	public Object findByNamedQueryUnique(String queryName, Object... values) {
		Query query = this.jrafSession.getHdao().getSession().getNamedQuery(queryName).setCacheable(true);

		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.uniqueResult();
	}

	/**
	 * Execute a query for persistent instances, binding one or more values to positional parameters of the query. Return
	 * a <tt>List</tt> instance
	 * 
	 * @param queryName
	 *            The string name of the query.
	 * @param values
	 *            Positional query parameter values.
	 * 
	 * @return List
	 */
	public List<?> findByNamedQuery(String queryName, Object... values) {
		return this.findByNamedQueryIntern(true, queryName, values);
	}

	public Element findByNamedQueryForElement(String queryName, Object... values) {
		return this.createDataObjectElement(this.findByNamedQueryIntern(true, queryName, values));
	}

	/**
	 * Execute a query for persistent instances, binding one or more values to positional parameters of the query. Disable
	 * caching and return a <tt>List</tt> instance
	 * 
	 * @param queryName
	 *            The string name of the query.
	 * @param values
	 *            Positional query parameter values.
	 * 
	 * @return List
	 */
	public List<?> findByNamedQueryNoCache(String queryName, Object... values) {
		return this.findByNamedQueryIntern(false, queryName, values);
	}

	public Element findByNamedQueryNoCacheForElement(String queryName, Object... values) {
		return this.createDataObjectElement(this.findByNamedQueryIntern(false, queryName, values));
	}

	private List<?> findByNamedQueryIntern(boolean cacheable, String queryName, Object... values) {

		Query query = this.jrafSession.getHdao().getSession().getNamedQuery(queryName).setCacheable(cacheable);

		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}

	public List<?> findByNamedQueryLimit(String queryName, int max, Object... values) {

		Query query = this.jrafSession.getHdao().getSession().getNamedQuery(queryName).setCacheable(true).setMaxResults(max);

		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}

	public List<?> findByNamedQueryLimit(String queryName,int pageSum, int max, Object... values) {

		Query query = this.jrafSession.getHdao().getSession().getNamedQuery(queryName).setCacheable(true).setFirstResult(pageSum * max).setMaxResults(max);

		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}


	/**
	 * Execute an update or delete query, binding one or more values to positional parameters of the query.
	 * 
	 * @param queryName
	 *            The string name of the query.
	 * @param values
	 *            Positional query parameter values.
	 * 
	 * @return the count of records of a update
	 */
	public int executeNamedQuery(String queryName, Object... values) {

		Query query = this.jrafSession.getHdao().getSession().getNamedQuery(queryName);
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.executeUpdate();
	}

	/**
	 * Completely clear the session. Evict all loaded instances and cancel all pending saves, updates and deletions. Do
	 * not close open iterators or instances of ScrollableResults.
	 * 
	 */
	public void clear() {

		this.jrafSession.getHdao().getSession().clear();
	}

	/**
	 * Create a new instance of SQLQuery for the given SQL query string.
	 * 
	 * @param sqlquery
	 *            sql query
	 * @param clz
	 *            entity class, or null for raw rows
	 * @return
	 */
	public List<?> queryBySQLQueryForList(String sqlquery, Class<?> clz) {
		if (null == clz) {
			return jrafSession.getHdao().getSession().createSQLQuery(sqlquery).list();
		} else {
			return jrafSession.getHdao().getSession().createSQLQuery(sqlquery).addEntity(clz).list();
		}

	}

	/**
	 * Create a new instance of SQLQuery for the given SQL query string. 对于@Entity中的属性必须使用别名
	 * 
	 * @param sqlquery
	 *            sql query
	 * @param clz
	 *            bean class, or null for raw rows
	 * @return
	 */
	public List<?> queryBySQLQueryForListByAlias(String sqlquery, Class<?> clz) {
		if (null == clz) {
			return jrafSession.getHdao().getSession().createSQLQuery(sqlquery).list();
		} else {
			return jrafSession.getHdao().getSession().createSQLQuery(sqlquery).setResultTransformer(org.hibernate.transform.Transformers.aliasToBean(clz)).list();
		}

	}

	/**
	 * Create a new instance of SQLQuery for the given SQL query string.
	 * 
	 * @param sqlquery
	 *            sql query
	 * @param clz
	 *            entity class, or null for raw rows
	 * @return
	 */
	public Element queryBySQLQueryForElement(String sqlquery, Class<?> clz) {
		if (null == clz) {
			return createDataObjectElement(jrafSession.getHdao().getSession().createSQLQuery(sqlquery).list());
		} else {
			return createDataObjectElement(jrafSession.getHdao().getSession().createSQLQuery(sqlquery).addEntity(clz).list());
		}

	}

	/**
	 * Update a specific SQL.
	 * 
	 * @param sql
	 * @return
	 */
	public int executeBySQLQuery(final String sql) {
		return jrafSession.getHdao().getSession().createSQLQuery(sql).executeUpdate();
	}
}
