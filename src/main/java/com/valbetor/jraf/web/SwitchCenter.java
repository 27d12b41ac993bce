/*
 * Dispatches one XML request packet and returns the response packet. The action's configuration is
 * looked up by SysName, OprID and Action, and a permission check runs when the action has
 * accredit="true". The request then goes to BasicOperation, BasicQuery or a bean class whose
 * doPost(Document) is called by reflection, with request and response handler chains run around
 * it. Failures come back as the request packet carrying an error message, and exceptions are not
 * rethrown. A JrafSession is opened early, and the finally block calls rollbackIfExist and close
 * on it.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.Handler;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.db.BasicOperation;
import com.valbetor.jraf.db.BasicQuery;
import com.valbetor.jraf.db.WriteLog;
import com.valbetor.jraf.handler.HandlerFactory;
import com.valbetor.jraf.handler.HandlerProcessUtil;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.LogConfigDocument;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * <p>Decription 框架核心分发器。对各类请求进行分发处理</p>
 */

public class SwitchCenter {
	static private Log log = new Log(SwitchCenter.class.getName());
	
	/**
	 * Fallback error text for the response packet.
	 */
	public static  final String COMMON_ERROR = "未知错误！";
	
 	/**
 	 * Put into the response when no operation element is found for the request's OprID or its old
 	 * attribute.
 	 */
 	public static final String UNKOWN_PID_ERROR = "未知的业务代码！";
	
 	/**
 	 * Appended as a Msg under Response/Error when writeLog fails.
 	 */
 	public static final String LOG_ERROR = "写日志失败！";
 	
	/**
	 * Used when neither the operation's jndi attribute nor any bean attribute is non-blank.
	 */
	public static final String UNKOWN_JNDI_ERROR = "未指定处理该业务的SessionBean或JavaBean！";

	/**
	 * Writes a log record only when the logConfig action element allows it. A non-blank base
	 * attribute defers to ConfigDocument.isLogBasicAction(base); otherwise log must be exactly
	 * "true". With no action element both values stay null, so nothing is written. Failures are
	 * logged and reported inside the packet, not thrown, and reporting them requires
	 * Response/Error to exist.
	 */
	private static void writeLog(org.jdom.Document resultDoc) {
		Element rootElement = resultDoc.getRootElement();
		String sysName = rootElement.getChildTextTrim("SysName");
		String oprid = rootElement.getChildTextTrim("OprID");
		String actions = rootElement.getChildTextTrim("Action");
		Element actionElement = null;
		//获取在logConfig.xml中配置的日志信息。
		actionElement = LogConfigDocument.getActionElement(sysName, oprid, actions);
		String islog = null;
		String base = null;
		if(actionElement!=null){
			if(BimisConf.isDebug()){
				log.logDebug(JDomUtil.toXML(actionElement, "GBK", true));
			}
			islog = actionElement.getAttributeValue("log");
			base = actionElement.getAttributeValue("base");
		}
		
		// Example: base="x" with log="false" still logs if isLogBasicAction("x") is true; islog is
		// only consulted when base is blank.
		if (null != base && base.trim().length() > 0) {
			if(!ConfigDocument.isLogBasicAction(base)){
				return;
			}
		} else {
			if (! "true".equals(islog)) {
				return;
			}
		}
		try{
			// Matches any element below Request/Data whose local name contains jraf_password, at
			// any depth, e.g. login_jraf_password.
			List nodes = XPath.selectNodes(resultDoc, "/DataPacket/Request/Data//*[contains(local-name(),'jraf_password')]");
			Map<String,String> map = new HashMap<String, String>();
			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				Element tempElm = (Element) nodes.get(i);
				map.put(tempElm.getName(), tempElm.getTextTrim());
				// Masking edits the same document that doPost returns, so the values must be put
				// back after WriteLog has stored the masked copy.
				tempElm.setText("******");
			}
			WriteLog writeLog = new WriteLog();	    
			writeLog.writeLog(resultDoc);	    	    
			// Restores each masked element from the map, which is keyed by element name.
			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				Element tempElm = (Element) nodes.get(i);
				tempElm.setText(map.get(tempElm.getName()));
			}
		}catch(Exception e){
			log.logError(e);
			org.jdom.Element msg = new org.jdom.Element("Msg");		
			msg.setText(LOG_ERROR);
			resultDoc.getRootElement().getChild("Response").getChild("Error").addContent(msg);
		}

	}

	/**************************************************************************
	 * 方法名：	doPost
	 * 描  述：	分发器。根据请求分派请求处理对象。
	 * *************************************************************************/
	public static Document doPost(Document xmlDoc) {
		// Debug-only dump of the request with password fields masked. Originals are keyed by the
		// Element objects themselves, so two fields with the same name each get their own value
		// back.
		if(BimisConf.isDebug()){
			System.out.println("=====================REQUEST====================");
			try {
				List nodes = XPath.selectNodes(xmlDoc, "/DataPacket/Request/Data//*[contains(local-name(),'jraf_password')]");
				Map<Element,String> map = new HashMap<Element, String>();
				for (int i = 0; nodes != null && i < nodes.size(); i++) {
					Element tempElm = (Element) nodes.get(i);
					map.put(tempElm, tempElm.getTextTrim());
					tempElm.setText("******");
				}
				log.logDebug(JDomUtil.toXML(xmlDoc, "GBK", true));
				for (int i = 0; nodes != null && i < nodes.size(); i++) {
					Element tempElm = (Element) nodes.get(i);
					tempElm.setText(map.get(tempElm));
				}
			} catch (JDOMException e) {
				log.logError("request 清除密码错误！", e);
			}
		}
		PkgUtil reqPkg = null;
		Document resultDoc = null;
		JrafSession jrafSession = null;
		try {
			// A null request returns null before any session is opened.
			if(xmlDoc==null){
				log.logError("xml请求包为空!");
				return null;
			}
	
			reqPkg = new PkgUtil(xmlDoc);
	
			jrafSession = JrafSessionFactory.getInstance().openSession();
	
			if(jrafSession==null){
				// No session: the request packet itself becomes the response with result -1.
				reqPkg.setText("/DataPacket/Response/Error/MSG", "取不到数据库连接，请稍后再试!");
				reqPkg.setAttr("/DataPacket/Response", "result", "-1");
				return reqPkg.getPkg();
			}

	    	BimisUser bu = null;
	    	//从当前线程中取得认证器，其中保存了用户认证信息。
	    	UserAuthenticator ua = UserAuthenticator.currentAuthenticator();
	    	if(ua!=null){
	    		//取得认证器中保存的当前登录用户
	    		bu = ua.getUser();
	    		Long userid = reqPkg.getUserID();
	    		if(bu!=null){
	    			if(bu.getUserID()!=userid.intValue()){
	    				//debug
	    			}
	    		}
	    	}
					
		    String now = DatetimeUtil.getNow("yyyy-MM-dd HH:mm:ss");
		    // Stamps the request with the current server time as a time attribute.
		    reqPkg.setAttr("/DataPacket/Request", "time", now);
		    
			String oprID = reqPkg.getOprid(); //获取业务代码
			String action =reqPkg.getAction();
			String sysName = reqPkg.getSysName();
			
			// When the request handler chain returns false, this method returns the packet as it
			// stands and dispatches nothing.
			Element actionElement = ConfigDocument.getActionElement(sysName, oprID, action);
			if(!HandlerProcessUtil.processRequestHandler(reqPkg, actionElement)){
				return reqPkg.getPkg();
			}
			/**
			 * accredit="true" 该Action是否需要权限判断。
			 */		
			String base =  actionElement.getAttributeValue("base"); 
			String oldAction =  actionElement.getAttributeValue("old"); 
			String accredit = actionElement.getAttributeValue("accredit");
			String desc = actionElement.getAttributeValue("desc");
			// Only the exact string "true" turns on the check. Not logged in and lacking
			// permission both return result -9 with different messages.
			if ("true".equals(accredit)) {
				log.logInfo("accredit="+accredit+";desc="+desc);
				//如果未登录，提示重新登录错误！
				if (bu == null) {
					reqPkg.setErrorMsg(desc+"为授权操作，请先登录!");
					reqPkg.setResult("-9");
					return reqPkg.getPkg();
				}
				
				if (!bu.chkActionPerm(sysName, oprID, action)) {
					reqPkg.setErrorMsg("您没有["+desc+"]操作的执行权限！");
					reqPkg.setResult("-9");
					return reqPkg.getPkg();
				}
			}
			// Copies the trimmed base onto the request's Action element, so it travels in the
			// packet passed to BasicOperation or BasicQuery. A blank base is not copied.
			if (null != base) {
				base = base.trim();
				if (base.length() > 0) {
					xmlDoc.getRootElement().getChild("Action").setAttribute("base", base);
				}
			}
			
			// Basic transaction path: writeLog runs first, then the debug dump, then the response
			// handlers. The handlers' boolean result is ignored, and resultDoc is returned either
			// way.
			if(ConfigDocument.isBasicTrans(base)){
				BasicOperation basicOperation = new BasicOperation();
				resultDoc = basicOperation.doPost(xmlDoc);
				writeLog(resultDoc);
				if(BimisConf.isDebug()){
					System.out.println("=====================RESPONSE====================");
					try {
						List nodes = XPath.selectNodes(resultDoc, "/DataPacket/Request/Data//*[contains(local-name(),'jraf_password')]");
						Map<String,String> map = new HashMap<String, String>();
						for (int i = 0; nodes != null && i < nodes.size(); i++) {
							Element tempElm = (Element) nodes.get(i);
							map.put(tempElm.getName(), tempElm.getTextTrim());
							tempElm.setText("******");
						}
						log.logDebug(JDomUtil.toXML(resultDoc, "GBK", true));
						for (int i = 0; nodes != null && i < nodes.size(); i++) {
							Element tempElm = (Element) nodes.get(i);
							tempElm.setText(map.get(tempElm.getName()));
						}
					} catch (JDOMException e) {
						log.logError("request 清除密码错误！",e);
					}
				}
				HandlerProcessUtil.processResponseHandler(new PkgUtil(resultDoc), actionElement);
				return resultDoc;
			}else if(ConfigDocument.isBasicQuery(base)){
				BasicQuery basicQuery = new BasicQuery();
				resultDoc = basicQuery.doPost(xmlDoc);
				if(BimisConf.isDebug()){
					System.out.println("=====================RESPONSE====================");
					try {
						List nodes = XPath.selectNodes(resultDoc, "/DataPacket/Request/Data//*[contains(local-name(),'jraf_password')]");
						Map<String,String> map = new HashMap<String, String>();
						for (int i = 0; nodes != null && i < nodes.size(); i++) {
							Element tempElm = (Element) nodes.get(i);
							map.put(tempElm.getName(), tempElm.getTextTrim());
							tempElm.setText("******");
						}
						log.logDebug(JDomUtil.toXML(resultDoc, "GBK", true));
						for (int i = 0; nodes != null && i < nodes.size(); i++) {
							Element tempElm = (Element) nodes.get(i);
							tempElm.setText(map.get(tempElm.getName()));
						}
					} catch (JDOMException e) {
						log.logError("request 清除密码错误！",e);
					}
				}
				HandlerProcessUtil.processResponseHandler(new PkgUtil(resultDoc), actionElement);
				return resultDoc;
			}
			
			// An old attribute of the form "opr.action" borrows another operation's element, e.g.
			// old="A01.save" looks up OprID "A01". With no dot, or a dot at index 0, oprElement
			// stays null and UNKOWN_PID_ERROR is returned.
			String fromOprID = new String();
			Element oprElement = null;
			if(null!=oldAction){
				int idx = oldAction.indexOf(".");
				if(idx>0){
					fromOprID = oldAction.substring(0, oldAction.indexOf("."));
					oprElement = ConfigDocument.getOprElement(sysName,fromOprID);
				}
			}else{
				oprElement = ConfigDocument.getOprElement(sysName, oprID);
			}
			
			if(null==oprElement){
				reqPkg.setErrorMsg(SwitchCenter.UNKOWN_PID_ERROR);
				return reqPkg.getPkg();				
			}
					
			// jndi and bean come from the operation element, and a non-empty bean on the action
			// element overrides the operation's bean.
			String jndi = oprElement.getAttributeValue("jndi");
					
			String bean = oprElement.getAttributeValue("bean");
					
			String actBean = actionElement.getAttributeValue("bean");
			if(!StringUtil.isNullOrEmpty(actBean)){
				bean = actBean;
			}
			
			if((null==jndi || jndi.trim().length()==0)
			 &&(null==bean || bean.trim().length()==0) ){
				reqPkg.setErrorMsg(SwitchCenter.UNKOWN_JNDI_ERROR);
				return reqPkg.getPkg();				
			}
	
			InitialContext ctx = new InitialContext();
			Object obj = null;
			if(null!=jndi && jndi.trim().length()!=0){
				ctx.close();
			}else{
				try{
					// Needs a public no-arg constructor and a public doPost taking exactly a
					// Document. It receives the original xmlDoc, which may now carry the copied
					// base attribute.
					obj = Class.forName(bean).newInstance();
					Method xDoPost = obj.getClass().getMethod("doPost", new Class[]{Document.class});
					resultDoc = (Document)xDoPost.invoke(obj, new Object[]{xmlDoc});
				}
				catch (NoClassDefFoundError ncf) {
					log.logError("找不到Action类:" + bean);
					reqPkg.setErrorMsg("此操作处理不存在!");
					return reqPkg.getPkg();
				} catch (InstantiationException e) {
					log.logError("不能实例化bean类:"+e);
					reqPkg.setErrorMsg("操作处理系统出错！");
					return reqPkg.getPkg();
				} catch (IllegalAccessException e) {
					log.logError("不能访问bean.doPost方法:"+e);
					reqPkg.setErrorMsg("操作处理系统出错!");
					return reqPkg.getPkg();
				} catch (ClassNotFoundException e) {
					log.logError("找不到Action类:" + bean);
					reqPkg.setErrorMsg("此操作处理不存在!");
					return reqPkg.getPkg();
				} catch (SecurityException e) {
					log.logError("权限不足:"+bean);
					reqPkg.setErrorMsg("操作处理系统出错!");
					return reqPkg.getPkg();
				} catch (NoSuchMethodException e) {
					log.logError("不能访问"+bean+".doPost方法:"+e);
					reqPkg.setErrorMsg("此操作处理不存在!");
					return reqPkg.getPkg();
				} catch (IllegalArgumentException e) {
					log.logError("不能访问"+bean+".doPost方法,参数错误:"+e);
					reqPkg.setErrorMsg("此操作处理不存在!");
					return reqPkg.getPkg();
				} catch (InvocationTargetException e) {
					log.logError("执行"+bean+".doPost出错:"+e);
					log.logError(e);
					reqPkg.setErrorMsg("操作处理出错，请联系系统管理员!");
					return reqPkg.getPkg();
				}				
			}
			// On the bean path, response handlers run before writeLog, the reverse of the basic
			// transaction path.
			HandlerProcessUtil.processResponseHandler(new PkgUtil(resultDoc), actionElement);
			writeLog(resultDoc);
			if(BimisConf.isDebug()){
				System.out.println("=====================RESPONSE====================");
				try {
					List nodes = XPath.selectNodes(resultDoc, "/DataPacket/Request/Data//*[contains(local-name(),'jraf_password')]");
					Map<String,String> map = new HashMap<String, String>();
					for (int i = 0; nodes != null && i < nodes.size(); i++) {
						Element tempElm = (Element) nodes.get(i);
						map.put(tempElm.getName(), tempElm.getTextTrim());
						tempElm.setText("******");
					}
					log.logDebug(JDomUtil.toXML(resultDoc, "GBK", true));
					for (int i = 0; nodes != null && i < nodes.size(); i++) {
						Element tempElm = (Element) nodes.get(i);
						tempElm.setText(map.get(tempElm.getName()));
					}
				} catch (JDOMException e) {
					log.logError("request 清除密码错误！",e);
				}
			}
	
			return resultDoc;
			
		} catch(Exception e){
			log.logError(e);
			if (reqPkg != null) {
				try {
					reqPkg.setErrorMsg("系统严重错误!"+e);
					return reqPkg.getPkg();
				} catch (JDOMException e1) {
					e1.printStackTrace();   
				}
			}
			return null;
		}finally{
			// Errors from rollback or close are only logged, so they cannot replace the value
			// already being returned.
			try {
				if(jrafSession!=null){
					jrafSession.rollbackIfExist();
					jrafSession.close();
				}
			} catch (Exception eh) {
				log.logError(eh);
			}
		}

	}
	
	private static boolean processRequestHandler(PkgUtil reqPkg,Element actionElement){
		if(actionElement==null)
			return true;
		//根据配置文件，在调用doPost前执行的handler
		Element requestFlow = actionElement.getChild("requestFlow");
		if(requestFlow==null)
			return true;	
		List handlers = requestFlow.getChildren("handler");
		if(handlers==null||handlers.size()<1)
			return true;		
		HandlerFactory hf = HandlerFactory.getInstance();
		
		for(Iterator iter=handlers.iterator();iter.hasNext();){
			Element hc = (Element)iter.next();
			Handler handler = hf.getHandler(hc);
			Map params = new HashMap();
			List paramels = hc.getChildren("parameter");
			Iterator iterator = paramels.iterator();
			while(iterator.hasNext()){
				Element paramel = (Element)iterator.next();
				String paramName = paramel.getAttributeValue("name");
				String paramVal = paramel.getAttributeValue("value");
				if(paramVal==null){
					paramVal = paramel.getText();
				}
				params.put(paramName, paramVal);
			}
			try {
				handler.invoke(reqPkg,params);
			} catch (BimisException e) {
				log.logError(e);
				return false;
			}			
		}
		return true;
	}

	/**
	 * Same chain logic for responseFlow. Unlike the request variant, it does not accept a null
	 * actionElement.
	 */
	private static boolean processResponseHandler(PkgUtil reqPkg,Element actionElement){
		Element responseFlow = actionElement.getChild("responseFlow");
		if(responseFlow==null)
			return true;	
		List handlers = responseFlow.getChildren("handler");
		if(handlers==null||handlers.size()<1)
			return true;		
		HandlerFactory hf = HandlerFactory.getInstance();
		
		for(Iterator iter=handlers.iterator();iter.hasNext();){
			Element hc = (Element)iter.next();
			Handler handler = hf.getHandler(hc);
			Map params = new HashMap();
			List paramels = hc.getChildren("parameter");
			Iterator iterator = paramels.iterator();
			while(iterator.hasNext()){
				Element paramel = (Element)iterator.next();
				String paramName = paramel.getAttributeValue("name");
				String paramVal = paramel.getAttributeValue("value");
				if(paramVal==null){
					paramVal = paramel.getText();
				}
				params.put(paramName, paramVal);
			}
			try {
				handler.invoke(reqPkg,params);
			} catch (BimisException e) {
				log.logError(e);
				return false;
			}			
		}
		return true;
	}
}
