/*
 * Builds an exception that carries an error code, a message and a "<"-joined trail of the places
 * it passed through. Wrapping another BimisException takes over that one's code, message and trail
 * before the new place is added.
 */
package com.valbetor.jraf;

/**
 * 框架的业务异常: 携带错误编码(errno)、错误信息(errmsg)和异常经过的调用路径(path).
 */
public class BimisException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errno = "-1";
	private String errmsg;
	private StringBuffer path = new StringBuffer();

	public BimisException(String path, Throwable cause) {
		super(path, cause);
		// Without a cause, the path text doubles as the message; a BimisException cause then
		// overrides it with its own errmsg.
		this.errmsg = cause == null ? path : cause.getMessage();
		if (cause instanceof BimisException) {
			BimisException be = (BimisException) cause;
			this.errno = be.getErrno();
			this.errmsg = be.getErrmsg();
			this.path.append(be.getPath());
		}
		addPath(path);
	}

	public BimisException(String errno, String errmsg) {
		super(errmsg);
		this.errno = errno;
		this.errmsg = errmsg;
	}

	public BimisException(String errno, String errmsg, String path) {
		this(errno, errmsg);
		addPath(path);
	}

	public BimisException(String errno, String errmsg, Throwable cause) {
		this(errno, errmsg, null, cause);
	}

	public BimisException(String errno, String errmsg, String path, Throwable cause) {
		super(errmsg, cause);
		this.errno = errno;
		this.errmsg = errmsg;
		addPath(path);
	}

	/** 记下异常经过的方法 */
	public void addPath(String p) {
		if (p == null)
			return;
		// The separator goes only between entries, so wrapping the trail "dao" with "service"
		// gives "dao<service". A null entry is skipped, which lets the errno/errmsg/cause
		// constructor pass no path.
		if (path.length() > 0)
			path.append("<");
		path.append(p);
	}

	public String getErrno() {
		return errno;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public String getPath() {
		return path.toString();
	}
}
