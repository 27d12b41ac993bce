/*
 * Decodes Base64 bytes by handing them to the commons-codec decoder.
 */
package com.valbetor.jraf.util.encode;

/**
 * Base64编解码（基于commons-codec）。
 */
public class Base64 {

	/**
	 * 解码Base64数据
	 */
	public static byte[] decode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(data);
	}
}
