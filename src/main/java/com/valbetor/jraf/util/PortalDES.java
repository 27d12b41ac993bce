/*
 * Reversibly encrypts data-source passwords. encodeStr DES-encrypts the UTF-8 bytes under
 * Constants.DEFAULT_KEY and writes them as upper-case hex, and decodeStr checks that hex form and
 * then reverses both steps.
 */
package com.valbetor.jraf.util;

import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Hex;

import com.valbetor.jraf.util.encode.Des;

/**
 * 数据源密码的可逆加密：以缺省密钥(Constants.DEFAULT_KEY)做DES加密，结果为十六进制串。
 */
public class PortalDES {

	/**
	 * 加密明文，返回十六进制密文
	 */
	public static String encodeStr(String plain) throws Exception {
		Des des = new Des(Constants.DEFAULT_KEY);
		return Hex.encodeHexString(des.encrypt(plain.getBytes("UTF-8")), false);
	}

	/**
	 * 解密十六进制密文；不是整数个DES分组的十六进制串（如明文密码）时抛出IllegalBlockSizeException
	 */
	public static String decodeStr(String encoded) throws Exception {
		// Only whole 8-byte blocks pass, in either letter case. For example, 3 plain bytes pad to
		// one block and give 16 hex digits, while 15 digits or a non-hex character fail here.
		if (encoded == null || !encoded.matches("([0-9a-fA-F]{16})+")) {
			throw new IllegalBlockSizeException("不是DES加密串");
		}
		Des des = new Des(Constants.DEFAULT_KEY);
		return new String(des.decrypt(Hex.decodeHex(encoded)), "UTF-8");
	}
}
