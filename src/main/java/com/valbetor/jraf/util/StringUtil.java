/*
 * Small string helpers: blank checks, padding to a width counted in FILL_CHARSET bytes, and
 * byte-by-byte conversion between byte and char arrays.
 */
package com.valbetor.jraf.util;

import java.nio.charset.Charset;

/**
 * 字符串工具类：判空、定长填充以及字节/字符数组的互转。
 */
public class StringUtil {

	/** 定长报文按此字符集计算长度（与报文写出时的字符集一致） */
	private static final Charset FILL_CHARSET = Charset
			.forName(Constants.DEFAULT_CHARSET);

	/**
	 * 字符串为null、空串或只含空白时返回true
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 对象为null，或是只含空白的字符串时返回true
	 */
	public static boolean isObjNullOrEmpty(Object obj) {
		if (obj == null)
			return true;
		// Only character sequences can be blank. Any other non-null object, such as Integer 0,
		// counts as present.
		if (obj instanceof CharSequence)
			return isNullOrEmpty(obj.toString());
		return false;
	}

	/**
	 * 左对齐：在字符串右边补fill，直到长度（按报文字符集的字节数计）达到length。 超长时原样返回。
	 */
	public static String lFillStr(String str, char fill, int length) {
		StringBuffer sb = new StringBuffer(str);
		// Width is counted in bytes of FILL_CHARSET, but each step appends one fill char. For
		// example, "ab" with ' ' and 5 gives "ab   ". A null str throws NullPointerException.
		int len = str.getBytes(FILL_CHARSET).length;
		for (int i = len; i < length; i++) {
			sb.append(fill);
		}
		return sb.toString();
	}

	/**
	 * 右对齐：在字符串左边补fill，直到长度（按报文字符集的字节数计）达到length。 超长时原样返回。
	 */
	public static String rFillStr(String str, char fill, int length) {
		StringBuffer sb = new StringBuffer();
		int len = str.getBytes(FILL_CHARSET).length;
		for (int i = len; i < length; i++) {
			sb.append(fill);
		}
		return sb.append(str).toString();
	}

	/**
	 * 字符数组的前len个字符逐个截为字节，不足部分补0
	 */
	public static byte[] convertCharToByte(char[] chars, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len && i < chars.length; i++) {
			// The cast keeps only the low 8 bits, so a char above 0xFF loses its high byte.
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	/**
	 * 字节数组的前len个字节逐个转为字符（按无符号值），不足部分补0
	 */
	public static char[] convertByteToChar(byte[] bytes, int len) {
		char[] chars = new char[len];
		for (int i = 0; i < len && i < bytes.length; i++) {
			// Masking with 0xFF turns byte -1 into char 255 rather than 0xFFFF.
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}
}
