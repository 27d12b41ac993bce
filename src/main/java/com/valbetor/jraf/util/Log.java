/*
 * Thin wrapper over one log4j Logger per instance, named after a class or a string, with each
 * method forwarding to the matching level. debugLog looks up the logger by name on every call
 * instead of holding one.
 */
package com.valbetor.jraf.util;

import org.apache.log4j.Logger;

/**
 * 框架的日志类, 包装log4j的Logger.
 */
public class Log {

	private final Logger logger;

	public Log(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
	}

	public Log(String name) {
		logger = Logger.getLogger(name);
	}

	public static void debugLog(String name, Object msg) {
		Logger.getLogger(name).debug(msg);
	}

	public void logDebug(Object msg) {
		logger.debug(msg);
	}

	public void logDebug(Object msg, Throwable t) {
		logger.debug(msg, t);
	}

	public void logInfo(Object msg) {
		logger.info(msg);
	}

	public void logWarn(Object msg) {
		logger.warn(msg);
	}

	public void logError(Object msg) {
		// A Throwable passed alone is logged with its message and stack trace, not just its
		// toString.
		if (msg instanceof Throwable)
			logger.error(((Throwable) msg).getMessage(), (Throwable) msg);
		else
			logger.error(msg);
	}

	public void logError(Object msg, Throwable t) {
		logger.error(msg, t);
	}
}
