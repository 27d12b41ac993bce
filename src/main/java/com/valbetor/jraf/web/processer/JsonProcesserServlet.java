/*
 * Writes a JSON string, which a handler left in the response packet, straight to the client, with
 * headers that stop browser caching. init reads a servlet-wide flag once. processResponse, a hook
 * of HttpProcesserServlet, combines that flag with a per-request parameter to decide whether the
 * packet's XML document is also kept in the session. It then calls writejson, which reads the text
 * at Response/Data/jsonDataStr.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * @Description: 返回json格式数据的servlet类。
 */
public class JsonProcesserServlet extends HttpProcesserServlet {
	
	private static final long serialVersionUID = -2270876727638949882L;
	
	private static final String CONTENT_TYPE = "text/xml; charset=GBK";
	private static Log log = new Log(JsonProcesserServlet.class.getName());
	
	/**
	 * Set once in init; when true, every response document is stored in the session, whatever the
	 * request asks.
	 */
	private boolean IsSaveRspInSession;

	/**
	 * <b>Description:</b><br>输出
	 * @param rspPkg
	 * @param request
	 * @param response
	 */
	@Override
	protected void processResponse(PkgUtil rspPkg,
			HttpServletRequest request, HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);  
		response.setHeader("Pragma", "No-cache");//禁止浏览器缓存
		response.setHeader("Cache-Control", "no-cache");
		// An Expires value of 0 marks the page as already expired, which backs up the two no-cache
		// headers for older clients.
		response.setDateHeader("Expires", 0);
		boolean saveRspInSession;
		saveRspInSession = "1".equals(request.getParameter("saveRspInSession"));

		// Either switch is enough. The document is stored under "xmlDoc" and replaces any earlier
		// one in that session.
		if(IsSaveRspInSession || saveRspInSession){
			request.getSession().setAttribute("xmlDoc", rspPkg.getPkg());
		}
		
		writejson(response, rspPkg);
	}

	public void init() throws ServletException {
		super.init();
		// Only the value "true", in any case, turns the flag on; a missing parameter leaves it
		// false.
		IsSaveRspInSession = "true".equalsIgnoreCase(this.getServletConfig().getInitParameter("saveRspInSession"));
	}
	
	/**
	 * <b>Description:</b><br>输出数据
	 * @param response：响应数据
	 * @param reqpkg
	 * void
	 */
	private void writejson(HttpServletResponse response, PkgUtil reqpkg){
		Document doc = reqpkg.getPkg();
		Element root = doc.getRootElement();
		// Reads the trimmed text of Response > Data > jsonDataStr and prints it as is.
		String listJsonStr = root.getChild("Response").getChild("Data").getChildTextTrim("jsonDataStr");
		try {
			response.getWriter().print(listJsonStr);
		} catch (IOException e) {
			// A write failure is only logged, and the response is left as it stands.
			log.logError("向客户端写入json数据流出错", e);
		}
	}
	
}
