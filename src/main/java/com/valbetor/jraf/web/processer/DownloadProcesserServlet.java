/*
 * Serves file downloads for both GET and POST. HttpProcesser turns the request into an XML
 * document, CheckValid validates it, and only a valid document is passed to SwitchCenter. The
 * "filepath" and "filename" fields of the response package then drive a SmartUpload download. A
 * "-1" or "-100" result, any error message, or an exception sends the request to /error.jsp, with
 * the package in the "xmlDoc" attribute.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.jraf.web.CheckValid;
import com.valbetor.jraf.web.HttpProcesser;
import com.valbetor.jraf.web.SmartUpload;
import com.valbetor.jraf.web.SwitchCenter;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.JDOMException;

public class DownloadProcesserServlet extends HttpServlet {
	
	private static final long serialVersionUID = 4610812899358613366L;
	private static final String RESULT_NOPROCESSER = "-1";
	private static final String RESULT_NOPRIVILEGE = "-100";
	  public  static final String RESULT_SYSERROR = "-9999";
	  private static Log log = new Log(DownloadProcesserServlet.class.getName());

	  protected void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException
	  {
	    // Discards any buffered output and headers before processing. Per the Servlet API, this
	    // throws IllegalStateException if the response is already committed.
	    response.reset();

	    String errorMsg = "下载文件失败！";
	    PkgUtil pkg = null;
	    try {
			pkg = (PkgUtil)processRequest(request,response);
			
		
	      String result = "";
	      boolean hasErrorMesg = false;
	      try
	      {
	        result = pkg.getResult();
	        hasErrorMesg = pkg.getErrorMsg().size() > 0;
	      } catch (JDOMException e) {
	        // A result that cannot be read is treated as "-1", so the user gets the error page
	        // instead of a download.
	        result = "-1";
	        log.logError(e);
	      }
	      if (("-1".equals(result)) || (
	        ("-100".equals(result))) || 
	        (hasErrorMesg)) {
	        alert(request, response, pkg);
	        return;
	      }
	      String filepath = pkg.getRspDataStr("filepath");
	      String filename = pkg.getRspDataStr("filename");
	      // When the path is empty, no download is attempted and nothing is forwarded.
	      if (!StringUtil.isNullOrEmpty(filepath)) {
	        // A second reset drops anything written to the response while the transaction ran, so
	        // only the file bytes and download headers are sent.
	        response.reset();
	        SmartUpload su = new SmartUpload();
	        su.initialize(getServletContext(), request, response);
	        su.setContentDisposition(null);
	        su.setBrowseType(request.getHeader("User-Agent"));

	        su.downloadFile(filepath, null, filename);
	        response.flushBuffer();
	      } else {
	        errorMsg = "文件路径为空！";
	      }
	    } catch (JDOMException e) {
	      log.logError(e);
	    } catch (Exception e) {
	      log.logError(e);
	      try {
	        // pkg is still null here if processRequest itself threw.
	        if (pkg != null)
	          pkg.addErrorMsg(errorMsg);
	      } catch (JDOMException e1)
	      {
	        log.logError(e1);
	      }
	      alert(request, response, pkg);
	    }
	  }

	  private void alert(HttpServletRequest request, HttpServletResponse response, PkgUtil rspPkg)
	  {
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

	  protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException
	  {
	    doGet(request, response);
	  }

	  protected PkgUtil processRequest(HttpServletRequest request,HttpServletResponse response)
	    throws JDOMException, IOException
	  {
	    PkgUtil ret = null;
	    String sysName = null;
	    String oprID = null;
	    String actions = null;
	    

	    Document reqXml = HttpProcesser.process(request);
	    // When HttpProcesser cannot build a request document, a "-9999" package is returned
	    // instead. It lists the decoded sysName, oprID and actions parameters as error messages.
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
	   
	   
	    // If validation fails, SwitchCenter is skipped and the unchanged request document is used
	    // as the response.
	    boolean checkResult = CheckValid.check(reqXml);
	    Document respXml = reqXml;
	    if (checkResult) {
	      respXml = SwitchCenter.doPost(reqXml);
	    }

	    ret = new PkgUtil(respXml);
	    return ret;
	  }
}
