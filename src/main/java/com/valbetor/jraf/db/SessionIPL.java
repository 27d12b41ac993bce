/*
 * At startup, reads the sessionType children of its configuration step and requests each named
 * sub-session from the current root session. A failure is logged and the loop goes on to the next
 * type; teardown does nothing.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.Initializer;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.Log;

import java.util.List;

import org.jdom.Element;

public class SessionIPL implements Initializer {
	private static Log log = new Log(SessionIPL.class.getName());

	@Override
	public void onDestroy(Element stepConf) {
	}

	@Override
	public void onInit(Element stepConf) {
		if (stepConf == null)
			return;

		String desc = stepConf.getAttributeValue("desc");

		List sessionTypes = stepConf.getChildren("sessionType");
		for (int i = 0; i < sessionTypes.size(); i++) {
			String sessionType = ((Element) sessionTypes.get(i)).getTextTrim();
			log.logDebug("正在" + desc + " FOR:" + sessionType);
			try {
				JrafSession.getCurrentRootSession().getSubSession(sessionType);
			} catch (Exception e) {
				log.logError(e);
			}
		}
	}

}
