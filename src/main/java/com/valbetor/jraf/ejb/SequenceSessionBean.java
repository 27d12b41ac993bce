/*
 * Hands out sequence numbers by finding the named sequence entity, or creating it at 1 when
 * absent, and returning its value from before a one-step increment. Naming, finder and create
 * failures become EJBException.
 */
package com.valbetor.jraf.ejb;

import com.valbetor.jraf.ejb.interfaces.SequenceLocal;
import com.valbetor.jraf.ejb.interfaces.SequenceLocalHome;
import com.valbetor.jraf.ejb.interfaces.SequenceUtil;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.NamingException;

/**
 * 取序列号的会话Bean(无状态)，组件接口为ejb.interfaces.SequenceSession/SequenceSessionLocal。
 * 通过SequenceUtil取序列实体的本地Home，序列不存在时新建。
 */
public class SequenceSessionBean implements SessionBean {

	/**
	 * 取序列的下一个号，并把序列加一
	 */
	public long getNextSequenceNumber(String sequenceName) {
		try {
			SequenceLocalHome home = SequenceUtil.getLocalHome();
			SequenceLocal sequence;
			try {
				sequence = home.findByPrimaryKey(sequenceName);
			} catch (ObjectNotFoundException e) {
				sequence = home.create(sequenceName);
			}
			// A new sequence stores 1, is bumped to 2 and yields 1; the next call loads 2, stores
			// 3 and yields 2.
			return sequence.getValueAfterIncrementingBy(1) - 1;
		} catch (NamingException e) {
			throw new EJBException(e);
		} catch (FinderException e) {
			throw new EJBException(e);
		} catch (CreateException e) {
			throw new EJBException(e);
		}
	}

	public void ejbCreate() {
	}

	public void setSessionContext(SessionContext ctx) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
