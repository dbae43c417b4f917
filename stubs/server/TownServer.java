// Stand-in for the two servers the app calls at https://maps.example (none can be had here): the
// runner tracking API (/delivery-test-api/v1/...) and the map service (/openapi/v1/...,
// /api/navigation-tracks/upload, road uploads). HTTPS on 127.0.0.1:443 with the keystore the build
// makes (target/stub-server/keystore.p12); data from stubs/server/town.json (see TownMap).
//
// Map service names under /openapi/v1/ (GET query or POST JSON body, API key in the X-Api-Key
// header, X-Android-Package if sent must be the key's app, ?datasetId= must match), matched
// exactly: bootstrap, authorization, maps/region (layer roads|details|other = all), maps/features,
// maps/roads, search/places, search/reverse, navigation/driving, navigation/warnings, routing/graph.
// Road uploads: POST /api/roads. Errors: HTTP status with {errorCode, message}.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TownServer {
    static final String PASSWORD = "changeit";
    static final long DAY = 24L * 60 * 60 * 1000;
    static volatile HttpsServer running;

    final TownMap map;
    final boolean verbose;
    final SecureRandom random = new SecureRandom();
    final Map<String, JSONObject> sessions = new HashMap<>();
    final Map<String, List<JSONObject>> positions = new HashMap<>();
    final Map<String, JSONObject> tracks = new LinkedHashMap<>();
    final Map<String, JSONObject> roads = new LinkedHashMap<>();
    int orders;

    TownServer(TownMap map, boolean verbose) {
        this.map = map;
        this.verbose = verbose;
    }

    /** Runs the server until the process ends; optional argument: the port (443). */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443, true);
        System.out.println("Stub server for maps.example listening on 127.0.0.1:" + running.getAddress().getPort());
    }

    /** Starts the server once per JVM on port 443 with daemon threads; fails when another process holds the port. */
    public static synchronized void ensureStarted() throws Exception {
        if (running != null) return;
        try {
            startDaemon();
        } catch (BindException busy) {
            throw new IllegalStateException("127.0.0.1:443 is taken by another process; run the tests in their own network namespace", busy);
        }
    }

    /** Stops the server this JVM runs (the service gone for a test); ensureStarted starts it again. */
    public static synchronized void stop() {
        if (running != null) running.stop(0);
        running = null;
    }

    static void startDaemon() throws Exception {
        // The server's dispatcher thread inherits daemon status from the thread that starts it.
        Exception[] failure = {null};
        Thread starter = new Thread(() -> {
            try {
                start(443, false);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw failure[0];
    }

    static void start(int port, boolean verbose) throws Exception {
        TownServer server = new TownServer(new TownMap(Paths.get(System.getProperty("stubserver.data", "stubs/server/town.json"))), verbose);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server/keystore.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(!verbose);
            return t;
        }));
        https.createContext("/", server::handle);
        https.start();
        running = https;
    }

    static final class Request {
        String method, path;
        Headers headers;
        final Map<String, String> params = new HashMap<>();
        JSONObject body = new JSONObject();

        String param(String name) {
            Object value = body.opt(name);
            if (value != null && value != JSONObject.NULL) return value.toString();
            return params.getOrDefault(name, "");
        }
    }

    static final class Failure extends Exception {
        final int status;
        final String errorCode;

        Failure(int status, String errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject reply;
        try {
            Request req = new Request();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getPath();
            req.headers = exchange.getRequestHeaders();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) parseForm(query, req.params);
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) req.body = new JSONObject(text);
            else if (!text.isEmpty()) parseForm(text, req.params);
            synchronized (this) {
                reply = dispatch(req);
            }
        } catch (Failure f) {
            status = f.status;
            reply = error(f.errorCode, f.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = error("INVALID_REQUEST", String.valueOf(e.getMessage()));
        } catch (Throwable e) {
            status = 500;
            reply = error("INTERNAL_ERROR", String.valueOf(e));
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        try {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    static JSONObject error(String errorCode, String message) {
        try {
            return new JSONObject().put("errorCode", errorCode).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    JSONObject dispatch(Request req) throws Exception {
        String path = req.path.replaceAll("/+$", "");
        boolean post = req.method.equals("POST");
        if (path.equals("/delivery-test-api/v1/sessions") && post) return createSession(req.body);
        if (path.matches("/delivery-test-api/v1/sessions/[^/]+/positions") && post) {
            return addPosition(path.split("/")[4], req.headers.getFirst("X-Write-Token"), req.body);
        }
        if (path.startsWith("/openapi/v1/")) return openApi(path.substring("/openapi/v1/".length()), req);
        if (path.equals("/api/navigation-tracks/upload") && post) return storeTrack(req);
        if (path.equals("/api/roads") && post) return storeRoad(req.body);
        throw new Failure(404, "NOT_FOUND", "没有这个接口: " + req.method + " " + req.path);
    }

    // ---- runner tracking API ----

    JSONObject createSession(JSONObject body) throws Exception {
        JSONObject merchant = body.optJSONObject("merchant"), destination = body.optJSONObject("destination");
        if (merchant == null || destination == null || !finite(merchant) || !finite(destination)
                || body.optString("merchantName").isEmpty() || body.optString("destinationName").isEmpty()) {
            throw new Failure(400, "INVALID_REQUEST", "取货点和送货点需要坐标和名称");
        }
        String orderId = "RT" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + String.format(Locale.ROOT, "%04d", ++orders);
        JSONObject session = new JSONObject().put("orderId", orderId).put("readCode", token(10)).put("writeToken", token(32))
                .put("expiresAt", System.currentTimeMillis() + DAY / 2).put("merchant", merchant)
                .put("merchantName", body.getString("merchantName")).put("destination", destination)
                .put("destinationName", body.getString("destinationName")).put("phase", "pickup").put("status", "created");
        sessions.put(orderId, session);
        positions.put(orderId, new ArrayList<>());
        return new JSONObject(session.toString());
    }

    static boolean finite(JSONObject point) {
        double lat = point.optDouble("latitude"), lng = point.optDouble("longitude");
        return Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    String token(int length) {
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    JSONObject addPosition(String orderId, String writeToken, JSONObject body) throws Exception {
        JSONObject session = sessions.get(orderId);
        if (session == null) throw new Failure(404, "ORDER_NOT_FOUND", "实测单不存在");
        if (!session.getString("writeToken").equals(writeToken)) throw new Failure(403, "WRITE_TOKEN_INVALID", "写入令牌无效");
        if (session.getLong("expiresAt") <= System.currentTimeMillis()) throw new Failure(410, "ORDER_EXPIRED", "实测单已过期");
        if (!body.has("sequence")) throw new Failure(400, "INVALID_REQUEST", "缺少序号");
        long sequence = body.getLong("sequence");
        if (sequence < session.optLong("sequence", Long.MIN_VALUE)) throw new Failure(409, "SEQUENCE_STALE", "位置序号早于已收到的序号");
        String status = body.optString("status"), phase = body.optString("phase");
        if (!status.matches("running|paused|completed") || !phase.matches("pickup|delivery")) {
            throw new Failure(400, "INVALID_REQUEST", "状态或阶段无效");
        }
        JSONObject rider = body.optJSONObject("rider");
        if (rider != null && (!finite(rider) || rider.optDouble("accuracyMeters", 1) < 0.01)) throw new Failure(400, "INVALID_REQUEST", "骑手位置无效");
        long receivedAt = System.currentTimeMillis();
        session.put("sequence", sequence).put("status", status).put("phase", phase);
        if (rider != null) session.put("rider", rider);
        positions.get(orderId).add(new JSONObject(body.toString()).put("receivedAt", receivedAt));
        return new JSONObject().put("receivedAt", receivedAt).put("orderId", orderId).put("sequence", sequence);
    }

    // ---- uploads ----

    JSONObject storeTrack(Request req) throws Exception {
        if (!"1".equals(req.headers.getFirst("X-Life-Request"))) throw new Failure(403, "FORBIDDEN", "缺少 X-Life-Request");
        String id = req.body.optString("id");
        if (id.isEmpty()) throw new Failure(400, "INVALID_REQUEST", "轨迹缺少 id");
        tracks.put(id, req.body);
        return new JSONObject().put("status", "stored").put("id", id).put("samples", req.body.optJSONArray("samples") == null ? 0
                : req.body.getJSONArray("samples").length());
    }

    JSONObject storeRoad(JSONObject body) throws Exception {
        String requestId = body.optString("requestId");
        JSONArray points = body.optJSONArray("points");
        if (!"road".equals(body.optString("kind")) || requestId.isEmpty() || points == null || points.length() < 2
                || body.optString("roadClass").isEmpty()) {
            throw new Failure(422, "INVALID_ROAD", "道路采集数据不完整");
        }
        JSONObject stored = roads.get(requestId);
        if (stored == null) {
            stored = new JSONObject().put("kind", "road").put("id", 800000 + roads.size() + 1).put("state", "received")
                    .put("requestId", requestId).put("receivedAt", System.currentTimeMillis());
            roads.put(requestId, stored);
        }
        return new JSONObject(stored.toString());
    }

    // ---- map service ----

    JSONObject openApi(String name, Request req) throws Exception {
        String dataset = req.params.get("datasetId");
        if (dataset != null && !dataset.equals(map.datasetId)) throw new Failure(404, "DATASET_NOT_FOUND", "数据集不存在: " + dataset);
        JSONObject key = apiKey(req);
        if (key == null) throw new Failure(401, "INVALID_API_KEY", "API Key 无效");
        String app = req.headers.getFirst("X-Android-Package");
        if (app != null && !app.equals(key.getString("package"))) throw new Failure(403, "KEY_PACKAGE_MISMATCH", "API Key 未授权给此应用: " + app);
        JSONArray capabilities = key.getJSONArray("capabilities");
        switch (name) {
            case "bootstrap":
            case "authorization":
                return new JSONObject().put("capabilities", capabilities).put("datasetId", map.datasetId).put("datasetVersion", map.datasetVersion)
                        .put("routingRevision", map.routingRevision).put("expiresAt", System.currentTimeMillis() + DAY)
                        .put("packageName", key.getString("package")).put("coordinateSystem", "WGS84");
            case "search/reverse": {
                need(capabilities, "placeSearch");
                double radius = req.param("radius").isEmpty() ? 1000 : Double.parseDouble(req.param("radius"));
                double[] at = {Double.parseDouble(req.param("latitude")), Double.parseDouble(req.param("longitude"))};
                return map.reverse(at, radius).put("code", 1000);
            }
            case "search/places":
                need(capabilities, "placeSearch");
                return search(req);
            case "navigation/warnings":
                need(capabilities, "navigation");
                return new JSONObject().put("warnings", map.warnings(path(req.body))).put("datasetVersion", map.datasetVersion);
            case "routing/graph":
                need(capabilities, "navigation");
                version(req);
                return map.graphTile(Integer.parseInt(req.param("x")), Integer.parseInt(req.param("y")));
            case "navigation/driving":
                need(capabilities, "navigation");
                return drive(req);
            case "maps/roads": {
                need(capabilities, "map");
                double radius = req.param("radius").isEmpty() ? 300 : Double.parseDouble(req.param("radius"));
                return new JSONObject().put("roads", map.roadsNear(latLng(req.param("location")), radius))
                        .put("datasetVersion", map.datasetVersion);
            }
            case "maps/region":
            case "maps/features":
                need(capabilities, "map");
                return region(name, req);
            default:
                throw new Failure(404, "NOT_FOUND", "没有这个接口: " + name);
        }
    }

    JSONObject apiKey(Request req) throws JSONException {
        JSONObject keys = map.data.getJSONObject("apiKeys");
        String given = req.headers.getFirst("X-Api-Key");
        return given != null && keys.has(given) ? keys.getJSONObject(given) : null;
    }

    static void need(JSONArray capabilities, String capability) throws Exception {
        for (int i = 0; i < capabilities.length(); i++) if (capabilities.getString(i).equals(capability)) return;
        throw new Failure(403, "CAPABILITY_DENIED", "Key 未开通 " + capability);
    }

    void version(Request req) throws Failure {
        String version = req.param("version");
        if (!version.isEmpty() && !version.equals(map.datasetVersion)) {
            throw new Failure(409, "DATASET_VERSION_NOT_FOUND", "数据版本不存在: " + version);
        }
    }

    JSONObject region(String name, Request req) throws Exception {
        version(req);
        String[] parts = req.param("bbox").split(",");
        if (parts.length != 4) throw new Failure(400, "INVALID_BBOX", "bbox 需要 minLng,minLat,maxLng,maxLat");
        double[] bbox = new double[4];
        for (int i = 0; i < 4; i++) bbox[i] = Double.parseDouble(parts[i]);
        if (!(bbox[2] > bbox[0] && bbox[3] > bbox[1])) throw new Failure(400, "INVALID_BBOX", "bbox 无效");
        if (bbox[2] - bbox[0] > 0.1 || bbox[3] - bbox[1] > 0.1) throw new Failure(413, "VIEWPORT_TOO_LARGE", "视野范围过大，请放大地图");
        String layer = req.param("layer");
        if (name.equals("maps/features")) return map.featureCollection(bbox, layer);
        JSONObject region = map.region(bbox, layer);
        String hash = TownMap.sha256(region.toString());
        long generatedAt = System.currentTimeMillis();
        if (hash.equals(req.param("cachedHash"))) {
            return new JSONObject().put("notModified", true).put("contentHash", hash).put("datasetVersion", map.datasetVersion)
                    .put("generatedAt", generatedAt);
        }
        return region.put("contentHash", hash).put("generatedAt", generatedAt);
    }

    JSONObject search(Request req) throws Exception {
        String keywords = req.param("keywords");
        if (keywords.trim().isEmpty()) throw new Failure(400, "INVALID_REQUEST", "请输入搜索关键词");
        JSONArray all = map.search(keywords, req.param("type"));
        int pageIndex = req.param("pageIndex").isEmpty() ? 1 : Integer.parseInt(req.param("pageIndex"));
        int pageSize = req.param("pageSize").isEmpty() ? 20 : Integer.parseInt(req.param("pageSize"));
        JSONArray items = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(all.length(), pageIndex * pageSize); i++) items.put(all.get(i));
        return new JSONObject().put("code", 1000).put("message", "ok").put("total", all.length()).put("pageIndex", pageIndex)
                .put("pageSize", pageSize).put("items", items);
    }

    JSONObject drive(Request req) throws Exception {
        version(req);
        double[] origin = point(req.body, "origin"), destination = point(req.body, "destination");
        Double heading = req.param("heading").isEmpty() ? null : Double.valueOf(req.param("heading"));
        Long road = req.param("entranceRoadId").isEmpty() ? null : Long.valueOf(req.param("entranceRoadId"));
        JSONObject route = map.route(origin, destination, heading, road, req.param("policy"));
        if (route == null) throw new Failure(422, "ROUTE_NOT_FOUND", "起点或终点附近没有可通行的道路");
        return route.put("datasetVersion", map.datasetVersion).put("coordinateSystem", "WGS84");
    }

    /** A point sent as {latitude, longitude} in the JSON body (navigation/driving). */
    static double[] point(JSONObject body, String name) throws Exception {
        JSONObject o = body.optJSONObject(name);
        if (o == null) throw new Failure(400, "INVALID_REQUEST", "缺少坐标: " + name);
        return new double[] {o.getDouble("latitude"), o.getDouble("longitude")};
    }

    /** A point sent as "lat,lng" (maps/roads' location, as CachedTile writes it). */
    static double[] latLng(String text) throws Exception {
        String[] parts = text.split(",");
        if (parts.length != 2) throw new Failure(400, "INVALID_REQUEST", "缺少坐标: location");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** The route line for warnings: the body's path as [[lng, lat]]. */
    static List<double[]> path(JSONObject body) throws Exception {
        JSONArray a = body.optJSONArray("path");
        if (a == null) throw new Failure(400, "INVALID_REQUEST", "缺少路线 path");
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(new double[] {a.getJSONArray(i).getDouble(1), a.getJSONArray(i).getDouble(0)});
        return out;
    }
}
