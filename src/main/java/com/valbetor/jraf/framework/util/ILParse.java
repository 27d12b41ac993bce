package com.valbetor.jraf.framework.util;

import java.util.Map;

/**
 * Implementations decide from the given parameter map whether the license check passes.
 */
public interface ILParse {
	/**
	 * check license 
	 * @return boolean
	 */
	public boolean checkLicense(Map<String,String> paras);
}
