package com.valbetor.jraf.ejb.interfaces;

public interface SequenceSessionHome extends javax.ejb.EJBHome
	{
	/** Key used to lookup the implementation's component-ref from the java:comp namespace. */
	    String COMP_NAME = "java:comp/env/ejb/SequenceSession";
	/** JNDI name to which the <EM>implementation</EM> of this EJBHome is/should-be bound. */
	    String JNDI_NAME = "com.valbetor.jraf.ejb.interfaces.SequenceSessionHome";
		/**
		 * create takes no arguments; the sequence name is passed on each getNextSequenceNumber
		 * call instead.
		 */
		public com.valbetor.jraf.ejb.interfaces.SequenceSession create()
		throws javax.ejb.CreateException, java.rmi.RemoteException;
	}
