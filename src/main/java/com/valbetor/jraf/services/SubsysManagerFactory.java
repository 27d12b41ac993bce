/*
 * Lazily created singleton that builds SubsysManager objects by reflection. The subsystem's
 * configuration from PortalConf names a class, which needs a public constructor taking a
 * SubsysConf.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.conf.bimis.SubsysConf;
import com.valbetor.jraf.util.Log;

import java.lang.reflect.Constructor;

public class SubsysManagerFactory {

	private static Log log = new Log(SubsysManagerFactory.class.getName());

	private static SubsysManagerFactory instance = null;

	private SubsysManagerFactory() {

	}

	public static SubsysManagerFactory getInstance() {
		if (instance != null)
			return instance;
		instance = new SubsysManagerFactory();
		return instance;
	}

	public SubsysManager getSubsysManager(String name) {
		SubsysConf subsconf = PortalConf.getInstance().getSubsysConf(name);
		String className = subsconf.getClass_();
		SubsysManager obj = null;
		try {
			// Any reflection failure, such as a missing class or constructor, is logged and null
			// is returned instead.
			java.lang.Class subclass = java.lang.Class.forName(className);
			Constructor constor = subclass
					.getConstructor(new Class[] { SubsysConf.class });
			obj = (SubsysManager) constor.newInstance(new Object[] { subsconf });
		} catch (Exception e) {
			log.logError(e);
		}
		return obj;
	}
}
