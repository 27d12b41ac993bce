package com.valbetor.jraf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.valbetor.jraf.Webapp;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.encode.LTTSDes;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Subsystem login: the manager config.xml /config/portal/subsys[@name='demo'] names posts the user to the subsystem's
 * logon URL and relays the page it answers with. The subsystem is a small HTTP server on 127.0.0.1 started here.
 */
public class SubsysManagerTest {

	/** A response whose body goes to page, as the container's would go to the browser. */
	private static HttpServletResponse response(final ByteArrayOutputStream page) {
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				page.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		};
		// Only getOutputStream is answered; every other method returns null, so a caller invoking
		// one with a primitive return type would get a NullPointerException from the proxy.
		return (HttpServletResponse) Proxy.newProxyInstance(SubsysManagerTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, m, args) -> "getOutputStream".equals(m.getName()) ? out : null);
	}

	@Test
	public void loginPostsTheUserToTheSubsystemAndRelaysItsPage() throws Exception {
		Webapp.start();
		final Map<String, String> posted = new HashMap<String, String>();
		// Port 0 lets the system choose a free port; it is read back for the base URL.
		HttpServer subsys = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		subsys.createContext("/sso/httpprocesserservlet", ex -> {
			// Keys are taken as sent and only values are URL-decoded; a pair without '=' would
			// throw.
			for (String pair : IOUtils.toString(ex.getRequestBody(), "UTF-8").split("&"))
				posted.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			byte[] body = ("welcome " + posted.get("userid")).getBytes("UTF-8");
			// The length is known up front, so the body is sent with a fixed length.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		subsys.start();
		// as the form login makes it: the user with the password it was verified with
		UserAuthenticator ua = new UserAuthenticator(BimisUser.getAndVerifyPassword("demo", "demo", "DEFAULT"));
		SubsysManager manager = SubsysManagerFactory.getInstance().getSubsysManager("demo");
		try {
			manager.getConf().setBaseUrl("http://127.0.0.1:" + subsys.getAddress().getPort());
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			// The space and query check that forward arrives unchanged after encoding and
			// decoding.
			manager.openPage(ua, response(page), "/main page?x=1");
			assertEquals("welcome demo", page.toString("UTF-8"));
			// des="true": the password goes LTTSDes-encoded with the subsystem key
			assertEquals("demo", LTTSDes.decryptPass(SubsysManager.getDesKey(ua), posted.get("userpwd")));
			assertEquals("/main page?x=1", posted.get("forward"));
		} finally {
			// Stopping here, before openHomePage, leaves nothing listening on that port, which is
			// what makes the second page empty.
			subsys.stop(0);
		}

		// a subsystem that does not answer gives an empty page
		ByteArrayOutputStream none = new ByteArrayOutputStream();
		manager.openHomePage(ua, response(none));
		assertEquals(0, none.size());
		assertNull(SubsysManagerFactory.getInstance().getSubsysManager("nosuch"));
	}
}
