/*
 * Renders the response package as GBK-encoded XML written straight to the response, with caching
 * turned off. The package can also be kept in the session under "xmlDoc": for every request when
 * the init parameter saveRspInSession is "true", or for a single request that passes
 * saveRspInSession=1.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XmlProcesserServlet extends HttpProcesserServlet {
	private static final long serialVersionUID = 7236693916628000973L;
	private static final String CONTENT_TYPE = "text/xml; charset=GBK";
	private static Log log = new Log(XmlProcesserServlet.class.getName());

	/**
	 * Set once in init and true only when the init parameter equals "true", ignoring case.
	 */
	private boolean IsSaveRspInSession;

	@Override
	protected void processResponse(PkgUtil rspPkg,HttpServletRequest request, HttpServletResponse response) {

		response.setContentType(CONTENT_TYPE);

		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		boolean saveRspInSession = "1".equals(request
				.getParameter("saveRspInSession"));
		if (IsSaveRspInSession || saveRspInSession) {
			request.getSession().setAttribute("xmlDoc", rspPkg.getPkg());
		}
		writexml(response, rspPkg);
	}

	@Override
	public void init() throws ServletException {
	    super.init();
		IsSaveRspInSession = "true".equalsIgnoreCase(getServletConfig()
				.getInitParameter("saveRspInSession"));

	}
	/**
	 * @function 向http输出流中写入传过来的xml数据流。
	 * */
	private void writexml(HttpServletResponse response, PkgUtil reqpkg) {
		try {
			// A write error is only logged, and nothing more is sent to the client.
			response.getWriter().print(PkgUtil.toXML(reqpkg.getPkg(), "GBK", true));
		} catch (IOException e) {
			log.logError("向客户端写入xml数据流出错", e);
		}
	}

}
