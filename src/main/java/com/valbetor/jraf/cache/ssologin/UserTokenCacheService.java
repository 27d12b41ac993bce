package com.valbetor.jraf.cache.ssologin;

/**
 * 提供对userTokenCache的操作
 *
 */
public class UserTokenCacheService {

	/**
	 * Every static method goes through this one shared cache, so all callers see the same tokens.
	 */
	private static UserTokenCache utc = new UserTokenCache();
	
	/**
	 * 根据key 获取对应的token
	 * @param key
	 * @return token
	 */
	public static String getToken(Object key){
		return utc.getToken(key);
	}
	
	/**
	 * 根据key 将token 放入缓存
	 * @param key
	 * @param token
	 */
	public static void setTokenCache(Object key,String token){
		utc.setTokenCache(key, token);
	}
	
	/**
	 * 根据key 从缓存中删除token对象
	 * @param key
	 */
	public static void cleanTokenCache(Object key){
		utc.cleanTokenCache(key);
	}
}
