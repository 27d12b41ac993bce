package com.valbetor.jraf.ejb.interfaces;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Looks up and caches the home interfaces of JrafConfigs.
*/
public class JrafConfigsUtil {
	private static JrafConfigsHome cachedRemoteHome = null;

	private static JrafConfigsLocalHome cachedLocalHome = null;

	/**
	 * Each call opens a fresh InitialContext and the finally block always closes it, even when the
	 * lookup or the narrow throws.
	 */
	private static Object lookupHome(final java.util.Hashtable jndiEnv, final String jndiName, final Class narrowTo)
	throws NamingException {
		final InitialContext ic = new InitialContext(jndiEnv);
		try {
			final Object objRef = ic.lookup(jndiName);
			// only narrow if necessary
			if ((remoteClass == null ? (remoteClass = loadClass("java.rmi.Remote")) : remoteClass)
					.isAssignableFrom(narrowTo)) {
				// A remote home can arrive as an IIOP stub, which a plain cast may reject.
				// PortableRemoteObject.narrow returns an object of the requested type.
				return PortableRemoteObject.narrow(objRef, narrowTo);
			}
			else {
				// Local homes do not extend java.rmi.Remote, so they are returned as looked up.
				return objRef;
			}
		}
		finally {
			ic.close();
		}
	}

	/**
	 * @return a reference to the Home interface of JrafConfigs
	 */
	public static JrafConfigsHome getHome()
	throws NamingException {
		// The home is stored only after a successful lookup, so a failed lookup leaves it null and
		// the next call tries again.
		if (cachedRemoteHome == null) {
			cachedRemoteHome = (JrafConfigsHome)lookupHome(null, JrafConfigsHome.JNDI_NAME, jrafConfigsHomeClass == null ? (jrafConfigsHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.JrafConfigsHome")) : jrafConfigsHomeClass);
		}
		return cachedRemoteHome;
	}

	/**
	 * Returns the Home interface of JrafConfigs. Make
	 * sure you pass in the correct parameters for the naming factory etc... found
	 * normally in jndi.properties. Example follows and assumes you are running jnp
	 * on your localhost:
	 * Hashtable env = new Hashtable();
	 * env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
	 * env.put(Context.PROVIDER_URL, "//localhost");
	 * JrafConfigsHome jrafconfigsHome = JrafConfigsUtil.getHome(env);
	 * @return a reference to the Home interface of JrafConfigs
	 */
	public static JrafConfigsHome getHome(final java.util.Hashtable jndiEnv)
	throws NamingException {
		// This result is never cached, because it depends on the environment the caller passes in.
		return (JrafConfigsHome)lookupHome(jndiEnv, JrafConfigsHome.JNDI_NAME, jrafConfigsHomeClass == null ? (jrafConfigsHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.JrafConfigsHome")) : jrafConfigsHomeClass);
	}
	public static JrafConfigsLocalHome getLocalHome()
	throws NamingException {
		if (cachedLocalHome == null) {
			cachedLocalHome = (JrafConfigsLocalHome)lookupHome(null, JrafConfigsLocalHome.JNDI_NAME, jrafConfigsLocalHomeClass == null ? (jrafConfigsLocalHomeClass = loadClass("com.valbetor.jraf.ejb.interfaces.JrafConfigsLocalHome")) : jrafConfigsLocalHomeClass);
		}
		return cachedLocalHome;
	}
	static Class remoteClass;
	static Class jrafConfigsHomeClass;
	static Class jrafConfigsLocalHomeClass;

	/**
	 * Resolved classes are kept in the static fields above. A class that cannot be found becomes a
	 * NoClassDefFoundError, which callers are not made to catch.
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
