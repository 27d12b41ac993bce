package com.valbetor.jraf.ejb.interfaces;

public interface SequenceLocalHome extends javax.ejb.EJBLocalHome
	{
	/** Key used to lookup the implementation's component-ref from the java:comp namespace. */
	    String COMP_NAME = "java:comp/env/ejb/SequenceLocal";
	/** JNDI name to which the <EM>implementation</EM> of this EJBLocalHome is/should-be bound. */
	    String JNDI_NAME = "middlegen.sequencegenerator.ejb.SequenceLocalHome";

		SequenceLocal create(String name)
		throws javax.ejb.CreateException;
		/**
		 * Like SequenceHome, this is keyed by the sequence name, and create takes that same name.
		 */
		SequenceLocal findByPrimaryKey(String primaryKey)
		throws javax.ejb.FinderException;
	}
