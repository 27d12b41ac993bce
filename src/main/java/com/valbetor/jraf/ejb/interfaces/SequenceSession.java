/*
 * Remote EJB view with one method mapping a sequence name to a long.
 */
package com.valbetor.jraf.ejb.interfaces;

import java.rmi.RemoteException;

public interface SequenceSession extends javax.ejb.EJBObject
	{

		public long getNextSequenceNumber(String sequenceName) throws RemoteException;
	}
