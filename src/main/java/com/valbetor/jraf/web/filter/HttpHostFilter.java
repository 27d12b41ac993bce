/*
 * Rejects with 403 and no body any request whose Host header is not in a whitelist read from the
 * "hostwhitelist" init parameter; requests without a Host header pass on.
 */
package com.valbetor.jraf.web.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求request检查过滤器
 *
 */
public class HttpHostFilter implements Filter {
	
	protected FilterConfig config;
	
	protected Map<String, Boolean> hostWhiteList = new HashMap<String, Boolean>();

	public void destroy() {
		hostWhiteList.clear();
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		String requestHost = request.getHeader("host");
		/*
		 * http header  Host:203.0.113.1:8081  或 Host:203.0.113.1
		 * Host:test.example
		 */
		if(null!=requestHost && !hostWhiteList.containsKey(requestHost)){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;
		String uris = config.getInitParameter("hostwhitelist");
		if (uris != null) {
			String[] auris = uris.split(",");
			for (String rule : auris) {
				// Entries are trimmed, so "a, b" whitelists "a" and "b".
				rule  = rule.trim();
				hostWhiteList.put(rule, true);
			}
		}
	}

}
