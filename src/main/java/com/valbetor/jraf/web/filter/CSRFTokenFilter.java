/*
 * Checks each request against a per-session CSRF token and, when SSO login is enabled in
 * BimisConf, against the IP address recorded at login for that user. Exempt URIs, "/", a
 * "sysadmin" session user and the encrypted "checklogin" action pass with no checks. The "login"
 * action replaces the session, issues a new token, runs the chain, and then records the
 * authenticated user and its IP in UserTokenCacheService. Any other request needs "jraf_auth" in
 * the session and a matching token, and validateToken's result decides whether it proceeds,
 * receives JSON status 302, or is logged out.
 */
package com.valbetor.jraf.web.filter;

import com.valbetor.jraf.cache.ssologin.UserTokenCacheService;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.RandomGUID;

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
import javax.servlet.http.HttpSession;

/**
 * 跨站请求伪造过滤器
 * 	request中过滤名称为 actions
 * 	解密后的值为
 *  登录:			login
 *  判断是否登录:		checklogin
 *
 */
public class CSRFTokenFilter implements Filter {

	private static Log log = new Log(CSRFTokenFilter.class.getName());

	protected FilterConfig config;

	protected List<String> nocheckuri = new ArrayList<String>();

	protected FilterChain chain = null;
	
	private boolean ssologin = false;
	

	public void init(FilterConfig filterConfig) {
		this.config = filterConfig;
		String uris = config.getInitParameter("nocheckuri");
		if (uris != null) {
			String[] auris = uris.split(",");
			for (int i = 0; i < auris.length; i++) {
				// Entries are trimmed, so "/a, /b" exempts "/a" and "/b".
				nocheckuri.add(("" + auris[i]).trim());
			}
		}
		ssologin = BimisConf.isSSOLogin();
	}

	protected FilterConfig getFilterConfig(){
		return this.config;
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		this.chain = chain;
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rsp = (HttpServletResponse) response;
		// 获取请求的ip地址，sso登录时用于校验
		String requestIP = getRequestIP(req);
		String myuri = req.getRequestURI();
		// getSession(false) keeps this local null for requests without a session, even though
		// validateIsLogin below calls getSession(), which creates one.
		HttpSession session = req.getSession(false);
		if ("/".equals(myuri) || nocheckuri != null && nocheckuri.contains(myuri)) {
			chain.doFilter(request, response);
			return;
		}
		
		if(validateIsLogin(req)){
			chain.doFilter(request, response);
			return;
		}
		
		UserAuthenticator jraf_auth = null;
		String action = req.getParameter("actions");
		if (null != action && !("").equals(action)) {
			try {
				// 解密
				String act = Crypto.decode(req, action);
				if ("checklogin".equals(act)) {
					log.logDebug("user checklogin action pass");
					chain.doFilter(request, response);
					return;
				}else if("login".equals(act)){
					log.logDebug("user login action pass");
					// The old session is discarded so that the token created below belongs only to
					// the new session.
					if (session != null) {
						session.invalidate();
					}
					session = req.getSession();
					String token = generateToken();	
					// Stored before the chain runs so that the downstream login handling finds it
					// in the session.
					session.setAttribute("csrftoken", token);
					chain.doFilter(request, response);
					jraf_auth = (UserAuthenticator) UserAuthenticator.getAuthenticator();
					if(jraf_auth != null){// 登录成功和失败都会经过，所以要判断
						 UserAuthenticator.setSessionAttribute(session, jraf_auth.getUser());
						 // 登录的时候 放入缓存中
						 UserTokenCacheService.setTokenCache(jraf_auth.getUserID(),requestIP);
					}
					return;
				}
			} catch (Exception e) {
				// A decode failure is logged and the request falls through to the session token
				// check.
				log.logError(e);
			}
		}
		if (session != null) {
			jraf_auth= (UserAuthenticator) session.getAttribute("jraf_auth");
			int validateTokenFlag;
			if (null != jraf_auth){
				validateTokenFlag = validateToken(req, rsp, jraf_auth.getUserID());
				// token 不一致，视为伪造请求
				if(validateTokenFlag == 2){
					logout(req, rsp);
					return;
				}
				// Flag 1 sets the authenticator for the rest of the request. Flag 0 (no token in
				// session or request) and a missing authenticator both end in the logout below.
				if(validateTokenFlag == 1){
					UserAuthenticator.setAuthenticator(jraf_auth);
					chain.doFilter(request, response);
					return;
				}else if(validateTokenFlag == 3){
					UserAuthenticator.setAuthenticator(jraf_auth);
					// sso 登录
					if(ssologin){
						// 如果是跳转路径，也是不校验ssologin的
						String skipssologin = (String)req.getAttribute("skipssologin");
						if(skipssologin == null || "".equals(skipssologin))
							skipssologin = req.getParameter("skipssologin");
						// The attribute is read first and the parameter is used only when the
						// attribute is blank; "1" records the current IP for the user, so later
						// requests from this address match.
						if(skipssologin != null && "1".equals(skipssologin)){
							UserTokenCacheService.setTokenCache(jraf_auth.getUserID(),requestIP);
							chain.doFilter(request, response);
							return;
						}
						response.getWriter().println("{\"statusCode\":\"302\"}");// 跳转登录页面
						return;
					}else{
						chain.doFilter(request, response);
						return;
					}
				}
			}
		}
		logout(req, rsp);
	}

	/**
	 * Returns 0 when there is no session, no session token, or neither a "csrftoken" header nor a
	 * parameter. Returns 1 when either one equals the session token after trimming, and 2 when one
	 * is given but neither matches. Returns 3 when a token matches but SSO is on and the cached
	 * login IP differs. With session "abc", header "xyz" and parameter "abc", the result is 1.
	 */
	private int validateToken(HttpServletRequest req,HttpServletResponse response, int userid) throws IOException {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return 0;
		}
		String requestIP = getRequestIP(req);
		String sToken = (String) session.getAttribute("csrftoken");
		if(sToken !=null)sToken = sToken.trim();
		String xhrToken = req.getHeader("csrftoken");
		if(xhrToken !=null)xhrToken = xhrToken.trim();
		String pToken = req.getParameter("csrftoken");
		if(pToken !=null)pToken = pToken.trim();
		if(sToken == null){
			return 0;
		}
		if(xhrToken != null || pToken != null){
			if (xhrToken != null && xhrToken.equals(sToken)) {
				if(ssologin){
					String userLoginIP = UserTokenCacheService.getToken(userid);
					// 如果缓存中无数据，则按正常流程走
					if(userLoginIP == null || "".equals(userLoginIP)){
						UserTokenCacheService.setTokenCache(userid,requestIP);
						return 1;
					}
					// A null request IP is never compared, so it yields 1.
					if(requestIP != null && !userLoginIP.equals(requestIP)){
						// 表示sso 登录的账号，与sso登录的ip不一致,说明用户在另外一台机器登录了 
						return 3;
					}
				}
				return 1;
			}
			if(pToken !=null && pToken.equals(sToken)){
				if(ssologin){
					String userLoginIP = UserTokenCacheService.getToken(userid);
					if(userLoginIP == null || "".equals(userLoginIP)){
						UserTokenCacheService.setTokenCache(userid,requestIP);
						return 1;
					}
					if(requestIP != null && !userLoginIP.equals(requestIP)){
						
						return 3;
					}
				}
				return 1;
			}
			return 2;// 有值，但不相等伪造
		}
		return 0;// 没有值
	}

	/**
	 * Invalidates any session, then writes a JSON status line and a script that sends the top
	 * window to the configured login URL, both into the same response body.
	 */
	protected void logout(HttpServletRequest req,HttpServletResponse response) {
		PortalConf pc = PortalConf.getInstance();
		try {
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
	
    private String generateToken() {
		return new RandomGUID(true).valueAfterMD5;
	}

    private String getRequestIP(HttpServletRequest req) {
		// The X-Forwarded-For value is used as is when present and non-empty; otherwise the
		// socket's remote address is used.
		String ip = req.getHeader("X-Forwarded-For");
		if(ip == null || ip.length() == 0) {
			ip = req.getRemoteAddr();
		}
		return ip;
	}
    
    private boolean validateIsLogin(HttpServletRequest request){
		// getSession() creates a session when none exists; the check compares the string form of
		// the "usercode" attribute.
		Object obj=request.getSession().getAttribute("usercode");
		// 超级管理员登录，则不进行校验
		if(null!=obj&&"sysadmin".equals(obj.toString()))
			return true;
		return false;
	}
}
