/*
 * Stores and reads Java maps in Redis by serializing them to bytes under a string key. Each call
 * borrows a pooled connection and returns it in a finally block, so an error does not keep the
 * connection out of the pool.
 */
package com.valbetor.jraf.cache;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.util.SafeEncoder;

/**
 * 基于Redis的JRAF缓存，Map以Java序列化后的字节存放在key下。
 */
public class JrafCacheRedis implements JrafCache {
	private JedisPool jedisPool;

	public JrafCacheRedis(RedisConfig rc) {
		jedisPool = new JedisPool(new JedisPoolConfig(), rc.getHost(), rc.getPort(),
				Protocol.DEFAULT_TIMEOUT, rc.getPassword(), rc.getDatabase());
	}

	public Map getMap(String key) {
		Jedis jedis = jedisPool.getResource();
		try {
			byte[] value = jedis.get(SafeEncoder.encode(key));
			if (value == null) {
				return null;
			}
			// The stored bytes must be a serialized Map as written by either setMap; other bytes
			// fail to deserialize or to cast.
			return (Map) SerializationUtils.deserialize(value);
		} finally {
			jedis.close();
		}
	}

	public void setMap(String key, Map map) {
		Jedis jedis = jedisPool.getResource();
		try {
			// The map must be Serializable for the cast. An existing value under the key is
			// replaced, and Redis SET also clears any expiry set earlier by setex.
			jedis.set(SafeEncoder.encode(key), SerializationUtils.serialize((Serializable) map));
		} finally {
			jedis.close();
		}
	}

	/**
	 * 把Map存到key下，seconds秒后过期。
	 */
	public void setMap(String key, int seconds, Map map) {
		Jedis jedis = jedisPool.getResource();
		try {
			jedis.setex(SafeEncoder.encode(key), seconds, SerializationUtils.serialize((Serializable) map));
		} finally {
			jedis.close();
		}
	}

	/**
	 * 删除key。
	 */
	public void del(String key) {
		Jedis jedis = jedisPool.getResource();
		try {
			jedis.del(key);
		} finally {
			jedis.close();
		}
	}
}
