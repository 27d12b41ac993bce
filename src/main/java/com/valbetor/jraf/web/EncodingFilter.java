/*
 * Sets the request character encoding and the response content type from the "encoding" init
 * parameter, and exposes that value to other code through the static getEncoding.
 */
package com.valbetor.jraf.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class EncodingFilter implements Filter {
    private FilterConfig config = null;
    private boolean ignored = false;
    /**
     * Static but assigned by init and cleared by destroy, so getEncoding reports the value from
     * the most recent init, or null after destroy.
     */
    private static String targetEncoding = "ASCII";

    public EncodingFilter() {
    }

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        this.targetEncoding = config.getInitParameter("encoding");
        String value = config.getInitParameter("ignore");
        ignored = ("true".equalsIgnoreCase(value));
    }

    public void destroy() {
        this.config = null;
        this.targetEncoding = null;
    }
    public void doFilter(ServletRequest srequest,
            ServletResponse sresponse,
            FilterChain chain) throws IOException,
    ServletException {
    HttpServletRequest request = (HttpServletRequest)srequest;

    // With "ignore" set to true, the configured encoding replaces any the client sent; otherwise
    // it is applied only when the request carries none.
    if (ignored || (request.getCharacterEncoding() == null)) {
        request.setCharacterEncoding(targetEncoding);
        sresponse.setContentType("text/html; charset=" + targetEncoding);
    }

    chain.doFilter(srequest, sresponse);
}

    public static String getEncoding(){
	    return targetEncoding;
	} 
}
