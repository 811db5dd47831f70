package de.obviza.v2.web.listener;

import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.persistence.dao.DatabaseContext;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Puts the database context and the application properties into the servlet context, where the pages read them.
 */
public class StartupListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        event.getServletContext().setAttribute("databaseContext", DatabaseContext.getInstance());
        event.getServletContext().setAttribute("applicationProperties", ApplicationProperties.getInstance());
    }

    public void contextDestroyed(ServletContextEvent event) {
    }
}
