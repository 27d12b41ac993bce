/*
 * Servlet filter that signs a user into the HTTP session from request parameters. doFilter reads
 * userid and corpcode, looks up the user, then requires checkSSOLogin and verifyPassword to pass
 * before storing the user and a CSRF token in the session and continuing the chain. Any failed
 * step calls logout instead, which invalidates the session and writes a body that sends the top
 * window to the portal login URL. Exceptions are only logged, so the chain is not continued in
 * that case.
 */
package com.valbetor.jraf.web.filter;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.services.SubsysManager;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.RandomGUID;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.jraf.util.encode.LTTSDes;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SSO 单点登录
 *
 */
public class SSOLoginFilter implements Filter {

	/**
	 * One logger shared by all filter instances.
	 */
	private static Log log = new Log(SSOLoginFilter.class.getName());
	
	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse rsp,
			FilterChain chain) throws IOException, ServletException {
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) rsp;
			HttpSession session = request.getSession();
			 String userCode = req.getParameter("userid");
	       	 log.logDebug("SSO:USERID=" +userCode);
	         // A missing or empty userid ends the request at logout; the chain is not called.
	         if(StringUtil.isNullOrEmpty(userCode)){
				logout(request, response);
				return;
	         }
	         String corpCode = req.getParameter("corpcode");
	         if(StringUtil.isNullOrEmpty(corpCode)){
	        	 // Without a corpcode the configured default company is used for the user lookup.
	        	 corpCode = BimisConf.getDefaultCorpcode();
	         }
	         log.logDebug("SSO:USERCODE=" +userCode);
	         log.logDebug("SSO:CORPCODE=" +corpCode);

	         BimisUser bu = BimisUser.getInfoforCode(userCode,corpCode);
	         if(StringUtil.isObjNullOrEmpty(bu)){
			 	logout(request, response);
			 	return;
			 }
	         log.logDebug("SSO:BimisUser="+bu.getUserID());
	         //校验SSO
	         String token=req.getParameter("csrftoken");
	         // When the session already holds jraf_auth, the session's stored token replaces the
	         // request's csrftoken, so an existing token is kept across requests.
	         UserAuthenticator jraf_auth = (UserAuthenticator)session.getAttribute("jraf_auth");
	         if(null!=jraf_auth){
	        	 token = (String)session.getAttribute("csrftoken");
               }
	         // checkSSOLogin returns true here; being protected, a subclass may override it to add
	         // a check.
	         if(checkSSOLogin(req,response) && verifyPassword(bu, req.getParameter("userpwd"))){   
	             // A token is generated only when none exists or it is blank.
	             if(token == null || "".equals(token.trim())){
	                  token = generateToken();	
	             }
				 UserAuthenticator.setSessionAttribute(session, bu);
                 session.setAttribute("csrftoken", token);
			     chain.doFilter(req, response);
			     return;
			}
			logout(request, response);
			return;
		} catch (Exception e) {
			log.logError(e.getMessage());
		} 
	}

	protected boolean checkSSOLogin(ServletRequest req,
			HttpServletResponse response){
		return true;
	}
	
	
	/**
	 * 校验门户(SubsysManager)送来的密码: 明文, 或以子系统密钥LTTSDes加密
	 */
	private boolean verifyPassword(BimisUser bu, String pwd) {
		// A JrafSession is opened only when no root session is current, and only that one is
		// closed in finally.
		JrafSession session = JrafSession.getCurrentRootSession() == null ? JrafSessionFactory.getInstance().openSession() : null;
		try {
			// The plain password is tried first; decryption with the subsystem key runs only if
			// that fails.
			return bu.verifyPassword(pwd) || bu.verifyPassword(LTTSDes.decryptPass(SubsysManager.getDesKey(null), pwd));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	private String generateToken() {
		return new RandomGUID(true).valueAfterMD5;
	}
	
	protected void logout(HttpServletRequest req,HttpServletResponse response) {
		PortalConf pc = PortalConf.getInstance();
		try {
			// getSession(false) avoids creating a session just to invalidate it.
			HttpSession session = req.getSession(false);
			if (session != null) {
				session.invalidate();
			}
			response.getWriter().println("{\"statusCode\":\"301\"}");
			response.getWriter().println("<script>"); // 跳转登录页面
			response.getWriter().println("top.location.href='"+ pc.getLoginUrl()+ "'");
			response.getWriter().println("</script>");
		} catch (IOException e) {
			log.logError(e.getMessage());
		}
	}
}
