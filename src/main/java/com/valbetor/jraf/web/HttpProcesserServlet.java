/*
 * A servlet front controller that turns each request into an XML data packet, runs it through
 * validation and business dispatch, and then forwards to a result page or an error page. `init`
 * runs the initializer steps listed in the configuration in order, inside a JRAF session that it
 * rolls back and closes at the end. `doPost` and `doGet` share one path: build the packet via
 * `HttpProcesser`, check it with `CheckValid`, and process it with `SwitchCenter`. The response
 * packet is stored as the `xmlDoc` request attribute. The target page comes from the `forward`
 * parameter (filtered by `isDispatchablePath`), else from a `.so` to `.jsp` mapping, else from the
 * action's Flow configuration matched on the result code.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.security.Authenticator;
import com.valbetor.jraf.services.Initializer;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 所有通过非常规访问面页面的请求都最终通过这里
 */
public class HttpProcesserServlet extends HttpServlet {
    /**
     * Set on every response before processing starts, so both the forwarded pages and the error
     * pages render as GBK.
     */
    private static final String  CONTENT_TYPE = "text/html; charset=GBK";
    private String               config       = "/WEB-INF/config/index.xml";
    private static Log           log          = new Log(HttpProcesserServlet.class.getName());

    @Override
    public void init() throws ServletException {
        String value = null;
        value = this.getServletConfig().getInitParameter("config");
        if (value != null) config = value;// 配置文件的路径
        // 先设置类的位置
        String realPath = this.getServletContext().getRealPath("/WEB-INF/valbetor");
        // The home path is set before the session is opened and the initializer steps run, so
        // those calls already see it.
        FileUtil.setHomePath(realPath);
        // The session spans all initializer steps and is released below whether or not a step
        // fails.
        JrafSession bs = JrafSessionFactory.getInstance().openSession();
        log.logInfo("开始初始化系统...");
        try {
            Element confRoot = BimisConf.getElement("/config/applications/initializers");
            List steps = confRoot.getChildren("step");
            // Steps run in document order. Each class is created with its no-argument constructor,
            // must implement `Initializer`, and receives its own step element.
            for (int i = 0; i < steps.size(); i++) {
                Element stepConf = (Element) steps.get(i);
                String className = stepConf.getAttributeValue("class");
                String desc = stepConf.getAttributeValue("desc");
                log.logDebug("正在进行:" + desc);
                Initializer initor = (Initializer) Class.forName(className).newInstance();
                initor.onInit(stepConf);
                log.logDebug("已经完成:" + desc);
            }
        } catch (Exception ei) {
            log.logError(ei);
        }
        bs.rollbackIfExist();
        bs.close();
        log.logInfo("初始化系统完成");
    }

    @Override
    public void destroy() {}

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        String sysName = null;
        String oprID = null;
        String actions = null;
        // 检测配置文件是否被加载，如果有问题重新调入配置文件
        if (ConfigDocument.getOprConfig() == null) {
            // Re-running `init` repeats every initializer step on this request thread.
            this.init();
        }
        String reqUri = req.getRequestURI();
        String soForward = null; // 这个地方有处理，如果请求为.so结尾，则替换其结尾为.jsp
        // For example, "/app/query.so" becomes "/app/query.jsp". This target is used only when no
        // acceptable `forward` parameter is present.
        if (reqUri != null && reqUri.endsWith(".so")) {
            soForward = reqUri.substring(0, reqUri.lastIndexOf(".so")) + ".jsp";
        }
        // 加密后把doc放到HttpServletRequest中
        HttpServletRequest request = Request.getInstance(req);
        response.setContentType(CONTENT_TYPE);

        Document reqXml = null;
        try {
            // An `IllegalStateException` here is shown as an error page with result "-10", and the
            // request ends.
            reqXml = HttpProcesser.process(request);
        } catch (IllegalStateException ex) {
            this.alert(req, response, "-10", ex);
            return;
        }
        // A null packet means no transaction matched. The reply is a fresh DataPacket with result
        // "-1" that echoes the decoded `sysName`, `oprID` and `actions` together with a "not
        // defined or invalid" message.
        if (reqXml == null) {
            reqXml = new Document(new Element("DataPacket"));
            PkgUtil newpkg = new PkgUtil(reqXml);
            try {
                newpkg.setResult("-1");
                sysName = request.getParameter("sysName");
                sysName = Crypto.decode(request, sysName);
                oprID = Crypto.decode(request, request.getParameter("oprID"));
                actions = Crypto.decode(request, request.getParameter("actions"));
                newpkg.setResult("-1");
                newpkg.addErrorMsg("sysName:" + sysName);
                newpkg.addErrorMsg("oprID:" + oprID);
                newpkg.addErrorMsg("actions:" + actions);
                newpkg.addErrorMsg("以上参数对应的交易配置文件尚未定义或参数有误！");
                this.alert(req, response, newpkg);
            } catch (Exception ex) {
                log.logError(ex);
                this.alert(req, response, "-10", ex);
            }
            return;
        }
        PkgUtil reqpkg = new PkgUtil(reqXml);
        // When the check fails, `SwitchCenter` is skipped and the request packet itself is treated
        // as the response.
        boolean checkResult = CheckValid.check(reqpkg.getPkg());
        // 处理业务逻辑
        Document respXml = null;
        try {
            sysName = reqpkg.getSysName();
            oprID = reqpkg.getOprid();
            actions = reqpkg.getAction();
            respXml = reqXml;
            if (checkResult) {
                respXml = SwitchCenter.doPost(reqXml);
            }
            PkgUtil rsppkg = new PkgUtil(respXml);
            String result = rsppkg.getResult();
            // Result "-1" counts as failure. A default message is added if none exists, the
            // authenticator is cleared, and the packet is shown on `/error.jsp`.
            if ("-1".equals(result)) {
                if (rsppkg.getErrorMsg().size() == 0) {
                    rsppkg.addErrorMsg("操作失败，交易未被处理！");
                }
                Authenticator.setAuthenticator(null);

                this.alert(req, response, rsppkg);
                return;
            } else {
                // Only the first message is exposed as `ERROR_TEXT`, and a hint message takes
                // precedence over an error message.
                if (rsppkg.getHintMsg().size() > 0) {
                    request.setAttribute("ERROR_TEXT", rsppkg.getHintMsg().get(0));
                } else if (rsppkg.getErrorMsg().size() > 0) {
                    request.setAttribute("ERROR_TEXT", rsppkg.getErrorMsg().get(0));
                }
            }
            request.setAttribute("xmlDoc", respXml);
            RequestDispatcher rd = null;
            String forward = request.getParameter("forward");
            // A requested target inside WEB-INF or META-INF is refused and logged. The `.so`
            // mapping then applies instead.
            if (forward != null && !isDispatchablePath(forward)) {
                log.logError("[" + req.getRequestURI() + "]不允许跳转到[" + forward + "]");
                forward = null;
            }
            if (forward == null) forward = soForward;

            boolean flowForward = false;
            // A target with a query string gets an empty `forward` parameter appended, for example
            // "/a.jsp?x=1" becomes "/a.jsp?x=1&forward=". Targets without '?' are left unchanged.
            if (forward != null && forward.trim().length() > 0 && forward.indexOf("forward") <= 0 && forward.indexOf("?") > 0) {
                forward += "&forward=";
            }
            // With no explicit target, the action's Flow element decides. The first Forward whose
            // result attribute equals the result code wins, and its path is passed through
            // `Crypto.encodeUrl`. If nothing matches, `forward` stays null.
            if (null == forward || 0 == forward.trim().length()) {
                flowForward = true;
                Element eXML = ConfigDocument.getActionElement(sysName, oprID, actions);
                Element flow = eXML.getChild("Flow");
                if (flow != null) {
                    List forwardList = flow.getChildren("Forward");
                    for (int i = 0; i < forwardList.size(); i++) {
                        Element forwardElement = (Element) forwardList.get(i);
                        if (result.equals(forwardElement.getAttributeValue("result"))) {
                            forward = forwardElement.getAttributeValue("path");
                            forward = Crypto.encodeUrl(request, forward);
                            break;
                        }
                    }
                }
            }

            // Explicit targets (parameter or `.so`) are followed only for result "0", whereas Flow
            // targets are followed for any result. Every other case falls through to the error
            // page.
            if (forward != null && forward.length() > 0 && (flowForward || "0".equals(result))) {
                // A forward is impossible once the response is committed, so that case is only
                // logged.
                if (!response.isCommitted()) {
                    rd = req.getRequestDispatcher(forward);
                    rd.forward(req, response);
                    return;
                } else {
                    log.logError("[" + req.getRequestURI() + "]应答已提交不能跳转到[" + forward + "]，sysname=" + sysName + ",oprid=" + oprID
                            + ",actions=" + actions);
                    return;
                }
            } else {
                /* <DataPacket>结构中没定义<Flow>，默认以alert方式提示。 */
                if (forward == null) {
                    // The note is added only when no target exists at all. An explicit target with
                    // a non-"0" result reaches the error page without it.
                    rsppkg.addErrorMsg("交易处理结果：" + result + "，未定义结果显示面页！");
                }
                this.alert(req, response, rsppkg);
            }
        } catch (Exception e) {
            log.logError(e);
            if (!response.isCommitted()) {
                RequestDispatcher rd = null;
                rd = req.getRequestDispatcher("/jsp_error.jsp"); // 跳到出错页面
                rd.forward(req, response);
            } else {
                log.logError("[" + req.getRequestURI() + "]应答已提交不能跳转到[/jsp_error.jsp]，sysname=" + sysName + ",oprid=" + oprID
                        + ",actions=" + actions);
            }
        }
    }

    /**
     * Strips the query string, URL-decodes the rest as UTF-8 and turns backslashes into slashes.
     * Each segment, with any ";" parameters removed and trimmed, is compared case-insensitively to
     * WEB-INF and META-INF. For example, "/a/web-inf;x=1/b.jsp" gives false, while
     * "/a/b.jsp?p=/WEB-INF" gives true because the query string is removed first.
     */
    public static boolean isDispatchablePath(String path) {
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        try {
            // Decoding comes before the segment check so that percent-encoded names are compared
            // in their plain form. Malformed encoding is rejected.
            p = URLDecoder.decode(p, "UTF-8");
        } catch (Exception e) {
            return false;
        }
        p = p.replace('\\', '/');
        for (String segment : p.split("/")) {
            int semi = segment.indexOf(';');
            if (semi >= 0) segment = segment.substring(0, semi);
            segment = segment.trim();
            if ("WEB-INF".equalsIgnoreCase(segment) || "META-INF".equalsIgnoreCase(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the packet on `/error.jsp` through the `xmlDoc` attribute. The forward throws if the
     * response was already committed.
     */
    private void alert(HttpServletRequest request, HttpServletResponse response, PkgUtil reqpkg) throws ServletException, IOException {
        request.setAttribute("xmlDoc", reqpkg.getPkg());
        RequestDispatcher rd = request.getRequestDispatcher("/error.jsp");
        rd.forward(request, response);
    }

    /**
     * Wraps an exception into a plain packet with the given result code. A `JDOMException` while
     * filling it is logged, and whatever was set is still shown.
     */
    private void alert(HttpServletRequest request, HttpServletResponse response, String result, Exception ex) throws ServletException,
            IOException {
        PkgUtil pkg = PkgUtil.buildPlainPkg();
        try {
            pkg.setResult(result);
            pkg.addErrorMsg(ex);
        } catch (JDOMException e) {
            log.logError(e);
        }
        this.alert(request, response, pkg);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST and GET share one processing path.
        this.doGet(request, response);
    }

    // 转义单引号后以脚本弹窗提示，并返回上一页
    private void alert(HttpServletResponse response, String str) {
        try {
            String msg = null;
            // Each quote gets a backslash so the JavaScript string literal stays closed, for
            // example "it's" becomes "it\'s".
            msg = str.replaceAll("\\'", "\\\\'");
            PrintWriter out = response.getWriter();
            out.print("<script language='JavaScript'>");
            out.print("    window.alert('" + msg + "');");
            out.print("    history.go(-1);");
            out.print("</script>");
        } catch (Exception ex) {
            log.logError(ex);
        }
    }
}
