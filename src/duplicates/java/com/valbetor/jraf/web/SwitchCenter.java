/*
 * Looks up the action configured for a packet's SysName, OprID and Action, dispatches the packet,
 * and returns the response packet. doPost stamps the request time, runs the request handler chain,
 * and enforces the "accredit" permission. It then routes to BasicOperation, to BasicQuery, or to a
 * bean class named in the operation config that is called reflectively through doPost(Document).
 * The response handler chain and writeLog then post-process the result. A database session is
 * opened for each call and, once opened, is rolled back and closed in finally. Most failures are
 * reported by writing an error message into the request packet and returning that packet.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.Handler;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.db.BasicOperation;
import com.valbetor.jraf.db.BasicQuery;
import com.valbetor.jraf.db.WriteLog;
import com.valbetor.jraf.handler.HandlerFactory;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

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

/**
 * <p>
 * Title: Bimis
 * </p>
 * <p>
 * Description:根据动作配置文件进行业务分发
 * </p>
 */

public class SwitchCenter {
	private static Log log = new Log(SwitchCenter.class.getName());

	public static final String COMMON_ERROR = "未知错误！";

	public static final String UNKOWN_PID_ERROR = "未知的业务代码！";

	public static final String LOG_ERROR = "写日志失败！";

	/**
	 * Returned when the operation element names neither a jndi nor a bean attribute.
	 */
	public static final String UNKOWN_JNDI_ERROR = "未指定处理该业务的SessionBean或JavaBean！";

	/**
	 * Identity values are read from the result packet, not the request. An action with a non-blank
	 * base is logged only if isLogBasicAction approves that base; any other action only when
	 * log="true". A WriteLog failure does not abort the call: LOG_ERROR is appended as a Msg under
	 * Response/Error and the response is still returned.
	 */
	private static void writeLog(Document resultDoc) {
		Element rootElement = resultDoc.getRootElement();
		String sysName = rootElement.getChildTextTrim("SysName");
		String oprid = rootElement.getChildTextTrim("OprID");
		String actions = rootElement.getChildTextTrim("Action");
		Element actionElement = null;
		actionElement = ConfigDocument.getActionElement(sysName, oprid,
				actions);
		if (BimisConf.isDebug()) {
			System.out.println(JDomUtil.toXML(actionElement, "GBK", true));
		}
		String islog = actionElement.getAttributeValue("log");
		String base = actionElement.getAttributeValue("base");
		if (null != base && base.trim().length() > 0) {
			if (!ConfigDocument.isLogBasicAction(base)) {
				return;
			}
		} else {
			if (!"true".equals(islog)) {
				return;
			}
		}
		try {
			WriteLog writeLog = new WriteLog();
			writeLog.writeLog(resultDoc);
		} catch (Exception e) {
			log.logError(e);
			Element msg = new Element("Msg");
			msg.setText(LOG_ERROR);
			resultDoc.getRootElement().getChild("Response").getChild("Error")
					.addContent(msg);
		}
	}

	/**
	 * Returns null only for a null input, or when an exception occurs before the request packet
	 * wrapper exists.
	 */
	public static Document doPost(Document xmlDoc) {

		if (BimisConf.isDebug()) {
			System.out
					.println("=====================REQUEST====================");
			System.out.println(JDomUtil.toXML(xmlDoc, "GBK", true));
		}

		PkgUtil reqPkg = null;
		Document resultDoc = null;
		JrafSession jrafSession = null;

		try {
			if (xmlDoc == null) {
				log.logError("xml请求包为空!");
				return null;
			} else {
				reqPkg = new PkgUtil(xmlDoc);

				jrafSession = JrafSessionFactory.getInstance().openSession();

				// 检查数据库连接是否有效
				if (jrafSession == null) {
					// Without a session the packet is returned at once with result "-1", before
					// any handler or permission check runs.
					reqPkg.setText("/DataPacket/Response/Error/MSG",
							"取不到数据库连接，请稍后再试!");
					reqPkg.setAttr("/DataPacket/Response", "result", "-1");
					return reqPkg.getPkg();
				}

				// 获取当前用户及上送的用户标识
				BimisUser user = null;
				UserAuthenticator authenticator = UserAuthenticator
						.currentAuthenticator();
				// With no current authenticator, user stays null, which the accredit check below
				// treats as not logged in.
				if (authenticator != null) {
					user = authenticator.getUser();
					Long userid = reqPkg.getUserID();
					if (user != null && user.getUserID() != userid.intValue()) {
						// 用户标识不一致时不做处理
					}
				}

				// 创建时间
				String now = DatetimeUtil.getNow("yyyy-MM-dd HH:mm:ss");
				// The request is time-stamped before the handlers run, so they and the business
				// classes see the same "yyyy-MM-dd HH:mm:ss" value.
				reqPkg.setAttr("/DataPacket/Request", "time", now);

				String oprID = reqPkg.getOprid();
				String action = reqPkg.getAction();
				String sysName = reqPkg.getSysName();

				Element actionElement = ConfigDocument.getActionElement(
						sysName, oprID, action);
				// If a request handler throws BimisException, the request packet is returned with
				// whatever that chain had already changed in it.
				if (!processRequestHandler(reqPkg, actionElement)) {
					return reqPkg.getPkg();
				}

				String base = actionElement.getAttributeValue("base");
				String oldAction = actionElement.getAttributeValue("old");
				String accredit = actionElement.getAttributeValue("accredit");
				String desc = actionElement.getAttributeValue("desc");

				// 判断是否授权操作
				if ("true".equals(accredit)) {
					// Both failures set result "-9": no logged-in user, or a user lacking
					// permission for this sysName/oprID/action.
					log.logInfo("accredit=" + accredit + ";desc=" + desc);
					if (user == null) {
						reqPkg.setErrorMsg(desc + "为授权操作，请先登录!");
						reqPkg.setResult("-9");
						return reqPkg.getPkg();
					} else if (!user.chkActionPerm(sysName, oprID, action)) {
						reqPkg.setErrorMsg("您没有[" + desc + "]操作的执行权限！");
						reqPkg.setResult("-9");
						return reqPkg.getPkg();
					}
				}

				if (null != base) {
					base = base.trim();
					if (base.length() > 0) {
						// The trimmed base is written onto the request's Action element before the
						// packet is passed on.
						xmlDoc.getRootElement().getChild("Action").setAttribute(
								"base", base);
					}
				}

				// BasicOperation
				if (ConfigDocument.isBasicTrans(base)) {
					// Base selects the route: basic transaction first, then basic query, and only
					// otherwise a configured business class.
					BasicOperation basicOperation = new BasicOperation();
					resultDoc = basicOperation.doPost(xmlDoc);
					writeLog(resultDoc);
					if (BimisConf.isDebug()) {
						System.out
								.println("=====================RESPONSE====================");
						System.out.println(JDomUtil
								.toXML(resultDoc, "GBK", true));
					}

					// Basic transactions are passed through writeLog; basic queries are not.
					PkgUtil rsppkg = new PkgUtil(resultDoc);
					processResponseHandler(rsppkg, actionElement);

					return resultDoc;
				}

				// BasicQuery
				if (ConfigDocument.isBasicQuery(base)) {
					BasicQuery basicQuery = new BasicQuery();
					resultDoc = basicQuery.doPost(xmlDoc);
					if (BimisConf.isDebug()) {
						System.out
								.println("=====================RESPONSE====================");
						System.out.println(JDomUtil
								.toXML(resultDoc, "GBK", true));
					}
					PkgUtil rsppkg = new PkgUtil(resultDoc);
					processResponseHandler(rsppkg, actionElement);

					return resultDoc;
				}

				// With an "old" attribute such as "user.add", the operation element is looked up
				// under "user". An old value without a dot, or starting with one, leaves
				// oprElement null and yields UNKOWN_PID_ERROR.
				String fromOprID = new String();
				Element oprElement = null;
				if (null != oldAction) {
					int idx = oldAction.indexOf(".");
					if (idx > 0) {
						fromOprID = oldAction
								.substring(0, oldAction.indexOf("."));
						oprElement = ConfigDocument.getOprElement(sysName,
								fromOprID);
					}
				} else {
					oprElement = ConfigDocument.getOprElement(sysName, oprID);
				}

				String jndi, bean;
				if (null == oprElement) {
					reqPkg.setErrorMsg(UNKOWN_PID_ERROR);
					return reqPkg.getPkg();
				}

				// When both attributes are non-blank, jndi takes precedence over bean.
				jndi = oprElement.getAttributeValue("jndi");
				bean = oprElement.getAttributeValue("bean");

				if ((null != jndi && jndi.trim().length() != 0)
						|| (null != bean && bean.trim().length() != 0)) {

					InitialContext ctx = new InitialContext();

					if (null != jndi && jndi.trim().length() != 0) {
						// EJB
						ctx.close();
					} else {
						// JavaBean
						Object obj = null;
						try {
							// The bean needs a public no-arg constructor and a public
							// doPost(Document) method. Each reflective failure is logged and
							// turned into a short user-facing message on the request packet.
							obj = Class.forName(bean).newInstance();
							Method doPostMethod = obj.getClass().getMethod(
									"doPost", new Class[] { Document.class });
							resultDoc = (Document) doPostMethod.invoke(obj,
									new Object[] { xmlDoc });

						} catch (NoClassDefFoundError classDefError) {
							log.logError("找不到Action类:" + bean);
							reqPkg.setErrorMsg("此操作处理不存在!");
							return reqPkg.getPkg();
						} catch (InstantiationException e) {
							log.logError("不能实例化bean类:" + e);
							reqPkg.setErrorMsg("操作处理系统出错！");
							return reqPkg.getPkg();
						} catch (IllegalAccessException e) {
							log.logError("不能访问bean.doPost方法:" + e);
							reqPkg.setErrorMsg("操作处理系统出错!");
							return reqPkg.getPkg();
						} catch (ClassNotFoundException e) {
							log.logError("找不到Action类:" + bean);
							reqPkg.setErrorMsg("此操作处理不存在!");
							return reqPkg.getPkg();
						} catch (SecurityException e) {
							log.logError("权限不足:" + bean);
							reqPkg.setErrorMsg("操作处理系统出错!");
							return reqPkg.getPkg();
						} catch (NoSuchMethodException e) {
							log.logError("不能访问" + bean + ".doPost方法:" + e);
							reqPkg.setErrorMsg("此操作处理不存在!");
							return reqPkg.getPkg();
						} catch (IllegalArgumentException e) {
							log.logError("不能访问" + bean + ".doPost方法,参数错误:" + e);
							reqPkg.setErrorMsg("此操作处理不存在!");
							return reqPkg.getPkg();
						} catch (InvocationTargetException e) {
							log.logError("执行" + bean + ".doPost出错:" + e);
							log.logError(e);
							reqPkg.setErrorMsg("操作处理出错，请联系系统管理员!");
							return reqPkg.getPkg();
						}
					}
					// Response handlers run before writeLog, and their boolean result is not
					// checked here.
					processResponseHandler(new PkgUtil(resultDoc), actionElement);

					writeLog(resultDoc);
					if (BimisConf.isDebug()) {
						System.out
								.println("=====================RESPONSE====================");
						System.out.println(JDomUtil
								.toXML(resultDoc, "GBK", true));
					}
				} else {
					reqPkg.setErrorMsg(UNKOWN_JNDI_ERROR);
					return reqPkg.getPkg();
				}
				return resultDoc;
			}
		} catch (Exception e) {
			// Any other exception is appended to the request packet as a severe-error message. If
			// setting that message fails, null is returned.
			log.logError(e);
			if (reqPkg != null) {
				try {
					reqPkg.setErrorMsg("系统严重错误!" + e);
					return reqPkg.getPkg();
				} catch (JDOMException jdomEx) {
					jdomEx.printStackTrace();
				}
			}

			return null;
		} finally {
			// This runs on every early return above as well, so a session opened by this call is
			// never left open.
			try {
				if (jrafSession != null) {
					jrafSession.rollbackIfExist();
					jrafSession.close();
				}
			} catch (Exception closeEx) {
				log.logError(closeEx);
			}

		}

	} // end operation

	/**
	 * A null action, or a missing or empty requestFlow, passes with true. Handlers run in document
	 * order, each built by the factory from its own config. Its parameters come from "parameter"
	 * children, using the value attribute or else the element text; a repeated name keeps the last
	 * value. The first BimisException stops the chain and returns false. Other exceptions
	 * propagate to doPost's catch.
	 */
	private static boolean processRequestHandler(PkgUtil reqPkg,
			Element actionElement) {
		if (actionElement == null) {
			return true;
		}
		Element requestFlow = actionElement.getChild("requestFlow");
		if (requestFlow == null) {
			return true;
		}
		List handlers = requestFlow.getChildren("handler");
		if (handlers == null || handlers.size() < 1) {
			return true;
		}
		HandlerFactory handlerFactory = HandlerFactory.getInstance();
		for (Iterator i = handlers.iterator(); i.hasNext();) {
			Element handlerConf = (Element) i.next();
			Handler handler = handlerFactory.getHandler(handlerConf);
			Map params = new HashMap();
			for (Iterator j = handlerConf.getChildren("parameter").iterator(); j
					.hasNext();) {
				Element paramElement = (Element) j.next();
				String paramName = paramElement.getAttributeValue("name");
				String paramVal = paramElement.getAttributeValue("value");
				if (paramVal == null) {
					paramVal = paramElement.getText();
				}
				params.put(paramName, paramVal);
			}
			try {
				handler.invoke(reqPkg, params);
			} catch (BimisException e) {
				log.logError(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * This follows the same sequence as processRequestHandler over the responseFlow element, but
	 * actionElement must be non-null, since it is not checked here.
	 */
	private static boolean processResponseHandler(PkgUtil reqPkg,
			Element actionElement) {
		Element responseFlow = actionElement.getChild("responseFlow");
		if (responseFlow == null) {
			return true;
		}
		List handlers = responseFlow.getChildren("handler");
		if (handlers == null || handlers.size() < 1) {
			return true;
		}
		HandlerFactory handlerFactory = HandlerFactory.getInstance();
		for (Iterator i = handlers.iterator(); i.hasNext();) {
			Element handlerConf = (Element) i.next();
			Handler handler = handlerFactory.getHandler(handlerConf);
			Map params = new HashMap();
			for (Iterator j = handlerConf.getChildren("parameter").iterator(); j
					.hasNext();) {
				Element paramElement = (Element) j.next();
				String paramName = paramElement.getAttributeValue("name");
				String paramVal = paramElement.getAttributeValue("value");
				if (paramVal == null) {
					paramVal = paramElement.getText();
				}
				params.put(paramName, paramVal);
			}
			try {
				handler.invoke(reqPkg, params);
			} catch (BimisException e) {
				log.logError(e);
				return false;
			}
		}
		return true;
	}

}
