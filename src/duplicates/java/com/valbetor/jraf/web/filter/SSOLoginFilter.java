/*
 * Overrides FormLoginFilter's logout hook to log a user in from a single-sign-on "userid"
 * parameter. The parameter is decrypted with the subsystem DES key, and when it names a known
 * BimisUser that user is stored in the session and the request continues down the chain. In every
 * other case, including any exception, the inherited logout runs.
 */
package com.valbetor.jraf.web.filter;

import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.SubsysManager;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PortalDES;
import com.valbetor.jraf.web.FormLoginFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOLoginFilter extends FormLoginFilter {

	private static Log log = new Log(SSOLoginFilter.class.getName());

	@Override
	protected void logout(HttpServletRequest req,
			HttpServletResponse response) {

		String ssouserid = req.getParameter("userid");
		log.logDebug("SSO:userid="+ssouserid);
		if (ssouserid == null) {
			super.logout(req,response);
			return;
		}

		String userCode = null;
		try {
				// Decryption and lookup errors are only logged and lead to the inherited logout
				// below.
				userCode = PortalDES.decodeByKey(SubsysManager.getDesKey(null),ssouserid);
				log.logDebug("SSO:userCode="+userCode);
				if (userCode != null) {
					BimisUser bu = BimisUser.getInfoforCode(userCode);
					if (bu != null) {
						//设置验证参数
						log.logDebug("SSO:bu="+bu.getUserID());
						UserAuthenticator.setSessionAttribute(req
								.getSession(), bu);
						chain.doFilter(req,response);
						// Returning here means a successful SSO login skips the inherited logout.
						return;
					}
				}
		} catch (Exception e) {
			log.logError(e);
		}

		super.logout(req,response);

	}
}
