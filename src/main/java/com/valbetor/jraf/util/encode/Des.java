/*
 * An instance holds the key built in the constructor. encrypt and decrypt each create a new
 * Cipher, so no cipher state carries over between calls.
 */
package com.valbetor.jraf.util.encode;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密/解密（ECB，按8字节分组）。 密钥取字符串的前8个字节（不足补0）；加密时数据不足整组的部分补0，
 * 解密时去掉结尾的0，所以8字节以内的数据加密后正好是一个8字节分组。
 */
public class Des {

	private static final String ALGORITHM = "DES/ECB/NoPadding";

	private final javax.crypto.SecretKey key;

	public Des(String keyString) throws Exception {
		byte[] keyBytes = new byte[8];
		// getBytes() uses the platform default charset, so a non-ASCII key can give different key
		// bytes on JVMs configured differently.
		byte[] src = keyString.getBytes();
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, 8));
		key = SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(keyBytes));
	}

	/**
	 * 加密，数据补0到8的整数倍
	 */
	public byte[] encrypt(byte[] data) throws Exception {
		// Rounds the length up to a multiple of 8: 3 bytes give 8, 8 give 8 and 9 give 16. Empty
		// data gives an empty array.
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(padded);
	}

	/**
	 * 解密，去掉结尾补的0
	 */
	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plain = cipher.doFinal(data);
		int len = plain.length;
		// Padding cannot be told apart from data, so data that ends in zero bytes comes back
		// without them.
		while (len > 0 && plain[len - 1] == 0) {
			len--;
		}
		byte[] result = new byte[len];
		System.arraycopy(plain, 0, result, 0, len);
		return result;
	}
}
