/*
 * Exposes session-bound user details to DWR remote calls. Every public method first calls init,
 * which fetches the current HTTP request from DWR's WebContextFactory into a field, so the methods
 * read the request of the current call. A missing "jraf_auth" authenticator makes the user methods
 * return null.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.PkgUtil;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.JDOMException;

import uk.ltd.getahead.dwr.WebContext;
import uk.ltd.getahead.dwr.WebContextFactory;

public class DWRService {
    private HttpServletRequest request;
    
    private void init(){        
        WebContext ctx = WebContextFactory.get();
        this.request = ctx.getHttpServletRequest();
    }
    
    public Document getUserInfo() throws JDOMException {
        this.init();
        UserAuthenticator ua = (UserAuthenticator)request.getSession().getAttribute("jraf_auth");
        if (ua==null) return null;
        // The package built for this query gets the numeric user id, as text, and the user name
        // added as response data.
        Document reqxml = HttpProcesser.createRequestPackage("pcmc", "sm_query", "getUserPcmcSubsys", request);
        PkgUtil pkg = new PkgUtil(reqxml);
        int userid = ua.getUserID();
        pkg.addRspData("userid", userid + "");
        pkg.addRspData("username", ua.getUser().getUserName());
        return pkg.getPkg();
    }

    public String getUserName() {
        this.init();
        UserAuthenticator ua = (UserAuthenticator)request.getSession().getAttribute("jraf_auth");
        if (ua==null) return null;
        return ua.getUser().getUserName();
    }
    
    public String getSessionId() {
        this.init();
        return request.getSession().getId();
    }
}
