package ejbcontainer;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * STAND-IN (stubs/) for the EJB 2.x container of an application server, which the tests start in place of one. The
 * embedded containers on Maven Central (OpenEJB/TomEE) bring their own Java EE, mail, JPA and logging jars, which clash
 * with the program's on the one test classpath.
 * <p>
 * deploy reads an ejb-jar.xml and binds, for each session bean and bean-managed entity bean, its remote home and its
 * local home in the default JNDI context (InitialContext without environment) under the JNDI_NAME constant of the home
 * interface. The homes and the objects they hand out are dynamic proxies that follow the EJB 2.1 life cycle: a session
 * create calls setSessionContext and ejbCreate on a new bean; an entity create calls setEntityContext, ejbCreate and
 * ejbPostCreate, a find calls ejbFind...; a business call on an entity runs ejbActivate, ejbLoad, the method, ejbStore
 * and ejbPassivate on a new bean, one call at a time per bean class. A runtime exception of a bean reaches a remote
 * client as RemoteException, a local one as EJBException. No transactions, pooling, security, handles or copying of
 * arguments; the contexts answer getPrimaryKey only.
 * </p>
 */
public final class EjbContainer {

	private final List<String> names = new ArrayList<String>();

	private EjbContainer() {
	}

	/** Deploys the beans of an ejb-jar.xml and binds their homes. */
	public static EjbContainer deploy(File ejbJarXml) throws Exception {
		EjbContainer c = new EjbContainer();
		Element root = new SAXBuilder().build(ejbJarXml).getRootElement();
		Namespace ns = root.getNamespace();
		InitialContext ic = new InitialContext();
		try {
			for (Object o : root.getChild("enterprise-beans", ns).getChildren()) {
				Element bean = (Element) o;
				Class<?> beanClass = Class.forName(bean.getChildTextTrim("ejb-class", ns));
				for (String tag : new String[] { "home", "local-home" }) {
					if (bean.getChild(tag, ns) == null)
						continue;
					Class<?> home = Class.forName(bean.getChildTextTrim(tag, ns));
					String name = (String) home.getField("JNDI_NAME").get(null);
					ic.rebind(name, new Call(beanClass, "entity".equals(bean.getName()), home, null, null, null).proxy);
					c.names.add(name);
				}
			}
		} finally {
			ic.close();
		}
		return c;
	}

	/** Unbinds the homes. */
	public void undeploy() throws NamingException {
		InitialContext ic = new InitialContext();
		try {
			for (String name : names)
				ic.unbind(name);
		} finally {
			ic.close();
		}
	}

	/** A home (home null) or an object it handed out: a session bean instance or an entity's key. */
	private static final class Call implements InvocationHandler {
		final Class<?> beanClass;
		final boolean entity;
		final Class<?> type;
		final Call home;
		final Object instance;
		final Object key;
		final Object proxy;

		Call(Class<?> beanClass, boolean entity, Class<?> type, Call home, Object instance, Object key) {
			this.beanClass = beanClass;
			this.entity = entity;
			this.type = type;
			this.home = home;
			this.instance = instance;
			this.key = key;
			proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
		}

		public Object invoke(Object p, Method m, Object[] args) throws Throwable {
			String n = m.getName();
			if (m.getDeclaringClass() == Object.class)
				return n.equals("equals") ? Boolean.valueOf(p == args[0])
						: n.equals("hashCode") ? Integer.valueOf(System.identityHashCode(p)) : type.getName() + "(" + key + ")";
			try {
				return home == null ? onHome(m, args) : onObject(m, args);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (!(t instanceof RuntimeException))
					throw t;
				if (Remote.class.isAssignableFrom(type))
					throw new RemoteException(t.toString(), t);
				throw t instanceof EJBException ? t : new EJBException((Exception) t);
			}
		}

		private Object onHome(Method m, Object[] args) throws Exception {
			String n = m.getName();
			if (n.startsWith("create")) {
				Object[] key = new Object[1];
				Object bean = newBean(key);
				key[0] = call(bean, "ejbC" + n.substring(1), m, args);
				if (!entity)
					return new Call(beanClass, false, m.getReturnType(), this, bean, null).proxy;
				call(bean, "ejbPostC" + n.substring(1), m, args);
				return new Call(beanClass, true, m.getReturnType(), this, null, key[0]).proxy;
			}
			if (entity && n.startsWith("find"))
				return new Call(beanClass, true, m.getReturnType(), this, null, call(newBean(new Object[1]), "ejbF" + n.substring(1), m, args)).proxy;
			throw new UnsupportedOperationException(n);
		}

		private Object onObject(Method m, Object[] args) throws Exception {
			String n = m.getName();
			if (m.getDeclaringClass() == EJBObject.class || m.getDeclaringClass() == EJBLocalObject.class) {
				if (n.equals("getPrimaryKey"))
					return key;
				if (n.equals("getEJBHome") || n.equals("getEJBLocalHome"))
					return home.proxy;
				throw new UnsupportedOperationException(n);
			}
			if (!entity)
				return call(instance, n, m, args);
			synchronized (beanClass) {
				Object bean = newBean(new Object[] { key });
				call(bean, "ejbActivate", null, null);
				call(bean, "ejbLoad", null, null);
				Object result = call(bean, n, m, args);
				call(bean, "ejbStore", null, null);
				call(bean, "ejbPassivate", null, null);
				return result;
			}
		}

		/** A new bean with its context; the context's primary key is key[0]. */
		private Object newBean(final Object[] key) throws Exception {
			Object bean = beanClass.newInstance();
			Class<?> ctxType = entity ? EntityContext.class : SessionContext.class;
			Object ctx = Proxy.newProxyInstance(ctxType.getClassLoader(), new Class<?>[] { ctxType }, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] args) {
					if (m.getName().equals("getPrimaryKey"))
						return key[0];
					throw new UnsupportedOperationException(m.getName());
				}
			});
			beanClass.getMethod(entity ? "setEntityContext" : "setSessionContext", ctxType).invoke(bean, ctx);
			return bean;
		}

		private Object call(Object bean, String name, Method m, Object[] args) throws Exception {
			return beanClass.getMethod(name, m == null ? new Class<?>[0] : m.getParameterTypes()).invoke(bean, args);
		}
	}
}
