/*
 * Base for handlers run by HandlerProcess, which calls the two-argument invoke with the row's
 * configuration.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.PkgUtil;

import java.util.Map;

/**
 * 公共拦截器接口<br>
 */
public abstract class CommonHandler extends BasicHandler {

	private static final long serialVersionUID = 1L;

	public abstract void invoke(
			PkgUtil msgContext
			, ActionHandlerConfiguration conf
	) throws BimisException;

	/**
	 * Left empty, so subclasses implement only the configuration-based form.
	 */
	@Override
	public void invoke(
			PkgUtil msgContext
			, Map parameters
	) throws BimisException {
	}
}
