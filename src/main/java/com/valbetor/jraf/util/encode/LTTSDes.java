/*
 * Encrypts a password with Des under a caller key and turns the eight result bytes into twelve
 * printable characters, and reverses both steps to decrypt. The text form packs those bytes plus a
 * space pad into eighteen 4-bit values, regroups them as six 12-bit values each split into two
 * 6-bit digits, and adds '0' to every digit so it falls between '0' and 'o'.
 */
package com.valbetor.jraf.util.encode;

import com.valbetor.jraf.util.StringUtil;

/**
 * 实现简单的加密和解密
 *
 */
public class LTTSDes {

    /**
     * 解密操作
     * 
     * @param KeyString
     *            用于加密和解密的密钥/key
     * @param password
     *            需要解的密码字符串
     * @return String 返回解密后的字符串，失败时返回null
     */
    public static String decryptPass(String KeyString, String password) {
	byte[] enpass;
	try {
	    String pass = new String(password);// 需要解密的字符串
	    Des des = new Des(KeyString);
	    byte[] convertPass = swapPasswd72to64(pass);// 字符串转换
	    enpass = des.decrypt(convertPass);
	} catch (Exception e) {
	    // Any exception from key setup, conversion or decryption gives null instead of a partial
	    // result.
	    return null;
	}

	return new String(enpass);
    }

    /**
     * 将12字节的密文字符串还原为8字节数组
     * 
     * @param passStr
     *            需要转换的密文字符串
     * @return byte[] 转换后的8字节数组
     */
    public static byte[] swapPasswd72to64(String passStr) {

	int p_i_size = 8;
	char[] code6Str = StringUtil.convertByteToChar(passStr.getBytes(),
		passStr.length());

	char[] code16Str = new char[(p_i_size + 1) * 2 + 2];
	char[] pchtempStr = new char[100];

	// Inverts swapPasswd64to72: each digit pair, minus '0', yields three nibbles, and subtraction
	// binds before >> and &; for 'Y','C' the values 41 and 19 give 41>>2 = 0xA,
	// ((41&3)<<2)+(19>>4) = 0x5 and 19&0xF = 0x3.
	for (int k = 0; k < 6; k++) {
	    code16Str[3 * k] = (char) (code6Str[2 * k] - '0' >> 2);
	    code16Str[3 * k + 1] = (char) ((code6Str[2 * k] - '0' & 0x03) << 2);
	    code16Str[3 * k + 1] += (char) (code6Str[2 * k + 1] - '0' >> 4);

	    code16Str[3 * k + 2] = (char) (code6Str[2 * k + 1] - '0' & 0x0F);
	}
	code16Str[18] = '\0';
	// 将未压缩数据转为压缩数据，该数据长度应固定为8字节长
	for (int i = 0; i < p_i_size + 1; i++) {
	    // Rejoins nibble pairs into nine bytes; only the first eight are returned, dropping the
	    // space pad added on encryption.
	    pchtempStr[i] = (char) ((char) code16Str[i * 2] << 4);
	    pchtempStr[i] |= (char) code16Str[i * 2 + 1];
	}

	return StringUtil.convertCharToByte(pchtempStr, 8);
    }

    /**
     * 将8字节的加密结果转换为12字节的可见字符数组
     * 
     * @param p_cp_passwd
     *            加密后的字节数组
     * @return byte[] 转换后的12字节数组，参数为null时返回null
     */
    public static byte[] swapPasswd64to72(byte[] p_cp_passwd) {
	if (p_cp_passwd == null)
	    return null;
	int p_i_size = 8;
	char[] pchtempStr = new char[100];

	char[] tempChar = StringUtil.convertByteToChar(p_cp_passwd, 8);
	System.arraycopy(tempChar, 0, pchtempStr, 0, tempChar.length);
	// The space pad makes nine bytes, 72 bits, which divide evenly into twelve 6-bit digits.
	pchtempStr[p_i_size] = ' ';
	pchtempStr[p_i_size + 1] = '\0';

	// 将8字节的加密结果补一个空格后拆成4比特一组
	char[] code16Str = new char[(p_i_size + 1) * 2 + 2];

	for (int i = 0; i < p_i_size + 1; i++) {
	    code16Str[i * 2] = (char) ((pchtempStr[i] & 0xF0) >> 4);
	    code16Str[i * 2 + 1] = (char) (pchtempStr[i] & 0x0F);
	}
	code16Str[(p_i_size + 1) * 2] = '\0';

	// 将18个4比特值按6比特一组，转为12个字节长的字符串
	char[] code6Str = new char[12 + 4];
	for (int k = 0; k < 6; k++) {
	    // Example for nibbles 0xA, 0x5, 0x3: (0xA<<2)|(0x5>>2) = 41, plus '0' gives 'Y';
	    // ((0x5&3)<<4)|0x3 = 19, plus '0' gives 'C'.
	    code6Str[2 * k] = (char) (code16Str[3 * k] << 2);
	    code6Str[2 * k] |= (char) (code16Str[3 * k + 1] >> 2);
	    code6Str[2 * k] += '0';

	    code6Str[2 * k + 1] = (char) (code16Str[3 * k + 1] & 0x03);
	    code6Str[2 * k + 1] = (char) (code6Str[2 * k + 1] << 4);
	    code6Str[2 * k + 1] |= (char) (code16Str[3 * k + 2]);
	    code6Str[2 * k + 1] += '0';
	}
	code6Str[12] = '\0';
	return StringUtil.convertCharToByte(code6Str, 12);
    }

    /**
     * 得操作员密码的加密串
     * 
     * @param KeyString
     *            用于加密和解密的密钥/key
     * @param strpswd
     *            需要加密的密码字符串
     * @return String 返回加密后的字符串，失败时返回null
     */
    public static String getPasswdStr(String KeyString, String strpswd) {
	if (strpswd == null || strpswd.length() == 0)
	    return null;

	// 密码长度如果大于8，则截
	if (strpswd.length() > 8) {
	    strpswd = strpswd.substring(0, 8);
	}

	byte[] result;
	try {
	    Des desPswd = new Des(KeyString);
	    result = swapPasswd64to72(desPswd.encrypt(strpswd.getBytes()));
	} catch (Exception e) {
	    return null;
	}
	return new String(result);
    }

    public static void main(String[] args) {
    }

}
