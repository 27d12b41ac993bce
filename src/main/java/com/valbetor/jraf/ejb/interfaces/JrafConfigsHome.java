package com.valbetor.jraf.ejb.interfaces;

public interface JrafConfigsHome extends javax.ejb.EJBHome
	{
	/** Key used to lookup the implementation's component-ref from the java:comp namespace. */
	    String COMP_NAME = "java:comp/env/ejb/JrafConfigs";
	/** JNDI name to which the <EM>implementation</EM> of this EJBHome is/should-be bound. */
	    String JNDI_NAME = "com.valbetor.jraf.ejb.interfaces.JrafConfigHome";
		/**
		 * Only a no-argument create is offered, and JrafConfigsUtil narrows this home before it is
		 * cast.
		 */
		public com.valbetor.jraf.ejb.interfaces.JrafConfigs create()
		throws javax.ejb.CreateException, java.rmi.RemoteException;
	}
