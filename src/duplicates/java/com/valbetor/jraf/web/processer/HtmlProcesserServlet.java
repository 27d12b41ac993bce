/*
 * Renders a processed request as HTML. Once the base class has built and processed the request
 * package, processResponse picks a JSP and forwards to it, with the response package stored in
 * request attribute "xmlDoc". The target comes from the "forward" parameter, else from the .jsp
 * named like a .so request, else from the first Forward entry in the action's Flow configuration
 * whose result matches. Failures go to /error.jsp through the alert methods, and init sets the
 * home path and runs the configured initializer steps in order.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.services.Initializer;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.web.Request;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.JDOMException;

public class HtmlProcesserServlet extends HttpProcesserServlet {

	private static final long serialVersionUID = 7294310849671817423L;

	private static final String CONTENT_TYPE = "text/html; charset=GBK";

	private static Log log = new Log(HtmlProcesserServlet.class);

	@Override
	protected void processResponse(PkgUtil rsppkg,
			HttpServletRequest request, HttpServletResponse response) {
		Request req = Request.getInstance(request);
		response.setContentType(CONTENT_TYPE);
		String sysName = null;
		String oprID = null;
		String actions = null;
		boolean flowForward = false;
		String forward = req.getParameter("forward");
		// A target under WEB-INF or META-INF is discarded, so such a parameter never reaches those
		// directories through this forward, and the .so default applies instead.
		if (isProtectedPath(forward)) {
			forward = null;
		}
		//未指定forward时，.so请求默认跳转到同名jsp
		String reqUri =  request.getRequestURI();
		String soForward = null;
		// For example "/app/order.so" gives "/app/order.jsp"; that target is used only when no
		// usable forward parameter was given.
		if (reqUri !=null && reqUri.endsWith(".so")){
			soForward = reqUri.substring(0,reqUri.lastIndexOf(".so"))+".jsp";
		}
		if (forward == null || forward.length() < 1){
			forward = soForward;
		}
		String result;
		boolean hasErrorMesg = false;
		try {
			result = rsppkg.getResult();
			hasErrorMesg = rsppkg.getErrorMsg().size() > 0;
		} catch (JDOMException e) {
			result = HttpProcesserServlet.RESULT_NOPROCESSER;
			log.logError(e);
		}
		// A "no processer" result without error messages goes straight to the error page; with
		// error messages it continues, so that the messages reach the chosen page.
		if (HttpProcesserServlet.RESULT_NOPROCESSER.equals(result)
				&& !hasErrorMesg) {
			alert(request, response, rsppkg);
			return;
		}

		try {
			// Hint messages take precedence over error messages, and only the first message is
			// exposed as ERROR_TEXT.
			if (rsppkg.getHintMsg().size() > 0)
				request.setAttribute("ERROR_TEXT", rsppkg.getHintMsg().get(0));
			else if (rsppkg.getErrorMsg().size() > 0)
				request.setAttribute("ERROR_TEXT", rsppkg.getErrorMsg().get(0));
		} catch (JDOMException e) {
			log.logError(e);
		}
		request.setAttribute("xmlDoc", rsppkg.getPkg());

		RequestDispatcher rd = null;
		if (forward != null && forward.trim().length() > 0) {
			// For a target that has a query string and no "forward" after its first character,
			// "&forward=" is appended; for example "/a.jsp?x=1" becomes "/a.jsp?x=1&forward=".
			if (forward.indexOf("forward") <= 0 && forward.indexOf("?") > 0)
				forward += "&forward=";
		}
		// With no target, the action configuration is consulted: the first Forward under Flow
		// whose result attribute equals the package result supplies the path, passed through
		// Crypto.encodeUrl. Any failure, including a missing action element, is reported through
		// alert.
		if (null == forward || 0 == forward.trim().length()) {
			flowForward = true;
			sysName = req.getParameter("sysName");
			try {
				sysName = Crypto.decode(request, sysName);
				oprID = Crypto.decode(request, req.getParameter("oprID"));
				actions = Crypto.decode(request, req.getParameter("actions"));
				Element actionElement = ConfigDocument.getActionElement(sysName,
						oprID, actions);
				Element flow = actionElement.getChild("Flow");
				if (flow != null) {
					List forwardList = flow.getChildren("Forward");
					for (int i = 0; i < forwardList.size(); i++) {
						Element forwardElement = (Element) forwardList.get(i);
						if (result.equals(forwardElement
								.getAttributeValue("result"))) {
							forward = Crypto.encodeUrl(request,
									forwardElement.getAttributeValue("path"));
							break;
						}
					}
				}
			} catch (Exception e) {
				log.logError(e);
				alert(request, response, result, e);
				return;
			}
		}
		// A parameter target or .so target is followed only on RESULT_SUCCESS ("0"), whereas a
		// Flow lookup sets flowForward, so its target is followed for any result.
		if (forward != null && forward.length() > 0
				&& (flowForward || HttpProcesserServlet.RESULT_SUCCESS
						.equals(result))) {
			// A committed response cannot be forwarded, so in that case only a log line is written
			// and nothing more is sent.
			if (!response.isCommitted()) {
				rd = request.getRequestDispatcher(forward);
				try {
					rd.forward(request, response);
				} catch (Exception e) {
					log.logError(e);
					alert(request, response, result, e);
					return;
				}
			} else {
				log.logError("[" + request.getRequestURI() + "]应答已提交不能跳转到["
						+ forward + "]，sysname=" + sysName + ",oprid=" + oprID
						+ ",actions=" + actions);
			}
			return;
		} else {
			// A null target means no page was found for the result, so a message naming the result
			// is added first; a non-success result that still has a target goes to the error page
			// without that message.
			if (forward == null) {
				try {
					rsppkg.addErrorMsg("交易处理结果：" + result + "，未定义结果显示面页！");
				} catch (JDOMException e) {
					log.logError(e);
				}
			}
			alert(request, response, rsppkg);
			return;
		}
	}

	/**
	 * Checks the path without its query string, upper-cased with the English locale so that no
	 * locale rule changes the letters. For example "/web-inf/x.jsp?a=1" is protected, while
	 * "/a.jsp?p=WEB-INF" is not.
	 */
	private static boolean isProtectedPath(String path) {
		if (path == null) {
			return false;
		}
		int q = path.indexOf('?');
		String p = (q >= 0 ? path.substring(0, q) : path)
				.toUpperCase(Locale.ENGLISH);
		return p.indexOf("WEB-INF") >= 0 || p.indexOf("META-INF") >= 0;
	}

	/**
	 * Forwards to /error.jsp with the package as "xmlDoc"; errors during that forward are only
	 * logged.
	 */
	private void alert(HttpServletRequest request,
			HttpServletResponse response, PkgUtil rspPkg) {
		request.setAttribute("xmlDoc", rspPkg.getPkg());
		RequestDispatcher rd = request.getRequestDispatcher("/error.jsp");
		try {
			rd.forward(request, response);
		} catch (ServletException e) {
			log.logError(e);
		} catch (IOException ei) {
			log.logError(ei);
		}
	}

	/**
	 * Wraps a result code and an exception in a fresh plain package so that the same error page
	 * can show them.
	 */
	private void alert(HttpServletRequest request,
			HttpServletResponse response, String result, Exception ex) {
		PkgUtil pkg = PkgUtil.buildPlainPkg();
		try {
			pkg.setResult(result);
			pkg.addErrorMsg(ex);
		} catch (JDOMException e) {
			log.logError(e);
		}
		alert(request, response, pkg);

	}

	@Override
	public void init() throws ServletException {
		String value = null;
		// configFile
		value = getServletConfig().getInitParameter("config");
		String realPath = getServletContext().getRealPath("/WEB-INF/valbetor");
		// The home path is set before the steps run, so later code that reads
		// FileUtil.getHomePath, such as the default JAAS path in WindowsLoginFilter, sees the
		// deployed /WEB-INF/valbetor directory.
		FileUtil.setHomePath(realPath);
		JrafSession bs = JrafSessionFactory.getInstance().openSession();
		log.logInfo("开始初始化系统...");
		try {
			// Each step element names an Initializer class, which is created by reflection through
			// a no-argument constructor and receives its own element; steps run in document order.
			// The first failure is logged and ends the loop, so the later steps are skipped.
			Element confRoot = BimisConf
					.getElement("/config/applications/initializers");
			List steps = confRoot.getChildren("step");
			for (int i = 0; i < steps.size(); i++) {
				Element stepConf = (Element) steps.get(i);
				String className = stepConf.getAttributeValue("class");
				String desc = stepConf.getAttributeValue("desc");
				log.logDebug("正在进行:" + desc);
				Initializer initor = (Initializer) Class.forName(className)
						.newInstance();
				initor.onInit(stepConf);
				log.logDebug("已经完成:" + desc);
			}
		} catch (Exception ei) {
			log.logError(ei);
		}
		// Reached whether or not a step failed, because the exception is caught. Any open
		// transaction is rolled back, not committed.
		bs.rollbackIfExist();
		bs.close();
		log.logInfo("初始化系统完成");
	}

}
