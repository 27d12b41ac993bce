package com.valbetor.jraf.ejb.interfaces;

public interface SequenceSessionLocalHome extends javax.ejb.EJBLocalHome
	{
	/** Key used to lookup the implementation's component-ref from the java:comp namespace. */
	    String COMP_NAME = "java:comp/env/ejb/SequenceSessionLocal";
	/** JNDI name to which the <EM>implementation</EM> of this EJBLocalHome is/should-be bound. */
	    String JNDI_NAME = "SequenceSessionLocal";
		/**
		 * SequenceSessionUtil.getLocalHome looks this up under JNDI_NAME and uses it without
		 * narrowing.
		 */
		public SequenceSessionLocal create()
		throws javax.ejb.CreateException;
	}
