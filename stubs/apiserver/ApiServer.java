/*
 * The constructor builds each seeded user through newUser, which numbers users upward from 10001,
 * and makeVip, which also sets identity to 0; it then loads the server list, starts the HTTP
 * listener on loopback and opens the listen ports of nodes in the free and vip groups. handle
 * reads the body, with an empty body becoming an empty object, records the path in calls and
 * passes it with the token header to call, then sends the JSON answer with HTTP status 200
 * whatever its code. /guest, /login, /servers, /connection and /stats need no token; every other
 * path needs a userid in the body whose token matches the one withToken stored at the last guest
 * or login. A login with an empty password never matches, so guests, who have an empty username
 * and a random password, cannot log in again. /purchase extends VIP from the later of now and the
 * current end, by 365 days if the product name contains "12" and by 30 days otherwise, so a plan
 * ending in 5 days renewed with a 30-day product ends in 35.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this
 * machine. Users live in memory, seeded from stubs/data/accounts.json (VIP end dates counted from
 * the server's start); the server list is stubs/data/servers.json. Each call is a JSON POST,
 * answered {code, msg, data}: code 0 done, 401 a token that is not the user's latest, other codes a
 * refusal with a message. For the nodes of the list that name "listen" ports, it also accepts TCP
 * connections on their loopback address, so that those nodes are reachable and the others not.
 * Run: java apiserver.ApiServer [port] (8080 by default).
 */
public class ApiServer {

    public static final long DAY = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    public final long startTime = System.currentTimeMillis();
    public final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    public final Map<Long, String> tokens = new ConcurrentHashMap<>();
    public final List<JsonObject> stats = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> connections = Collections.synchronizedList(new ArrayList<>());
    /** The path of each call, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<ServerSocket> nodes = new ArrayList<>();
    public JsonObject serverList;
    private final AtomicLong nextUserid = new AtomicLong(10001);
    private final HttpServer http;

    public ApiServer(int port, Path data) throws IOException {
        for (JsonElement account : read(data.resolve("accounts.json")).getAsJsonArray()) {
            JsonObject user = newUser(account.getAsJsonObject().get("username").getAsString(),
                    account.getAsJsonObject().get("password").getAsString());
            user.add("identity", account.getAsJsonObject().get("identity"));
            if (account.getAsJsonObject().has("vipDays")) {
                makeVip(user, account.getAsJsonObject().get("product").getAsJsonArray().get(0).getAsString(),
                        startTime + account.getAsJsonObject().get("vipDays").getAsLong() * DAY);
            }
        }
        serverList = read(data.resolve("servers.json")).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        for (String group : new String[]{"free", "vip"}) {
            for (JsonElement country : serverList.getAsJsonObject(group).getAsJsonArray("servers")) {
                for (JsonElement node : country.getAsJsonObject().getAsJsonArray("data")) {
                    listen(node.getAsJsonObject());
                }
            }
        }
    }

    private static JsonElement read(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, JsonElement.class);
        }
    }

    /** Opens the node's "listen" ports on its host; each connection is accepted and closed. */
    private void listen(JsonObject node) throws IOException {
        if (!node.has("listen")) {
            return;
        }
        for (JsonElement port : node.getAsJsonArray("listen")) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(node.get("hostIp").getAsString(), port.getAsInt()));
            } catch (IOException e) {
                // Another stand-in holds the port already, so the node is reachable as it is.
                socket.close();
                continue;
            }
            nodes.add(socket);
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        client.getInputStream().available();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }, "node-" + socket.getLocalSocketAddress());
            accept.setDaemon(true);
            accept.start();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        for (ServerSocket node : nodes) {
            try {
                node.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private JsonObject newUser(String username, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("userid", nextUserid.getAndIncrement());
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("identity", 1);
        users.put(user.get("userid").getAsLong(), user);
        return user;
    }

    private static void makeVip(JsonObject user, String product, long validtime) {
        JsonObject vip = new JsonObject();
        vip.addProperty("validtime", validtime);
        JsonArray products = new JsonArray();
        products.add(product);
        vip.add("product", products);
        user.add("vip", vip);
        user.addProperty("identity", 0);
    }

    private JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private JsonObject done(JsonElement data) {
        JsonObject answer = answer(0, "");
        answer.add("data", data);
        return answer;
    }

    private JsonObject withToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(user.get("userid").getAsLong(), token);
        JsonObject answer = done(user);
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject call(String path, JsonObject body, String token) {
        switch (path) {
            case "/guest":
                return withToken(newUser("", UUID.randomUUID().toString()));
            case "/login":
                String username = body.get("username").getAsString();
                String password = body.get("password").getAsString();
                for (JsonObject user : users.values()) {
                    if (!password.isEmpty() && user.get("username").getAsString().equals(username)
                            && user.get("password").getAsString().equals(password)) {
                        return withToken(user);
                    }
                }
                return answer(1001, "Wrong username or password");
            case "/servers":
                return done(serverList);
            case "/connection":
                connections.add(body);
                return answer(0, "");
            case "/stats":
                stats.add(body);
                return answer(0, "");
            default:
                break;
        }
        // The calls below act on the user of the token.
        long userid = body.has("userid") ? body.get("userid").getAsLong() : -1;
        JsonObject user = users.get(userid);
        if (user == null || token == null || !token.equals(tokens.get(userid))) {
            return answer(401, "Token invalid");
        }
        switch (path) {
            case "/user":
                return done(user);
            case "/delete":
                users.remove(userid);
                tokens.remove(userid);
                return answer(0, "");
            case "/purchase":
                if (!body.has("purchaseToken") || body.get("purchaseToken").isJsonNull()) {
                    return answer(1002, "No payment");
                }
                String product = body.get("product").getAsString();
                long from = Math.max(System.currentTimeMillis(),
                        user.has("vip") ? user.getAsJsonObject("vip").get("validtime").getAsLong() : 0);
                makeVip(user, product, from + (product.contains("12") ? 365 : 30) * DAY);
                return answer(0, "");
            default:
                return answer(404, "No such call: " + path);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject body;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = GSON.fromJson(in, JsonObject.class);
        }
        calls.add(exchange.getRequestURI().getPath());
        JsonObject answer = call(exchange.getRequestURI().getPath(), body == null ? new JsonObject() : body,
                exchange.getRequestHeaders().getFirst("token"));
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get("stubs", "data"));
        System.out.println("API stand-in on " + server.url() + " (stop with Ctrl-C)");
    }
}
