/*
 * Ties the shared server's lifetime to the web application's: on startup it initializes the server
 * with the servlet context and opens it, and on shutdown it closes it.
 */
package org.landatec.one;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class LandaTecContextListener implements ServletContextListener {
	private static final Logger log = Logger.getLogger(LandaTecContextListener.class);
	
	public void contextInitialized(ServletContextEvent sce) {
		try {
			LandaTecServer.getInstance().init(sce.getServletContext());
			LandaTecServer.getInstance().open();
		} catch(Exception e) {
			// Startup errors are logged here so the exception does not propagate to the container.
			log.error("LandaTecServer failed to start.", e);
		}
	}
	
	public void contextDestroyed(ServletContextEvent sce) {
		LandaTecServer.getInstance().close();
	}
}
