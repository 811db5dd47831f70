/*
 * Starts the program in-process once per JVM, on a port the system picks and a fresh temporary
 * data directory, and keeps its address in base. The static server field holds across test classes
 * in one JVM, so classes after the first reuse that program. Browser wraps a java.net.http client
 * with its own CookieManager, so each Browser is a separate session, and it remembers the last
 * status code. SecondProgram starts another JVM running Launcher on a chosen port with its own
 * data directory, and polls until that program answers.
 */
package de.obviza.application;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;

/** Starts the program once per test run, as README does (server mode), on a free port and a fresh data directory. */
public abstract class WebAppTestBase {
    protected static Server server;
    protected static String base;

    @BeforeClass
    public static void startProgram() throws Exception {
        // @BeforeClass runs once per test class, so every class after the first returns here and
        // keeps the same server.
        if (server != null) {
            return;
        }
        // Both properties are set before Launcher.start is called.
        System.setProperty("phase6.data.dir", Files.createTempDirectory("trainer-data").toString());
        System.setProperty("app.dir", "src/main/webapp/WEB-INF/server");
        // Port 0 lets the system pick a free port, and the actual port is then read from the first
        // connector.
        server = Launcher.start(0);
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A browser on the program at root (the test program unless told): keeps its session cookie. */
    protected static class Browser {
        /**
         * A separate cookie manager per Browser keeps one session per instance.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final String root;
        /**
         * Overwritten by every send, so it holds only the status of the latest request.
         */
        public int status;

        public Browser() {
            this(base);
        }

        public Browser(String root) {
            this.root = root;
        }

        public String get(String path) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(root + path)).GET());
        }

        /** POST of a form: name, value, name, value, ... */
        public String post(String path, String... form) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                // URLEncoder encodes a space as '+', so ("a", "x y") becomes "a=x+y". An odd
                // number of form strings makes form[i + 1] throw.
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            return send(HttpRequest.newBuilder(URI.create(root + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        String send(HttpRequest.Builder request) throws Exception {
            // Non-2xx answers do not throw: their status is stored and their body returned as
            // text.
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            status = response.statusCode();
            return response.body();
        }
    }

    /** The program started once more as its own process (server mode), on a new data directory and a free port. */
    protected static class SecondProgram {
        final Process process;
        final String root;
        final File dataDir;

        /** settings: more -D options; returns once the program serves. */
        SecondProgram(String... settings) throws Exception {
            int port;
            // A free loopback port is found by opening and closing a server socket on port 0.
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            dataDir = Files.createTempDirectory("trainer-data2").toFile();
            // The child runs the same Java installation with the test classpath. The surefire
            // property is used when present, and java.class.path otherwise.
            List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "--add-exports", "java.sql.rowset/com.sun.rowset=ALL-UNNAMED",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "-Dphase6.data.dir=" + dataDir, "-Dapp.dir=src/main/webapp/WEB-INF/server",
                    "-Dhttp.port=" + port));
            command.addAll(List.of(settings));
            // The main class comes last, after the -D settings, so that the java command reads
            // those settings as JVM options.
            command.add(Launcher.class.getName());
            process = new ProcessBuilder(command).inheritIO().start();
            root = "http://127.0.0.1:" + port;
            // Polls every 250 ms for up to 60 seconds. An IOException means the program is not
            // serving yet, unless the process has already ended, in which case the assertion fails
            // at once.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(250)) {
                try {
                    new Browser(root).get("/user/list");
                    return;
                } catch (IOException e) {
                    assertTrue("second program ended", process.isAlive());
                }
            }
            throw new AssertionError("second program did not start");
        }
    }
}
