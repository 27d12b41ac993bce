/*
 * Handler whose invoke only writes three debug lines: the configured scope option, the scope entry
 * of the call parameters, and the message package rendered as XML.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.PkgUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionLoger extends BasicHandler {
	Log log = LogFactory.getLog(ActionLoger.class);

	public void invoke(PkgUtil msgContext, Map parameters) throws BimisException {
		log.debug("option[scope]=" + getOption("scope"));
		log.debug("parameter[scope]=" + parameters.get("scope"));
		log.debug(PkgUtil.toXML(msgContext.getPkg()));
	}

}
