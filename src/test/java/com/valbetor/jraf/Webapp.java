package com.valbetor.jraf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * The webapp of src/main/webapp, started once per test JVM in an embedded Jetty, as `mvn jetty:run` starts it. It is
 * served from a copy in target/, since the program writes into its settings (HtmlProcesserServlet's startTime).
 */
public final class Webapp {

	private static Server server;
	private static int port;

	private Webapp() {
	}

	public static synchronized void start() throws Exception {
		// This start runs once per JVM. It is synchronized so two callers cannot both start a
		// server.
		if (server != null)
			return;
		// Port 0 binds a free port, which is read from the connector after the start.
		server = new Server(0);
		// JSP pages need Jasper's ServletContainerInitializer, which the annotation configuration runs
		org.eclipse.jetty.webapp.Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		java.io.File copy = new java.io.File("target/test-webapp");
		// The old copy is removed first so files the program wrote in an earlier run do not carry
		// over.
		org.apache.commons.io.FileUtils.deleteDirectory(copy);
		org.apache.commons.io.FileUtils.copyDirectory(new java.io.File("src/main/webapp"), copy);
		WebAppContext ctx = new WebAppContext(copy.getPath(), "/");
		// Classes load from the test classpath first, so the tests and the webapp share the same
		// static state (Authenticator, BimisConf).
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The port the started webapp listens on (127.0.0.1). */
	public static int port() throws Exception {
		start();
		return port;
	}

	/** POSTs form fields (name, value, name, value ...) to a path and returns the reply body. */
	public static String post(String path, String... fields) throws Exception {
		start();
		StringBuilder body = new StringBuilder();
		// Fields come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setDoOutput(true);
		// The charset matches the UTF-8 used by URLEncoder and for the body bytes.
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			return new String(buf.toByteArray(), "UTF-8");
		}
	}

	/** POSTs a transaction to the DataPacket servlet and parses the DataPacket it answers with. */
	public static Document transact(String... fields) throws Exception {
		// The reply must be XML; an HTML error page fails to parse here.
		return new SAXBuilder().build(new java.io.StringReader(post("/httpprocesserservlet", fields)));
	}
}
