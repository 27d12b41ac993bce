/*
 * Keeps one snapshot of a request's parameters per request, stored as a request attribute named
 * after this class and created on the first getInstance.
 */
package com.valbetor.jraf.web;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求参数工具。getInstance把当前（可能是解析过上传表单的）请求参数保存为请求属性，
 * 使交易处理后跳转到的页面在原始请求上也能取到这些参数。
 */
public class RequestParamUtil {
	private static final String ATTR_NAME = RequestParamUtil.class.getName();

	private Map<String, String[]> params;

	private RequestParamUtil(HttpServletRequest request) {
		// The map is copied, but the String[] values inside it are shared. Parameter changes made
		// on the request after this point are not seen.
		params = new LinkedHashMap<String, String[]>(request.getParameterMap());
	}

	/**
	 * 取得绑定在请求上的参数工具，没有时按请求参数创建并放入请求属性。
	 */
	public static RequestParamUtil getInstance(HttpServletRequest request) {
		RequestParamUtil util = (RequestParamUtil) request.getAttribute(ATTR_NAME);
		if (util == null) {
			util = new RequestParamUtil(request);
			request.setAttribute(ATTR_NAME, util);
		}
		return util;
	}
}
