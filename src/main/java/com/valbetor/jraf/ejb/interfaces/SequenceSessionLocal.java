/*
 * Local EJB view with the same name-to-long method, without RemoteException.
 */
package com.valbetor.jraf.ejb.interfaces;

public interface SequenceSessionLocal extends javax.ejb.EJBLocalObject
	{
			public long getNextSequenceNumber(String sequenceName);
	}
