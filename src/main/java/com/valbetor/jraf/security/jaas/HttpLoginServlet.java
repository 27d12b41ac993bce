/*
 * Handles a form login post through JAAS and loads the logged-in user's profile into a fresh
 * session. The Subject is taken from the session or created, handed to a LoginContext for the
 * named login configuration with a callback handler built from the request, and filled by login().
 * The old session is then discarded, and a new one receives the Subject and user attributes looked
 * up by the principal's name. Each failure answers 403 with the request URI, and success redirects
 * to the root.
 */
package com.valbetor.jraf.security.jaas;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.security.auth.UserPrincipal;
import com.valbetor.jraf.security.auth.callback.HttpFormCallbackHandler;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.Log;

import java.io.IOException;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * User login Servlet
 */
public class HttpLoginServlet extends HttpServlet {

	private static Log log = new Log(HttpLoginServlet.class.getName());

	private static final long serialVersionUID = -8231409614995535405L;

	/**
	 * User will be redirect to "/" (root).
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		HttpSession session = req.getSession(true);
		Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
		if (subject == null) {
			subject = new Subject();
		}
		session.setAttribute("javax.security.auth.subject", subject);
		LoginContext lc = null;
		try {
			// the subject is kept in the session and filled by the login
			lc = new LoginContext("com.valbetor.jraf.security.auth.accept", subject, new HttpFormCallbackHandler(req));
		} catch (LoginException le) {
			log.logError(le);
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN, req.getRequestURI());
			return;
		}
		try {
			// Any exception from login, not only LoginException, is logged and answered with 403.
			lc.login();
		} catch (Exception e) {
			log.logError("Login failed: " + e);
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN, req.getRequestURI());
			return;
		}
		// Invalidating and recreating the session after login drops every attribute from before
		// login, so the Subject has to be stored again on the new session.
		session.invalidate();
		session = req.getSession(true);
		session.setAttribute("javax.security.auth.subject", subject);
		try {
			Iterator userprincipals = subject.getPrincipals(UserPrincipal.class).iterator();

			UserPrincipal up = null;

			// When several UserPrincipals are present, the last one the iterator yields is the one
			// used.
			while (userprincipals.hasNext()) {
				up = (UserPrincipal) userprincipals.next();
			}

			if (up == null) {
				throw new SecurityException("user not login!");
			}

			String userCode = up.getName();
			BimisUser bu = BimisUser.getInfoforCode(userCode);

			log.logDebug("Login Subject is " + lc.getSubject());

			session.setAttribute("userid", bu.getUserID() + "");
			session.setAttribute("usercode", userCode);
			session.setAttribute("username", bu.getUserName());
			session.setAttribute("deptid", bu.getDeptMent() + "");
			session.setAttribute("PageSize", bu.getPagesize() + "");
			session.setAttribute("menutype", bu.getMenuType());
			session.setAttribute("encoding", "GBK");
		} catch (SecurityException se) {
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN, req.getRequestURI());
			return;
		} catch (BimisException be) {
			log.logError(be);
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN, req.getRequestURI());
			return;
		}

		rsp.sendRedirect("/");
	}

}
