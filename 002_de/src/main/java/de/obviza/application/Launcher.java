package de.obviza.application;

import de.obviza.application.gui.swt.MainShell;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.config.Edition;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.persistence.dao.DatabaseContextFactory;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the program: reads application.xml, opens the database in the data directory (system property
 * phase6.data.dir) and serves the web app on localhost; in desktop mode (application.xml without server="true")
 * it then opens the main window. Settings (system properties): app.dir (directory of
 * application.xml, default src/main/webapp/WEB-INF), webapp.dir (default src/main/webapp), http.port (default 8080).
 */
public final class Launcher {
    private static final Logger log = LoggerFactory.getLogger(Launcher.class);

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("http.port", 8080));
        if (DatabaseContext.getInstance().getApplicationConfig().isServer()) {
            server.join();
        } else {
            // desktop: the expiry and registration checks, then the main window
            MainShell.start("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
            server.stop();
            System.exit(0);
        }
    }

    public static Server start(int port) throws Exception {
        ApplicationProperties.initialize();
        ApplicationProperties.edition = new Edition();
        String webappDir = System.getProperty("webapp.dir", "src/main/webapp");
        String appDir = System.getProperty("app.dir", new File(webappDir, "WEB-INF").getPath());
        final DatabaseContext databaseContext = DatabaseContextFactory.create(appDir);
        databaseContext.getApplicationConfig().setEdition(ApplicationProperties.edition);

        final Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext(webappDir, "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.setStopAtShutdown(true);
        server.addLifeCycleListener(new org.eclipse.jetty.util.component.AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStopped(org.eclipse.jetty.util.component.LifeCycle event) {
                databaseContext.shutdown();
            }
        });
        server.start();
        log.info("Serving on http://127.0.0.1:{}/ (server mode: {})", connector.getLocalPort(),
                databaseContext.getApplicationConfig().isServer());
        return server;
    }
}
