/*
 * Remote EJB component interface that declares no business methods of its own.
 */
package com.valbetor.jraf.ejb.interfaces;

public interface Sequence extends javax.ejb.EJBObject
	{

	}
