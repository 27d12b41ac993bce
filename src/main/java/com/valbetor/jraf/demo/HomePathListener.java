/*
 * Sets the framework home path when the web context starts; nothing is undone at shutdown.
 */
package com.valbetor.jraf.demo;

import com.valbetor.jraf.util.FileUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 在过滤器初始化之前设置主目录WEB-INF/valbetor(同HttpProcesserServlet.init): 过滤器的init(如CSRFTokenFilter)读取config.xml,
 * 而容器先初始化过滤器、后初始化load-on-startup的servlet; 类不在WEB-INF/classes下时(mvn jetty:run)主目录推算不出。
 */
public class HomePathListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent sce) {
		// Per the servlet API, getRealPath returns null when the application is not unpacked to
		// disk.
		FileUtil.setHomePath(sce.getServletContext().getRealPath("/WEB-INF/valbetor"));
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}
}
