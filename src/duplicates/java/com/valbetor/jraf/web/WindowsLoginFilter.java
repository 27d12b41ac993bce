/*
 * Logs a user into the HTTP session from the Authorization header, using either a SPNEGO
 * "Negotiate" token or a Basic username and password. doFilter lets a request through unchanged in
 * three cases: the session already holds "jraf_auth", the URI is in the nocheckuri list, or the
 * encrypted "actions" parameter decodes to "login". Otherwise it either sends a WWW-Authenticate
 * challenge or looks the user up inside a JrafSession transaction and stores the user in the
 * session. init must run first, because it fills the URI list and the Kerberos settings that
 * setJaasProp copies into system properties before any token is parsed.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.JaasConf;
import com.valbetor.jraf.security.Authenticator;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.security.jaas.NegotiateToken;
import com.valbetor.jraf.security.jaas.NegotiateTokenException;
import com.valbetor.jraf.security.jaas.SPNEGONegotiateToken;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.encode.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WindowsLoginFilter implements Filter {

	private static Log log = new Log(WindowsLoginFilter.class.getName());

	private FilterConfig config;

	/**
	 * URIs from the comma-separated "nocheckuri" init parameter. They are matched by exact
	 * equality against getRequestURI, so each entry must include the context path, and split does
	 * not trim spaces around the commas.
	 */
	private List nocheckuri = new ArrayList();

	/**
	 * These Kerberos and JAAS values are read from JaasConf in init and stay null when JaasConf is
	 * missing; setJaasProp skips any null value.
	 */
	private String krb5realm;

	private String krb5kdc;

	private String loginconf;

	private String useSubjectCredsOnly;

	private String krb5debug;

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rsp = (HttpServletResponse) response;
		String userCode = null;
		String authenticate = req.getHeader("Authorization");

		// req.getSession() creates a session if none exists. Any non-null "jraf_auth" attribute
		// counts as already logged in and skips every header check.
		Authenticator jraf_auth = (Authenticator) req.getSession().getAttribute("jraf_auth");
		if (null != jraf_auth) {
			chain.doFilter(request, response);
			return;
		}

		String myuri = req.getRequestURI();
		if (nocheckuri != null && nocheckuri.contains(myuri)) {
			chain.doFilter(request, response);
			return;
		}

		// A login form submission carries an encrypted "actions" value; when it decodes to
		// "login", the request passes so the login handling further down the chain can run. A
		// decode failure is only logged, and the request falls through to the header checks.
		String action = req.getParameter("actions");
		if (null != action && !"".equals(action)) {
			try {
				String act = Crypto.decode(req, action);
				if ("login".equals(act)) {
					log.logDebug("user login action");
					chain.doFilter(request, response);
					return;
				}
			} catch (Exception e) {
				log.logDebug(e);
			}
		}

		// With no Authorization header the client gets 401 and a bare "WWW-Authenticate:
		// Negotiate", which prompts a browser to start SPNEGO.
		if (authenticate == null) {
			log.logDebug("Non authenticated,Send Negotiate");
			sendNegotiateToken(rsp, null, HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		log.logDebug("Get authenticate header");

		// Each property is set only if it is still unset, so the values seen on the first request
		// stay in force for the whole JVM.
		setJaasProp();

		// The scheme is the text before the first space and the credentials are everything after
		// it; for example "Basic abc" splits into "Basic" and "abc".
		String authType = authenticate.substring(0, authenticate.indexOf(" ")).trim();
		String enstr = authenticate.substring(authenticate.indexOf(" ")).trim();

		// The session is opened before the branches so that the finally block rolls back any
		// uncommitted transaction and closes the session on every exit, including each early
		// return.
		JrafSession jrafSession = JrafSessionFactory.getInstance().openSession();
		try {

			if ("Negotiate".equalsIgnoreCase(authType)) {
				NegotiateToken neToken = NegotiateToken.getInstance(enstr);
				// A null token means the header value was not recognised, so the client is
				// challenged with Negotiate again.
				if (neToken == null) {
					sendNegotiateToken(rsp, null, HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				// Only token type 1 is cast to SPNEGONegotiateToken; any other type makes the
				// filter ask for Basic credentials in realm "bimis" instead.
				if (1 != neToken.getTokenType()) {
					sendToken(rsp, "Basic", "realm=bimis", HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				SPNEGONegotiateToken spnegonegotiatetoken = (SPNEGONegotiateToken) neToken;
				try {
					// getUsername can throw while the handshake is unfinished. getRequiresMore
					// then chooses between another 401 round that carries the server's output
					// token and a 403 that ends the exchange.
					userCode = spnegonegotiatetoken.getUsername();
				} catch (NegotiateTokenException ne) {
					log.logError(ne);
					if (spnegonegotiatetoken.getRequiresMore()) {
						log.logDebug("more NegotiateToken Requires");
						sendNegotiateToken(rsp, spnegonegotiatetoken.getOutputToken(), HttpServletResponse.SC_UNAUTHORIZED);
						return;
					} else {
						log.logWarn("getUserName fail,FORBIDDEN");
						sendNegotiateToken(rsp, spnegonegotiatetoken.getOutputToken(), HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				}
				// Even when a username was obtained, a handshake that still needs a round sends
				// the output token back with 401 and does not pass the request on.
				if (spnegonegotiatetoken.getRequiresMore()) {
					log.logDebug("more NegotiateToken Requires");
					sendNegotiateToken(rsp, spnegonegotiatetoken.getOutputToken(), HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				try {
					jrafSession.beginTransaction();
					// A user who authenticated by Kerberos but is unknown to BimisUser falls back
					// to a Basic challenge. Unlike in the Basic branch, a lookup error here
					// becomes a ServletException.
					BimisUser bu = BimisUser.getInfoforCode(userCode);
					if (bu == null) {
						sendToken(rsp, "Basic", "realm=bimis", HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
					// sync and the session attribute run before the commit; if the commit is never
					// reached, the finally block rolls back.
					bu.sync();
					UserAuthenticator.setSessionAttribute(req.getSession(), bu);
					jrafSession.commitTransaction();
				} catch (BimisException e) {
					throw new ServletException("Get User Info Error:" + e);
				}
			} else if ("Basic".equalsIgnoreCase(authType)) {
				// parseUsername strips any domain and realm parts from the name. A blank or
				// missing password is rejected before any lookup.
				userCode = parseUsername(authenticate);
				String userpwd = parsePassword(authenticate);
				if (userpwd == null || userpwd.trim().length() == 0) {
					sendToken(rsp, "Basic", "realm=bimis", HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				try {
					jrafSession.beginTransaction();
					BimisUser bu = BimisUser.getAndVerifyPassword(userCode, userpwd);
					if (bu != null) {
						bu.sync();
						UserAuthenticator.setSessionAttribute(req.getSession(), bu);
						jrafSession.commitTransaction();
					} else {
						sendToken(rsp, "Basic", "realm=bimis", HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
				} catch (BimisException e) {
					// Any BimisException during password checking is answered the same way as a
					// wrong password: 401 with a Basic challenge.
					sendToken(rsp, "Basic", "realm=bimis", HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			} else {
				// An unknown scheme gets a fresh Negotiate challenge.
				sendNegotiateToken(rsp, null, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		} finally {
			if (jrafSession != null) {
				jrafSession.rollbackIfExist();
				jrafSession.close();
			}
		}
		// Reached only after a successful login in either branch; the status is set to 200 before
		// the rest of the chain runs.
		rsp.setStatus(HttpServletResponse.SC_OK);
		chain.doFilter(request, response);

	}

	/**
	 * Copies each configured value into its JVM system property only while that property is unset,
	 * so values given on the command line or set earlier win. The Kerberos and JAAS code reads
	 * these properties when the token is processed.
	 */
	private void setJaasProp() {

		String prevconf = System.getProperty("java.security.auth.login.config");
		if (null == prevconf && null != loginconf) {
			System.setProperty("java.security.auth.login.config", loginconf);
		}
		prevconf = System.getProperty("java.security.krb5.realm");
		if (null == prevconf && null != krb5realm) {
			System.setProperty("java.security.krb5.realm", krb5realm);
		}
		prevconf = System.getProperty("java.security.krb5.kdc");
		if (null == prevconf && null != krb5kdc) {
			System.setProperty("java.security.krb5.kdc", krb5kdc);
		}
		prevconf = System.getProperty("javax.security.auth.useSubjectCredsOnly");
		if (null == prevconf && null != useSubjectCredsOnly) {
			System.setProperty("javax.security.auth.useSubjectCredsOnly", useSubjectCredsOnly);
		}
		prevconf = System.getProperty("sun.security.krb5.debug");
		if (null == prevconf && null != krb5debug) {
			System.setProperty("sun.security.krb5.debug", krb5debug);
		}

	}

	/**
	 * filter-config web.xml 可用配置
	 * 
	 * @param filterConfig
	 *            <li>nocheckuri 以逗号相隔的免检测的URI list</li>
	 * */
	public void init(FilterConfig filterConfig) throws ServletException {

		this.config = filterConfig;

		String uris = config.getInitParameter("nocheckuri");
		if (uris != null) {
			String[] auris = uris.split(",");
			for (int i = 0; i < auris.length; i++) {
				nocheckuri.add(auris[i]);
			}
		}

		// Without a JaasConf, every Kerberos field stays null and setJaasProp sets nothing.
		JaasConf jaasConf = JaasConf.getInstance();
		if (jaasConf == null) {
			return;
		} 
		this.krb5realm = jaasConf.getProperty("java.security.krb5.realm");
		this.krb5kdc = jaasConf.getProperty("java.security.krb5.kdc");
		this.useSubjectCredsOnly = jaasConf.getProperty("javax.security.auth.useSubjectCredsOnly");
		this.krb5debug = jaasConf.getProperty("sun.security.krb5.debug");
		this.loginconf = jaasConf.getProperty("java.security.auth.login.config");
		// When no login config is set, the path falls back to a file named jaas.config under
		// FileUtil's home path, joined by plain concatenation with no separator added.
		if (loginconf == null) {
			loginconf = FileUtil.getHomePath() + "jaas.config";
		}

	}

	public FilterConfig getConfig() {
		return config;
	}

	/**
	 * Builds the header value from the scheme, followed by a space and the data when the data is
	 * non-empty. For example ("Basic", "realm=bimis", 401) sets "WWW-Authenticate: Basic
	 * realm=bimis" with status 401. The body is left untouched and the chain is not called.
	 */
	private void sendToken(HttpServletResponse rsp, String token, String tokenData, int status) throws IOException {
		if (tokenData != null && !"".equals(tokenData)) {
			token += " " + tokenData;
		}
		log.logDebug("sendToken:status=" + status + ",Token=" + token);
		rsp.setHeader("WWW-Authenticate", token);
		rsp.setStatus(status);

	}

	/**
	 * A null token yields the header value "Negotiate" alone.
	 */
	private void sendNegotiateToken(HttpServletResponse rsp, String NegotiateToken, int status) throws IOException {
		sendToken(rsp, "Negotiate", NegotiateToken, status);
	}

	/**
	 * Returns null when the header is null, is not Basic (compared case-insensitively) or has no
	 * colon. Otherwise it decodes the Base64 part, keeps the text before the first colon, then
	 * drops everything up to the first backslash and everything from the first "@"; for example
	 * "dom\alice@REALM" becomes "alice".
	 */
	protected String parseUsername(String authorization) {
		if (authorization == null)
			return (null);

		if (!authorization.toLowerCase().startsWith("basic "))
			return (null);

		authorization = authorization.substring(6).trim();

		// new String(byte[]) uses the platform default charset, so how non-ASCII names decode
		// depends on the JVM encoding.
		String unencoded = new String(com.valbetor.jraf.util.encode.Base64.decode(authorization.getBytes()));

		int colon = unencoded.indexOf(':');
		if (colon < 0)
			return (null);
		String username = unencoded.substring(0, colon);
		if (username.indexOf("\\") != -1) {
			username = username.substring(username.indexOf("\\") + 1);
		}
		if (username.indexOf("@") != -1) {
			username = username.substring(0, username.indexOf("@"));
		}
		return username;
	}

	/**
	 * Returns everything after the first colon, so a password may itself contain colons: "u:p:q"
	 * gives "p:q". Returns null when the "Basic " prefix or the colon is absent.
	 */
	protected String parsePassword(String authorization) {
		if (authorization == null)
			return (null);

		if (!authorization.startsWith("Basic "))
			return (null);

		authorization = authorization.substring(6).trim();

		String unencoded = new String(Base64.decode(authorization.getBytes()));

		int colon = unencoded.indexOf(':');
		if (colon < 0)
			return (null);
		String password = unencoded.substring(colon + 1);
		return password;
	}

}
