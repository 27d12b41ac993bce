package com.valbetor.jraf.id;

import java.io.Serializable;

/**
 * <h1>Identifier生成器</h1>
 * <p>
 * 用于创建对象的ID
 * </p>
 * 
 */
public interface IdentifierGenerator {

	/**
	 * 生成器生成Identifier
	 * 
	 * @param object
	 *            传入的Object
	 * 
	 * @return 生成的Identifier
	 * 
	 * @throws Exception
	 *             生成异常
	 */
	public Serializable generate(Object object) throws Exception;
}
