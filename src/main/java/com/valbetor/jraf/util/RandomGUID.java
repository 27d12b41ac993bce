/*
 * Builds a seed from the host, the current milliseconds and a random long, then hashes it with MD5
 * and keeps both the seed and the digest. toString reshapes the 32 lower-case hex digits into an
 * upper-case GUID.
 */
package com.valbetor.jraf.util;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;

/**
 * 随机GUID：对“主机名:当前时间:随机数”做MD5，得到32位十六进制串。
 * secure为true时随机数取自SecureRandom，否则取自普通Random（较快）。
 */
public class RandomGUID {

	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Seeded once from the secure generator, so the faster non-secure sequence still differs
	 * between JVM runs.
	 */
	private static final Random random = new Random(secureRandom.nextLong());

	private static String host;

	static {
		try {
			// InetAddress.toString gives "name/address". If the lookup fails for any reason, the
			// seed uses a fixed fallback host.
			host = InetAddress.getLocalHost().toString();
		} catch (Exception e) {
			host = "localhost";
		}
	}

	/** MD5之前的种子串 */
	public String valueBeforeMD5 = "";

	/** MD5之后的32位小写十六进制串 */
	public String valueAfterMD5 = "";

	public RandomGUID() {
		this(false);
	}

	public RandomGUID(boolean secure) {
		long rand = secure ? secureRandom.nextLong() : random.nextLong();
		valueBeforeMD5 = host + ":" + System.currentTimeMillis() + ":" + rand;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			valueAfterMD5 = Hex.encodeHexString(md5.digest(valueBeforeMD5
					.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException("生成GUID出错", e);
		}
	}

	/**
	 * 按标准GUID格式返回：XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX
	 */
	public String toString() {
		// The 32 digits split 8+4+4+4+12. For example, 0123456789abcdef0123456789abcdef gives
		// 01234567-89AB-CDEF-0123-456789ABCDEF.
		String raw = valueAfterMD5.toUpperCase();
		return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-"
				+ raw.substring(12, 16) + "-" + raw.substring(16, 20) + "-"
				+ raw.substring(20);
	}
}
