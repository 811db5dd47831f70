package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud account sign-in (the SSO form POST /login/signon/usernamePasswordLogin.do), on loopback.
 * It knows the accounts given to it (user name, password). A right password answers the page the program reads:
 * a list of {@code <li><h4>KEY</h4>VALUE</li>} for "JOSSO Session:", "user.dns.id" and "user.firstname", and the
 * roles sync, p6o.p6o2 and sync.logs; a wrong one answers 403. Each sign-in opens a new session, which
 * {@link SyncStub} takes as the account's key ({@link #accountOf}).
 * The program reaches it with -Dsso.url=http://127.0.0.1:PORT.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SignOnStub -Dexec.args="PORT USER PASSWORD"
 */
public final class SignOnStub {

    static final String[] ROLES = { "sync", "p6o.p6o2", "sync.logs" };

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int logins;

    private SignOnStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a loopback port (0: a free one). */
    public static SignOnStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SignOnStub stub = new SignOnStub(server);
        server.createContext("/login/signon/usernamePasswordLogin.do", exchange -> {
            Map<String, String> form = new HashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            String user = form.get("josso_username");
            String session = stub.signIn(user, form.get("josso_password"));
            if (session == null) {
                ShopStub.answer(exchange, 403, "text/html", "<html><body>Wrong user name or password</body></html>");
                return;
            }
            StringBuilder page = new StringBuilder("<html><body><ul>\n");
            item(page, "JOSSO Session:", session);
            item(page, "user.dns.id", dnsId(user));
            item(page, "user.firstname", user);
            for (String role : ROLES) {
                item(page, "role", role);
            }
            ShopStub.answer(exchange, 200, "text/html", page.append("</ul></body></html>\n").toString());
        });
        server.start();
        return stub;
    }

    private static void item(StringBuilder page, String key, String value) {
        page.append("<li><h4>").append(key).append("</h4>").append(value).append("</li>\n");
    }

    /** The account's id in the cloud: a number of at most 10 digits, stable per user name. */
    public static String dnsId(String user) {
        return Integer.toString(user.hashCode() & Integer.MAX_VALUE);
    }

    public synchronized void addAccount(String user, String password) {
        passwords.put(user, password);
    }

    private synchronized String signIn(String user, String password) {
        if (user == null || password == null || !password.equals(passwords.get(user))) {
            return null;
        }
        logins++;
        String session = UUID.randomUUID().toString();
        sessions.put(session, dnsId(user));
        return session;
    }

    /** The account id of an open session, or null. */
    public synchronized String accountOf(String session) {
        return session == null ? null : sessions.get(session);
    }

    /** Ends all sessions: the next sync request of each program is refused until it signs in again. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Successful sign-ins so far. */
    public synchronized int getLogins() {
        return logins;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SignOnStub stub = start(Integer.parseInt(args[0]));
        stub.addAccount(args[1], args[2]);
        System.out.println("Sign-in stand-in on http://127.0.0.1:" + stub.getPort());
    }
}
