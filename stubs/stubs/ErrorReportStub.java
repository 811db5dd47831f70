package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the error-report receiver, on loopback. POST /opencms/v2/submit_error.jsp (a form) is kept and
 * answered 200; GET on any path lists the kept reports (one "name=value" line per field, reports separated by a
 * blank line). Tests read them with {@link #getReports()}.
 * The program reaches it with -Derror.report.url=http://localhost:PORT/opencms/v2/submit_error.jsp.
 * Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ErrorReportStub -Dexec.args=PORT
 */
public final class ErrorReportStub {

    private final HttpServer server;
    private final List<Map<String, String>> reports = new ArrayList<>();

    private ErrorReportStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a loopback port (0: a free one). */
    public static ErrorReportStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ErrorReportStub stub = new ErrorReportStub(server);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().equals("/opencms/v2/submit_error.jsp")) {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                try (InputStream in = exchange.getRequestBody()) {
                    stub.keep(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1),
                            type.contains("charset=") ? Charset.forName(type.replaceFirst(".*charset=", "")) : StandardCharsets.ISO_8859_1);
                }
                ShopStub.answer(exchange, 200, "text/plain", "ok");
            } else if (exchange.getRequestMethod().equals("GET")) {
                StringBuilder text = new StringBuilder();
                for (Map<String, String> report : stub.getReports()) {
                    report.forEach((name, value) -> text.append(name).append('=').append(value).append('\n'));
                    text.append('\n');
                }
                ShopStub.answer(exchange, 200, "text/plain", text.toString());
            } else {
                ShopStub.answer(exchange, 404, "text/plain", "not found");
            }
        });
        server.start();
        return stub;
    }

    /** Keeps a form body (application/x-www-form-urlencoded; without a charset, ISO-8859-1 as in servlets). */
    private synchronized void keep(String form, Charset charset) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], charset),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], charset) : "");
            }
        }
        reports.add(fields);
    }

    /** The reports received so far, oldest first. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ErrorReportStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Error-report stand-in on http://localhost:" + stub.getPort());
    }
}
