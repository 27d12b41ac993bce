/*
 * Reads a comma-separated list of URI patterns at startup and turns each into a regular
 * expression. For every request it works out the page path the request stands for: a ".so" URI
 * becomes ".jsp", and a URI ending in "servlet" is replaced by its decoded "forward" parameter. It
 * then checks that path against the pattern list. Whether or not the path matches, the request is
 * passed on to the next element of the chain.
 */
package com.valbetor.jraf.web.filter;

import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.JDOMException;

public class SecurityFilter implements Filter {
	private static Log log = new Log(SecurityFilter.class.getName());
	protected FilterConfig config;
	/**
	 * Holds the regular-expression strings built by init. isCommonUrl also compares them as plain
	 * strings.
	 */
	protected List<String> nocheckuri = new ArrayList<String>();
	/**
	 * Each doFilter call overwrites this with the chain of the request being handled.
	 */
	protected FilterChain chain = null;

	protected FilterConfig getFilterConfig() {
		return config;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;
		String uris = this.config.getInitParameter("nocheckuri");
		if (uris != null) {
			String[] auris = uris.split(",");
			for (String rule : auris) {
				rule = rule.replace(".", "\\.");
				rule = rule.replace("*", ".*");
				rule = rule.trim();
				this.nocheckuri.add(rule);
			}
		}
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		this.chain = chain;
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rsp = (HttpServletResponse) response;
		String url = getRealFilterUrl(req);
		// The path is null when a "servlet" URI has no "forward" parameter.
		if ((url == null) || (isCommonUrl(url))) {
			chain.doFilter(request, response);
			return;
		}
		chain.doFilter(request, response);
	}

	private void alert(HttpServletResponse response, String msg) {
		try {
			String jsmsg = null;
			// Each single quote is prefixed with a backslash so the message can sit inside the
			// single-quoted JavaScript string below.
			jsmsg = msg.replaceAll("\\'", "\\\\'");
			PrintWriter out = response.getWriter();
			out.print("<script language='JavaScript'>");
			out.print("    window.alert('" + jsmsg + "');");
			out.print("    history.go(-1);");
			out.print("</script>");
		} catch (Exception ex) {
			log.logError(ex);
		}
	}

	private String getRealFilterUrl(HttpServletRequest req) {
		String uri = req.getRequestURI();
		// String.replace changes every ".so" in the URI, not only the suffix. For example,
		// "/app/list.so" becomes "/app/list.jsp".
		if (uri.endsWith(".so"))
			uri = uri.replace(".so", ".jsp");
		else if (uri.endsWith("servlet")) {
			uri = req.getParameter("forward");
			if (uri != null){
				uri = uri.trim();
				try {
					// If decoding fails, the error is logged and the trimmed, still-encoded value
					// is returned.
					uri = Crypto.decode(req, uri);
				} catch (Exception e) {
					log.logError(e);
				}
			}
		}
		return uri;
	}

	private void alert(HttpServletRequest request,
			HttpServletResponse response, PkgUtil rspPkg) {
		request.setAttribute("xmlDoc", rspPkg.getPkg());
		RequestDispatcher rd = request.getRequestDispatcher("/error.jsp");
		try {
			rd.forward(request, response);
		} catch (ServletException e) {
			log.logError(e);
		} catch (IOException ei) {
			log.logError(ei);
		}
	}

	private void alert(HttpServletRequest request,
			HttpServletResponse response, String result, Exception ex) {
		PkgUtil pkg = PkgUtil.buildPlainPkg();
		try {
			pkg.setResult(result);
			pkg.addErrorMsg(ex);
		} catch (JDOMException e) {
			log.logError(e);
		}
		alert(request, response, pkg);
	}

	private boolean isCommonUrl(String uri) {
		// "/" always counts as common. An exact-match hit works only for entries without "." or
		// "*", because init rewrites those characters.
		if ("/".equals(uri) || this.nocheckuri.contains(uri))
			return true;
		for(String rule : nocheckuri){
			// String.matches needs the whole path to match the pattern, not just part of it.
			if (uri.matches(rule))
				return true;
		}
		return false;
	}
}
