package com.valbetor.jraf.security.jaas;

import com.valbetor.jraf.util.Hex;

/**
 * NTLM 协商令牌(由 "NTLMSSP\0" 签名识别)。
 * 系统只支持 SPNEGO/Kerberos 认证，NTLM 令牌仅被识别出来，
 * 由调用方(WindowsLoginFilter)按令牌类型改用 Basic 认证。
 */
public class NTLMNegotiateToken extends NegotiateToken {

	// NTLM 消息签名 "NTLMSSP\0"
	private static final byte[] NTLMSSP_SIGNATURE = { 'N', 'T', 'L', 'M', 'S',
			'S', 'P', 0 };

	protected NTLMNegotiateToken(byte[] inPacket, String base64EncodedBytes,
			Object parseInfo) throws NegotiateTokenException {
		super(TOKEN_TYPE_NTLM, base64EncodedBytes, inPacket);
		if (!(parseInfo instanceof Integer))
			throw new NegotiateTokenException(
					"NTLM token trying to be constructed with invalid parsed information");
		log.logDebug("NTLM negotiate token, message type " + parseInfo);
	}

	/**
	 * 判断是否为 NTLM 消息
	 * 
	 * @param inPacket 解码后的令牌
	 * @return NTLM 消息类型(1 Negotiate, 2 Challenge, 3 Authenticate)，不是 NTLM 令牌时返回 null
	 */
	public static Object discriminate(byte[] inPacket) {
		// Needs the 8-byte signature plus a 4-byte message type, so anything shorter than 12 bytes
		// is not NTLM.
		if (inPacket == null || inPacket.length < NTLMSSP_SIGNATURE.length + 4)
			return null;
		for (int i = 0; i < NTLMSSP_SIGNATURE.length; i++) {
			if (inPacket[i] != NTLMSSP_SIGNATURE[i]) {
				log.logDebug("NTLMNegotiateToken.discriminate: not NTLMSSP\n"
						+ Hex.dump(inPacket, 0, NTLMSSP_SIGNATURE.length));
				return null;
			}
		}
		// 签名后是 4 字节 little-endian 的消息类型
		int p = NTLMSSP_SIGNATURE.length;
		// Example: bytes 03 00 00 00 after the signature give type 3; masking with 0xFF stops
		// bytes above 0x7F from sign-extending.
		int type = (inPacket[p] & 0xFF) | ((inPacket[p + 1] & 0xFF) << 8)
				| ((inPacket[p + 2] & 0xFF) << 16)
				| ((inPacket[p + 3] & 0xFF) << 24);
		// Any other value is rejected, including 0 and the negative result of a top byte at or
		// above 0x80.
		if (type < 1 || type > 3) {
			log.logDebug("NTLMNegotiateToken.discriminate: unknown message type " + type);
			return null;
		}
		return Integer.valueOf(type);
	}
}
