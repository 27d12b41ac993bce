/*
 * Remote EJB component interface whose only business method, setConfig, takes two HashMaps.
 */
package com.valbetor.jraf.ejb.interfaces;

import java.rmi.RemoteException;
import java.util.HashMap;

public interface JrafConfigs extends javax.ejb.EJBObject
{
	
    void setConfig(HashMap key, HashMap value) throws RemoteException;
}
