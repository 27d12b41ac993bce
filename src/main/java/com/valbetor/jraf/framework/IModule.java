/*
 * Base module contract with a single activate hook, which ICrsModule and IDAOModule extend.
 */
package com.valbetor.jraf.framework;

public abstract interface IModule {
	abstract void activate();
}
