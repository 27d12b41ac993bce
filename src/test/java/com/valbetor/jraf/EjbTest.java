/*
 * Each test starts the webapp and deploys the beans of ejb-jar.xml before it runs, then undeploys
 * them afterwards, so every test finds freshly bound homes. The tests reach the beans through the
 * Util lookup classes. They check that a home is cached across calls, and that session and entity
 * beans advance the same seq_block counters DBOprProxy uses. They also check that the config bean
 * keeps the map it is given in a static field, and how lookups fail once names are unbound, bound
 * to something else or sent to another host.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.jraf.ejb.JrafConfigsBean;
import com.valbetor.jraf.ejb.interfaces.JrafConfigsUtil;
import com.valbetor.jraf.ejb.interfaces.SequenceHome;
import com.valbetor.jraf.ejb.interfaces.SequenceLocalHome;
import com.valbetor.jraf.ejb.interfaces.SequenceSession;
import com.valbetor.jraf.ejb.interfaces.SequenceSessionHome;
import com.valbetor.jraf.ejb.interfaces.SequenceSessionUtil;
import com.valbetor.jraf.ejb.interfaces.SequenceUtil;

import ejbcontainer.EjbContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;

import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The EJB homes that SequenceUtil, SequenceSessionUtil and JrafConfigsUtil look up in the test JVM's
 * default JNDI context (Jetty's in-JVM JNDI, through its jndi.properties), where the stand-in container
 * stubs/ejbcontainer binds the beans of WEB-INF/ejb-jar.xml. The sequences live in seq_block of the started webapp.
 */
public class EjbTest {

	/**
	 * Replaced at the end of the lookup test, which undeploys it midway, so the after-method still
	 * has a deployed container to undeploy.
	 */
	private EjbContainer container;

	@Before
	public void deploy() throws Exception {
		// The webapp must be running first because the beans read seq_block from it.
		Webapp.start();
		container = EjbContainer.deploy(new File("src/main/webapp/WEB-INF/ejb-jar.xml"));
	}

	@After
	public void undeploy() throws Exception {
		container.undeploy();
	}

	@Test
	public void sequenceSessionHandsOutTheNumbersOfSeqBlock() throws Exception {
		SequenceSessionHome home = SequenceSessionUtil.getHome();
		// A second call returns the identical home, so the Util keeps its first lookup.
		assertSame(home, SequenceSessionUtil.getHome());
		SequenceSession session = home.create();
		assertEquals(1, session.getNextSequenceNumber("ejb_new"));
		// The local home's bean continues the same counter: after 1 comes 2.
		assertEquals(2, SequenceSessionUtil.getLocalHome().create().getNextSequenceNumber("ejb_new"));
		// one series with DBOprProxy
		long n = DBOprProxy.getNextSequenceNumber("ejb_shared");
		// If DBOprProxy hands out 5, the session gives 6 and the proxy then 7.
		assertEquals(n + 1, session.getNextSequenceNumber("ejb_shared"));
		assertEquals(n + 2, DBOprProxy.getNextSequenceNumber("ejb_shared"));
	}

	@Test
	public void sequenceIsCreatedFoundAndIncremented() throws Exception {
		SequenceLocalHome local = SequenceUtil.getLocalHome();
		// The new sequence starts at 1, so incrementing by 5 yields 6; finding it again and adding
		// 1 gives 7.
		assertEquals(6, local.create("ejb_entity").getValueAfterIncrementingBy(5));
		assertEquals(7, local.findByPrimaryKey("ejb_entity").getValueAfterIncrementingBy(1));
		SequenceHome home = SequenceUtil.getHome();
		assertEquals("ejb_entity", home.findByPrimaryKey("ejb_entity").getPrimaryKey());
		try {
			home.findByPrimaryKey("ejb_nosuch");
			fail("a sequence that seq_block does not hold");
		} catch (ObjectNotFoundException e) {
		}
	}

	@Test
	public void jrafConfigsHomesHandTheConfigToTheBean() throws Exception {
		assertSame(JrafConfigsUtil.getHome(), JrafConfigsUtil.getHome());
		// configValue is private and static, hence setAccessible and get(null).
		Field kept = JrafConfigsBean.class.getDeclaredField("configValue");
		kept.setAccessible(true);
		HashMap remote = new HashMap(), local = new HashMap();
		JrafConfigsUtil.getHome().create().setConfig(new HashMap(), remote);
		// The bean kept the second argument itself, not a copy.
		assertSame(remote, kept.get(null));
		JrafConfigsUtil.getLocalHome().create().setConfig(new HashMap(), local);
		assertSame(local, kept.get(null));
	}

	@Test
	public void lookupsFailOnUnboundNamesOtherObjectsAndOtherHosts() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		SequenceHome cached = SequenceUtil.getHome();
		// After undeploy, getHome(env) does a fresh lookup and finds nothing, while the
		// no-argument getHome still returns the cached home.
		container.undeploy();
		try {
			SequenceUtil.getHome(env);
			fail("not bound");
		} catch (NameNotFoundException e) {
		}
		assertSame(cached, SequenceUtil.getHome());
		InitialContext ic = new InitialContext();
		// A plain string under the home's name makes the narrowing to a home fail with
		// ClassCastException.
		ic.bind(SequenceSessionHome.JNDI_NAME, "not a home");
		try {
			SequenceSessionUtil.getHome(env);
			fail("not a home");
		} catch (ClassCastException e) {
		} finally {
			// Unbound in finally so the later redeploy can bind the name again.
			ic.unbind(SequenceSessionHome.JNDI_NAME);
			ic.close();
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		// Nothing listens on port 1, so creating the RMI registry context throws a
		// NamingException.
		env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:1");
		try {
			JrafConfigsUtil.getHome(env);
			fail("no naming server there");
		} catch (NamingException e) {
		}
		container = EjbContainer.deploy(new File("src/main/webapp/WEB-INF/ejb-jar.xml"));
	}
}
