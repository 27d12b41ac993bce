package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetor.jraf.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Windows login (web.WindowsLoginFilter on /win/*: SPNEGO tokens from Apache Kerby's KDC, or Basic) and JAAS form
 * login (security.jaas.HttpLoginServlet on /jaas/login), through the started webapp.
 * <p>
 * The KDC's realm is the browser's, reached through the krb5.conf written here. config.xml's realm and KDC become the
 * server's JVM defaults; the JDK takes no port in java.security.krb5.kdc, so they cannot name this KDC.
 */
public class JaasLoginTest {

	private static final String REALM = "TEST.JRAF.LOCAL";

	private static SimpleKdcServer kdc;

	/**
	 * The KDC serves the whole class and stops after it. krb5.conf is written and named before the
	 * webapp starts, because the server and spnego() share this JVM and its Kerberos
	 * configuration.
	 */
	@BeforeClass
	public static void startKdc() throws Exception {
		File dir = Files.createTempDirectory("kdc").toFile();
		// A free port for the KDC, which listens on TCP only.
		int port = NetworkUtil.getServerPort();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("127.0.0.1");
		// With UDP off, krb5.conf sets udp_preference_limit = 1 below, so the JDK client sends
		// every request over TCP.
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(port);
		kdc.init();
		// Only HTTP/localhost's key goes into the keytab the server reads. HTTP/elsewhere exists
		// in the KDC so a ticket for it can be issued, but the server holds no key for it.
		kdc.createPrincipal("HTTP/localhost@" + REALM);
		kdc.createPrincipal("HTTP/elsewhere@" + REALM);
		// Kerberos passwords are "kpw", apart from the webapp passwords that Basic and the form
		// login check.
		kdc.createPrincipal("demo@" + REALM, "kpw");
		kdc.createPrincipal("nobody@" + REALM, "kpw");
		File keytab = new File(dir, "http.keytab");
		kdc.exportPrincipal("HTTP/localhost@" + REALM, keytab);
		kdc.start();
		File conf = new File(dir, "krb5.conf");
		Files.write(conf.toPath(), ("[libdefaults]\n default_realm = " + REALM + "\n default_keytab_name = FILE:" + keytab
				+ "\n udp_preference_limit = 1\n[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n").getBytes("UTF-8"));
		// Set before the first Kerberos use in this JVM, whether by the webapp or by spnego().
		System.setProperty("java.security.krb5.conf", conf.getPath());
		Webapp.start();
		// the JAAS configuration of the form login: the file the Windows login names (a container's -D for a start)
		if (System.getProperty("java.security.auth.login.config") == null)
			System.setProperty("java.security.auth.login.config", FileUtil.getHomePath() + "jaas.config");
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		kdc.stop();
	}

	/** A SPNEGO token (base64) for the service, as a browser makes it for the user who logged in with his password. */
	private static String spnego(String user, final String service) throws Exception {
		final String principal = user + "@" + REALM;
		// Every entry name gets the same answer, so "client" below selects nothing. With the
		// principal fixed, Krb5LoginModule asks the handler only for the password, which is why
		// the handler takes cbs[0] as a PasswordCallback.
		Configuration conf = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.singletonMap("principal", principal)) };
			}
		};
		Subject subject = new Subject();
		new LoginContext("client", subject, (Callback[] cbs) -> ((PasswordCallback) cbs[0]).setPassword("kpw".toCharArray()), conf).login();
		// Run as the logged-in subject so JGSS takes the TGT from its credentials.
		return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
			GSSManager m = GSSManager.getInstance();
			// The target is a Kerberos principal name, service@REALM, and the mechanism is SPNEGO.
			// Null credentials means the subject's own.
			GSSContext ctx = m.createContext(m.createName(service + "@" + REALM, new Oid("1.2.840.113554.1.2.2.1")),
					new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
			// Only the first token is sent, so the context is disposed without reading any reply.
			byte[] token = ctx.initSecContext(new byte[0], 0, 0);
			ctx.dispose();
			return Base64.getEncoder().encodeToString(token);
		});
	}

	private static String basic(String userAndPassword) throws Exception {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes("UTF-8"));
	}

	/** POSTs form fields (name, value ...) with a request header (name, value; value null: none) and no redirects. */
	private static HttpURLConnection post(String path, String header, String value, String... fields) throws Exception {
		// Fields come in name/value pairs, and an odd count throws on fields[i + 1]. Values are
		// URL-encoded; names are not.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			body.append(body.length() > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + Webapp.port() + path).openConnection();
		// A 302 from the form login must reach the assertions, not be followed.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		// No Content-Type is set, so HttpURLConnection sends its POST default,
		// application/x-www-form-urlencoded.
		if (value != null)
			conn.setRequestProperty(header, value);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// Forces the exchange, so status and headers are ready when the caller reads them.
		conn.getResponseCode();
		return conn;
	}

	private static String body(HttpURLConnection conn) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// From status 400 up the body is in the error stream, which can be null. The loop then
		// reads nothing and the body is "".
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), "UTF-8");
	}

	private static String val(HttpURLConnection conn, String path) throws Exception {
		// The whole reply is parsed as XML, so a reply that is not XML makes build() throw.
		return XPath.newInstance(path).valueOf(new SAXBuilder().build(new StringReader(body(conn))));
	}

	/** The accredited demo/book Delete through the Windows login entry, as the user the Authorization header names. */
	private static HttpURLConnection win(String authorization) throws Exception {
		// bookid -1 matches no book, so a permitted Delete changes no data. The result only tells
		// whether the user got through.
		return post("/win/httpprocesserservlet", "Authorization", authorization, "sysName", "demo", "oprID", "book", "actions", "Delete",
				"bookid", "-1");
	}

	private static void assertRefused(int status, String challenge, HttpURLConnection conn) throws Exception {
		assertEquals(status, conn.getResponseCode());
		assertEquals(challenge, conn.getHeaderField("WWW-Authenticate"));
	}

	@Test
	public void negotiateTokenMakesTheKerberosUserCurrent() throws Exception {
		HttpURLConnection conn = win("Negotiate " + spnego("demo", "HTTP/localhost"));
		assertEquals(200, conn.getResponseCode());
		assertEquals("0", val(conn, "/DataPacket/Response/@result"));
	}

	@Test
	public void basicMakesThePcmcUserCurrent() throws Exception {
		// guest may not delete books: the refusal names the right, not a missing login
		HttpURLConnection conn = win(basic("guest:guest"));
		assertEquals(200, conn.getResponseCode());
		assertEquals("您没有[删除图书]操作的执行权限！", val(conn, "/DataPacket/Response/Error/Msg[1]"));
	}

	@Test
	public void windowsLoginRefusesBadCredentials() throws Exception {
		// No header, and a Negotiate header the server cannot accept, both get the bare
		// "Negotiate" challenge.
		assertRefused(401, "Negotiate", win(null));
		assertRefused(401, "Negotiate", win("Negotiate bm90IGEgdG9rZW4="));
		// an NTLM token (message type 1) gets the Basic challenge, as does a Kerberos user who is no pcmc_user
		assertRefused(401, "Basic realm=bimis", win("Negotiate TlRMTVNTUAABAAAAB4IIAAAAAAAAAAAAAAAAAAAAAAA="));
		assertRefused(401, "Basic realm=bimis", win("Negotiate " + spnego("nobody", "HTTP/localhost")));
		// a ticket for a service whose key the server does not hold
		assertEquals(403, win("Negotiate " + spnego("demo", "HTTP/elsewhere")).getResponseCode());
		// Basic checks the webapp password: "demo" passes the form login below, while "wrong" and
		// the empty one do not.
		assertRefused(401, "Basic realm=bimis", win(basic("demo:wrong")));
		assertRefused(401, "Basic realm=bimis", win(basic("nosuch:x")));
		assertRefused(401, "Basic realm=bimis", win(basic("demo:")));
	}

	@Test
	public void formLoginPutsThePcmcUserInTheSession() throws Exception {
		HttpURLConnection login = post("/jaas/login", null, null, "j_username", "demo", "j_password", "demo");
		assertEquals(302, login.getResponseCode());
		assertTrue(login.getHeaderField("Location").endsWith("/"));
		// Only name=value is sent back; the cookie attributes follow the first ';'.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection next = post("/httpprocesserservlet", "Cookie", cookie, "sysName", "demo", "oprID", "book", "actions", "count");
		assertEquals("demo", val(next, "/DataPacket/Session/usercode"));
	}

	@Test
	public void formLoginRefusesWrongPasswordAndUnknownUser() throws Exception {
		assertEquals(403, post("/jaas/login", null, null, "j_username", "demo", "j_password", "wrong").getResponseCode());
		assertEquals(403, post("/jaas/login", null, null, "j_username", "nosuch", "j_password", "x").getResponseCode());
		// A missing user name is refused like a wrong password, with 403.
		assertEquals(403, post("/jaas/login", null, null, "j_password", "demo").getResponseCode());
	}
}
