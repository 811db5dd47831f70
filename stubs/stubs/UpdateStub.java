package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the update server, on loopback. GET /download/?v=VERSION&e=EDITION&... (the page the program's
 * update check opens) answers a plain HTML page saying which version is the newest and whether the asking
 * version is it; there is nothing to download here.
 * The program reaches it with -Dupdate.url=http://localhost:PORT
 * Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.UpdateStub -Dexec.args="PORT [NEWEST]"
 */
public final class UpdateStub {

    private final HttpServer server;

    private UpdateStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a loopback port (0: a free one); newest is the version it names as the newest. */
    public static UpdateStub start(int port, String newest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String version = query.getOrDefault("v", "");
            ShopStub.answer(exchange, 200, "text/html", "<html><body><h1>Updates</h1>"
                    + "<p>Your version: " + version + " (" + query.getOrDefault("e", "") + ")</p>"
                    + "<p>Newest version: " + newest + "</p>"
                    + "<p>" + (newest.equals(version) ? "Your version is up to date." : "A newer version is available.")
                    + "</p></body></html>");
        });
        server.start();
        return new UpdateStub(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "2.1");
        System.out.println("Update stand-in on http://localhost:" + stub.getPort());
    }
}
