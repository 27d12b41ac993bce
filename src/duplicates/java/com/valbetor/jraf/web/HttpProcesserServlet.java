/*
 * Handles every request by turning it into an XML data packet, sending it to SwitchCenter for
 * dispatch, and choosing a page to show from the result code. At startup, init runs the
 * initializer steps listed in the configuration, in document order. In doGet, a packet that cannot
 * be built goes to /error.jsp with the decoded parameters. A result of "-1" also goes to
 * /error.jsp. Otherwise the page comes from the "forward" parameter (if it passes isPublicPath),
 * then from the .jsp named like a ".so" URI, then from a matching Flow/Forward entry in the action
 * config. Unexpected exceptions go to /jsp_error.jsp.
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
 * <p>
 * Title: Bimis
 * </p>
 * <p>
 * Description:以http方式进行请求操作
 * </p>
 */

public class HttpProcesserServlet extends HttpServlet {
	/**
	 * Set on the response before any forward, so both the forwarded pages and the direct writer
	 * output use GBK.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=GBK";
	/**
	 * Default path, replaced in init when the servlet has a "config" init parameter.
	 */
	private String config = "/WEB-INF/config/index.xml";

	private static Log log = new Log(HttpProcesserServlet.class.getName());

	public HttpProcesserServlet() {
	}

	/**
	 * Initializer classes are loaded by name and need a public no-arg constructor; each one's
	 * onInit receives its own step element. The first exception skips every remaining step, is
	 * logged, and startup still finishes. The session is rolled back and closed in either case.
	 */
	public void init() throws ServletException {
		String value = null;
		value = this.getServletConfig().getInitParameter("config");
		if (value != null) {
			config = value;
		}

		// Per the servlet spec, getRealPath can return null when the web application is not
		// expanded on disk.
		String realPath = getServletContext().getRealPath("/WEB-INF/valbetor");
		FileUtil.setHomePath(realPath);

		JrafSession jrafSession = JrafSessionFactory.getInstance()
				.openSession();
		log.logInfo("开始初始化系统...");
		try {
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
		} catch (Exception e) {
			log.logError(e);
		}
		jrafSession.rollbackIfExist();
		jrafSession.close();
		log.logInfo("初始化系统完成");
	} // init()

	public void destroy() {
	}

	public void doGet(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		String sysName = null;
		String oprID = null;
		String actions = null;

		// Startup is re-run lazily if the operation configuration was never loaded, so the first
		// request still finds it.
		if (ConfigDocument.oprConfig == null)
			this.init();

		// 获取请求url，如果是以.so结尾的转向同名.jsp
		String reqUri = req.getRequestURI();
		String soForward = null;
		// lastIndexOf replaces only the final suffix, e.g. "/app/user/list.so" becomes
		// "/app/user/list.jsp"; other URIs leave soForward null.
		if (reqUri != null && reqUri.endsWith(".so")) {
			soForward = reqUri.substring(0, reqUri.lastIndexOf(".so"))
					+ ".jsp";
		}

		// 参数解密
		HttpServletRequest request = Request.getInstance(req);

		response.setContentType(CONTENT_TYPE);

		// A null document means no packet could be built from the request, so an error packet is
		// assembled below instead.
		Document reqXml = HttpProcesser.process(request);
		if (reqXml == null) {
			reqXml = new Document(new Element("DataPacket"));
			PkgUtil newpkg = new PkgUtil(reqXml);
			try {
				// The three identifying parameters are decoded through Crypto against the request
				// and echoed as error lines, so the error page shows which transaction was asked
				// for.
				newpkg.setResult("-1");
				sysName = request.getParameter("sysName");
				sysName = Crypto.decode(request, sysName);

				oprID = request.getParameter("oprID");
				oprID = Crypto.decode(request, oprID);

				actions = request.getParameter("actions");
				actions = Crypto.decode(request, actions);

				newpkg.setResult("-1");
				newpkg.addErrorMsg("sysName:" + sysName);
				newpkg.addErrorMsg("oprID:" + oprID);
				newpkg.addErrorMsg("actions:" + actions);
				newpkg.addErrorMsg("以上参数对应的交易配置文件尚未定义或参数有误！");

				alert(req, response, newpkg);
			} catch (Exception ex) {
				log.logError(ex);
				// Any failure while decoding or building the packet is reported with result code
				// "-10".
				alert(req, response, "-10", ex);
			}
			return;
		} else {
			// When CheckValid fails, dispatch is skipped and the request packet itself is treated
			// as the response, so its own result code drives the routing below.
			PkgUtil reqpkg = new PkgUtil(reqXml);
			/* 验证 */
			boolean checkResult = CheckValid.check(reqpkg.getPkg());
			// 此处可以对安全认证结果进行处理
			/* 业务处理 */
			Document respXml = null;
			try {
				sysName = reqpkg.getSysName();
				oprID = reqpkg.getOprid();
				actions = reqpkg.getAction();

				respXml = reqXml;
				if (checkResult) {
					respXml = SwitchCenter.doPost(reqXml); // 分发调用处理类
				}

				/* 回应处理 */
				PkgUtil rsppkg = new PkgUtil(respXml);
				String result = rsppkg.getResult();

				// Result "-1" clears the current authenticator and goes to the error page, with a
				// default message if the handler supplied none.
				if ("-1".equals(result)) {
					if (rsppkg.getErrorMsg().size() == 0) {
						rsppkg.addErrorMsg("操作失败，交易未被处理！");
					}
					Authenticator.setAuthenticator(null);
					alert(req, response, rsppkg);
				} else {
					// Only the first message is exposed; a hint message takes priority over an
					// error message.
					if (rsppkg.getHintMsg().size() > 0) {
						request.setAttribute("ERROR_TEXT", rsppkg.getHintMsg()
								.get(0));
					} else if (rsppkg.getErrorMsg().size() > 0) {
						request.setAttribute("ERROR_TEXT", rsppkg.getErrorMsg()
								.get(0));
					}

					request.setAttribute("xmlDoc", respXml);

					RequestDispatcher rd = null;

					// 1.取请求参数指定的forward
					String forward = request.getParameter("forward");
					// A forward into WEB-INF or META-INF is discarded, so the same-name .jsp page
					// is used instead.
					if (forward != null && !isPublicPath(forward)) {
						forward = null;
					}
					if (forward == null) {
						// 如果取不到则取请求对应的同名.jsp页面
						forward = soForward;
					}

					boolean flowForward = false;

					// 拼接串支持两种用法：/test/test.jsp?x=x或/test/test.jsp?forward=x=x
					if (forward != null && forward.trim().length() > 0
							&& forward.indexOf("forward") <= 0
							&& forward.indexOf("?") > 0) {
						// This applies when the path has a query and "forward" is absent or sits
						// at index 0, e.g. "/test/test.jsp?x=1" becomes
						// "/test/test.jsp?x=1&forward=".
						forward = forward + "&forward=";
					}

					// A blank or missing forward falls back to the action's Flow element. The
					// first Forward whose result attribute equals the result code wins, and its
					// path is encoded through Crypto. flowForward stays true even when nothing
					// matches.
					if (null == forward || 0 == forward.trim().length()) {
						// 2.取配置文件中指定的forward
						flowForward = true;
						Element actionElement = ConfigDocument
								.getActionElement(sysName, oprID, actions);

						Element flow = actionElement.getChild("Flow");
						if (flow != null) {
							List forwardList = flow.getChildren("Forward");
							for (int i = 0; i < forwardList.size(); i++) {
								Element forwardElement = (Element) forwardList
										.get(i);
								if (result.equals(forwardElement
										.getAttributeValue("result"))) {
									forward = Crypto.encodeUrl(request,
											forwardElement
													.getAttributeValue("path"));
									break;
								}
							}
						}
					}

					// 存在显示页则forward，否则转到错误页并显示服务端消息
					if (forward != null && forward.length() > 0
							&& (flowForward || "0".equals(result))) {
						// The condition above means a forward from the request or the .so URI is
						// honoured only for result "0", while a configured Flow forward is used
						// for any result.
						if (!response.isCommitted()) {
							rd = req.getRequestDispatcher(forward);
							rd.forward(req, response);
						} else {
							log.logError("[" + req.getRequestURI()
									+ "]应答已提交不能跳转到[" + forward + "]，sysname="
									+ sysName + ",oprid=" + oprID
									+ ",actions=" + actions);
						}
					} else {
						// This is reached when no forward is available, or when a non-configured
						// forward meets a result other than "0". Only a null forward gets the
						// extra message; an empty one does not.
						if (forward == null) {
							rsppkg.addErrorMsg("交易处理结果：" + result
									+ "，未定义结果显示面页！");
						}
						alert(req, response, rsppkg);
					}
				}
			} catch (Exception e) {
				// Any exception during dispatch or routing ends on the generic /jsp_error.jsp
				// page, unless output has already been committed.
				log.logError(e);
				if (!response.isCommitted()) {
					RequestDispatcher rd = null;
					rd = req.getRequestDispatcher("/jsp_error.jsp");
					rd.forward(req, response);
				} else {
					log.logError("[" + req.getRequestURI()
							+ "]应答已提交不能跳转到[/jsp_error.jsp]，sysname="
							+ sysName + ",oprid=" + oprID + ",actions="
							+ actions);
				}
			}
		}

	}

	/**
	 * The packet is exposed to /error.jsp as the "xmlDoc" request attribute.
	 */
	private void alert(HttpServletRequest request,
			HttpServletResponse response, PkgUtil reqpkg)
			throws ServletException, IOException {
		request.setAttribute("xmlDoc", reqpkg.getPkg());
		RequestDispatcher rd = request.getRequestDispatcher("/error.jsp");
		rd.forward(request, response);
	}

	/**
	 * A JDOMException while filling the packet is only logged, and the possibly partial packet is
	 * still forwarded.
	 */
	private void alert(HttpServletRequest request,
			HttpServletResponse response, String result, Exception ex)
			throws ServletException, IOException {
		PkgUtil pkg = PkgUtil.buildPlainPkg();
		try {
			pkg.setResult(result);
			pkg.addErrorMsg(ex);
		} catch (JDOMException e) {
			log.logError(e);
		}
		this.alert(request, response, pkg);
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
		return;
	}

	/**
	 * The path is checked after cutting the query, URL-decoding it as UTF-8, turning backslashes
	 * into slashes and upper-casing it. For example, "/x/web-inf%2Fa.jsp?id=1" becomes
	 * "/X/WEB-INF/A.JSP" and is rejected. A decoding failure also counts as not public.
	 */
	private static boolean isPublicPath(String path) {
		int q = path.indexOf('?');
		String p = (q >= 0) ? path.substring(0, q) : path;
		try {
			p = URLDecoder.decode(p, "UTF-8");
		} catch (Exception e) {
			return false;
		}
		p = p.replace('\\', '/').toUpperCase();
		return p.indexOf("WEB-INF") < 0 && p.indexOf("META-INF") < 0;
	}

	private void alert(HttpServletResponse response, String msg) {
		try {
			String jsmsg = null;
			// The regex matches a single quote and the replacement inserts a backslash before it,
			// so "it's" becomes "it\'s" and cannot end the JavaScript string literal.
			jsmsg = msg.replaceAll("\\'", "\\\\'");
			PrintWriter out = response.getWriter();
			out.print("<script language='JavaScript'>");
			out.print("    window.alert('" + jsmsg + "');");
			out.print("    history.go(-1);");
			out.print("</script>");
		} catch (Exception ex) {
			log.logError(ex);
		}
	}
}
