package com.valbetor.jraf.ejb.interfaces;

public interface JrafConfigsLocalHome extends javax.ejb.EJBLocalHome
	{
	/** Key used to lookup the implementation's component-ref from the java:comp namespace. */
	    String COMP_NAME = "java:comp/env/ejb/JrafConfigsLocal";
	/** JNDI name to which the <EM>implementation</EM> of this EJBLocalHome is/should-be bound. */
	    String JNDI_NAME = "JrafConfigsLocal";
		/**
		 * JrafConfigsUtil.getLocalHome returns this home as looked up, without narrowing, because
		 * it is not Remote.
		 */
		public JrafConfigsLocal create()
		throws javax.ejb.CreateException;
	}
