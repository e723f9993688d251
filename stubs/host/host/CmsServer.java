/*
 * Serves JSON read from cms.json, files under media/, and plain "ok" for the licence and tracking
 * paths over one loopback HTTP server, while a socket.io server on a second free port carries live
 * status; each request is logged. Member routes without an X-App-Token header get 403. The video
 * list keeps only listed and available records, newest created_at first, paged by page_size with a
 * next Link header; with page_size 2 and five such videos, page 3 holds one video and no link.
 * Live records lose their status and gain a socket anatomy whose query names the live, which the
 * join handler reads back to send that status. Records marked no_content answer 204, and "{host}"
 * in any JSON reply becomes this server's URL.
 */
package host;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's servers, which do not exist here: the CMS behind VideoApi, the tracking
 * endpoint behind TrackingApi, the HLS streams and a DRM licence URL on one loopback HTTP port, and
 * the socket.io live-status server on another; /status/N answers N. Its data is cms.json and media/ beside it; "{host}"
 * there stands for this server. Every request is logged.
 */
public final class CmsServer {

    private static final String LIST_QUERY = "sort=-created_at&listed=true&available=true";

    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final Map<String, Object> data;
    private final HttpServer http;
    private final SocketIOServer socket;
    public final String url;
    private final String socketUrl;

    @SuppressWarnings("unchecked")
    private CmsServer() throws IOException {
        data = (Map<String, Object>) json.fromJson(new String(resource("cms.json"),
                StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();

        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        int socketPort;
        try (ServerSocket free = new ServerSocket(0)) {
            socketPort = free.getLocalPort();
        }
        configuration.setPort(socketPort);
        socket = new SocketIOServer(configuration);
        socket.addEventListener("join", Object.class, (client, ignored, ack) -> {
            String liveId = client.getHandshakeData().getSingleUrlParam("live");
            Map<String, Object> live = find("lives", liveId);
            Object status = live == null || live.get("status") == null
                    ? Collections.emptyMap() : live.get("status");
            log.add("SOCKET join " + liveId);
            client.joinRoom(liveId);
            client.sendEvent("data", "live_events", liveId, status);
        });
        socket.start();
        socketUrl = "http://127.0.0.1:" + socketPort;
    }

    public static CmsServer start() throws IOException {
        return new CmsServer();
    }

    /** Points the SDK's CMS and stats hosts at this server. */
    public CmsServer pointSdkHere() {
        System.setProperty("privobex.cms.host", url);
        System.setProperty("privobex.stats.host", url + "/");
        return this;
    }

    /** Pushes a new broadcast status to the clients that joined the live. */
    public void pushStatus(String liveId, Map<String, Object> status) {
        push(liveId, "live_events", liveId, status);
    }

    /** Sends a data event with these arguments to the clients that joined the live. */
    public void push(String liveId, Object... args) {
        socket.getRoomOperations(liveId).sendEvent("data", args);
    }

    /** Each request so far: method, path and query, and the headers the SDK sends. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String entry = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " X-App-Token=" + exchange.getRequestHeaders().getFirst("X-App-Token")
                + " Authorization=" + exchange.getRequestHeaders().getFirst("Authorization");
        if (exchange.getRequestMethod().equals("POST")) {
            entry += " headers=" + exchange.getRequestHeaders().entrySet();
            entry += " body=" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }
        log.add(entry);
        try {
            if (path.startsWith("/media/")) {
                byte[] file = resource(path.substring(1));
                respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, null);
            } else if (path.startsWith("/status/")) {
                // Answers with the status its path names, for the SDK's error paths.
                respondJson(exchange, Integer.parseInt(path.substring("/status/".length())),
                        Collections.singletonMap("error", path), null);
            } else if (path.equals("/licence") || path.equals("/v1/t/1.gif")) {
                respond(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), null);
            } else if (!path.startsWith("/api/v1/member/")) {
                respond(exchange, 404, new byte[0], null);
            } else if (exchange.getRequestHeaders().getFirst("X-App-Token") == null) {
                respondJson(exchange, 403, Collections.singletonMap("error", "X-App-Token missing"), null);
            } else {
                member(exchange, path.substring("/api/v1/member/".length()).split("/"), query);
            }
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void member(HttpExchange exchange, String[] parts, String query) throws IOException {
        Object body = null;
        String link = null;
        Map<String, Object> found = parts.length > 1 && data.get(parts[0]) instanceof List
                ? find(parts[0], parts[1]) : null;
        if (found != null && Boolean.TRUE.equals(found.get("no_content"))) {
            // A withdrawn record: the request succeeds with no content.
            respond(exchange, 204, new byte[0], null);
            return;
        }
        if (parts[0].equals("videos") && parts.length == 1) {
            List<Map<String, Object>> listed = new ArrayList<>();
            for (Map<String, Object> video : (List<Map<String, Object>>) data.get("videos")) {
                if (Boolean.TRUE.equals(video.get("listed")) && Boolean.TRUE.equals(video.get("available"))) {
                    listed.add(video);
                }
            }
            listed.sort((a, b) -> ((String) b.get("created_at")).compareTo((String) a.get("created_at")));
            int pageSize = ((Number) data.get("page_size")).intValue();
            int page = query != null && query.matches(".*page=\\d+.*")
                    ? Integer.parseInt(query.replaceAll(".*page=(\\d+).*", "$1")) : 1;
            int from = Math.min((page - 1) * pageSize, listed.size());
            int to = Math.min(from + pageSize, listed.size());
            body = listed.subList(from, to);
            if (to < listed.size()) {
                link = "<" + url + "/api/v1/member/videos?" + LIST_QUERY + "&page=" + (page + 1)
                        + ">; rel=\"next\"";
            }
        } else if (found != null) {
            if (parts[0].equals("lives")) {
                Map<String, Object> live = new LinkedHashMap<>(found);
                live.remove("status");
                Map<String, Object> anatomy = new LinkedHashMap<>();
                anatomy.put("host", socketUrl);
                anatomy.put("path", "/socket.io");
                anatomy.put("query", "live=" + parts[1]);
                live.put("sync_status_url_anatomy", anatomy);
                body = live;
            } else if (parts.length == 2) {
                body = found;
            } else {
                List<Object> items = new ArrayList<>();
                for (Object videoId : (List<Object>) found.get("items")) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("playlist_id", parts[1]);
                    item.put("video", find("videos", (String) videoId));
                    items.add(item);
                }
                body = items;
            }
        }
        if (body == null) {
            respondJson(exchange, 404, Collections.singletonMap("error", "not found"), null);
        } else {
            respondJson(exchange, 200, body, link);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> find(String kind, String id) {
        for (Map<String, Object> item : (List<Map<String, Object>>) data.get(kind)) {
            if (item.get("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private void respondJson(HttpExchange exchange, int code, Object body, String link)
            throws IOException {
        String text = json.toJson(body).replace("{host}", url);
        respond(exchange, code, text.getBytes(StandardCharsets.UTF_8), link);
    }

    private static void respond(HttpExchange exchange, int code, byte[] body, String link)
            throws IOException {
        if (link != null) {
            exchange.getResponseHeaders().add("Link", link);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = CmsServer.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
