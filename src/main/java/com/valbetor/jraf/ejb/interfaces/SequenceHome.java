package com.valbetor.jraf.ejb.interfaces;

public interface SequenceHome extends javax.ejb.EJBHome
	{
	/** Key used to lookup the implementation's component-ref from the java:comp namespace. */
	    String COMP_NAME = "java:comp/env/ejb/Sequence";
	/** JNDI name to which the <EM>implementation</EM> of this EJBHome is/should-be bound. */
	    String JNDI_NAME = "Sequence";
		public com.valbetor.jraf.ejb.interfaces.Sequence create(String name)
		throws javax.ejb.CreateException, java.rmi.RemoteException;
		/**
		 * The primary key is the sequence name, the same string that SequenceModel.getPrimaryKey
		 * returns from getName.
		 */
		public com.valbetor.jraf.ejb.interfaces.Sequence findByPrimaryKey(String primaryKey)
		throws javax.ejb.FinderException, java.rmi.RemoteException;
	}
