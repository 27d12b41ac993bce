/*
 * Renders transaction results as HTML by forwarding to a JSP. The target is chosen in this order:
 * the decoded "forward" request field, if it is dispatchable; then the request URI with ".so"
 * changed to ".jsp"; then the Flow/Forward entry of the transaction configuration whose "result"
 * attribute matches. Missing configuration, some failure results and dispatch errors go to
 * /error.jsp, with the package in "xmlDoc". init sets the home and web paths, configures logging
 * and records the start time. Unless first-login mode is on, it also runs the configured
 * initializer classes in order inside one session.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.services.Initializer;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Constants;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.Log4jUtil;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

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
		response.setContentType(CONTENT_TYPE);

		String sysName = null;
		String oprID = null;
		String actions = null;
		boolean flowForward = false;
		String result = "";
		String forward = null;
		try {
			forward = rsppkg.getReqDataStr("forward");
		} catch (JDOMException e) {
		}
		if ((forward != null) && (forward.length() >= 1))
			try {
				String tempForwardParam = "";
				String tempForward = forward;
				// Only the part before "?" is decoded, and the query string is appended unchanged.
				// For example, "abc?x=1" becomes decode("abc") + "?x=1". A "?" at position 0 is
				// not split off.
				int index = forward.indexOf("?");
				if(index>0){
					tempForward = forward.substring(0,index);
					tempForwardParam = forward.substring(index);
				}
				forward = Crypto.decode(request,tempForward)+tempForwardParam;
				// A path that is not dispatchable is dropped, so the ".so" fallback and the Flow
				// lookup still apply.
				if (!com.valbetor.jraf.web.HttpProcesserServlet.isDispatchablePath(forward))
					forward = null;
			} catch (Exception e) {
				// The "-1" set here is replaced by getResult below unless that call fails too.
				result = RESULT_NOPROCESSER;
				log.logError(e);
			}
		if ((forward == null) || (forward.length() < 1)) {
			String reqUri = request.getRequestURI();
			String soForward = null;
			// Only the last ".so" is replaced. For example, "/app/list.so" becomes
			// "/app/list.jsp".
			if ((reqUri != null) && (reqUri.endsWith(".so")))
				soForward = reqUri.substring(0, reqUri.lastIndexOf(".so"))
						+ ".jsp";
			forward = soForward;
		}
		boolean hasErrorMesg = false;
		try {
			result = rsppkg.getResult();
			hasErrorMesg = rsppkg.getErrorMsg().size() > 0;
		} catch (JDOMException e) {
			result = RESULT_NOPROCESSER;
			log.logError(e);
		}
		// A "-1" or "-100" result goes straight to the error page only when it has no error
		// messages. With messages, processing continues and the first message becomes ERROR_TEXT.
		if (((RESULT_NOPROCESSER.equals(result)) || (RESULT_NOPRIVILEGE
				.equals(result)))
				&& (!hasErrorMesg)) {
			alert(request, response, rsppkg);
			return;
		}
		try{
			// A hint message takes precedence over the first error message.
			if (rsppkg.getHintMsg().size() > 0) {
				request.setAttribute("ERROR_TEXT", rsppkg.getHintMsg().get(0));
			}else if (rsppkg.getErrorMsg().size() > 0) {
	  			request.setAttribute("ERROR_TEXT",rsppkg.getErrorMsg().get(0));
	  		}
		}catch(JDOMException je){}
		
		request.setAttribute("xmlDoc", rsppkg.getPkg());

		RequestDispatcher rd = null;
		// When the target has a query string and "forward" does not appear after position 0, an
		// empty forward parameter is appended. For example, "/a.jsp?x=1" becomes
		// "/a.jsp?x=1&forward=".
		if ((forward != null) && (forward.trim().length() > 0)
				&& (forward.indexOf("forward") <= 0)
				&& (forward.indexOf("?") > 0)) {
			forward = forward + "&forward=";
		}
		// The transaction configuration is consulted only when neither the request nor a ".so" URI
		// supplied a target.
		if ((null == forward) || (0 == forward.trim().length())) {
			flowForward = true;
			try {
				sysName = rsppkg.getSysName();
				oprID = rsppkg.getOprid();
				actions = rsppkg.getAction();
				Element actionElement = ConfigDocument.getActionElement(
						sysName, oprID, actions);
				if (actionElement == null) {
					rsppkg.addErrorMsg("系统交易配置未找到，请检查： sysName="
							+ rsppkg.getReqDataStr("sysName") + "， oprID="
							+ rsppkg.getReqDataStr("oprID") + "，actions="
							+ rsppkg.getReqDataStr("actions"));
					alert(request, response, rsppkg);
					return;
				}
				Element flow = actionElement.getChild("Flow");
				if (flow != null) {
					List forwardList = flow.getChildren("Forward");
					for (int i = 0; i < forwardList.size(); i++) {
						Element forwardElement = (Element) forwardList.get(i);
						// The first Forward element whose result attribute equals the transaction
						// result wins. Its path is passed through Crypto.encodeUrl before
						// dispatch.
						if (result
								.equals(forwardElement.getAttributeValue("result"))) {
							forward = Crypto.encodeUrl(request,forwardElement.getAttributeValue("path"));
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
		// A target is dispatched only if it came from the Flow configuration or the result is "0".
		// For example, an explicit forward with result "5" falls through to the error page.
		if ((forward != null) && (forward.length() > 0) && ((
				(flowForward) || ("0".equals(result)) || 
				(flowForward) || ("0"
				.equals(result))))) {
			// A committed response can no longer be forwarded, so that case is only logged before
			// returning.
			if (!response.isCommitted())
				try {
					rd = request.getRequestDispatcher(forward);
					rd.forward(request, response);
				} catch (Exception e) {
					log.logError(e);

					alert(request, response, result, e);

					return;
				}
			else
				log.logError("[" + request.getRequestURI() + "]应答已提交不能跳转到["
						+ forward + "]，sysname=" + sysName + ",oprid=" + oprID
						+ ",actions=" + actions);

			return;
		}
		// The message about no result page is added only when no target was found at all.
		if (forward == null) {
			try {
				rsppkg.addErrorMsg("交易处理结果：" + result + "，未定义结果显示面页！");
			} catch (JDOMException e) {
				log.logError(e);
			}
		}
		alert(request, response, rsppkg);
	}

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
		log.logDebug("this.getServletContext().getRealPath(\"/\"): "+getServletContext().getRealPath("/"));
		String webPath = getServletContext().getRealPath("/");
		
		// getRealPath can return null, for example when the web application is not unpacked. The
		// path is then taken from the classpath root, cut just before "WEB-INF". On Windows the
		// leading "/" is dropped, so "/C:/app/WEB-INF/classes/" becomes "C:/app/".
		if(StringUtil.isNullOrEmpty(webPath)){
			log.logDebug("this.getClass().getResource(\"/\").getPath(): "+this.getClass().getResource("/").getPath());
			
			webPath = this.getClass().getResource("/").getPath();
			if("/".equals(File.separator))
				webPath = webPath.substring(0,webPath.indexOf("WEB-INF"));
			else
				webPath = webPath.substring(1,webPath.indexOf("WEB-INF"));
		}
		String realPath = webPath+File.separator+"WEB-INF"+File.separator+"valbetor";
		log.logDebug("自定义配置系统HomePath: "+realPath);
		log.logDebug("自定义配置系统webPath: "+webPath);
		
        FileUtil.setHomePath(realPath);
        FileUtil.setWebPath(webPath);
		Log4jUtil.setup();
		// The first-login flag is read before writStartTime rewrites the properties file.
		String isFirstLogin = FileUtil.getPropertyValue(Constants.SUNCRS_CONFIG_FILEPATH, "isFirstLogin");
		
		writStartTime();
		
		
		//first login system, must set config information
		if(isFirstLogin!=null && "1".equals(isFirstLogin)){
			log.logInfo("第一次使用系统，请登录系统配置页面http://[ip]:[port]/governor配置数据源等信息");
		}else{
			// The session is opened before any initializer runs, then rolled back if still open
			// and closed after all of them finish.
			JrafSession bs = JrafSessionFactory.getInstance().openSession();
			log.logInfo("开始初始化系统...");
			try {
				List<Element> steps = BimisConf.getInitializers();
				for (int i = 0; i < steps.size(); i++) {
					Element stepConf = steps.get(i);
					String className = stepConf.getAttributeValue("class");
					String desc = stepConf.getAttributeValue("desc");
					log.logDebug("正在进行:" + desc);
					Initializer initor = (Initializer) Class.forName(className)
							.newInstance();
					// An error inside onInit is logged and the loop moves to the next step. A
					// failure loading or instantiating a class escapes to the outer catch and
					// stops all remaining steps.
					try {
						initor.onInit(stepConf);
					} catch (Exception e) {
						log.logError("执行初始化程序出错： " + desc + ", class=" + className,
								e);
					}
					log.logDebug("已经完成:" + desc+"");
				}
			} catch (Exception ei) {
				log.logError(ei);
			}
			bs.rollbackIfExist();
			bs.close();
			log.logInfo("初始化系统完成");
		}
		
	}
	
	private void writStartTime(){
		// Loads the existing properties, then rewrites the file with "startTime" set in epoch
		// milliseconds. If the file cannot be read, the error message is logged and nothing is
		// written.
		String filename = FileUtil.getHomePath()+"suncrs_config.properties";
		Properties p = new Properties();
		try{
			FileInputStream in = new FileInputStream(filename);
			p.load(in);
			in.close();
			FileOutputStream out = new FileOutputStream(filename);
			String currentTime = new Date().getTime()+"";
			p.setProperty("startTime", currentTime);
			p.store(out, "update server startTime");
			out.close();
		}catch(Exception e){
			log.logError(e.getMessage());
		}
		
	}

}
