/*
 * Handler that writes the scope option, the scope parameter and the whole message package, as XML,
 * to the log.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.PkgUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本类负责记录消息运行日志
 */
public class ActionLoger extends BasicHandler {

	Log log = LogFactory.getLog(ActionLoger.class);

	@Override
	public void invoke(
			PkgUtil msgContext
			, Map parameters
	) throws BimisException {
		log.error("option[scope]=" + getOption("scope"));
		log.error("parameter[scope]=" + parameters.get("scope"));
		// toXML converts the whole package, so output grows with message size.
		log.error(PkgUtil.toXML(msgContext.getPkg()));

	}

}
