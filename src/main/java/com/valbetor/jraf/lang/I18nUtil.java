/*
 * Finds the message text for a key in the language Properties that I18nMessageInitializer loaded,
 * and can fill "{}" placeholders with arguments in order.
 */
package com.valbetor.jraf.lang;

import com.valbetor.jraf.exception.JrafException;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.StringUtil;

import java.util.Properties;

public class I18nUtil {

	private static String i18nCode = null;

	public static void setI18nCode(String code) {
		i18nCode = code;
	}

	public static String getMessage(String key) {
		if (StringUtil.isNullOrEmpty(key))
			throw new IllegalArgumentException("I18n key cannot be null");
		BimisUser buser = null;
		String code = i18nCode;
		// The current user's language overrides the static code. A NullPointerException here keeps
		// the static code.
		try {
			buser = UserAuthenticator.currentAuthenticator().getUser();
			code = buser.getI18nCode();
		} catch (NullPointerException e) {

		}
		// A null or empty code from either source falls back to DEFAULT_I18N.
		if (StringUtil.isNullOrEmpty(code))
			code = I18nMessageInitializer.DEFAULT_I18N;
		String i18nKey = code.replaceAll("-", "_");
		if (null != I18nMessageInitializer.getI18nMap()){
			Properties p = I18nMessageInitializer.getI18nMap().get(i18nKey);
			if(null == p){
				throw new JrafException("No i18n "+i18nKey+" properties file. Please add properties file");
			}
			
			return I18nMessageInitializer.getI18nMap().get(i18nKey).getProperty(key);
		}
		else
			return null;
	}
	
	public static String getMessage(String key, String... params) {
		String message = getMessage(key);
		
		if(null == message || null == params || params.length == 0){
			return message;
		}
		
		// Each param is placed after the segment with the same index: "Hi {}, {}" with A and B
		// splits into "Hi " and ", " and gives "Hi A, B".
		String[] msgArray = message.split("\\{\\}");
		
		StringBuilder sb = new StringBuilder();
		
		for(int i=0;i<msgArray.length;i++){
			sb.append(msgArray[i]);
			if(i < params.length)
				sb.append(params[i]);
		}
		
		return sb.toString();
	}
}
