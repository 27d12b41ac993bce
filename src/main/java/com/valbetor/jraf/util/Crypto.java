/*
 * Pass-through hooks for decoding request parameters and encoding forward paths. Both methods
 * ignore the request and return their value argument unchanged, null included.
 */
package com.valbetor.jraf.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求参数（sysName、oprID、actions、forward）的解码与跳转路径的编码。
 * <p>
 * 本系统中没有任何地方对这些参数加密（浏览器端的加密脚本不在本系统内），
 * 参数都以明文到达，所以decode原样返回；encodeUrl的结果直接交给
 * getRequestDispatcher，必须是可跳转的路径，所以也原样返回。
 */
public class Crypto {

	/**
	 * 解码请求参数值；参数为明文，原样返回（null仍为null）
	 */
	public static String decode(HttpServletRequest request, String value) {
		return value;
	}

	/**
	 * 编码交易配置中的跳转路径；结果用于服务端跳转，原样返回
	 */
	public static String encodeUrl(HttpServletRequest request, String url) {
		return url;
	}
}
