/*
 * Runtime exception carrying an error code whose message text is resolved once, at construction,
 * through I18nUtil, with a fixed English fallback when the code has no entry.
 */
package com.valbetor.jraf.exception;

import com.valbetor.jraf.lang.I18nUtil;

/**
 * 该异常重写了getMessage、toString等方法， 并将错误描述内嵌到异常内部 <br>
 * 其中包含了错误码信息，该错误代码将在国际化语言资源中提供错误描述
 * 
 */
public class JrafException extends RuntimeException {
	private static final long serialVersionUID = 2123321012564678438L;
	private String errorCode = null;
	private String errorMessage = null;

	/**
	 * 
	 * @param errorCode
	 *            错误码
	 */
	public JrafException(String errorCode) {
		this.errorCode = errorCode;
		// A call with only a code binds to this constructor rather than the varargs one, and it
		// passes an empty parameter array.
		this.errorMessage = I18nUtil.getMessage(errorCode, new String[0]);
		if (null == this.errorMessage) {
			this.errorMessage = "Error code is not in properties file!";
		}
	}

	/**
	 * 
	 * @param errorCode
	 *            错误码
	 * @param params
	 *            Subsitute the parameter patterns with the contents of
	 *            this array.
	 */
	public JrafException(String errorCode, String... params) {
		this.errorCode = errorCode;
		this.errorMessage = I18nUtil.getMessage(errorCode, params);

		if (null == this.errorMessage) {
			this.errorMessage = "Error code is not in properties file!";
		}
	}

	@Override
	public String toString() {
		return "JrafException " + "[errorCode=" + errorCode + ", "
				+ "errorMessage=" + errorMessage + "]";
	}

	@Override
	public String getMessage() {
		super.getMessage();
		// Returns the resolved text, which is never null because both constructors fill in the
		// fallback.
		return errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
