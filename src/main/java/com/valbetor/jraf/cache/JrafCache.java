package com.valbetor.jraf.cache;

import java.util.Map;

/**
 * JRAF缓存接口：按key存取一个Map。
 */
public interface JrafCache {

	/**
	 * 取key对应的Map，不存在时返回null。
	 */
	Map getMap(String key);

	/**
	 * 把Map存到key下（不过期）。
	 */
	void setMap(String key, Map map);
}
