package com.valbetor.jraf.ejb.interfaces;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Looks up and caches the home interfaces of SequenceSession.
*/
public class SequenceSessionUtil {
	private static SequenceSessionHome cachedRemoteHome = null;

	private static SequenceSessionLocalHome cachedLocalHome = null;

	/**
	 * A new InitialContext is created on every call, and it is closed in finally whether the
	 * lookup succeeds or throws.
	 */
	private static Object lookupHome(final java.util.Hashtable jndiEnv, final String jndiName, final Class narrowTo)
	throws NamingException {
		final InitialContext ic = new InitialContext(jndiEnv);
		try {
			final Object objRef = ic.lookup(jndiName);
			// only narrow if necessary
			if ((remoteClass == null ? (remoteClass = loadClass("java.rmi.Remote")) : remoteClass)
					.isAssignableFrom(narrowTo)) {
				// Remote homes may come back as IIOP stubs, so they are narrowed before the caller
				// casts them.
				return PortableRemoteObject.narrow(objRef, narrowTo);
			}
			else {
				// Local homes are not java.rmi.Remote and need no narrowing.
				return objRef;
			}
		}
		finally {
			ic.close();
		}
	}

	/**
	 * @return a reference to the Home interface of SequenceSession
	 */
	public static SequenceSessionHome getHome()
	throws NamingException {
		// The home is cached only after a successful lookup; a NamingException leaves the field
		// null, so a later call retries.
		if (cachedRemoteHome == null) {
			cachedRemoteHome = (SequenceSessionHome)lookupHome(null, SequenceSessionHome.JNDI_NAME, sequenceSessionHomeClass == null ? (sequenceSessionHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.SequenceSessionHome")) : sequenceSessionHomeClass);
		}
		return cachedRemoteHome;
	}

	/**
	 * Returns the Home interface of SequenceSession. Make
	 * sure you pass in the correct parameters for the naming factory etc... found
	 * normally in jndi.properties. Example follows and assumes you are running jnp
	 * on your localhost:
	 * Hashtable env = new Hashtable();
	 * env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
	 * env.put(Context.PROVIDER_URL, "//localhost");
	 * SequenceSessionHome sequencesessionHome = SequenceSessionUtil.getHome(env);
	 * @return a reference to the Home interface of SequenceSession
	 */
	public static SequenceSessionHome getHome(final java.util.Hashtable jndiEnv)
	throws NamingException {
		// This result is not cached, because a different jndiEnv may point at a different naming
		// service.
		return (SequenceSessionHome)lookupHome(jndiEnv, SequenceSessionHome.JNDI_NAME, sequenceSessionHomeClass == null ? (sequenceSessionHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.SequenceSessionHome")) : sequenceSessionHomeClass);
	}
	public static SequenceSessionLocalHome getLocalHome()
	throws NamingException {
		if (cachedLocalHome == null) {
			cachedLocalHome = (SequenceSessionLocalHome)lookupHome(null, SequenceSessionLocalHome.JNDI_NAME, sequenceSessionLocalHomeClass == null ? (sequenceSessionLocalHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.SequenceSessionLocalHome")) : sequenceSessionLocalHomeClass);
		}
		return cachedLocalHome;
	}
	static Class remoteClass;
	static Class sequenceSessionHomeClass;
	static Class sequenceSessionLocalHomeClass;

	/**
	 * Class objects are loaded by name once and kept in the fields above. A missing class is
	 * rethrown as a NoClassDefFoundError, an unchecked error.
	 */
	static Class loadClass(final String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
