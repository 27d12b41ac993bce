/*
 * Servlet filter that decides for each request whether it goes on down the chain or ends with a
 * logout response. Requests to "/" or to a URI listed in the nocheckuri init parameter pass; so
 * does one whose session holds a "jraf_auth" authenticator, which is first bound through
 * UserAuthenticator.setAuthenticator, and one whose session "usercode" is "sysadmin". Otherwise
 * only the decoded actions "checklogin" and "login" pass; a login gets a fresh session with a new
 * csrftoken, and once the chain returns, the authenticator then current is stored in the session.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.conf.bimis.PortalConf;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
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

public class FormLoginFilter implements Filter {

    private static Log log = new Log(FormLoginFilter.class.getName());

    /**
     * 创建时的各项参数.
     */
    protected FilterConfig config;

    /**
     * 存放不需要做登录检查URL的列表.
     */
    protected List<String> nocheckuri = new ArrayList<String>();

    /**
     * FilterChain.
     */
    protected FilterChain chain = null;

    /**
     * 构造器.
     *
     */
    public FormLoginFilter() {
    }

    /**
	 * 创建过滤器.
	 *
	 * @param filterConfig 配置对象
	 */
    public void init(FilterConfig filterConfig) {
        this.config = filterConfig;
        // A comma-separated list of exact URIs, each trimmed; e.g. "/a.jsp, /b.do" yields "/a.jsp"
        // and "/b.do". They are compared by equality with getRequestURI, which includes the
        // context path.
        String uris = config.getInitParameter("nocheckuri");
        if (uris != null) {
            String[] auris = uris.split(",");
            for (int i = 0; i < auris.length; i++) {
                nocheckuri.add(("" + auris[i]).trim());
            }
        }
    }

    /**
     * 提供子类获得配置对象.

     * @return 配置对象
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
	 * 过滤操作.
	 *
	 * @param request ServletRequest
	 * @param response ServletResponse
	 * @param chain FilterChain
	 * @throws IOException IOException
	 * @throws ServletException ServletException
	 */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws
            IOException, ServletException {
        // Kept for subclasses; each call overwrites it with the current chain.
        this.chain = chain;
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rsp = (HttpServletResponse) response;
        String myuri = req.getRequestURI();
        // 检查免检页面列表
        if ("/".equals(myuri) || (nocheckuri != null && nocheckuri.contains(myuri))) {
            chain.doFilter(request, response);
            return;
        }
        // getSession(false) does not create a session for an anonymous request at this point.
        HttpSession session = req.getSession(false);
        UserAuthenticator jraf_auth = null;

        if (session != null) {
            // 获取session中的认证对象
            jraf_auth = (UserAuthenticator) session.getAttribute("jraf_auth");
            if (null != jraf_auth) {
                UserAuthenticator.setAuthenticator(jraf_auth);
                chain.doFilter(request, response);
                return;
            }
        }

        // validateIsLogin calls getSession() and so creates a session when none exists.
        if (validateIsLogin(req)) {
            chain.doFilter(request, response);
            return;
        }

        String action = req.getParameter("actions");
        if ((null != action) && (!"".equals(action))) {
            try {
                String act = Crypto.decode(req, action);
                if ("checklogin".equals(act)) {
                    log.logDebug("user checklogin");
                    // The cast picks the BimisUser overload of setSessionAttribute for the null
                    // argument.
                    UserAuthenticator.setSessionAttribute(req.getSession(), (BimisUser) null);
                    chain.doFilter(request, response);
                    return;
                }
                if ("login".equals(act)) {
                    //
                    // 用户输入账号密码成功后,通常会进入该条件,本页仅在此处理
                    //
                    log.logDebug("user login action");
                    if (session != null) {
                        // Dropping any earlier session and creating a new one gives the logged-in
                        // user a different session id than before login.
                        session.invalidate();
                    }
                    session = req.getSession();
                    // 在用户登录的session中放入一个生成的token
                    session.setAttribute("csrftoken", generateToken());
                    chain.doFilter(request, response);
                    // 验证用户成功进入该步
                    jraf_auth = UserAuthenticator.currentAuthenticator();
                    if (jraf_auth != null) {
                        UserAuthenticator.setSessionAttribute(req.getSession(),
                                jraf_auth.getUser());
                    }
                    return;
                }
            } catch (Exception e) {
                // Errors from decoding or from the chain are logged, then logout runs.
                log.logError(e);
            }
        }
        this.logout(req, rsp);
    }

    /**
     * 生成一个唯一码.
     * @return String
     */
    private String generateToken() {
        return new RandomGUID(true).valueAfterMD5;
    }

    /**
	 * 退出操作,回到登录界面.
	 *
	 * @param req HttpServletRequest
	 * @param response HttpServletResponse
	 */
    protected void logout(HttpServletRequest req, HttpServletResponse response) {
        PortalConf pc = PortalConf.getInstance();
        try {
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            // The body holds a JSON object with statusCode "301" followed by a script that sets
            // top.location to the login URL; unlike CheckLoginFilter, no redirect is sent.
            response.getWriter().println("{\"statusCode\":\"301\"}");
            response.getWriter().println("<script>");
            response.getWriter().println("top.location.href='" + pc.getLoginUrl() + "'");
            response.getWriter().println("</script>");
        } catch (IOException e) {
            log.logError(e.getMessage());
        }
    }
    /**
     * 验证用户session是否为空,是否登录
     * @param request HttpServletRequest
     * @return boolean
     */
    private boolean validateIsLogin(HttpServletRequest request) {
        // Only a usercode of exactly "sysadmin" returns true; any other value or none returns
        // false. getSession() creates a session when one is missing.
        Object obj = request.getSession().getAttribute("usercode");
        if (null != obj && "sysadmin".equals(obj.toString())) {
            return true;
        } else {
            return false;
        }
    }
}
