/*
 * Guards requests by the UserAuthenticator kept in the session under "jraf_auth". An authenticated
 * session is published through UserAuthenticator.setAuthenticator and passed on, and URIs listed
 * in the "nocheckuri" init parameter pass unchecked. A request whose "actions" parameter decodes
 * to "login" runs the chain and then copies any authenticator set during it into the session.
 * Anything else invalidates the session and redirects to the PortalConf login URL.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.Log;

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

public class FormLoginFilter implements Filter {
    private static Log log = new Log(FormLoginFilter.class.getName());
    protected FilterConfig config;

    protected List nocheckuri = new ArrayList();

    protected FilterChain chain = null;
    
    public void init(FilterConfig filterConfig) {
        this.config = filterConfig;
		String uris = config.getInitParameter("nocheckuri");
		if(uris!=null)
		{
			// The list is split on commas without trimming, and doFilter compares the full request
			// URI for exact equality, so entries must include the context path and contain no
			// spaces.
			String[] auris = uris.split(",");
			for(int i=0;i<auris.length;i++)
			{
				this.nocheckuri.add(auris[i]);
			}  
		}            
    }
    
    protected FilterConfig getFilterConfig() {
        return this.config;
    }
    
    public void destroy() {
        
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        this.chain = chain;
    	HttpServletRequest req=(HttpServletRequest)request;
    	HttpServletResponse rsp=(HttpServletResponse)response;

        UserAuthenticator jraf_auth = (UserAuthenticator)req.getSession().getAttribute("jraf_auth");

        
        if (null != jraf_auth) {
            UserAuthenticator.setAuthenticator(jraf_auth);
            chain.doFilter(request, response);
            return;
        }
		
		
		String myuri=req.getRequestURI();
		
		if(nocheckuri!=null&&nocheckuri.contains(myuri))
		{
			chain.doFilter(request, response);
			return;
		}

		
		
        String action = req.getParameter("actions");
        if (null != action && !"".equals(action)) {
            try {
                String act = Crypto.decode(req, action);
                
                if("login".equals(act)) {
					log.logDebug("user login action");
                    chain.doFilter(request, response);
                    // After the chain returns, the authenticator is read back from
                    // UserAuthenticator; when none was set, nothing is stored and the next request
                    // goes through these checks again.
                    jraf_auth=(UserAuthenticator)UserAuthenticator.getAuthenticator();

					if(jraf_auth!=null)
					{
						UserAuthenticator.setSessionAttribute(req.getSession(), jraf_auth.getUser());
					}
                    return;
                }
                
            } catch (Exception e) {
				// Decoding or chain errors are logged, then the request falls through to logout.
				log.logError(e);
            }
        }
		logout(req, rsp);        
    }
    
    protected void logout(HttpServletRequest req, HttpServletResponse response) {
        
        PortalConf pc = PortalConf.getInstance();
        try {
            req.getSession().invalidate();
            response.sendRedirect(pc.getLoginUrl());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
