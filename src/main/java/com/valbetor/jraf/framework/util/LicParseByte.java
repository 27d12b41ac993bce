/*
 * Returns the same shared zero-length array on every call; the field is static and final, so no
 * call can replace it.
 */
package com.valbetor.jraf.framework.util;

/**
 * license解析器(ILParse实现)的类字节码。
 * <p>
 * 解析器的字节码不随本代码提供，这里返回空数组：FrameWorkConfiguration无法由它定义出解析类。
 * 本代码中没有调用license校验(FrameWorkConfiguration.verifyAction)的地方。
 */
public class LicParseByte {

	private static final byte[] LIC_PARSE = new byte[0];

	/**
	 * 取解析器的类字节码（不提供，为空数组）
	 */
	public static byte[] getLicParse() {
		return LIC_PARSE;
	}
}
