/*
 * Runs the handler chain around an action: request handlers before it and response handlers after
 * it. Each pass gathers local handlers from the action's XML element (the requestFlow or
 * responseFlow child with its parameter elements). It also gathers global handlers from the
 * HandlerFactory whose scope and wildcard expression fit the request's system, operation ID and
 * action. Local handlers run first, then the globals, each invoked with the request package and
 * its parameter map. A false return means the chain stopped on an error or, for requests, on the
 * -0100 result code.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.Handler;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

public class HandlerProcessUtil {

	private static Log log = new Log(HandlerProcessUtil.class);
	private static final String BEFORE_HANDLE = "before";
	private static final String AFTER_HANDLE = "after";
	/**
	 * Scope value that puts a global handler in both the before and the after lists, as checked in
	 * getGlobalHandlersForCurrentProcess.
	 */
	private static final String AROUND_HANDLE = "around";

	
	/**
	 * Runs the before-chain for one request; returns true when there is nothing to run or every
	 * handler finished, and false when a handler threw or set the stop code.
	 */
	public static boolean processRequestHandler(PkgUtil reqPkg, Element actionElement){
		HandlerFactory hf = HandlerFactory.getInstance();
		Map handlerMap = hf.getHandlers();

		//读取全局前置Handler
		@SuppressWarnings("unchecked")
		List<Handler> globalHandlers = getGlobalHandlersForCurrentProcess(reqPkg, handlerMap, BEFORE_HANDLE);
		//读取本地前置Handler
		List<Handler> localHandlers = getLocalHandlers(hf, actionElement, "requestFlow");
		// Quick exit when neither the action nor the global configuration supplies a handler, so
		// no handler options are read.
		if (null == localHandlers || localHandlers.isEmpty()) {
			if (null == globalHandlers || globalHandlers.isEmpty()) {
				return true;
			}
		}
		// Globals are appended after the local list, so an action's own handlers always run first;
		// getLocalHandlers never returns null, so this branch is always taken.
		if (null != localHandlers) {
			localHandlers.addAll(globalHandlers);
		}
		for (Handler handler : localHandlers) {
			Map handlerParam;
			try {
				// For local handlers this is the map built in getLocalHandlers; for globals it is
				// whatever the factory stored under the same option name.
				handlerParam = (Map)handler.getOption("parameter");
				handler.invoke(reqPkg, handlerParam);
				/***
				 * 返回码为-0100时直接返回，不再调用其他的Handler
				 */
				if ("-0100".equals(reqPkg.getResult())) {
					// The result is reset to "0" before stopping, so the request package leaves
					// the chain with that code rather than -0100.
					reqPkg.setResult("0");
					return false;
				}
			} catch (BimisException e) {
				// Any handler failure ends the chain at once and reaches the caller only as false;
				// the exception itself is just logged.
				log.logError(e);
				return false;
			} catch (JDOMException e) {
				log.logError(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Works like processRequestHandler but for the after-chain: it uses responseFlow and
	 * after-scoped globals, ignores the result code, and stops only on BimisException.
	 */
	public static boolean processResponseHandler(PkgUtil reqPkg, Element actionElement){
		HandlerFactory hf = HandlerFactory.getInstance();
		Map handlerMap = hf.getHandlers();

		//读取全局后置Handler
		@SuppressWarnings("unchecked")
		List<Handler> globalHandlers = getGlobalHandlersForCurrentProcess(reqPkg, handlerMap, AFTER_HANDLE);
		//读取本地后置Handler
		List<Handler> localHandlers = getLocalHandlers(hf, actionElement, "responseFlow");
		if (null == localHandlers || localHandlers.isEmpty()) {
			if (null == globalHandlers || globalHandlers.isEmpty()) {
				return true;
			}
		}
		if (null != localHandlers) {
			localHandlers.addAll(globalHandlers);
		}
		for (Handler handler : localHandlers) {
			Map handlerParam;
			try {
				handlerParam = (Map)handler.getOption("parameter");
				handler.invoke(reqPkg, handlerParam);
			} catch (BimisException e) {
				log.logError(e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds handler instances for one flow of an action, attaching each handler's parameters as a
	 * name-to-value map; a missing action element or flow element gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static List<Handler> getLocalHandlers(HandlerFactory hf, Element actionElement, String flowType){
		List<Handler> localHandlers = new ArrayList<Handler>();
		if (null == actionElement) {
			return localHandlers;
		}
		Element flowElement = actionElement.getChild(flowType);
		if (null == flowElement) {
			return localHandlers;
		}
		List handlers = flowElement.getChildren("handler");
		for (Iterator iter = handlers.iterator(); iter.hasNext();) {
			Element hc = (Element) iter.next();
			// The factory resolves the handler from its element; the parameter map built below is
			// then set on whatever object it returns.
			Handler handler = hf.getHandler(hc);
			
			Map params = new HashMap();
			for (Iterator iterator = hc.getChildren("parameter").iterator(); iterator.hasNext();) {
				Element paramel = (Element) iterator.next();
				String paramName = paramel.getAttributeValue("name");
				String paramVal = paramel.getAttributeValue("value");
				// A value attribute wins over the element text; a repeated parameter name keeps
				// the last value seen, since HashMap.put overwrites.
				if (null == paramVal) {
					paramVal = paramel.getText();
				}
				params.put(paramName, paramVal);
			}
			handler.setOption("parameter", params);
			localHandlers.add(handler);
		}
		return localHandlers;
	}
	
	/**
	 * Picks the factory's global handlers for this request: a handler is kept when its scope is
	 * the requested phase or around and its expression matches the dotted operation name.
	 */
	private static List<Handler> getGlobalHandlersForCurrentProcess(PkgUtil reqPkg, Map handlerMap, String handleScope){
		List<Handler> globalHandlers = new ArrayList<Handler>();
		try {
			if (null == handlerMap || handlerMap.isEmpty())
				return globalHandlers;
			
			String sysName = reqPkg.getSysName();
			String oprID = reqPkg.getOprid();
			String action = reqPkg.getAction();
			// For example system SYS, operation ID 01 and action query give SYS.01.query, which
			// the expression SYS.* matches.
			String operation = sysName + "." + oprID + "." + action;
			
			Iterator iterator = handlerMap.values().iterator();
			while (iterator.hasNext()) {
				Handler handler = (Handler) iterator.next();
				String scope = (String) handler.getOption("scope");
				// Handlers with no scope are never picked as globals.
				if (StringUtil.isObjNullOrEmpty(scope)) {
					continue;
				}
				if (!handleScope.equals(scope) && !AROUND_HANDLE.equals(scope)) {
					continue;
				}
				String expression = (String) handler.getOption("expression");
				if (matchExpression(expression, operation))
					globalHandlers.add(handler);
			}
		}catch (JDOMException e) {
			// A JDOM error is logged and the handlers matched so far are still returned.
			log.logError(e);
		}
		return globalHandlers;
	}
	
	/**
	 * Alternatives separated by || are tried in order until one matches, with surrounding
	 * parentheses stripped first; a null or empty expression or operation never matches.
	 */
	private static boolean matchExpression(String expression, String operation) {
		boolean flag = false;
		if (StringUtil.isObjNullOrEmpty(expression) || StringUtil.isObjNullOrEmpty(operation)) {
			return flag;
		}
        //多配置项,支持SYS.OPRID.ACTION || SYS.OPRID.ACTION || SYS.OPRID.ACTION
		if (expression.contains("||")) {
			String[] expressions = expression.split("\\|\\|");
			for (int i = 0; i < expressions.length; i++) {
				String realExpression = expressions[i].trim();
				// For "(A.*) || B.01.x" the parts are "(A.*)", reduced to "A.*", and "B.01.x".
				if ((realExpression.indexOf("(") >= 0) && (realExpression.lastIndexOf(")") >= 0)) {
					realExpression = realExpression.substring(realExpression.indexOf("(") + 1, realExpression.lastIndexOf(")")).trim();
				}
				if (match(realExpression, operation)){
					flag = true;
					return flag;
				}
			}
			return flag;
		}
        // A single expression is reduced to the text between its first ( and last ) whenever
        // either bracket appears after position zero.
        if ((expression.indexOf("(") > 0) || (expression.indexOf(")") > 0)) {
			expression = expression.substring(expression.indexOf("(") + 1, expression.lastIndexOf(")")).trim();
		}
		flag = match(expression, operation);
		return flag;
	}
	
	/**
	 * Wildcard match where '*' stands for any sequence of characters.
	 */
	public static boolean match(String pattern, String str)
    {
        if((pattern == null) || (str == null))
        {
            return false;
        }
        // backI and backJ record where to resume after the last character matched following a
        // star; 0 means no such point, since backI is only ever set to i + 1.
        boolean result = false;
        boolean beforeStar = false;
        int backI = 0;
        int backJ = 0;
        // i walks str, j walks pattern
        int i = 0;
        int j = 0;
        while(i < str.length())
        {
            if(pattern.length() <= j)
            {
                // The pattern ran out while text remains: if a star match was recorded, go back so
                // the star absorbs one more character.
                if(backI != 0)
                {
                    // retry from the position after the last star match
                    beforeStar = true;
                    i = backI;
                    j = backJ;
                    backI = 0;
                    backJ = 0;
                    continue;
                }
                break;
            }
            char c = pattern.charAt(j);
            if(c == '*')
            {
                // A star at the end of the pattern accepts the rest of the text at once.
                if(j == pattern.length() - 1)
                {
                    result = true;
                    break;
                }
                beforeStar = true;
                j++;
                continue;
            }
            if(beforeStar)
            {
                // After a star, text characters are skipped until one equals the next pattern
                // character, and that point is saved for backtracking.
                if(str.charAt(i) == c)
                {
                    beforeStar = false;
                    backI = i + 1;
                    backJ = j;
                    j++;
                }
            } else
            {
                if(c != str.charAt(i))
                {
                    result = false;
                    // On a mismatch outside a star, resume from the saved point so the star
                    // swallows one more character; with no saved point the match fails.
                    if(backI != 0)
                    {
                        beforeStar = true;
                        i = backI;
                        j = backJ;
                        backI = 0;
                        backJ = 0;
                        continue;
                    }
                    break;
                }
                j++;
            }
            i++;
        }
        // Success needs both strings fully consumed, so abc* against abc gives false. Trace a*c on
        // abc: a matches, the star is skipped, b is skipped, c matches, and i and j both end at 3,
        // giving true.
        if(i == str.length() && j == pattern.length())
        {
            result = true;
        }
        return result;
    }
	public static void main(String[] args) {
		System.nanoTime();
	}
	
}
