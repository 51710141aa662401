/*
 * Stand-in for the app's REST server: a small HTTP server (JDK HttpServer) that serves every path
 * core/network/HttpClient calls, with answers computed from in-memory state (ServerState) that a
 * seed JSON file fills. Start it in-process with RestServer.start(port) or standalone with
 * main("port [seed.json]").
 */
package stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestServer {

    private static final String PROPERTIES = "src/main/assets/pulsschlag.properties";
    private static final Pattern ID_PATH = Pattern.compile("^/(rt-[a-z]+)(?:/(rs-[a-z]+))?/ri-(\\d+)\\.json$");
    private static final Map<Integer, RestServer> RUNNING = new HashMap<>();

    private final int port;
    private final File seed;
    private final String sharedSecret;
    private final ServerState state;
    private HttpServer http;

    /** The running server on this port, started with the bundled seed if none runs there. */
    public static RestServer start(int port) {
        return start(port, null);
    }

    /** The server running on this port (its seed kept), else one started with the given seed (null: the bundled one). */
    public static synchronized RestServer start(int port, File seed) {
        RestServer server = RUNNING.get(port);
        if (server == null) {
            // A server of another class loader (another Robolectric sandbox) may hold the port: stop it.
            Object other = System.getProperties().get(RestServer.class.getName() + "." + port);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            server = new RestServer(port, seed, readSharedSecret());
            server.open();
            RUNNING.put(port, server);
            System.getProperties().put(RestServer.class.getName() + "." + port, (Runnable) server::stop);
        }
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File seed = args.length > 1 ? new File(args[1]) : null;
        start(port, seed);
        System.out.println("REST stand-in listening on http://localhost:" + port + (seed != null ? " with seed " + seed : ""));
    }

    private RestServer(int port, File seed, String sharedSecret) {
        this.port = port;
        this.seed = seed;
        this.sharedSecret = sharedSecret;
        this.state = new ServerState("http://localhost:" + port);
        reset();
    }

    /** Reloads the seed: all changes since the start are gone, all tokens invalid. */
    public void reset() {
        try (InputStream in = seed != null ? new FileInputStream(seed) : RestServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stub/server/seed.json not on the class path");
            }
            state.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed " + seed, e);
        }
    }

    public void stop() {
        synchronized (RestServer.class) {
            RUNNING.remove(port);
            System.getProperties().remove(RestServer.class.getName() + "." + port);
        }
        http.stop(0);
    }

    public ServerState state() {
        return state;
    }

    /** Session and upload tokens handed out so far become invalid (answered with 403 "token expired"). */
    public void expireTokens() {
        state.expireTokens();
    }

    private static String readSharedSecret() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(PROPERTIES)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + new File(PROPERTIES).getAbsolutePath(), e);
        }
        return properties.getProperty("api.sharedSecret");
    }

    private void open() {
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on port " + port, e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "rest-stand-in-" + port);
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (ServerState.Failure failure) {
            answer = new Answer(failure.status, "text/plain", failure.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
        byte[] upload = null;
        if ("POST".equals(method)) {
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                upload = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
            } else {
                parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), params);
            }
        }

        if ("GET".equals(method) && path.startsWith("/media/")) {
            return new Answer(200, "image/png", state.media(path.substring(7)));
        }
        if (!sharedSecret.equals(params.get("ak"))) {
            throw new ServerState.Failure(401, "invalid api key");
        }

        ServerState s = state;
        JsonNode filter = s.filter(params.get("filter"));
        String key = method + " " + path;
        switch (key) {
            case "POST /rt-env/rs-auth.json":
                return json(s.login(params.get("email"), new String(Base64.getDecoder().decode(params.getOrDefault("password", "")), StandardCharsets.UTF_8)));
            case "GET /rt-env/rs-authfb.json":
                return json(s.loginWithFacebook(params.get("fbtoken")));
            case "POST /rt-env/rs-registerfb.json":
                return json(s.registerWithFacebook(params.get("fbtoken"), params.get("gender"), params.get("realm")));
            default:
                break;
        }

        boolean required = !"GET".equals(method) || path.startsWith("/rt-me") || path.equals("/rt-env/rs-uploadtoken.json");
        Long me = s.viewer(params.get("stk"), required);
        switch (key) {
            case "GET /rt-documents.json":
                return json(s.documents(me, filter));
            case "GET /rt-realms.json":
                return json(s.realms(filter));
            case "GET /rt-tags.json":
                return json(s.tags(filter));
            case "GET /rt-pois.json":
                return json(s.pois(filter));
            case "GET /rt-categories.json":
                return json(s.categories());
            case "GET /rt-me.json":
                return json(s.userDetails(me, me));
            case "POST /rt-me/rs-device.json":
                return json(s.registerDevice(me, params));
            case "DELETE /rt-me/rs-device.json":
                return json(s.deleteDevice(me, params.get("device_token")));
            case "GET /rt-me/rs-feed.json":
                return json(s.feed(me, filter));
            case "GET /rt-me/rs-documents.json":
                return json(s.documentsOfUser(me, me, filter));
            case "GET /rt-me/rs-lotteries.json":
                return json(s.lotteries(me, filter));
            case "GET /rt-me/rs-notifications.json":
                return json(s.readNotifications(me, filter));
            case "GET /rt-me/rs-unreadnotificationcount.json":
                return json(s.unreadNotificationCount(me));
            case "GET /rt-env/rs-uploadtoken.json":
                return json(s.newUploadToken(me));
            case "POST /rt-image.json":
                return json(s.upload(me, params.get("utk"), params.get("title"), params.get("copyright"), upload));
            case "POST /rt-document.json":
                return json(s.postDocument(me, params));
            default:
                break;
        }

        Matcher matcher = ID_PATH.matcher(path);
        if (!matcher.matches()) {
            throw new ServerState.Failure(404, "not found");
        }
        long id = Long.parseLong(matcher.group(3));
        String resource = matcher.group(1) + (matcher.group(2) != null ? "/" + matcher.group(2) : "");
        switch (method + " " + resource) {
            case "GET rt-document":
                return json(s.document(me, id, true));
            case "GET rt-document/rs-images":
                return json(s.imagesOfDocument(me, id, filter));
            case "GET rt-document/rs-likes":
                return json(s.likersOfDocument(me, id, filter));
            case "POST rt-document/rs-like":
                return json(s.likeDocument(me, id, true));
            case "DELETE rt-document/rs-like":
                return json(s.likeDocument(me, id, false));
            case "POST rt-document/rs-comment":
                return json(s.commentDocument(me, id, params.get("text")));
            case "POST rt-document/rs-participation":
                return json(s.participate(me, id, params));
            case "GET rt-image":
                return json(s.image(me, id));
            case "GET rt-image/rs-likes":
                return json(s.likersOfImage(me, id, filter));
            case "POST rt-image/rs-like":
                return json(s.likeImage(me, id, true));
            case "DELETE rt-image/rs-like":
                return json(s.likeImage(me, id, false));
            case "POST rt-image/rs-comment":
                return json(s.commentImage(me, id, params.get("text")));
            case "GET rt-user":
                return json(s.userDetails(me, id));
            case "GET rt-user/rs-documents":
                return json(s.documentsOfUser(me, id, filter));
            case "GET rt-user/rs-follower":
                return json(s.followers(me, id, filter));
            case "GET rt-user/rs-followed":
                return json(s.followed(me, id, filter));
            case "POST rt-me/rs-follow":
                return json(s.follow(me, id, true));
            case "DELETE rt-me/rs-follow":
                return json(s.follow(me, id, false));
            default:
                throw new ServerState.Failure(404, "not found");
        }
    }

    private Answer json(Object value) {
        return new Answer(200, "application/json; charset=utf-8", state.write(value));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into params; the bytes of the part named "upload" are returned. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] upload = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    if ("upload".equals(name.group(1))) {
                        upload = content;
                    }
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return upload;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
