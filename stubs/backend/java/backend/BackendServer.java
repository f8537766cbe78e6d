/*
 * Stand-in for the app's backend, which can't be had: a small local HTTP server (the JDK's
 * com.sun.net.httpserver + Gson) that answers the app's API from the servers and settings in
 * stubs/backend/data.json. Nothing is canned: users, connection requests and the encoded server
 * configs are made per request, and every request's form is recorded for the tests.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    private static final String DATA_FILE = "stubs/backend/data.json";
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final boolean failingServerFirst;
    private final HttpServer server;

    // AndroidId -> user id, user id -> user hash
    private final Map<String, String> userIdsByAndroidId = new HashMap<>();
    private final Map<String, String> userHashes = new HashMap<>();
    private int nextUserId = 1000;
    // issued connectionRequestId -> the data entry of its server
    private final Map<String, JsonObject> issuedRequests = new HashMap<>();
    private int nextRequestId = 1;
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();

    private BackendServer(JsonObject data, boolean failingServerFirst, int port) throws IOException {
        this.data = data;
        this.failingServerFirst = failingServerFirst;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
    }

    /**
     * Starts a server on the loopback address (port 0 = any free port) with the data of
     * stubs/backend/data.json, read relative to the working directory. With failingServerFirst
     * the server that can't be reached heads the connection requests, otherwise it comes last.
     */
    public static BackendServer start(int port, boolean failingServerFirst) {
        try {
            String json = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            BackendServer backend = new BackendServer(JsonParser.parseString(json).getAsJsonObject(), failingServerFirst, port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The data file's settings object itself; it is read at each request, so changes take effect at once. */
    public JsonObject settings() {
        return data.getAsJsonObject("settings");
    }

    /** The whole data (servers, adServers, ...), read at each request like the settings. */
    public JsonObject data() {
        return data;
    }

    /** The decoded form fields of every request received on path (e.g. "/GetServers"), in order. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    private void respond(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            answer = answer(exchange.getRequestURI().getPath(), parseForm(body), ip);
            if (answer == null) {
                code = 404;
                answer = new JsonObject();
                answer.addProperty("error", "unknown path");
            }
        } catch (Exception e) {
            code = 500;
            answer = new JsonObject();
            answer.addProperty("error", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JsonObject answer(String path, Map<String, String> form, String ip) throws Exception {
        if (!requests.containsKey(path)) {
            requests.put(path, new ArrayList<Map<String, String>>());
        }
        requests.get(path).add(form);
        JsonObject answer;
        switch (path) {
            case "/GetServers":
                answer = withBase(settings()).getAsJsonObject();
                addUser(answer, form);
                answer.add("network", ipDetails(ip));
                answer.add("connectionRequests", connectionRequests("servers", null));
                answer.add("adServerConnectionRequests", connectionRequests("adServers", null));
                return answer;
            case "/ConnectedToServerReport":
                answer = new JsonObject();
                answer.addProperty("result", "ok");
                return answer;
            case "/CanNotConnectToServerReport":
            case "/CanNotConnectToAdServerReport":
                answer = new JsonObject();
                addUser(answer, form);
                String list = path.equals("/CanNotConnectToServerReport") ? "servers" : "adServers";
                answer.add("connectionRequests", connectionRequests(list, issuedRequests.get(form.get("ConnectionRequestId"))));
                return answer;
            case "/GetIpDetails":
                answer = new JsonObject();
                answer.addProperty("ip", ip);
                return answer;
            case "/NetworkDetails":
                return ipDetails(ip);
            case "/BackendResistance":
                return withBase(settings().get("backendResistance")).getAsJsonObject();
            default:
                return null;
        }
    }

    /** Adds userId and userHash of the form's AndroidId (or known UserId); a new caller gets a new pair. */
    private void addUser(JsonObject answer, Map<String, String> form) {
        String androidId = form.get("AndroidId");
        String userId = userIdsByAndroidId.get(androidId);
        if (userId == null && userHashes.containsKey(form.get("UserId"))) {
            userId = form.get("UserId");
        }
        if (userId == null) {
            userId = String.valueOf(nextUserId++);
            userHashes.put(userId, randomHex(16));
        }
        if (androidId != null) {
            userIdsByAndroidId.put(androidId, userId);
        }
        answer.addProperty("userId", Integer.parseInt(userId));
        answer.addProperty("userHash", userHashes.get(userId));
    }

    /** New connection requests for the data's list (servers or adServers), leaving out the skipped server. */
    private JsonArray connectionRequests(String list, JsonObject skipped) throws Exception {
        List<JsonObject> servers = new ArrayList<>();
        List<JsonObject> unreachable = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject server = element.getAsJsonObject();
            if (server != skipped) {
                (server.get("ip").getAsString().equals(LOOPBACK) ? servers : unreachable).add(server);
            }
        }
        // the server that can't be reached goes to the front or to the back
        servers.addAll(failingServerFirst ? 0 : servers.size(), unreachable);
        JsonArray array = new JsonArray();
        for (JsonObject entry : servers) {
            JsonObject server = new JsonObject();
            server.addProperty("serverId", entry.get("serverId").getAsInt());
            server.addProperty("country", entry.get("country").getAsString());
            server.addProperty("countryFa", entry.get("countryFa").getAsString());
            server.addProperty("ip", entry.get("ip").getAsString());
            server.addProperty("ovpnFileBody", encode(entry.get("config").getAsString()));
            JsonObject request = new JsonObject();
            int id = nextRequestId++;
            issuedRequests.put(String.valueOf(id), entry);
            request.addProperty("connectionRequestId", id);
            request.addProperty("hash", randomHex(16));
            request.addProperty("tag", entry.get("tag").getAsString());
            request.add("server", server);
            array.add(request);
        }
        return array;
    }

    /** ip-api style details of the caller from the data's ipDetails (or its "default" entry). */
    private JsonObject ipDetails(String ip) {
        JsonObject all = data.getAsJsonObject("ipDetails");
        JsonObject details = (all.has(ip) ? all.getAsJsonObject(ip) : all.getAsJsonObject("default")).deepCopy();
        details.addProperty("query", ip);
        return details;
    }

    /** A copy of the element with every "{base}" replaced by this server's base URL. */
    private JsonElement withBase(JsonElement element) {
        return JsonParser.parseString(gson.toJson(element).replace("{base}", baseUrl()));
    }

    /** Encoding that the app's EncryptionHelper reverses: Base64(IV || AES/CBC/PKCS5 ciphertext), key = SHA-256(configKey). */
    public String encode(String config) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(data.get("configKey").getAsString().getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(config.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Decodes an application/x-www-form-urlencoded body (Volley's ends with '&'). */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Usage: BackendServer [port (default 8765)] [--failing-first]; prints the base URL and runs until killed. */
    public static void main(String[] args) {
        int port = 8765;
        boolean failingFirst = false;
        for (String arg : args) {
            if (arg.equals("--failing-first")) {
                failingFirst = true;
            } else {
                port = Integer.parseInt(arg);
            }
        }
        System.out.println(start(port, failingFirst).baseUrl());
    }
}
