/*
 * Local EJB view offering setConfig with two HashMaps and no RemoteException.
 */
package com.valbetor.jraf.ejb.interfaces;

import java.util.HashMap;

public interface JrafConfigsLocal extends javax.ejb.EJBLocalObject
	{
		public void setConfig(HashMap key, HashMap value);
	}
