/*
 * Drives the started webapp over real HTTP as a browser would, checking that logins gate the
 * protected paths, that each session acts as its own user, and that the CSRF, one-location,
 * cluster, host, security and encoding filters answer as configured. A Client keeps its session
 * cookie and an optional forwarded address between calls. post builds a URL-encoded form, sends it
 * without following redirects, records the status, Location and cookie, then reads the whole
 * reply. login and deleteNoBook build the framework's form fields on top of post, and find and
 * result pull values out of the replies. The last test calls the session data factory directly on
 * a map-backed proxy HttpSession.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbetor.jraf.cache.JrafCacheFactory;
import com.valbetor.jraf.cache.JrafCacheRedis;
import com.valbetor.jraf.cache.ssologin.UserTokenCacheService;
import com.valbetor.jraf.web.HTTPSessionDataFacotry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The login jobs of web.xml's "login" block: form login and gate (/app/*), CSRF token and one-location login
 * (/csrf/*), the Redis-backed session (/cluster/*), the host whitelist (/host/*), SecurityFilter (/secure/*),
 * EncodingFilter (/enc/*) and the session data tree (WEB-INF/valbetor/SessionData.xml).
 */
public class LoginTest {

	/**
	 * Each request goes to whatever port the shared test webapp listens on.
	 */
	private static int port() throws Exception {
		return Webapp.port();
	}

	/** A browser: keeps its session cookie, may send an X-Forwarded-For address and a charset. */
	static class Client {
		/**
		 * Holds only the name=value part of the last Set-Cookie header; it stays null until the
		 * server sets one, and is sent with every later request so that the calls share one
		 * session.
		 */
		String cookie;
		/**
		 * When not null, this is sent as X-Forwarded-For; the CSRF tests change it between
		 * requests so the same session appears to come from another address.
		 */
		String ip;
		/**
		 * Only declared in the Content-Type header; the body is always encoded as UTF-8, which
		 * lets the encoding test declare ISO-8859-1 over UTF-8 bytes.
		 */
		String charset = "UTF-8";
		/**
		 * Status and Location of the last reply; location is null when the reply has no Location
		 * header.
		 */
		int status;
		String location;

		/**
		 * The fields are taken as name/value pairs, two at a time. For example ("a", "1", "b", "x
		 * y") gives the body a=1&b=x+y.
		 */
		String post(String path, String... fields) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2)
				body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
			// Redirects are not followed, so the gate's 302 and its Location reach the test.
			conn.setInstanceFollowRedirects(false);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			if (ip != null)
				conn.setRequestProperty("X-Forwarded-For", ip);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			status = conn.getResponseCode();
			location = conn.getHeaderField("Location");
			// A reply without Set-Cookie leaves the stored cookie unchanged; for
			// "JSESSIONID=abc.n0;Path=/" the cookie becomes "JSESSIONID=abc.n0".
			String set = conn.getHeaderField("Set-Cookie");
			if (set != null)
				cookie = set.substring(0, set.indexOf(';'));
			// the reply is read to its end and closed, so the next request reuses the connection and Jetty handles it
			// after this one has finished: the login filters store the login in the session after the page was sent
			try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				return read(in);
			}
		}

		/**
		 * The password goes in the field jraf_password, the same name the login page's form uses.
		 */
		String login(String prefix, String usercode, String password) throws Exception {
			return post(prefix + "/httpprocesserservlet", "sysName", "demo", "oprID", "user", "actions", "login", "usercode", usercode,
					"jraf_password", password);
		}

		/**
		 * Asks to delete book -1, an id no book has, so a permitted user gets result 0 without
		 * touching data. Any extra pairs are appended after the eight fixed fields; for example
		 * ("csrftoken", t) gives ten fields.
		 */
		String deleteNoBook(String prefix, String... more) throws Exception {
			String[] fields = { "sysName", "demo", "oprID", "book", "actions", "Delete", "bookid", "-1" };
			String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
			System.arraycopy(more, 0, all, fields.length, more.length);
			return post(prefix + "/httpprocesserservlet", all);
		}
	}

	/**
	 * A null stream gives an empty string; otherwise it reads until read returns 0 or -1 and
	 * decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return new String(buf.toByteArray(), "UTF-8");
	}

	/**
	 * Returns group 1 of the first match, or null when the text has no match.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Returns the result attribute of the reply's Response element, such as "0" or "-9", or null
	 * for a reply that is not a DataPacket.
	 */
	private static String result(String reply) {
		return find("<Response result=\"([-0-9]+)\"", reply);
	}

	@Test
	public void formLoginGatesTheAppPathsAndEachSessionRunsAsItsUser() throws Exception {
		Client demo = new Client();
		// Before any login, the /app gate answers 302 to the login page instead of running the
		// action.
		demo.deleteNoBook("/app");
		assertEquals(302, demo.status);
		assertTrue(demo.location.endsWith("/login.jsp"));
		// The login page itself passes the gate and holds the password field.
		assertTrue(demo.post("/login.jsp").contains("name=\"jraf_password\""));

		String main = demo.login("/app", "demo", "demo");
		assertTrue(main.contains("欢迎, Demo"));
		Client guest = new Client();
		guest.login("/app", "guest", "guest");
		// The two sessions alternate three times, so each request must run as its own session's
		// user rather than as the one served just before it.
		for (int i = 0; i < 3; i++) {
			assertEquals("0", result(demo.deleteNoBook("/app")));
			assertTrue(guest.deleteNoBook("/app").contains("您没有[删除图书]操作的执行权限！"));
		}
		assertTrue(demo.post("/app/main.jsp").contains("欢迎, Demo"));
	}

	@Test
	public void loginRefusesWrongPasswordUnknownAndLockedUsers() throws Exception {
		Client c = new Client();
		// A refused login leaves the session anonymous, which the following 302 shows.
		assertTrue(c.login("/app", "demo", "nope").contains("<Msg>密码错误!</Msg>"));
		c.deleteNoBook("/app");
		assertEquals(302, c.status);
		assertTrue(c.login("/app", "nobody", "x").contains("<Msg>用户不存在</Msg>"));
		assertTrue(c.login("/app", "locked", "locked").contains("用户已经被锁定"));
		c.deleteNoBook("/app");
		assertEquals(302, c.status);
	}

	@Test
	public void anonymousRequestsDoNotRunAsThePreviousUserOfTheThread() throws Exception {
		Client demo = new Client();
		// Each pass logs demo in and then sends, from a new cookieless Client, a request to the
		// unfiltered root path; -9 every time shows that the anonymous request does not inherit
		// demo from a server thread that just served him.
		for (int i = 0; i < 20; i++) {
			demo.login("/app", "demo", "demo");
			assertEquals("-9", result(new Client().deleteNoBook("")));
		}
	}

	@Test
	public void csrfTokenIsNeededAfterLoginAndAWrongOneLogsOut() throws Exception {
		Client c = new Client();
		c.ip = "127.0.0.2";
		// The token is read from the page's element named csrftoken; \w+ takes its word characters
		// up to the closing quote.
		String token = find("name=\"csrftoken\" content=\"(\\w+)\"", c.login("/csrf", "demo", "demo"));
		assertEquals("0", result(c.deleteNoBook("/csrf", "csrftoken", token)));
		// After a successful request, the login address kept under key 1 is the forwarded address
		// of this client.
		assertEquals("127.0.0.2", UserTokenCacheService.getToken(1));
		// A request without a token, even from the logged-in session, gets the 301 status JSON.
		assertTrue(c.deleteNoBook("/csrf").contains("{\"statusCode\":\"301\"}"));

		// A fresh login gives a new session and token for the forged-token case.
		token = find("name=\"csrftoken\" content=\"(\\w+)\"", c.login("/csrf", "demo", "demo"));
		assertTrue(c.deleteNoBook("/csrf", "csrftoken", "forged").contains("{\"statusCode\":\"301\"}"));
		// the logout ended the session: LoginSessionListener took the user's login address out of Redis
		assertNull(UserTokenCacheService.getToken(1));
		// Once logged out, even the genuine token is refused.
		assertTrue(c.deleteNoBook("/csrf", "csrftoken", token).contains("{\"statusCode\":\"301\"}"));
	}

	@Test
	public void oneLocationLoginSendsTheOtherAddressBackToLogin() throws Exception {
		Client c = new Client();
		c.ip = "127.0.0.2";
		String token = find("name=\"csrftoken\" content=\"(\\w+)\"", c.login("/csrf", "demo", "demo"));
		// Same session and token, but a different forwarded address from the one stored at login.
		c.ip = "127.0.0.3";
		assertEquals("{\"statusCode\":\"302\"}", c.deleteNoBook("/csrf", "csrftoken", token).trim());
		// a forwarded request skips the check, runs as the user and moves the login to its address
		assertEquals("0", result(c.deleteNoBook("/csrf", "csrftoken", token, "skipssologin", "1")));
		assertEquals("127.0.0.3", UserTokenCacheService.getToken(1));
		assertEquals("0", result(c.deleteNoBook("/csrf", "csrftoken", token)));
		c.ip = "127.0.0.2";
		// The first address is now the other location and is sent back with 302.
		assertEquals("{\"statusCode\":\"302\"}", c.deleteNoBook("/csrf", "csrftoken", token).trim());
	}

	@Test
	public void clusterPathKeepsTheLoginInTheRedisSession() throws Exception {
		Client c = new Client();
		assertTrue(c.login("/cluster", "demo", "demo").contains("欢迎, Demo"));
		// The Redis key is the cookie value between '=' and the first '.', for example
		// "JSESSIONID=abc123.node0" gives "abc123".
		String id = c.cookie.substring(c.cookie.indexOf('=') + 1, c.cookie.indexOf('.'));
		JrafCacheRedis redis = (JrafCacheRedis) JrafCacheFactory.getInstance();
		assertEquals("0", result(c.deleteNoBook("/cluster")));
		// The session is kept as a hash in Redis whose usercode field holds the logged-in user.
		assertEquals("demo", redis.getMap(id).get("usercode"));
		// Removing the hash ends the login, so the next gated request is redirected.
		redis.del(id);
		c.deleteNoBook("/cluster");
		assertEquals(302, c.status);
	}

	/**
	 * A raw socket is used so that the Host header can be set freely. Connection: close makes the
	 * server end the stream, which lets read return, and only the text before the first '\r', the
	 * status line, is returned.
	 */
	private static String statusLine(String host) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port())) {
			s.getOutputStream().write(("GET /host/httpprocesserservlet?sysName=demo&oprID=book&actions=count HTTP/1.1\r\nHost: " + host
					+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			String reply = read(s.getInputStream());
			return reply.substring(0, reply.indexOf('\r'));
		}
	}

	@Test
	public void hostWhitelistLetsOnlyListedHostsThrough() throws Exception {
		// Only "localhost:8080" passes; the real address with its port and a host without a port
		// are refused.
		assertEquals("HTTP/1.1 200 OK", statusLine("localhost:8080"));
		assertEquals("HTTP/1.1 403 Forbidden", statusLine("127.0.0.1:" + port()));
		assertEquals("HTTP/1.1 403 Forbidden", statusLine("localhost"));
	}

	@Test
	public void securityFilterPassesTransactionsAndForwards() throws Exception {
		// The forward parameter names the error page, yet the reply still carries the
		// transaction's count.
		String reply = new Client().post("/secure/httpprocesserservlet", "sysName", "demo", "oprID", "book", "actions", "count", "forward",
				"/error.jsp");
		assertTrue(reply.matches("(?s).*<count>\\d+</count>.*"));
	}

	@Test
	public void encodingFilterReadsFormsAsUtf8WhateverTheyDeclare() throws Exception {
		Client c = new Client();
		// Form fields are UTF-8 bytes declared as ISO-8859-1; the filter must decode them as UTF-8
		// for the echoed sysName to match.
		c.charset = "ISO-8859-1";
		assertTrue(c.post("/enc/httpprocesserservlet", "sysName", "中文", "oprID", "x", "actions", "y").contains("<Msg>sysName:中文</Msg>"));
	}

	@Test
	public void sessionDataTreeIsBuiltOnceAndFoundByPath() throws Exception {
		// Starting the webapp loads the configuration that the session data factory builds its
		// tree from.
		Webapp.start();
		final Map<String, Object> attrs = new HashMap<String, Object>();
		// The proxy backs getAttribute and setAttribute with attrs; every other HttpSession method
		// answers null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> "getAttribute".equals(m.getName()) ? attrs.get(a[0])
						: "setAttribute".equals(m.getName()) ? attrs.put((String) a[0], a[1]) : null);
		HTTPSessionDataFacotry sdf = HTTPSessionDataFacotry.getInstance();
		sdf.iniSessionData(session);
		Map root = (Map) attrs.get("jraf_data");
		// A second initialisation keeps the root map already stored rather than building a new
		// one.
		sdf.iniSessionData(session);
		assertSame(root, attrs.get("jraf_data"));
		assertSame(root, sdf.getSessionData(session, "/jraf_data"));
		assertSame(root.get("demo"), sdf.getSessionData(session, "/jraf_data/demo"));
		assertSame(((Map) root.get("demo")).get("book"), sdf.getSessionData(session, "/jraf_data/demo/book"));
		assertTrue(sdf.getSessionData(session, "/jraf_data/demo/book") instanceof Map);
		// Unknown names at any depth, and a null path, give null.
		assertNull(sdf.getSessionData(session, "/jraf_data/nosuch"));
		assertNull(sdf.getSessionData(session, "/jraf_data/demo/nosuch"));
		assertNull(sdf.getSessionData(session, null));
	}
}
