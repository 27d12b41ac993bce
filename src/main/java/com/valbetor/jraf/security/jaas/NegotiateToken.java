package com.valbetor.jraf.security.jaas;

import com.valbetor.jraf.util.Log;

import org.apache.commons.codec.binary.Base64;

/**
 * The base class for all negotiate tokens representing the data sent through the negotiate
 * protocol
 * <p/>
 * 代表通过协商协议发送的数据的所有谈判令牌的基类
 */
public class NegotiateToken {

    protected static Log log = new Log(NegotiateToken.class.getName());

    /**
     * 代表一个未知的谈判身份验证机制的值
     */
    public static final int TOKEN_TYPE_UNKNOWN = 0;

    /**
     * 代表SPENGO协商身份验证机制的值
     */
    public static final int TOKEN_TYPE_SPNEGO = 1;

    /**
     * 代表NTLM协商身份验证机制的值
     */
    public static final int TOKEN_TYPE_NTLM = 2;

    /**
     * 详细说明的名称 TOKEN_TYPE_UNKNOWN
     */
    public static final String TOKEN_NAME_UNKNOWN = "UNKNOWN";

    /**
     * 详细说明的名称 TOKEN_TYPE_SPNGO
     */
    public static final String TOKEN_NAME_SPNEGO = "SPNEGO";

    /**
     * 详细说明的名称 TOKEN_TYPE_NTLM
     */
    public static final String TOKEN_NAME_NTLM = "NTLM";


    protected int tokenType = TOKEN_TYPE_UNKNOWN;

    /**
     * 用于协商身份验证请求的
     * base64编码token value
     */
    protected String base64EncodedBytes = null;
    /**
     * The wrapped token
     */
    protected byte[] rawBytes = null;

    /**
     * 创建最佳实例{@link NegotiateToken}对应于给定的谈判身份验证数据
     *
     * @param negotiateData base64 编码的协商令牌
     * @return NegotiateToken的实例或null，如果不能确定其含义
     */
    public static NegotiateToken getInstance(String negotiateData) {
        // Null input decodes to null, so getInstance returns null without trying either token
        // type.
        byte[] inToken = base64Decode(negotiateData);
        if (inToken == null) {
            log.logDebug("inToken is null");
            return null;
        }

        // 区分令牌的类型，并创建实例
        return discriminateAndCreate(inToken, negotiateData);
    }


    /**
     * Returns the token type of this negotiate token
     *
     * @return TOKEN_TYPE_UNKNOWN, TOKEN_TYPE_SPNEGO or TOKEN_TYPE_NTLM
     * @see #TOKEN_TYPE_UNKNOWN
     * @see #TOKEN_TYPE_SPNEGO
     * @see #TOKEN_TYPE_NTLM
     */

    public int getTokenType() {
        return tokenType;
    }


    /**
     * 返回此协商令牌的详细说明的名称
     * 返回TOKEN_NAME_UNKNOWN、TOKEN_NAME_SPNEGO或TOKEN_NAME_NTLM
     */
    public String getTokenTypeName() {
        switch (tokenType) {
            case TOKEN_TYPE_UNKNOWN:
                return TOKEN_NAME_UNKNOWN;
            case TOKEN_TYPE_SPNEGO:
                return TOKEN_NAME_SPNEGO;
            case TOKEN_TYPE_NTLM:
                return TOKEN_NAME_NTLM;
            // Any unrecognised type value reports the UNKNOWN name.
            default:
                return TOKEN_NAME_UNKNOWN;
        }
    }


    /**
     * Access for subclasses
     */
    protected NegotiateToken(int tokenType, String base64EncodedBytes, byte[] inToken) {
        this.tokenType = tokenType;
        try {
            setBase64EncodedAndRaw(base64EncodedBytes, inToken);
        } catch (NegotiateTokenException e) {
            log.logError(e);
        }
    }

    /**
     * Default constructor,
     * access for subclasses
     */
    protected NegotiateToken() {
        tokenType = TOKEN_TYPE_UNKNOWN;
    }

    /**
     * Sets the base64 encoded token and decodes it into the raw bytes
     *
     * @param s Base64 encoded raw bytes of the token as ASCII string
     */
    public void setBase64TokenValue(String s) {
        // Errors are logged, not rethrown. Callers cannot tell whether the value was accepted, and
        // the fields keep whatever was assigned.
        try {
            setBase64Encoded(s);
        } catch (NegotiateTokenException e) {
            log.logError(e);
        }
    }


    /**
     * 获取base64编码的令牌
     * <p/>
     * 可通过
     * {@link #setBase64TokenValue(String)}设置
     *
     * @return 此协商令牌的base64编码字节表示形式
     */

    public String getBase64Encoded() {
        return base64EncodedBytes;
    }


    /**
     * Returns the raw bytes of the token
     *
     * @return the raw bytes of the token
     */

    public byte[] getRawBytes() {
        return rawBytes;
    }


    private void setBase64EncodedAndRaw(String base64EncodedBytes,
                                        byte[] rawBytes) throws NegotiateTokenException {
        this.base64EncodedBytes = base64EncodedBytes;
        this.rawBytes = rawBytes;
        validate();
    }

    /**
     * Sets the internal representation of the negotiate token based on the base64 encoded
     * token
     *
     * @param s Base64 encoded internal bytes of the token as ASCII string
     */
    protected void setBase64Encoded(String s) throws NegotiateTokenException {
        // Both fields are assigned before validate runs, so after a throw the token still holds
        // the inconsistent pair.
        base64EncodedBytes = s;
        rawBytes = base64Decode(base64EncodedBytes);
        validate();
    }

    /**
     * Sets the internal representation of the negotiate token based on the internal bytes of
     * the token
     * The base64 encoded token will be set from the <code>rawBytes</code> of the token
     *
     * @param rawToken the internal bytes of the token
     */
    protected void setBase64Encoded(byte[] rawToken) throws NegotiateTokenException {
        rawBytes = rawToken;
        base64EncodedBytes = base64Encode(rawToken);
        validate();
    }


    /**
     * Base64 decodes a string
     *
     * @param s the base64 encoded string
     * @return the decoded byte array
     */
    public static byte[] base64Decode(String s) {
        if (s == null)
            return null;
        return Base64.decodeBase64(s.getBytes());
    }


    /**
     * Base64 encodes a byte array
     *
     * @param b the byte array
     * @return the base64 encoded string
     */
    public static String base64Encode(byte[] b) {
        if (b == null) {
            return null;
        }
        // Base64 output is ASCII only, so the platform default charset yields the same text on any
        // ASCII-compatible platform.
        return new String(Base64.encodeBase64(b));
    }

    /**
     * Rule: the raw and base64 forms are either both null or both set. Exactly one null, e.g.
     * base64 text whose decode gave null, throws. Both null passes.
     */
    protected void validate() throws NegotiateTokenException {
        if (rawBytes == null && base64EncodedBytes != null ||
                rawBytes != null && base64EncodedBytes == null) {
            throw new NegotiateTokenException("TBDI18N: The internal state of the token is " +
                    "not consistent, possibly due to a failure during encoding/decoding the token");
        }
    }


    // Discriminates between negotiate types, creates an instance of NegotiateToken
    // based on the negotiate type by invoking a constructor on the appropriate subclass.
    private static NegotiateToken discriminateAndCreate(byte[] inToken, String negotiateData) {
        // SPNEGO is tried before NTLM, and the first non-null discriminate result picks the
        // subclass. If neither matches, or either step throws, null is returned and the error is
        // only logged.
        Object obj = null;


        try {
            obj = SPNEGONegotiateToken.discriminate(inToken);
            if (obj != null) {
                // Both the decoded bytes and the original text are kept, so no re-encoding is
                // needed.
                return new SPNEGONegotiateToken(inToken, negotiateData, obj);
            }

            obj = NTLMNegotiateToken.discriminate(inToken);
            if (obj != null) {
                return new NTLMNegotiateToken(inToken, negotiateData, obj);
            } else {
                return null;
            }
        } catch (NegotiateTokenException e) {
            log.logError(e);
            return null;
        }
    }


}
