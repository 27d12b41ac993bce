/*
 * Lets a request through when the session holds a non-empty "userid", or when the "actions"
 * parameter decodes through Crypto.decode to "login". Every other request has its session
 * invalidated and is redirected to the login URL from PortalConf.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.util.Crypto;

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
    
    public void init(FilterConfig filterConfig) {
        this.config = filterConfig;
    }
    
    protected FilterConfig getFilterConfig() {
        return this.config;
    }
    
    public void destroy() {
        
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	HttpServletRequest req=(HttpServletRequest)request;
    	HttpServletResponse rsp=(HttpServletResponse)response;
    	String userid = (String) req.getSession().getAttribute("userid");
    	
        if (null != userid && !"".equals(userid)) {
    		chain.doFilter(request, response);
    		return;
    	}
    	
		String action = req.getParameter("actions");
        if (null != action && !"".equals(action)) {
            // Any exception from decoding is swallowed, so a malformed "actions" value falls
            // through to logout just like a missing one.
            try {
                String act = Crypto.decode(req, action);
                
                if("login".equals(act)) {
                    chain.doFilter(request, response);
                    return;
                }
                
            } catch (Exception e) {
            }
        }
		logout(req, rsp);        
    }
    
    private void logout(HttpServletRequest req, HttpServletResponse response) {
        
        PortalConf pc = PortalConf.getInstance();
        try {
            // The session is invalidated before the redirect, so the user reaches the login page
            // with no leftover session attributes; an IOException from sendRedirect is only
            // printed.
            req.getSession().invalidate();
            response.sendRedirect(pc.getLoginUrl());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
