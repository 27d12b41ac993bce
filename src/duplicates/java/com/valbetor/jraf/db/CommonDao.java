package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.XmlAble;
import com.valbetor.jraf.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Projections;
import org.jdom.Element;

/**
 * 
 * 封装了通用的数据库访问方法集合，用于操作数据库,供客户端Action操作调用 see Data Access Objects
 */
public class CommonDao {
	/** Default Page Size */
	public static final int DEFAULT_PAGE_SIZE = 1000;

    private static Log log = new Log(CommonDao.class.getName());

	/**
	 * Each instance keeps paging state (pageNo, pageSize, recordCount) that the paged queries
	 * overwrite and then read back. One instance should therefore serve one thread. Values from an
	 * earlier call remain when a later page element leaves them out.
	 */
	private JrafSession jrafSession = null;

    /** Current Page No */
	private int pageNo = 1;

    /** Page Size */
	private int pageSize = DEFAULT_PAGE_SIZE;

    /** Record Count stands for total number of records */
	private int recordCount = 0;

    // Just to disable clients using this constructor 
    private CommonDao() {

    }

	/**
	 * Create a Entity CommonDao with Sql Ability
	 * 
	 * @param jfs
	 *            JrafSession
	 */
	public CommonDao(JrafSession jfs) {
		// Every data method goes through this session, and it is not checked for null here.
		this.jrafSession = jfs;
	}

    /**
     * Convert a java object to Map
     * 
     * @param obj
     *            the specified java object
     * @return the Map converted from the java Object passed in
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalAccessException
     */
	public static HashMap<String,Object> objectToHash(Object obj) throws IllegalArgumentException,
    IllegalAccessException {
		// Reads only the fields declared by the runtime class: inherited fields are left out and
		// static fields are included. A null obj throws NullPointerException.
		HashMap<String,Object> hashMap = new HashMap<String,Object>();
		Class<?> clazz = obj.getClass();
		Field fields[] = clazz.getDeclaredFields();
		for (Field field : fields) {
			Object objVal = null;
		    field.setAccessible(true);
		    objVal = field.get(obj);
		    hashMap.put(field.getName(), objVal);
		}
		return hashMap;
	}

    /**
     * CAUTION: do not use this method unless you know what you are doing.
     * Attaches the passed object clean through the underlying DAO.
     * 
     * @param detachedObject
     *            the object to be attached
     */
	public void attachClean(Object detachedObject) {
		// Runtime failures are logged and rethrown unchanged. Only the methods that catch
		// HibernateException wrap it in BimisException.
		try {
			this.jrafSession.getHdao().attachClean(detachedObject);
		} catch (RuntimeException re) {
            log.logError(re);
			throw re;
		}
	}

    /**
     * CAUTION: do not use this method unless you know what you are doing.
     * Attaches the passed object dirty through the underlying DAO.
     * 
     * @param detachedObject
     *            the object to be attached
     */
	public void attachDirty(Object detachedObject) {
		try {
			this.jrafSession.getHdao().attachDirty(detachedObject);
		} catch (RuntimeException re) {
            log.logError(re);
			throw re;
        }
	}

    /**
     * Begin a transaction
     * 
     * @throws com.valbetor.jraf.BimisException
     */
	public void beginTransaction() throws BimisException {
		// Any failure, checked or not, is wrapped in BimisException with the cause kept.
		try {
				jrafSession.beginTransaction();
		} catch (Exception e) {
            log.logError(e);
			throw new BimisException("Fail to beginTransaction", e);
		}
	}

    /**
     * Commit a transaction
     * 
     * @throws com.valbetor.jraf.BimisException
     */
	public void commitTransaction() throws BimisException {
		try {
				jrafSession.commitTransaction();
		} catch (Exception e) {
            log.logError(e);
			throw new BimisException("Fail to commitTransaction", e);
		}
    }

	public Element createDataObjectElement(List<?> resultData) {
		Element dataElement = new Element("Data");
		toElement(dataElement, resultData);
		return dataElement;
    }

	/**
	 * A single result is wrapped in a one-item list so it yields one record under Data.
	 */
	public Element createDataObjectElement(Object resultData) {
		Element dataElement = new Element("Data");
		List<Object> objList = new ArrayList<Object>();
		objList.add(resultData);
		toElement(dataElement, objList);
		return dataElement;
    }

    /**
     * Create a Element
     * 
     * @param resultData
     *            the dataObj to be converted to be a Data Element
     * @param recordCount
     *            records count
     * @param pageSize
     *            number of records on each page
     * @param pageNo
     *            the Integer points to the current page no
     * @return the desired java Element converted from the specified java
     *         dataObject
     */
	public Element createDataObjectElementWithPage(List<?> resultData, int recordCount, int pageSize, int pageNo) {
		Element dataElement = createDataObjectElement(resultData);
		Element pageElement = createPageElement(recordCount, pageSize, pageNo);
		dataElement.addContent(pageElement);
		return dataElement;
	}

	/**
	 * Create Page Element <code> The Page Element says as below:<br>
	 *    &lt PageInfo><br>
	 *       &lt RecordCount>...&lt /RecordCount><br>
	 *       &lt PageCount>...&lt /PageCount><br>
	 *       &lt PageSize>...&lt /PageSize><br>
	 *       &lt PageNo>...&lt /PageNo><br>
	 *   &lt /PageInfo>
     * </code>
     * 
     * @param recordCount
     *            records count
     * @param pageSize
     *            number of records on each page
     * @param pageNo
     *            the Integer points to the current page no
     * @return Element of the specified page information
	 */
	private Element createPageElement(int recordCount, int pageSize, int pageNo) {
		Element pageElement = new Element("PageInfo");
		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));
		// The page count rounds up: 25 records with a page size of 10 give (25+9)/10 = 3. A page
		// size of 0 or less counts as one page. PageNo is first raised to 1 and then capped at
		// pageCount, so with no records both PageCount and PageNo come out as 0.
		int pageCount = 0;
		if (pageNo < 1) {
			pageNo = 1;
		}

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
     * Delete the passed persistent object
     * 
     * @param persistentObject
     * @exception com.valbetor.jraf.BimisException
     */
	public void delete(Object persistentObject) throws BimisException {
		try {
			this.jrafSession.getHdao().delete(persistentObject);

		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to delete", ex);
			throw new BimisException("Fail to delete", ex);
		}
	}

    /**
     * Delete the passed persistent objects
     * 
     * @param persistentObjs
     *            the list of Objects which will be delete
     * @exception com.valbetor.jraf.BimisException
     */
	public void deleteBatch(List<?> persistentObjs) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjs.size(); i++) {
				obj = persistentObjs.get(i);
				// delete persistent object
				this.jrafSession.getHdao().delete(obj);
				// Flushes and clears every 30 objects and after the last one, which keeps the
				// session cache small. Clearing detaches every entity in the session, including
				// entities the caller loaded earlier. An empty list touches nothing.
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjs.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to update batch", ex);
			throw new BimisException("Fail to update batch", ex);
		}
	}

	/**
	 * Execute the passed HQL statement as an update with positional parameters
	 * 
	 * @param queryName
	 *            the HQL statement to be executed
	 * @param parameterValues
	 *            the positional parameter values, may be null
	 * @return number of affected entities
	 * @throws com.valbetor.jraf.BimisException
	 */
	public int executeBatch(String queryName, Object[] parameterValues) throws BimisException {
		Query queryObject = null;
		int execObjs = 0;
		try {

			// Positional parameters are bound from index 0 in array order; a null array binds
			// none. Returns the count reported by executeUpdate.
			queryObject = jrafSession.getHdao().getSession().createQuery(queryName);
			if (parameterValues != null) {
				for (int i = 0; i < parameterValues.length; i++) {
					queryObject.setParameter(i, parameterValues[i]);
				}
			}

			execObjs = queryObject.executeUpdate();


		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to delete batch", ex);
			throw new BimisException("Fail tlo delete batch", ex);
		}
		return execObjs;
    }

    /**
     * Get the current Session
     * 
     * @return the current Session
     */
	public Session getSession() {
		return jrafSession.getHdao().getSession();
    }

	/**
	 * Execute a stored procedure named sql and convert the named result into a Data Element
	 * 
	 * @param nameSqlId
	 * @param persistentObject
	 * @param resultName
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public Element executeStoredProcedureNamedSqlForList(String nameSqlId, Object persistentObject, String resultName)
			throws IllegalArgumentException, IllegalAccessException {
		// The named result must be a List, otherwise the cast throws ClassCastException.
		List<Object> resultData = (List<Object>) executeStoredProcedureNamedSql(nameSqlId, persistentObject).get(resultName);
		return createDataObjectElement(resultData);
	}

	/**
	 * Execute a stored procedure named sql and return the named result value
	 * 
	 * @param nameSqlId
	 * @param persistentObject
	 * @param resultName
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public Object executeStoredProcedureNamedSqlForCode(String nameSqlId, Object persistentObject,
			String resultName) throws IllegalArgumentException, IllegalAccessException {
		Object resultData = executeStoredProcedureNamedSql(nameSqlId, persistentObject).get(resultName);
		return resultData;
	}

	/**
	 * Execute a stored procedure named sql with the fields of the passed object
	 * as parameters; the returned map also holds the output parameters
	 * 
	 * @param nameSqlId
	 * @param persistentObject
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public Map<?, ?> executeStoredProcedureNamedSql(String nameSqlId, Object persistentObject)
			throws IllegalArgumentException, IllegalAccessException {
		// A null or blank id returns null without calling the mapper.
		if (nameSqlId == null || "".equals(nameSqlId.trim())) {
			return null;
		}
		Map<?, ?> paraObjMap = objectToHash(persistentObject);
		// The same map is passed to the mapper and then returned, so output parameters the
		// statement writes into it come back in the result. The return value of selectOne is not
		// used.
		jrafSession.getNameSql().getSqlsession().selectOne(nameSqlId, paraObjMap);
		return paraObjMap;
	}

	/**
	 * Find instance by primary key Generally, do NOT use this method. If you
	 * know what you are doing, you can then consider to use this one.
	 * 
	 * @param clazz
	 *            the specified class type
	 * @param id
	 *            the primary key of the specified instance
	 * @return Object
	 */
	public Object findById(Class<?> clazz, java.io.Serializable id) {
		return jrafSession.getHdao().findById(clazz, id);
    }

    /**
     * Synchronize the currently open Session with the underlying DB
     * 
     * @throws BimisException
     */
    public void flushSession() throws BimisException {
        try {
            this.jrafSession.getHdao().flushSession();
        } catch (HibernateException e) {
            log.logError("Fail to flush session", e);
            throw new BimisException("Fail to flush session", e);
        }
    }

    /**
     * Get current page No
     * 
     * @return current page no
     */
	protected int getPageNo() {
		return pageNo;
    }

    /**
     * Get page size
     * 
     * @return page size
     */
	protected int getPageSize() {
		return pageSize;
    }

    /**
     * Get record count
     * 
     * @return record count
     */
	protected int getRecordCount() {
		return recordCount;
    }

    /**
     * CAUTION: do not use this method unless you know what you are doing.
     * Merges the passed detached instance through the underlying DAO.
     * 
     * @param detachedInstance
     * @return merged persistent instance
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
     * Persist the passed transient instance in the current Session.
     * 
     * @param transientInstance
     */
	public void persist(Object transientInstance) {
		try {
			this.jrafSession.getHdao().persist(transientInstance);

		} catch (RuntimeException re) {
            log.logError(re);
			throw re;
		}
	}

    /**
     * Find objects according to persistentObject
     * 
     * @param clazz
     *            the desired class type
     * @param persistentObject
     *            the object to the object
     * @return Element
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByExample(Class<?> clazz, Object persistentObject) throws BimisException {
		return createDataObjectElement(this.jrafSession.getHdao().queryByExample(clazz, persistentObject));
	}

	/**
	 * Find objects according to persistentObject
	 * 
	 * @param clazz
	 *            the desired class type
	 * @param persistentObject
	 * @return java.util.List
	 * @throws com.valbetor.jraf.BimisException
	 */
	public List<Object> queryByExampleForList(Class<?> clazz, Object persistentObject) throws BimisException {
		return this.jrafSession.getHdao().queryByExample(clazz, persistentObject);
	}

	/**
	 * Find objects according to persistentObject
	 * 
	 * @param clazz
	 *            the desired class type
	 * @param persistentObject
	 * @param pageElement
	 * @return Element
	 * @throws com.valbetor.jraf.BimisException
	 */
	public Element queryByExampleWithPage(Class<?> clazz, Object persistentObject, Element pageElement)
			throws BimisException {
		List<?> list = queryByExampleForListWithPage(clazz, persistentObject, pageElement);
		return createDataObjectElementWithPage(list, this.getRecordCount(), this.getPageSize(), this.getPageNo());
	}

    /**
     * Find objects according to persistentObject
     * 
     * @param clazz
     *            the desired class type
     * @param persistentObject
     * @return java.util.List
     * @throws com.valbetor.jraf.BimisException
     */
	public List<?> queryByExampleForListWithPage(Class<?> clazz, Object persistentObject, Element pageElement)
			throws BimisException {
		Criteria criteria = null;
 		setPageInfo(pageElement);
		try {
			// Example.create leaves null properties out of the match, and excludeZeroes also
			// leaves out zero-valued numbers. Only set, non-zero properties filter the rows.
			criteria = this.jrafSession.getHdao().getSession().createCriteria(clazz).add(
					Example.create(persistentObject).excludeZeroes());
            // Refer to org.hibernate.criterion.Projections
            criteria.setProjection(Projections.rowCount());
            // The row count is parsed from its string form, so this works whether the projection
            // returns an Integer or a Long.
            setRecordCount(Integer.valueOf(criteria.uniqueResult().toString()).intValue());
            // Clearing the projection makes the same criteria return entities for the page. The
            // first row is (pageNo - 1) * pageSize, so page 3 with a size of 20 starts at row 40.
            criteria.setProjection(null);
			criteria.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
            // Sets the index of the first result returned. Its index starts
            // from 0.
			criteria.setMaxResults(this.getPageSize());
            // Sets the maximum number of the results returned on a query
            // instance
			return criteria.list();
		} catch (HibernateException ex) {
            log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}

    /**
     * Execute the passed Query
     * 
     * @param queryStr
     *            the string of Query which will be executed
     * @param paramNames
     *            the parameter names which map to the query
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @param isSingle
     *            if ture only the first element will be return
     * @return List
     * @throws com.valbetor.jraf.BimisException
     */
	public List queryByHqlForList(String queryStr, Object[] paramNames, Object[] paramValues, final boolean isSingle)
			throws BimisException {

		// Names and values pair by index. The length check runs only when both arrays are
		// non-empty.
		if (paramNames != null && paramNames.length > 0 && (paramValues != null && paramValues.length > 0)
				&& !(paramNames.length == paramValues.length)) {
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		}
		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			// Collections and arrays are bound as parameter lists; any other value is bound as a
			// single parameter.
			if (paramValues != null) {
				for (int i = 0; i < paramValues.length; i++) {
					applyNamedParameterToQuery(queryObject, paramNames[i].toString(), paramValues[i]);
				}
			}
			// Limits the query to the first row but still returns a list.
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
     * Execute the passed Query
     * 
     * @param queryStr
     *            the string of Query which will be executed
     * @param paramNames
     *            the parameter names which map to the query
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @return Element
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByHql(String queryStr, Object[] paramNames, Object[] paramValues) throws BimisException {
		if (paramNames != null && paramNames.length > 0 && (paramValues != null && paramValues.length > 0)
				&& !(paramNames.length == paramValues.length)) {
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		}

		try {
			final Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			if (paramValues != null) {
				for (int i = 0; i < paramValues.length; i++) {
					applyNamedParameterToQuery(queryObject, paramNames[i].toString(), paramValues[i]);
				}
			}
			return createDataObjectElement(queryObject.list());
		} catch (HibernateException ex) {
            log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
    }

    /**
     * Execute the passed Query
     * 
     * @param queryStr
     *            the string of Query which will be executed
     * @param paramNames
     *            the parameter names which map to the query
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @param pageElement
     *            the page information Element
     * @return Element
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByHqlWithPage(String queryStr, Object[] paramNames, Object[] paramValues, Element pageElement)
			throws BimisException {
		// The name sequence must match the values array.
		if (paramNames != null && paramNames.length > 0 && (paramValues != null && paramValues.length > 0)
				&& !(paramNames.length == paramValues.length)) {
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		}

		setPageInfo(pageElement);

		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			if (paramValues != null) {
				for (int i = 0; i < paramValues.length; i++) {
					applyNamedParameterToQuery(queryObject, paramNames[i].toString(), paramValues[i]);
				}
			}

			// The total comes from running the whole query and counting the list. The query
			// therefore runs twice per page, and the first run loads every matching row.
			setRecordCount(queryObject.list().size());

			queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
            // Sets the index of the first result returned. Its index starts
            // from 0.

			queryObject.setMaxResults(this.getPageSize());
            // Sets the maximum number of the results returned on a query
            // instance
			return createDataObjectElementWithPage(queryObject.list(), this.getRecordCount(), this.getPageSize(),
					this.getPageNo());
		} catch (HibernateException ex) {
            log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
    }

    /**
     * Query by the passed Criteria
     * 
     * @param cr
     *            the passed Criteria to be queried
     * @return Element
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByCriteria(Criteria cr) throws BimisException {
		try {
			return createDataObjectElement(cr.list());
		} catch (HibernateException ex) {
            log.logError("Fail to find objects by criteria", ex);
			throw new BimisException("Fail to find objects by criteria", ex);
        }
    }

    /**
     * Query by the passed Criteria page by page
     * 
     * @param cr
     *            the passed Criteria to be queried
     * @param pageElement
     *            the page information Element
     * @return Element
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByCriteriaWithPage(Criteria cr, Element pageElement) throws BimisException {
		int totalRows;
		try {
			setPageInfo(pageElement);

			// Counts first on the caller's criteria. The projection is removed again before the
			// page is read.
			totalRows = (Integer) cr.setProjection(Projections.rowCount()).uniqueResult();

			setRecordCount(totalRows);

			cr.setProjection(null);
            // Ensure Criteria will return the root entity again after the
            // projection has been removed.
			cr.setResultTransformer(Criteria.ROOT_ENTITY);

			cr.setFirstResult((this.getPageNo() - 1) * this.getPageSize());
            // Sets the index of the first result returned. Its index starts
            // from 0.

			cr.setMaxResults(this.getPageSize());
            // Maximum number of rows to return
			return createDataObjectElementWithPage(cr.list(), this.getRecordCount(), this.getPageSize(), this
					.getPageNo());
		} catch (HibernateException ex) {
            log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
    }

	/**
	 * Positional parameters. The paging values are read back after the list call has set them.
	 */
	public Element queryByHqlWithPage(String queryStr, List<?> paramValues, Element pageElement)
			throws BimisException {
		List tempList = queryByHqlForListWithPage(queryStr, paramValues, pageElement);
		return createDataObjectElementWithPage(tempList, this.getRecordCount(), this.getPageSize(), this.getPageNo());
    }

	/**
     * Execute the passed Query
     * 
     * @param queryobj
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @param pageElement
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByHqlWithPage(Query queryobj, List<?> paramValues, Element pageElement)
			throws BimisException {
		List tempList = queryByHqlForListWithPage(queryobj, paramValues, pageElement);
		return createDataObjectElementWithPage(tempList, this.getRecordCount(), this.getPageSize(), this.getPageNo());
	}

    /**
     * Execute the passed Query
     * 
     * @param queryStr
     *            the string of Query which will be executed
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @param pageElement
     *            the page information Element
     * @return List
     * @throws com.valbetor.jraf.BimisException
     */
	public List queryByHqlForListWithPage(String queryStr, List<?> paramValues, Element pageElement)
			throws BimisException {
        // Without a page element, no paging is applied: every row is returned and recordCount
        // keeps its earlier value. Parameters are positional from index 0.
        setPageInfo(pageElement);

		try {
			Query queryObject = jrafSession.getHdao().getSession().createQuery(queryStr);
			if (paramValues != null) {
				for (int i = 0; i < paramValues.size(); i++) {
					queryObject.setParameter(i, paramValues.get(i));
				}
			}
			if (pageElement != null) {
				setRecordCount(queryObject.list().size());

                // Sets the index of the first result returned. Its index
                // starts from 0.
				queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());

                // total number of rows to return
				queryObject.setMaxResults(this.getPageSize());
			}
			return queryObject.list();
		} catch (HibernateException ex) {
            log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
        }
    }

    /**
     * Execute the passed Query
     * 
     * @param queryObject
     *            the passed Query to be queried
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @param pageElement
     *            the page information Element
     * @return List
     * @throws com.valbetor.jraf.BimisException
     */
	public List queryByHqlForListWithPage(Query queryObject, List<?> paramValues, Element pageElement)
			throws BimisException {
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
				setRecordCount(queryObject.list().size());

                // Sets the index of the first result returned. Its index
                // starts from 0.
				queryObject.setFirstResult((this.getPageNo() - 1) * this.getPageSize());

                // total number of rows to return
				queryObject.setMaxResults(this.getPageSize());
			}
			return queryObject.list();
		} catch (HibernateException ex) {
            log.logError("Fail to find all  objects", ex);
			throw new BimisException("Fail to find all  objects", ex);
		}
	}
	
	/**
     * Execute the passed Query
     * 
     * @param queryStr
     *            the string of Query which will be executed
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @return List
     * @throws com.valbetor.jraf.BimisException
     */
	public List queryAllByHqlForList(String queryStr, List<?> paramValues)
			throws BimisException {
		// A null page element returns every row.
		return queryByHqlForListWithPage(queryStr, paramValues, null);
	}
	
	
	/**
     * Execute the passed Query
     * 
     * @param queryObject
     *            the passed Query to be queried
     * @param paramValues
     *            the parameter values which map to the paramNames
     * @return List
     * @throws com.valbetor.jraf.BimisException
     */
	public List queryAllByHqlForList(Query queryObject, List<?> paramValues)
			throws BimisException {
		return queryByHqlForListWithPage(queryObject, paramValues, null);
	}

    /**
     * Bind the value to the named parameter of the query, as a parameter list
     * for collections and arrays
     * 
     * @param queryObject
     * @param paramName
     * @param value
     * @throws HibernateException
     */
    protected void applyNamedParameterToQuery(Query queryObject, String paramName, Object value)
    throws HibernateException {
        if (value instanceof Collection) {
            queryObject.setParameterList(paramName, (Collection) value);
        }
        else if (value instanceof Object[]) {
            queryObject.setParameterList(paramName, (Object[]) value);
        }
        else {
			queryObject.setParameter(paramName, value);
		}
	}

    /**
     * Execute the passed namedsql
     * 
     * @param nameSqlId
     * @return Element
     * @throws com.valbetor.jraf.BimisException
     */
	public Element queryByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
        // Returns null, not an empty Data element, when the id is blank.
        List<?> tempList = queryByNamedSqlForList(nameSqlId, parameterObject);
        if (tempList == null) {
            return null;
        } else {
		return createDataObjectElement(tempList);
        }
	}

    /**
     * Execute the passed namedsql
     * 
     * @param nameSqlId
     * @param parameterObject
     *            the object which containing relative parameter values,if the
     *            namesql is with no parameter values, just pass null
     * @return List
     * @throws com.valbetor.jraf.BimisException
     */
	public List<?> queryByNamedSqlForList(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim())) {
			return null;
        }
        List<?> tempList = null;
		try {
            // The no-argument selectList form is used when there is no parameter object.
            if (parameterObject == null) {
				tempList = jrafSession.getNameSql().getSqlsession().selectList(nameSqlId);
			} else {
				tempList = jrafSession.getNameSql().getSqlsession().selectList(nameSqlId, parameterObject);
            }
        } catch (Exception ex) {
            log.logError("Fail to queryByNamedSqlForList", ex);
            throw new BimisException("Fail to queryByNamedSqlForList", ex);
        }
        return tempList;
    }

    /**
     * Execute the passed namedsql
     * 
     * @param nameSqlId
     * @param pageElement
     *            the page information Element
     * @param parameterObject
     *            the object which containing relative parameter values,if the
     *            namesql is with no parameter values, just pass null
     * @return Element
     */
	public Element queryByNamedSqlWithPage(String nameSqlId, Element pageElement, Object parameterObject) {
        if (nameSqlId == null || "".equals(nameSqlId.trim())) {
			return null;
		}

		// Id and bind values are set on the session's shared NameSql object before it runs, so
		// these calls must come first. Page size and number come from this dao's state, so the
		// defaults of 1000 and 1 apply when the element omits them.
		jrafSession.getNameSql().setNameSqlId(nameSqlId);
		jrafSession.getNameSql().setBindValues(parameterObject);
		setPageInfo(pageElement);

		return jrafSession.getNameSql().executeNameSql(this.getPageSize(), this.getPageNo());
    }

    /**
     * Execute the passed namedsql
     * 
     * @param nameSqlId
     * @param parameterObject
     *            the object which containing relative parameter values,if the
     *            namesql is with no parameter values, just pass null
     *            throws com.valbetor.jraf.BimisException
     * @return int
     */
	public int deleteByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		// A null or blank id returns 0 without touching the database; otherwise the mapper's count
		// is returned.
		if (nameSqlId == null || "".equals(nameSqlId.trim())) {
			return 0;
		}
		int tempList = 0;
		try {
			if (parameterObject == null) {
				tempList = jrafSession.getNameSql().getSqlsession().delete(nameSqlId);
			} else {
				tempList = jrafSession.getNameSql().getSqlsession().delete(nameSqlId, parameterObject);
			}
		} catch (Exception ex) {
            log.logError("Fail to deleteByNamedSql", ex);
			throw new BimisException("Fail to deleteByNamedSql", ex);
		}
		return tempList;
	}

    /**
     * Execute the passed namedsql
     * 
     * @param nameSqlId
     * @param parameterObject
     *            the object which containing relative parameter values,if the
     *            namesql is with no parameter values, just pass null
     *            throws com.valbetor.jraf.BimisException
     * @return int
     */
	public int insertByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim())) {
			return 0;
        }
        int tempList = 0;
        try {
            if (parameterObject == null) {
				tempList = jrafSession.getNameSql().getSqlsession().insert(nameSqlId);
			} else {
				tempList = jrafSession.getNameSql().getSqlsession().insert(nameSqlId, parameterObject);
            }
        } catch (Exception ex) {
            log.logError("Fail to insertByNamedSql", ex);
            throw new BimisException("Fail to insertByNamedSql", ex);
        }
        return tempList;
    }

    /**
     * Execute the passed namedsql
     * 
     * @param nameSqlId
     * @param parameterObject
     *            the object which containing relative parameter values,if the
     *            namesql is with no parameter values, just pass null
     *            throws com.valbetor.jraf.BimisException
     * @return int
     */
	public int updateByNamedSql(String nameSqlId, Object parameterObject) throws BimisException {
		if (nameSqlId == null || "".equals(nameSqlId.trim())) {
			return 0;
        }
		int tempList = 0;
        try {
            if (parameterObject == null) {
				tempList = jrafSession.getNameSql().getSqlsession().update(nameSqlId);
			} else {
				tempList = jrafSession.getNameSql().getSqlsession().update(nameSqlId, parameterObject);
            }

        } catch (Exception ex) {
            log.logError("Fail to updateByNamedSql", ex);
            throw new BimisException("Fail to updateByNamedSql", ex);
        }
        return tempList;
    }

    /**
     * rollback a transaction
     */
	public void rollBack() {
		try {

            // Failures are only logged, so a rollback error never reaches the caller.
            jrafSession.rollbackIfExist();
		} catch (Exception e) {
            log.logError(e);
		}
    }

    /**
     * save the passed persistentObject
     * 
     * @param persistentObject
     *            the passed object which will be persisted into the specified
     *            DataBase
     * @exception com.valbetor.jraf.BimisException
     */
	public Serializable save(Object persistentObject) throws BimisException {
		try {
			Serializable id = this.jrafSession.getHdao().save(persistentObject);
			return id;
		} catch (HibernateException ex) {
            log.logError("Fail to save persistentObject", ex);
			throw new BimisException("Fail to save persistentObject", ex);
		}
    }	

    /**
     * Save the passed persistentObjects
     * 
     * @param persistentObjects
     *            the list of objects which will be persisted into the specified
     *            DataBase
     * @exception com.valbetor.jraf.BimisException
     */
	public void saveBatch(List<?> persistentObjects) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjects.size(); i++) {
				obj = persistentObjects.get(i);
				// save persistent object
				this.jrafSession.getHdao().save(obj);
				// Same batching as deleteBatch: flush and clear every 30 objects and after the
				// last one, which detaches everything in the session.
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjects.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to save persistentObjects", ex);
			throw new BimisException("Fail to save persistentObjects", ex);
		}
	}

	/**
	 * Saves or updates each object, flushing and clearing every 30 objects and after the last one,
	 * like saveBatch.
	 */
	public void saveOrUpdateBatch(List<?> persistentObjects) throws BimisException {
        try {
			Object obj = null;
			for (int i = 0; i < persistentObjects.size(); i++) {
				obj = persistentObjects.get(i);
                // save or update persistent object
				this.jrafSession.getHdao().saveOrUpdate(obj);
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjects.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to save persistentObjects", ex);
			throw new BimisException("Fail to save persistentObjects", ex);
		}
	}

    /**
     * Either save(Object) or update(Object)
     * 
     * @param persistentObject
     * @throws com.valbetor.jraf.BimisException
     */
	public void saveOrUpdate(Object persistentObject) throws BimisException {
		try {
			this.jrafSession.getHdao().saveOrUpdate(persistentObject);

		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to save or update persistentObject", ex);
			throw new BimisException("Fail to save or update persistentObject", ex);
		}
	}

    /**
     * Read the page size and page no from the passed page information Element
     * 
     * @see #createPageElement(int, int, int)
     * @param pageElement
     *            the page information Element, may be null
     */
	private void setPageInfo(Element pageElement) {
		// A null element keeps the current paging state. PageSize is taken only when it is above
		// 1, so a PageSize of 1 keeps the previous size (1000 by default). PageNo is taken only
		// when it is 1 or more. Non-numeric text throws NumberFormatException.
		if (pageElement != null) {
			if ((pageElement.getChild("PageSize") != null)
					&& (Integer.parseInt(pageElement.getChild("PageSize").getText()) > 1)) {
				this.setPageSize(Integer.parseInt(pageElement.getChild("PageSize").getText()));
			}
			if ((pageElement.getChild("PageNo") != null)
					&& (Integer.parseInt(pageElement.getChild("PageNo").getText()) >= 1)) {
				this.setPageNo(Integer.parseInt(pageElement.getChild("PageNo").getText()));
			}
		}
	}

    /**
     * Set current page No
     * 
     * @param pageNo
     */
	protected void setPageNo(int pageNo) {
		this.pageNo = pageNo;
    }

    /**
     * Set page size
     * 
     * @param pageSize
     */
	protected void setPageSize(int pageSize) {
		this.pageSize = pageSize;
    }

    /**
     * Set record count
     * 
     * @param recordCount
     *            total number of records
     */
	protected void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
    }

    /**
     * convert the resultData into Element format and then store into the
     * passed dataElement
     * 
     * @param dataElement
     * @param resultData
     */
	private void toElement(Element dataElement, List<?> resultData) {
		Element oneRecordElement = null;
		Object oneRecord = null;
		Iterator<String> it = null;
		String value = null;
		String key = null;
		Element filedElement = null;
		Class cls = null;
		Field[] fields = null;
		// A null result list adds nothing. Each record is converted by the first matching rule:
		// XmlAble, then HashMap, then Object[], then field reflection.
		for (int i = 0; resultData != null && i < resultData.size(); i++) {
			oneRecord = resultData.get(i);
            // If resultData.get(i) is a XmlAble object, invoke its toXml() to
            // get the result Element
			if (oneRecord instanceof XmlAble) {
				// A record whose toXml fails is printed and left out, and the rest continue.
				try {
					dataElement.addContent(((XmlAble) oneRecord).toXml());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// If resultData.get(i) is other object, use java reflect to get
                // all the field's name and its value, and then set the name and
                // its value as a Element (Added into Data Element)
				if (oneRecord instanceof HashMap) {
					// Only HashMap and its subclasses take this branch; other Map types go through
					// field reflection. Keys must be Strings and are lowercased into element
					// names, and null values become empty text. A key that is not a legal XML name
					// makes the Element constructor throw, and that is not caught here.
					oneRecordElement = new Element("Record");
					it = ((HashMap) oneRecord).keySet().iterator();
					while (it.hasNext()) {
						key = it.next();
						Object mapValue = ((HashMap) oneRecord).get(key);
						value = mapValue == null ? "" : mapValue.toString();
						filedElement = new Element(key.toLowerCase());
						filedElement.setText(value);
						oneRecordElement.addContent(filedElement);
					}
					dataElement.addContent(oneRecordElement);
				} else {
					// java reflect java.lang.Object(use getClass ) ,deal with
                    // object[]
					if (oneRecord instanceof Object[]) {
						dataElement.addContent(getObjsEleRecord((Object[]) oneRecord));
					} else {
						// Reads only the fields declared by the runtime class, with names
						// lowercased. A field that fails is printed and skipped.
						oneRecordElement = new Element("Record");
						cls = oneRecord.getClass();
						fields = cls.getDeclaredFields();
						Field.setAccessible(fields, true);
						for (int j = 0; j < fields.length; j++) {
							try {
								key = fields[j].getName();
								value = fields[j].get(oneRecord) == null ? "" : fields[j].get(oneRecord)
										.toString();
								filedElement = new Element(key.toLowerCase());
								filedElement.setText(value);
								oneRecordElement.addContent(filedElement);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						dataElement.addContent(oneRecordElement);
					}
				}

			}
		}
	}
    
	private Element getObjsEleRecord(Object[] objs) {
		// A null or empty array gives an empty Record. Null items are skipped, so positions are
		// not kept.
		Element recodeEle = new Element("Record");
		if (objs == null || objs.length == 0) {
			return recodeEle;
		}
		try {
			for (int i = 0; i < objs.length; i++) {
				Object oneRecord = objs[i];
				if (oneRecord instanceof XmlAble) {
					// removeContent detaches the children from the toXml element, which JDOM
					// requires before they can be added under another parent.
					recodeEle.addContent(((XmlAble) oneRecord).toXml().removeContent());
				} else {
					if (oneRecord != null) {
						// Any other value becomes an "undefine" element holding its toString text.
						Element strEle = new Element("undefine");
						strEle.setText(oneRecord.toString());
						recodeEle.addContent(strEle);
					}
				}
			}
		} catch (Exception ex) {
			// An exception stops the loop, but the items already added are kept.
			ex.printStackTrace();
		}
		return recodeEle;

	}

	/**
	 * Update/Copy the state of the given persistentObject to the database.
	 * 
	 * @param persistentObject
	 * @throws com.valbetor.jraf.BimisException
	 */
	public void update(Object persistentObject) throws BimisException {
		try {
			this.jrafSession.getHdao().update(persistentObject);
		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to update", ex);
			throw new BimisException("Fail to update", ex);
		}

    }

    /**
     * Update the passed persistentObjs
     * 
     * @param persistentObjs
     *            the list of objects which will be update into the specified
     *            DataBase
     * @exception com.valbetor.jraf.BimisException
     */
	public void updateBatch(List<?> persistentObjs) throws BimisException {
		try {
			Object obj = null;
			for (int i = 0; i < persistentObjs.size(); i++) {
				obj = persistentObjs.get(i);
				// update persistent object
				this.jrafSession.getHdao().update(obj);
				// Same batching as deleteBatch: flush and clear every 30 objects and after the
				// last one.
				if ((i + 1) % 30 == 0 || (i + 1) == persistentObjs.size()) {
					jrafSession.getHdao().getSession().flush();
					jrafSession.getHdao().getSession().clear();
				}
			}
		} catch (org.hibernate.HibernateException ex) {
            log.logError("Fail to update batch", ex);
			throw new BimisException("Fail to update batch", ex);
		}
	}
}
