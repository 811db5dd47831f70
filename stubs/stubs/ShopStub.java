package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the content shop (a billing service), on loopback. Nothing is paid here:
 * <ul>
 * <li>GET /opencms/p6o/check-code.jsp?Code=... answers "wrong-code" for every code;</li>
 * <li>GET /opencms/shop/get_content.jsp?Code=... answers 402 (not paid), no content file;</li>
 * <li>GET /opencms/shop/agb-text-&lt;lang&gt;.html answers a licence text for "de" and "en", 404 otherwise.</li>
 * </ul>
 * The program reaches it with -Dshop.url=http://localhost:PORT -Dshop.download.url=http://localhost:PORT.
 * Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ShopStub -Dexec.args=PORT
 */
public final class ShopStub {

    private final HttpServer server;

    private ShopStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a loopback port (0: a free one). */
    public static ShopStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/opencms/p6o/check-code.jsp", exchange -> answer(exchange, 200, "text/plain", "wrong-code"));
        server.createContext("/opencms/shop/get_content.jsp", exchange -> answer(exchange, 402, "text/plain", "not paid"));
        server.createContext("/opencms/shop/", exchange -> {
            String lang = exchange.getRequestURI().getPath().replaceFirst("^/opencms/shop/agb-text-(\\w+)\\.html$", "$1");
            if (lang.equals("de") || lang.equals("en")) {
                answer(exchange, 200, "text/html", "<html><body><h1>Licence terms (" + lang + ")</h1>"
                        + "<p>Stand-in licence text: content bought in the shop may be used by the buyer only.</p></body></html>");
            } else {
                answer(exchange, 404, "text/plain", "not found");
            }
        });
        server.start();
        return new ShopStub(server);
    }

    static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShopStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Shop stand-in on http://localhost:" + stub.getPort());
    }
}
