/*
 * Formats bytes as a hex dump with sixteen per line. Each line holds an eight-digit hex offset
 * relative to the start of the range, the byte values, and then the printable ASCII characters,
 * with '.' for all others.
 */
package com.valbetor.jraf.util;

/**
 * 十六进制转储工具，把字节数组格式化为便于日志查看的文本
 * (每行 16 字节：偏移、十六进制、可打印字符)。
 */
public class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private static final int LINE_BYTES = 16;

	private Hex() {
	}

	/**
	 * 转储整个字节数组
	 * 
	 * @param data 字节数组
	 * @return 转储文本
	 */
	public static String dump(byte[] data) {
		if (data == null)
			return "null";
		return dump(data, 0, data.length);
	}

	/**
	 * 转储字节数组的一段
	 * 
	 * @param data 字节数组
	 * @param offset 起始位置
	 * @param length 长度
	 * @return 转储文本
	 */
	public static String dump(byte[] data, int offset, int length) {
		if (data == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		// The range is clipped to the array end, so a length that runs past it just stops early.
		int end = Math.min(data.length, offset + length);
		for (int line = offset; line < end; line += LINE_BYTES) {
			appendHex(sb, line - offset, 4);
			sb.append(": ");
			StringBuffer chars = new StringBuffer();
			for (int i = line; i < line + LINE_BYTES; i++) {
				if (i < end) {
					appendHex(sb, data[i] & 0xFF, 1);
					sb.append(' ');
					char c = (char) (data[i] & 0xFF);
					chars.append(c >= 0x20 && c < 0x7F ? c : '.');
				} else {
					// A short last line is padded with three spaces per missing byte, so the
					// character column lines up.
					sb.append("   ");
				}
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}

	// 以 bytes 个字节(2*bytes 位十六进制数)输出 value
	private static void appendHex(StringBuffer sb, int value, int bytes) {
		// Emits 2*bytes hex digits from the high nibble down; with bytes 1 and value 0xAB, shift 4
		// gives A and shift 0 gives B.
		for (int shift = bytes * 8 - 4; shift >= 0; shift -= 4) {
			sb.append(DIGITS[(value >> shift) & 0x0F]);
		}
	}
}
