package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud sync REST server, on loopback, speaking the program's sync protocol: JSON bodies
 * {"commandList":[{"type":..., "operationType":"UPDATE_CREATE"|"DELETE", "content":{...}}]}, the session of
 * {@link SignOnStub} in the Authorization header, the program's id in clientId.
 * It keeps what each account pushes (PUT content, POST initialsync/desktop, which gives new cards their id) and
 * returns it to the account's programs: GET initcontent (all, in chunks of 100 commands: GET chunkdata/ID/N,
 * DELETE chunkdata/ID/LAST), GET content/SINCE (what the account's other programs changed after SINCE, a server
 * time in ms). Downloads end with a ServerInfo (the server time). DELETE deletedata empties the account (its other
 * programs get a CleanAllContent); POST practicelog takes the practice-log upload.
 * Errors answer {"error_code":n}: 401 for an unknown session, 1006 for a client version below the minimum,
 * 1008 for an unknown download (the program restarts its initial download).
 * The program reaches it with -Dsync.url=http://127.0.0.1:PORT (and the sign-in with -Dsso.url).
 * Start (with its sign-in): mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SyncStub -Dexec.args="PORT SIGN_IN_PORT USER PASSWORD"
 */
public final class SyncStub {

    /** A kept command: the command, the server time it came, the program it came from. */
    private static final class Entry {
        final JsonObject command;
        final long time;
        final String clientId;

        Entry(JsonObject command, long time, String clientId) {
            this.command = command;
            this.time = time;
            this.clientId = clientId;
        }
    }

    private final HttpServer server;
    private final SignOnStub signOn;
    private final Map<String, Map<String, Entry>> accounts = new HashMap<>();
    private final Map<String, Entry> cleaned = new HashMap<>();
    private final Map<String, List<JsonArray>> downloads = new HashMap<>();
    private double minClientVersion = 1.0;
    private int chunkSize = 100;
    private long clock;

    private SyncStub(HttpServer server, SignOnStub signOn) {
        this.server = server;
        this.signOn = signOn;
    }

    /** Starts the stand-in on a loopback port (0: a free one); sessions are those of the given sign-in. */
    public static SyncStub start(int port, SignOnStub signOn) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SyncStub stub = new SyncStub(server, signOn);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 500, "{\"error_code\":1002}");
            }
        });
        server.start();
        return stub;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String account = signOn.accountOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String client = String.valueOf(exchange.getRequestHeaders().getFirst("clientId"));
        String version = String.valueOf(exchange.getRequestHeaders().getFirst("clientVersion"));
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (account == null) {
            answer(exchange, 401, "{\"error_code\":401}");
            return;
        }
        if (Double.parseDouble(version.replaceFirst(".*#", "")) < getMinClientVersion()) {
            answer(exchange, 400, "{\"error_code\":1006}");
            return;
        }
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String reply;
        if (method.equals("GET") && path[0].equals("initcontent")) {
            reply = initialDownload(account);
        } else if (method.equals("GET") && path[0].equals("chunkdata") && path.length == 3) {
            reply = chunk(path[1], Integer.parseInt(path[2]));
        } else if (method.equals("DELETE") && path[0].equals("chunkdata") && path.length == 3) {
            reply = forgetDownload(path[1]);
        } else if (method.equals("GET") && path[0].equals("content") && path.length == 2) {
            reply = changes(account, client, Long.parseLong(path[1]));
        } else if (method.equals("PUT") && path[0].equals("content")) {
            reply = keep(account, client, body, false);
        } else if (method.equals("POST") && path[0].equals("initialsync")) {
            reply = keep(account, client, body, true);
        } else if (method.equals("DELETE") && path[0].equals("deletedata")) {
            reply = deleteAll(account, client);
        } else if (method.equals("POST") && path[0].equals("practicelog")) {
            reply = "";
        } else {
            answer(exchange, 404, "{\"error_code\":1002}");
            return;
        }
        if (reply == null) {
            answer(exchange, 404, "{\"error_code\":1008}");
        } else {
            answer(exchange, 200, reply);
        }
    }

    /** A server time, later than every one given before. */
    private synchronized long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static JsonObject command(String type, String operationType, JsonObject content) {
        JsonObject command = new JsonObject();
        command.addProperty("type", type);
        command.addProperty("operationType", operationType);
        command.add("content", content);
        return command;
    }

    private JsonObject serverInfo() {
        JsonObject content = new JsonObject();
        content.addProperty("serverTime", tick());
        return command("ServerInfo", "UPDATE_CREATE", content);
    }

    private static String dto(JsonArray commands) {
        JsonObject dto = new JsonObject();
        dto.add("commandList", commands);
        return dto.toString();
    }

    /** The key of a synced object: its type and id (a card status: its card; a tag link: card and tag). */
    private static String key(JsonObject command) {
        JsonObject content = command.getAsJsonObject("content");
        JsonElement id = content.get("id");
        return command.get("type").getAsString() + "/" + (id != null && !id.isJsonNull() ? id.getAsString()
                : content.get("cardId") + "/" + content.get("tagId"));
    }

    private synchronized String keep(String account, String client, String body, boolean initial) {
        JsonArray reply = new JsonArray();
        JsonElement list = JsonParser.parseString(body).getAsJsonObject().get("commandList");
        if (list != null) {
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject command = element.getAsJsonObject();
                JsonObject content = command.getAsJsonObject("content");
                if (initial && command.get("type").getAsString().equals("Card")
                        && (!content.has("id") || content.get("id").isJsonNull())) {
                    // a card new to the cloud: it gets its id here, and the program learns it from the reply
                    content.addProperty("id", UUID.randomUUID().toString());
                    reply.add(command);
                }
                // the local id means something to the sending program only
                JsonObject kept = command.deepCopy();
                kept.getAsJsonObject("content").remove("localId");
                accounts.computeIfAbsent(account, a -> new LinkedHashMap<>()).remove(key(kept));
                accounts.get(account).put(key(kept), new Entry(kept, tick(), client));
            }
        }
        return reply.size() == 0 ? "" : dto(reply);
    }

    private synchronized String initialDownload(String account) {
        List<JsonArray> chunks = new ArrayList<>();
        for (Entry entry : accounts.getOrDefault(account, new LinkedHashMap<>()).values()) {
            if (!entry.command.get("operationType").getAsString().equals("DELETE")) {
                if (chunks.isEmpty() || chunks.get(chunks.size() - 1).size() == chunkSize) {
                    chunks.add(new JsonArray());
                }
                chunks.get(chunks.size() - 1).add(entry.command);
            }
        }
        if (chunks.size() <= 1) {
            JsonArray commands = chunks.isEmpty() ? new JsonArray() : chunks.get(0);
            commands.add(serverInfo());
            return dto(commands);
        }
        String id = UUID.randomUUID().toString();
        JsonObject time = serverInfo();
        for (JsonArray chunk : chunks) {
            chunk.add(time);
        }
        downloads.put(id, chunks);
        return chunk(id, 1);
    }

    /** Chunk n (from 1) of a download, or null when the download is unknown. */
    private synchronized String chunk(String id, int n) {
        List<JsonArray> chunks = downloads.get(id);
        if (chunks == null || n < 1 || n > chunks.size()) {
            return null;
        }
        JsonObject info = new JsonObject();
        info.addProperty("id", id);
        info.addProperty("curentChunk", n);
        info.addProperty("lastChunkNum", chunks.size());
        JsonArray commands = new JsonArray();
        commands.add(command("ChunkInfo", "UPDATE_CREATE", info));
        commands.addAll(chunks.get(n - 1));
        return dto(commands);
    }

    private synchronized String forgetDownload(String id) {
        return downloads.remove(id) == null ? null : "";
    }

    private synchronized String changes(String account, String client, long since) {
        JsonArray commands = new JsonArray();
        Entry clean = cleaned.get(account);
        if (clean != null && clean.time > since && !clean.clientId.equals(client)) {
            commands.add(clean.command);
        }
        for (Entry entry : accounts.getOrDefault(account, new LinkedHashMap<>()).values()) {
            if (entry.time > since && !entry.clientId.equals(client)) {
                commands.add(entry.command);
            }
        }
        commands.add(serverInfo());
        return dto(commands);
    }

    private synchronized String deleteAll(String account, String client) {
        accounts.remove(account);
        cleaned.put(account, new Entry(command("CleanAllContent", "DELETE", new JsonObject()), tick(), client));
        return "";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/de.obviza.sync.Content+json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The objects the account keeps (deleted ones not counted), by type, e.g. "Card". */
    public synchronized int count(String account, String type) {
        int count = 0;
        for (Entry entry : accounts.getOrDefault(account, new LinkedHashMap<>()).values()) {
            if (entry.command.get("type").getAsString().equals(type)
                    && !entry.command.get("operationType").getAsString().equals("DELETE")) {
                count++;
            }
        }
        return count;
    }

    private synchronized double getMinClientVersion() {
        return minClientVersion;
    }

    /** Client versions (the number after '#' in the clientVersion header) below this one are refused (1006). */
    public synchronized void setMinClientVersion(double minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    /** Commands per chunk of an initial download. */
    public synchronized void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SignOnStub signOn = SignOnStub.start(Integer.parseInt(args[1]));
        signOn.addAccount(args[2], args[3]);
        SyncStub stub = start(Integer.parseInt(args[0]), signOn);
        System.out.println("Sync stand-in on http://127.0.0.1:" + stub.getPort() + ", its sign-in on http://127.0.0.1:"
                + signOn.getPort());
    }
}
