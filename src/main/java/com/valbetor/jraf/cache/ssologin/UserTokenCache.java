/*
 * Keeps user tokens in a map held in the shared JrafCache under the name userToken. Each
 * synchronized call fetches that map, or a new empty one, applies its change and writes the map
 * back with setMap.
 */
package com.valbetor.jraf.cache.ssologin;

import com.valbetor.jraf.cache.JrafCache;
import com.valbetor.jraf.cache.JrafCacheFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户Token的缓存。
 *
 */
public class UserTokenCache {

	private Map<String, String> tokenCache = null;
	private JrafCache jrafCache = JrafCacheFactory.getInstance();
	
	
	/**
	 * 从缓存中获取用户token。
	 * @param key 
	 * @return token字符串
	 */
	public synchronized String getToken(Object key) {
		getJrafCacheMap();
		// String.valueOf turns every key into text, so 1 and "1" share one entry and a null key
		// becomes "null".
		return tokenCache.get(String.valueOf(key));
	}
	
	/**
	 * 设置用户token到缓存中
	 * @param key
	 * @param token
	 */
	public synchronized void setTokenCache(Object key, String token) {
		getJrafCacheMap();
		tokenCache.put(String.valueOf(key), token);
		setJrafCacheMap();
	}
	
	/**
	 * 缓存中清除用户token。
	 * @param key
	 */
	public synchronized void cleanTokenCache(Object key) {
		getJrafCacheMap();
		tokenCache.remove(String.valueOf(key));
		setJrafCacheMap();
	}
	
	private void getJrafCacheMap(){
		tokenCache = jrafCache.getMap("userToken");
		if(tokenCache==null){
			tokenCache = new HashMap<String, String>();
		}
	}
	
	private void setJrafCacheMap(){
		if(tokenCache!=null){
			jrafCache.setMap("userToken", tokenCache);
		}
	}
}
