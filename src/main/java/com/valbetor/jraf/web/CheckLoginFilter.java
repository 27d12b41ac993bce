/*
 * Servlet filter that lets a request through when the session holds a non-empty "userid"
 * attribute, or when the "actions" parameter decodes, through Crypto.decode, to "login". Every
 * other request, including one whose decoding throws, has its session invalidated and is
 * redirected to the login URL from PortalConf.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.Log;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckLoginFilter implements Filter {
	
    private FilterConfig config;
    private Log log = new Log(CheckLoginFilter.class);
    
    /**
     * 构造器
     */
    public CheckLoginFilter() {}
    
    
    /**
	 * 创建过滤器.
	 * 
	 * @param filterConfig
	 *            配置对象.
	 */
    public void init(FilterConfig filterConfig) {
        // Kept only so subclasses can read it through getFilterConfig; doFilter does not use it.
        this.config = filterConfig;
    }

    /**
     * 提供子类获得配置对象.

     * @return 配置对象.
     */
    protected FilterConfig getFilterConfig() {
        return this.config;
    }

    /**
     * 销毁过滤器.
     */
    public void destroy() {
    }

	/**
	 * 检查当前用户是否已经登录系统,如果未登录且不是登录操作,退回登录页面,否则放行.
	 * 
	 * @param request
	 *            ServletRequest
	 * @param response
	 *            ServletResponse
	 * @param chain
	 *            FilterChain
	 * @throws IOException
	 *             异常
	 * @throws ServletException
	 *             异常
	 */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rsp = (HttpServletResponse) response;
        // getSession() with no argument creates a session when none exists, so an anonymous
        // request gets one here, which logout then invalidates.
        String userid = (String)req.getSession().getAttribute("userid");
        //检查session中的userid是否存在
        if ((null == userid) || ("".equals(userid))) {
            String action = req.getParameter("actions");
            if ((null != action) && (!"".equals(action))) {
                try {
                    // Any exception from decoding is caught below and handled like a non-login
                    // action.
                    action = Crypto.decode(req, action);
                    // Only the exact decoded value "login" passes without a user; e.g. "Login" or
                    // "logout" is sent to the login page.
                    if ("login".equals(action)) {
                        chain.doFilter(request, response);
                        return;
                    } else {
                        this.logout(req, rsp);
                        return;
                    }
                } catch (Exception e) {
                    this.logout(req, rsp);
                    return;
                }
            } else {
                this.logout(req, rsp);
                return;
            }
        } else {
            chain.doFilter(request, response);
            return;
        }
    }
    
    /**
	 * 退出操作,回到登录界面.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 */
    private void logout(HttpServletRequest req, HttpServletResponse response) {
        PortalConf pc = PortalConf.getInstance();
        try {
            req.getSession().invalidate();
            // The session is invalidated before the redirect, so the next page starts with a new
            // session; if sendRedirect throws, the error is only logged and nothing else is
            // written.
            response.sendRedirect(pc.getLoginUrl());
        } catch (IOException e) {
            log.logError(e.getMessage());
        }
    }
}
