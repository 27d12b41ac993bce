/*
 * Base servlet for transaction requests. GET and POST both wrap the request in Request, build a
 * PkgUtil through processRequest, and pass it to the subclass's processResponse. processRequest
 * builds an XML document with HttpProcesser, lets CheckValid decide whether SwitchCenter runs, and
 * wraps the outcome. destroy shuts down the Proxool connection pools.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.web.CheckValid;
import com.valbetor.jraf.web.HttpProcesser;
import com.valbetor.jraf.web.Request;
import com.valbetor.jraf.web.RequestParamUtil;
import com.valbetor.jraf.web.SwitchCenter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.logicalcobwebs.proxool.ProxoolFacade;

public abstract class HttpProcesserServlet extends HttpServlet {
	private static final long serialVersionUID = 650478110963264655L;
	/**
	 * Result codes carried in the package: "0" is success, "-9999" a system error, "-1" no
	 * processor and "-100" no privilege. Subclasses compare against these values.
	 */
	public static final String RESULT_SUCCESS = "0";
	public static final String RESULT_SYSERROR = "-9999";
	public static final String RESULT_NOPROCESSER = "-1";
	public static final String RESULT_NOPRIVILEGE = "-100";

	private static Log log = new Log(HttpProcesserServlet.class.getName());

	protected PkgUtil processRequest(HttpServletRequest request) {
		PkgUtil ret = null;

		String sysName = null;
		String oprID = null;
		String actions = null;

		Document reqXml = HttpProcesser.process(request);
		if (reqXml == null) {
			ret = PkgUtil.buildPlainPkg();
			try {
				ret.setResult("-9999");
				sysName = request.getParameter("sysName");
				sysName = Crypto.decode(request,sysName);
				oprID = Crypto.decode(request,request.getParameter("oprID"));
				actions = Crypto.decode(request,request.getParameter("actions"));
				ret.addErrorMsg("sysName:" + sysName);
				ret.addErrorMsg("oprID:" + oprID);
				ret.addErrorMsg("actions:" + actions);
				ret.addErrorMsg("以上参数对应的交易配置文件尚未定义或参数有误！");
			} catch (Exception ex) {
				log.logError(ex);
			}
			return ret;
		}
		boolean checkResult = CheckValid.check(reqXml);
		// If validation fails, the request document itself is returned as the response.
		Document respXml = reqXml;

		if (checkResult) {
			respXml = SwitchCenter.doPost(reqXml);

		}
		ret = new PkgUtil(respXml);
		try {
			// Gives a "-1" result with no messages a default message. As a result, such a package
			// reaching HtmlProcesserServlet normally takes the ERROR_TEXT path rather than going
			// straight to the error page.
			String result = ret.getResult();
			if ((RESULT_NOPROCESSER.equals(result))
					&& (ret.getErrorMsg().size() == 0))
				ret.addErrorMsg("操作失败，交易未被处理！");
		} catch (JDOMException e) {
			log.logError(e);
		}
		RequestParamUtil.getInstance(request);
		return ret;
	}

	protected abstract void processResponse(PkgUtil paramPkgUtil,
			HttpServletRequest paramHttpServletRequest,
			HttpServletResponse paramHttpServletResponse);

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Request myreq = Request.getInstance(request);
		PkgUtil pkg = processRequest(myreq);
		processResponse(pkg, request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Shuts down the Proxool connection pools when the servlet container destroys this
		// servlet.
		ProxoolFacade.shutdown();
	}

}
