/*
 * Wraps each request in a JrafHttpServletRequestWrapper before passing it down the chain, so every
 * later filter and servlet sees the wrapper. The wrapper gets the response, the cache from
 * JrafCacheFactory and the Redis settings.
 */
package com.valbetor.jraf.demo;

import com.valbetor.jraf.cache.JrafCacheFactory;
import com.valbetor.jraf.cache.RedisConfig;
import com.valbetor.jraf.web.JrafHttpServletRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 把请求包装为JrafHttpServletRequestWrapper, 其后的过滤器和servlet使用的会话属性存放在Redis
 * (config.xml /config/Redis, 缺省127.0.0.1:6379)。在web.xml中排在使用会话的过滤器之前。
 */
public class CacheSessionFilter implements Filter {

	/**
	 * Created once in init and shared by all requests, so doFilter depends on init having run.
	 */
	private RedisConfig rc;

	public void init(FilterConfig filterConfig) {
		rc = new RedisConfig();
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// The casts throw ClassCastException for a request or response that is not HTTP.
		chain.doFilter(new JrafHttpServletRequestWrapper((HttpServletRequest) request, (HttpServletResponse) response,
				JrafCacheFactory.getInstance(), rc), response);
	}
}
