/*
 * Ties the shared DaemonTimer to the web application's lifecycle: the constructor obtains the
 * singleton, and contextDestroyed cancels it so its timer thread stops and later schedule calls
 * are ignored.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.util.Log;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class DaemonListener implements ServletContextListener {

    private static Log log = new Log(DaemonListener.class.getName());

    private DaemonTimer timer = null;
    private ServletContext context = null;

    public DaemonListener() {
        this.timer = DaemonTimer.getInstance();
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        this.context = null;
        this.timer.cancel();
    }

    public void contextInitialized(ServletContextEvent servletContextEvent) {
    }
}
