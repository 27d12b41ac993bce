package com.valbetor.jraf.ejb.interfaces;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Looks up and caches the home interfaces of Sequence.
*/
public class SequenceUtil {
	private static SequenceHome cachedRemoteHome = null;

	private static SequenceLocalHome cachedLocalHome = null;

	/**
	 * Every call opens its own InitialContext and always closes it in finally, including when the
	 * lookup fails.
	 */
	private static Object lookupHome(final java.util.Hashtable jndiEnv, final String jndiName, final Class narrowTo)
	throws NamingException {
		final InitialContext ic = new InitialContext(jndiEnv);
		try {
			final Object objRef = ic.lookup(jndiName);
			// only narrow if necessary
			if ((remoteClass == null ? (remoteClass = loadClass("java.rmi.Remote")) : remoteClass)
					.isAssignableFrom(narrowTo)) {
				// Narrowing turns a possible IIOP stub into the requested remote home type so the
				// cast succeeds.
				return PortableRemoteObject.narrow(objRef, narrowTo);
			}
			else {
				// Local homes are not Remote and are handed back unchanged.
				return objRef;
			}
		}
		finally {
			ic.close();
		}
	}

	/**
	 * @return a reference to the Home interface of Sequence
	 */
	public static SequenceHome getHome()
	throws NamingException {
		// The home is cached after the first successful lookup; if the lookup fails, the field
		// stays null and the next call looks it up again.
		if (cachedRemoteHome == null) {
			cachedRemoteHome = (SequenceHome)lookupHome(null, SequenceHome.JNDI_NAME, sequenceHomeClass == null ? (sequenceHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.SequenceHome")) : sequenceHomeClass);
		}
		return cachedRemoteHome;
	}

	/**
	 * Returns the Home interface of Sequence. Make
	 * sure you pass in the correct parameters for the naming factory etc... found
	 * normally in jndi.properties. Example follows and assumes you are running jnp
	 * on your localhost:
	 * Hashtable env = new Hashtable();
	 * env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
	 * env.put(Context.PROVIDER_URL, "//localhost");
	 * SequenceHome sequenceHome = SequenceUtil.getHome(env);
	 * @return a reference to the Home interface of Sequence
	 */
	public static SequenceHome getHome(final java.util.Hashtable jndiEnv)
	throws NamingException {
		// There is no caching here, because the lookup depends on the caller's environment table.
		return (SequenceHome)lookupHome(jndiEnv, SequenceHome.JNDI_NAME, sequenceHomeClass == null ? (sequenceHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.SequenceHome")) : sequenceHomeClass);
	}
	public static SequenceLocalHome getLocalHome()
	throws NamingException {
		if (cachedLocalHome == null) {
			cachedLocalHome = (SequenceLocalHome)lookupHome(null, SequenceLocalHome.JNDI_NAME, sequenceLocalHomeClass == null ? (sequenceLocalHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.SequenceLocalHome")) : sequenceLocalHomeClass);
		}
		return cachedLocalHome;
	}
	static Class remoteClass;
	static Class sequenceHomeClass;
	static Class sequenceLocalHomeClass;

	/**
	 * Classes are resolved lazily into the fields above, and a ClassNotFoundException is turned
	 * into an unchecked NoClassDefFoundError.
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
