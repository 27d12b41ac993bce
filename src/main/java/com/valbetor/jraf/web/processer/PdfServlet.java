/*
 * Runs one fixed transaction for a PDF upload. If the Content-Type header says PDF, the request
 * body is saved under a timestamp name in the configured temp directory. An XML request packet is
 * then built from the funcpub/examplePdf/savePdfTemp configuration, selected session fields and
 * every request parameter, and sent through SwitchCenter.doPost. The result code in the reply
 * picks a success or an error JSP to forward to. doPost delegates to doGet, which wraps the
 * request and runs processRequest and then processResponse.
 */
package com.valbetor.jraf.web.processer;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.web.Request;
import com.valbetor.jraf.web.RequestParamUtil;
import com.valbetor.jraf.web.SwitchCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalNameException;
import org.jdom.JDOMException;

/**
 * PDF文件交易servlet类。
 */
public class PdfServlet extends HttpServlet {
	
	/**
	   * serial version uid
	   */
	private static final long serialVersionUID = 1L;
	/**
	 * Result codes are compared with the packet's result; only "0" leads to the success page.
	 */
	public static final String RESULT_SUCCESS = "0";	//响应结果码，成功。
	public static final String RESULT_SYSERROR = "-9999";	//响应结果码，系统错误。
	/**
	 * buildXml presets this code before dispatch, so a reply that still carries it was not handled
	 * by any processor.
	 */
	public static final String RESULT_NOPROCESSER = "-1";	//响应结果码，该方法无人处理。
	
    private static Log log = new Log(PdfServlet.class.getName());
    private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	/**
	 * 根据请求参数，构造请求包。
	 * @param request
	 * @return PkgUtil
	 */
	protected PkgUtil processRequest( HttpServletRequest request ) {

		PkgUtil ret = null;
		String fileName = null;
		try {
			// The header must match exactly; otherwise the body is not saved and fileName stays
			// null.
			if("application/pdf".equals(request.getHeader("Content-Type"))) {
				String tempPath = BimisConf.getTempPath();
				// The name is the current time in milliseconds plus ".pdf"; for example, a clock
				// reading of 1234 gives "1234.pdf".
				fileName = System.currentTimeMillis()+".pdf";  
				saveFileToLocalPath(tempPath, fileName,request.getInputStream());
				// The file name is set before process runs, because buildDataElement copies this
				// attribute into the Data node.
				request.setAttribute("pdfFileName", fileName);
			}
		} catch (IOException e) {
			// A save failure is only logged, and the transaction still runs without a file.
			log.logError(e.getMessage());
		}
	
		// 系统参数接口名称
		String sysName = "funcpub";
		// 交易码参数接口名称
		String oprID = "examplePdf";
		// 交易动作参数接口名称
		String actions = "savePdfTemp";
		request.setAttribute("pdfFile", fileName);
		// 获得执行交易配置文档的节点
		Document reqXml = process(request, sysName, oprID, actions);

		// A null packet means missing configuration, a blank name or a build error. The reply is
		// then a system-error packet that lists the three keys.
		if (reqXml == null) {
			ret = PkgUtil.buildPlainPkg();
			try {
				ret.setResult(RESULT_SYSERROR);
				ret.addErrorMsg("sysName:" + sysName);
				ret.addErrorMsg("oprID:" + oprID);
				ret.addErrorMsg("actions:" + actions);

				ret.addErrorMsg("以上参数对应的交易配置文件尚未定义或参数有误！");
			
			} catch (Exception ex) {
				log.logError(ex);
			}
			return ret;
		}
		Document respXml = SwitchCenter.doPost(reqXml);
		ret = new PkgUtil(respXml);

		try {
			String result = ret.getResult();
			// A default message is added only when the result is still -1 and the handler supplied
			// no error message.
			if (RESULT_NOPROCESSER.equals(result) && ret.getErrorMsg().size()==0) {
				ret.addErrorMsg("操作失败，交易未被处理！");
			}
		} catch (JDOMException e) {
			log.logError(e);
		}
		
		RequestParamUtil.getInstance(request);
		return ret;
	}

	/**
	 * 处理GET请求。调用processRequest()处理之。
	 * @param HttpServletRequest request
	 * @param HttpServletResponse response
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// processRequest receives the wrapped request, while processResponse gets the original one
		// for forwarding.
		Request myreq = Request.getInstance(request);
		PkgUtil pkg = processRequest(myreq);
		processResponse(pkg, request, response);

	}
	
	private void processResponse(PkgUtil rsppkg, HttpServletRequest request,
			HttpServletResponse response) {
		
		response.setContentType(CONTENT_TYPE);
		RequestDispatcher dispatcher;
		try {
			String result = rsppkg.getResult();
			String uri = "";
			// Any code other than "0", including -1 and -9999, forwards to the error page.
			if(RESULT_SUCCESS.equals(result))
			 uri = "/funcpub/pdfdemo/sucess.jsp";
			else
				uri = "/funcpub/pdfdemo/error.jsp";
			dispatcher = request.getRequestDispatcher(uri);
			dispatcher.forward(request, response);
		} catch (ServletException e) {
			log.logError(e.getMessage());
		} catch (IOException e) {
			log.logError(e.getMessage());
		} catch (JDOMException e) {
			log.logError(e.getMessage());
		}
	}

	/**
	 * 因请求处理异常，输出错误信息，显示在error.jsp中。
	 * @param HttpServletRequest request
	 * @param HttpServletResponse response
	 * @param PkgUtil rspPkg：已赋好错误信息的响应数据包
	 */
	private void alert(HttpServletRequest request,
			HttpServletResponse response, PkgUtil rspPkg) {
		// The packet is exposed to /error.jsp as the "xmlDoc" request attribute.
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
	 * <b>Description:</b><br>
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException 
	 */
	@Override 
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
	}

	/**
	 *  方法名：saveFileToLocalPath
	 * 参数作用： 根据文件路径，文件名保存文件
	 * 返回类型： void 
	 */
	private void saveFileToLocalPath(String folderPath, String fileName,InputStream is) throws IOException {
		
		File filePath = new File(folderPath);
		// Creates the temp directory and any missing parents before writing into it.
		if(!filePath.exists()) {
			filePath.mkdirs();
		}

		// An existing file with the same name is overwritten.
		FileOutputStream fos = new FileOutputStream(new File(folderPath + File.separator + fileName));
		
		byte[] buffer = new byte[1024];
		int len = -1;
		// Copies in 1024-byte chunks until read returns -1, then closes both streams.
		while((len = is.read(buffer))>-1) {
			fos.write(buffer, 0, len);
		}
		fos.close();
		is.close();
	}
	
	private Document process(HttpServletRequest request, String sysName,
			String oprID, String action) {

		// A blank sysName or action yields null without a configuration lookup; oprID is not
		// checked here.
		if (sysName == null || "".equals(sysName.trim())) {
			return null;
		}
		if (action == null || "".equals(action.trim())) {
			return null;
		}
		Element configElement = null;
		configElement = ConfigDocument.getActionElement(sysName, oprID, action);
		if (null == configElement) {
			log.logError("系统交易配置未找到，请检查：sysName=" + sysName + "; oprID=" + oprID
					+ "; action=" + action);
			return null;
		}
		Document ret = null;
		try {
			// A JDOMException is logged and null is returned, so the caller builds the error
			// packet.
			ret = buildXml(request, configElement, sysName, oprID, action);
		} catch (JDOMException e) {
			log.logError(e);
		}
		return ret;
	}
		
	/**
	 * 构造请求报文的xml文档。
	 * @param request:请求串
	 * @param configElement:系统交易的配置节点
	 * @param sysName:系统名称
	 * @param oprID:操作功能号
	 * @param action:操作方法
	 * @return reqDoc:请求报文的xml文档
	 * @throws JDOMException 
	 */
	private static Document buildXml( HttpServletRequest request,
			Element configElement,  String sysName,String oprID, String action) throws JDOMException { 

		String tmpstr = null;
		// A non-empty "base" attribute selects the table-driven Data node; otherwise Data comes
		// straight from the parameters.
		String base = configElement.getAttributeValue("base");
		PkgUtil pkg = PkgUtil.buildPlainPkg();

		Element rootElement = pkg.getPkg().getRootElement();
	
		pkg.setText("/DataPacket/SysName", sysName);
		pkg.setText("/DataPacket/OprID", oprID);
		pkg.setText("/DataPacket/Action", action);

		rootElement.addContent(buildSessionNode( request.getSession(), sysName ));

		Element dataElement = null;
		if(base!=null && base.length()>=1){
			dataElement = buildTableElement(sysName, configElement, request);
		}else{
			dataElement = buildConfigElement(configElement, request); 
		}
		Element requestElement = new Element("Request");
		requestElement.addContent(dataElement);
		rootElement.addContent( requestElement );
		
		pkg.setIP( request.getRemoteAddr() );
		tmpstr = request.getHeader("Accept-Language");
		// Falls back to "ZH-cn" when the client sends no Accept-Language header.
		if (tmpstr == null)
			tmpstr = "ZH-cn";
		pkg.setLanguage(tmpstr);

		// Empty Hint and Error placeholders are added under Response.
		Element responseElement = new Element( "Response" );
		responseElement.addContent( new Element( "Hint" ) );
		responseElement.addContent( new Element( "Error" ) );
		rootElement.addContent( responseElement );

		// Presets -1 so that a reply left untouched can be recognised as unprocessed.
		pkg.setResult(RESULT_NOPROCESSER);
		return pkg.getPkg();
	}
	/**
	 * 构造session报文，包括全局Session和系统局部Session信息。
	 * @param session:会话对象
	 * @param sysName:系统名称
	 * @return Element
	 */
	private static Element buildSessionNode( HttpSession session, String sysName) {

		Element sessionElement = new Element( "Session" );
		// Global fields are copied first and system fields second. Only fields whose session
		// attribute is non-null are copied, as toString text in an element named after the field.
		Element globalSessionDef = ConfigDocument.getGlobalSessionNode();
		Element sessionDef = ConfigDocument.getSessionNode(sysName);
		List fieldList = null;
		Element fieldElement = null;
		String fieldName = null;
		String fieldValue = null;
		
		// 全局session
		if(globalSessionDef!=null){
			fieldList = globalSessionDef.getChildren("Field");
		}else{
			fieldList=null;
		}
		if(fieldList!=null){
			for( int i=0; i<fieldList.size(); i++ ){
				fieldElement = (Element)fieldList.get(i);
				// Every Field definition is expected to have a name attribute.
				fieldName = fieldElement.getAttribute( "name" ).getValue();
				if( session.getAttribute( fieldName ) != null ){
					fieldValue = session.getAttribute( fieldName ).toString();
					Element child = new Element(fieldName);
					child.setText(fieldValue);
					sessionElement.addContent(child);
				}
			}
		}
		// 系统session
		if (sessionDef != null) {
			fieldList = sessionDef.getChildren("Field");
			if (fieldList == null) {
				return sessionElement;
			}
			for (int i = 0; i < fieldList.size(); i++) {
				fieldElement = (Element) fieldList.get(i);
				fieldName = fieldElement.getAttribute("name").getValue();
				if (session.getAttribute(fieldName) != null) {
					fieldValue = session.getAttribute(fieldName).toString();
					Element child = new Element(fieldName);
					child.setText(fieldValue);
					sessionElement.addContent(child);
				}
			}
			return sessionElement;
		}else{
			return sessionElement;
		}
	}
	
	/**
	 * 封装自动关联配置节点(有的交易涉及多个表)。
	 * @param sysName:系统名称
	 * @param configElement:配置节点
	 * @param request:请求对象
	 * @return Element
	 */
	private static Element buildTableElement(String sysName, Element configElement, HttpServletRequest request) {
		// A Table node without a name lists several tables as children. The first table's Data
		// node becomes the base, and each later table's children are cloned into it. Because each
		// table's node repeats all request parameters, two tables give every parameter twice.
		Element tableNode = configElement.getChild("Table");
		Element dataElement = null;
		if(tableNode.getAttributeValue("name")==null
				|| tableNode.getAttributeValue("name").length()<1){
			List tableList = tableNode.getChildren();
			if( tableList != null ){
				String tableName;
				Element tableConfig;
				Element tableElement;
				Element field;
				
				for( int i = 0; i<tableList.size(); i++ ){
					tableName = ((Element)tableList.get( i )).getAttributeValue("name");
					
					tableConfig = ConfigDocument.getTableElement(sysName, tableName);
					tableElement = buildSingleTableElement(tableConfig, request);
					if(dataElement==null){
						dataElement = tableElement;
					}else{
						List fieldList = tableElement.getChildren();
						if(fieldList!=null){
							for(int j=0; j<fieldList.size(); j++){
								field = (Element)fieldList.get(j);
								// A clone is needed because the original field still belongs to
								// tableElement, and a JDOM element can have only one parent.
								dataElement.addContent((Element)field.clone());
							}
						}
					}
				}
			}
		}else{
			String tableName = tableNode.getAttributeValue("name");
			Element tableConfig = ConfigDocument.getTableElement(sysName, tableName);
			dataElement = buildSingleTableElement(tableConfig, request);
		}
		return dataElement;
	}
	
	/**
	 * 封装单个表关联配置的报文节点。表的动作和交易类型一一对应。
	 * @param tableConfig：匹配的表配置节点
	 * @param request：请求对象
	 * @return Element
	 */
	private static Element buildSingleTableElement(Element tableConfig, HttpServletRequest request) {

		String pkName;
		Element dataElement = buildDataElement(request);
		// With no "pk" attribute, the Data node is returned with only the request parameters.
		pkName = tableConfig.getAttributeValue("pk");
		if (null == pkName)
			return dataElement;
		// Each value of the key parameter is appended again as an element named after the key, in
		// addition to the copy already made by buildDataElement.
		String[] pkValues = request.getParameterValues(pkName);
		
		//建立 主键对应表的pk节点
		if(pkValues!=null){
			for(int j=0; j<pkValues.length; j++){
				Element child = new Element(pkName);
				child.setText(pkValues[j]);
				dataElement.addContent( child );
			}
		}
		return dataElement;
	}
	
	/**
	 * 根据请求参数构造Data节点。
	 * @param configElement:系统交易配置节点
	 * @param request：请求对象
	 * @return Element
	 */
	private static Element buildConfigElement(Element configElement, HttpServletRequest request) {
		
		// The configuration element is not consulted, so Data holds only the request parameters
		// and pdfFileName.
		return buildDataElement(request);

	}
	
	private static Element buildDataElement(HttpServletRequest request){
		Element dataElement = new Element("Data");
		// Each value becomes its own element, so id=1&id=2 gives two sibling id elements.
		Enumeration fieldList = request.getParameterNames();
		String fieldName = null;
		String[] fields;
		while(fieldList.hasMoreElements()){
			fieldName = (String)fieldList.nextElement();
			fields = request.getParameterValues(fieldName);
			if(fields!=null){
				for(int j=0; j<fields.length; j++){
					try{
						Element child = new Element(fieldName);
						child.setText(fields[j]);
						dataElement.addContent( child );
					}catch ( IllegalNameException e ) {//处理xml不识别的非法字符
						continue;
					}
				}
			}
		}
		Element pdfFileName = new Element("pdfFileName");
		// String concatenation turns a missing attribute into the text "null".
		pdfFileName.setText(request.getAttribute("pdfFileName")+"");
		dataElement.addContent(pdfFileName);
		return dataElement;
	}
	



	/**
	 * 因请求处理异常，输出错误信息，显示在error.jsp中。
	 * @param HttpServletRequest request
	 * @param HttpServletResponse response
	 * @param String result：结果码
	 * @param Exception ex：异常类
	 */
	private void alert(HttpServletRequest request,
			HttpServletResponse response, String result, Exception ex) {
		// Builds an error packet from the result code and the exception, then forwards it to
		// /error.jsp through the other alert.
		PkgUtil pkg = PkgUtil.buildPlainPkg();
		
		try {
			pkg.setResult(result);
			pkg.addErrorMsg(ex);
			
		} catch (JDOMException e) {
			log.logError(e);
		}
		alert(request, response, pkg);
	}
	

	
}
