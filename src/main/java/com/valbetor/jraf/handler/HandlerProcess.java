/*
 * Runs the before and after handler lists for a request, keyed by the package's system name,
 * operation id and action, and reports whether processing may continue.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.util.List;

import org.jdom.Element;

public class HandlerProcess {

	private static Log log = new Log(HandlerProcess.class);

	/**
	 * 获取前置拦截器配置信息
	 * 
	 * @param reqPkg
	 *            PkgUtil 请求包
	 * @param actionElement
	 *            Element
	 * @return boolean
	 */
	public static boolean processRequestHandler(PkgUtil reqPkg,
			Element actionElement) {
		// A null action element skips all handlers and allows the request.
		if (actionElement == null)
			return true;

		try {
			String operation = reqPkg.getOprid();
			String action = reqPkg.getAction();
			String sysName = reqPkg.getSysName();

			String handlerKey = HandlerConfiguration.getHandlerKey(sysName,
					operation, action);

			List<ActionHandlerConfiguration> handlers = HandlerConfiguration
					.getBeforeActionHandler(handlerKey);

			return invokeHandler(reqPkg, handlers);

		} catch (Exception e1) {
			log.logError(e1);
			// Any failure while looking up or running before-handlers blocks the request.
			return false;
		}
	}

	/**
	 * 获取后置拦截器配置信息
	 * 
	 * @param reqPkg
	 *            PkgUtil
	 * @param actionElement
	 *            Element
	 * @return boolean
	 */
	public static boolean processResponseHandler(PkgUtil reqPkg,
			Element actionElement) {
		if (actionElement == null)
			return true;
		try {
			String operation = reqPkg.getOprid();
			String action = reqPkg.getAction();
			String sysName = reqPkg.getSysName();

			String handlerKey = HandlerConfiguration.getHandlerKey(sysName,
					operation, action);

			List<ActionHandlerConfiguration> handlers = HandlerConfiguration
					.getAfterActionHandler(handlerKey);
			boolean result = invokeHandler(reqPkg, handlers);

			return result;

		} catch (Exception e1) {
			log.logError(e1);
		}
		// Reached only on an exception, which the after path treats as success, unlike the request
		// path.
		return true;
	}

	/**
	 * 处理器调用
	 * 
	 * @param reqPkg
	 *            PkgUtil
	 * @param handlers
	 *            List<ActionHandlerConfiguration>
	 * @return boolean
	 */
	private static boolean invokeHandler(PkgUtil reqPkg,
			List<ActionHandlerConfiguration> handlers) {

		// Handlers run in list order, and the first exception stops the rest. The cast requires
		// every configured handler to extend CommonHandler, and a null handler also throws here.
		if (handlers != null && handlers.size() >= 1) {
			for (ActionHandlerConfiguration ahc : handlers) {
				try {
					CommonHandler handler = (CommonHandler) ahc.getHandler();
					handler.invoke(reqPkg, ahc);
				} catch (Exception e) {
					log.logError(e);
					return false;
				}
			}
		}
		return true;
	}

}
