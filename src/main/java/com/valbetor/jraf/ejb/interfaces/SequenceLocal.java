/*
 * Local EJB view declaring one method that takes an int increment and returns a long.
 */
package com.valbetor.jraf.ejb.interfaces;

public interface SequenceLocal extends javax.ejb.EJBLocalObject
	{

		long getValueAfterIncrementingBy(int increment);
	}
