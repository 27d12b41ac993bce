/*
 * Asks a helper object, created on the first call through InstanceFactory under the key
 * "filter_url" and then kept in a static field, about a request URI. It calls that object's
 * filterUrl(String) method by reflection and returns the Boolean it gives back.
 */
package com.valbetor.jraf.conf.roleintercept;

import com.valbetor.jraf.framework.factory.InstanceFactory;

import java.lang.reflect.Method;

/**
 * 功能过滤器. 不需要过滤功能的请求URL， 从这里配置.  
 * 
 */
public class RoleInterceptUrl {
	private static Object obj = null;	
	
	/**
	 * 不需要过滤功能的请求URL，请在此添加，支持多个URL
	 */
    public static boolean filterUrl(String uri)  throws Exception{
    	if(null==obj)
    		obj = InstanceFactory.getInstance("filter_url");    	
    	Method act=obj.getClass().getMethod("filterUrl", new Class[] {String.class});   
    	Object result = act.invoke(obj, new Object[] {uri});
    	return (Boolean) result;
    }
    
}
