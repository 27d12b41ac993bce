/*
 * Builds the Redis cache once from the configured Redis settings; synchronized so concurrent first
 * calls cannot create two.
 */
package com.valbetor.jraf.cache;

/**
 * JRAF缓存工厂，提供按config.xml的Redis配置创建的单例缓存。
 */
public class JrafCacheFactory {
	private static JrafCache instance = null;

	private JrafCacheFactory() {
	}

	public static synchronized JrafCache getInstance() {
		if (instance == null) {
			instance = new JrafCacheRedis(new RedisConfig());
		}
		return instance;
	}
}
