/*
 * Declares a non-instantiable holder with a volatile static Jedis pool, initially null, plus
 * default local Redis host and port constants.
 */
package com.valbetor.jraf.redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;

public class RedisUtils {
	private static Logger logger = LoggerFactory.getLogger(RedisUtils.class);

	private volatile static JedisPool jedisPool = null;

	private RedisUtils() {
	}

	private final static String DEFAULT_IP = "127.0.0.1";
	private final static int DEFAULT_PORT = 6379;

}
