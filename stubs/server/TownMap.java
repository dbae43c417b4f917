// Stand-in for the map service's data side (no real service can be had): the town data file
// (stubs/server/town.json) turned into a routing graph, map regions, place search, reverse
// address, route warnings and offline routing-graph tiles. Points are double[]{lat, lng}, WGS84.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TownMap {
    static final String PROFILE = "car-turns-service04-track02-foot-v1";

    static final class Street {
        long id;
        String name, roadClass;
        boolean oneWay;
        double speedKph;
        List<double[]> points = new ArrayList<>();
    }

    static final class Edge {
        long id, from, to;
        Street street;
        List<double[]> points;
        double length, seconds;
    }

    static final class Turn {
        Edge in, out;
        double seconds;
    }

    static final class Snap {
        Edge edge;
        int segment;
        double offset, distance;
        double[] point;
    }

    final JSONObject data;
    final String datasetId, datasetVersion, routingRevision, town;
    final List<Street> streets = new ArrayList<>();
    final TreeMap<Long, Edge> edges = new TreeMap<>();
    final Map<Long, List<Turn>> turnsFrom = new HashMap<>();
    final Map<Long, double[]> nodes = new HashMap<>();

    TownMap(Path file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        datasetId = data.getString("datasetId");
        datasetVersion = data.getString("datasetVersion");
        routingRevision = data.getString("routingRevision");
        town = data.getString("town");
        JSONArray list = data.getJSONArray("streets");
        Map<String, Integer> uses = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Street street = new Street();
            street.id = s.getLong("id");
            street.name = s.getString("name");
            street.roadClass = s.getString("roadClass");
            street.oneWay = s.optBoolean("oneWay");
            street.speedKph = data.getJSONObject("speedKph").getDouble(street.roadClass);
            street.points = points(s.getJSONArray("points"));
            for (double[] p : street.points) uses.merge(key(p), 1, Integer::sum);
            streets.add(street);
        }
        // Streets are cut into edges at every point that another street shares and at their ends;
        // a segment's forward edge has an even id and its reverse (two-way streets only) id ^ 1.
        Map<String, Long> nodeIds = new HashMap<>();
        for (Street street : streets) {
            int start = 0, segment = 0;
            for (int i = 1; i < street.points.size(); i++) {
                if (i < street.points.size() - 1 && uses.get(key(street.points.get(i))) < 2) continue;
                List<double[]> part = new ArrayList<>(street.points.subList(start, i + 1));
                long id = street.id * 1000 + segment++ * 2;
                long from = node(nodeIds, part.get(0)), to = node(nodeIds, part.get(part.size() - 1));
                addEdge(id, from, to, street, part);
                if (!street.oneWay) {
                    List<double[]> reverse = new ArrayList<>(part);
                    java.util.Collections.reverse(reverse);
                    addEdge(id ^ 1, to, from, street, reverse);
                }
                start = i;
            }
        }
        // Turns at each node; turning back is only allowed where nothing else leads on.
        for (Edge in : edges.values()) {
            List<Turn> turns = new ArrayList<>();
            for (Edge out : edges.values()) {
                if (out.from != in.to || out.id == (in.id ^ 1)) continue;
                turns.add(turn(in, out));
            }
            Edge back = edges.get(in.id ^ 1);
            if (turns.isEmpty() && back != null) turns.add(turn(in, back));
            turnsFrom.put(in.id, turns);
        }
    }

    static List<double[]> points(JSONArray array) throws JSONException {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(new double[] {array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)});
        }
        return out;
    }

    static String key(double[] p) {
        return p[0] + "," + p[1];
    }

    long node(Map<String, Long> ids, double[] p) {
        Long id = ids.get(key(p));
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key(p), id);
            nodes.put(id, p);
        }
        return id;
    }

    void addEdge(long id, long from, long to, Street street, List<double[]> points) {
        Edge e = new Edge();
        e.id = id;
        e.from = from;
        e.to = to;
        e.street = street;
        e.points = points;
        for (int i = 1; i < points.size(); i++) e.length += distance(points.get(i - 1), points.get(i));
        e.seconds = e.length / (street.speedKph / 3.6);
        edges.put(id, e);
    }

    static Turn turn(Edge in, Edge out) {
        Turn t = new Turn();
        t.in = in;
        t.out = out;
        double angle = Math.abs(relativeAngle(in, out));
        t.seconds = angle > 150 ? 20 : angle < 30 ? 0 : relativeAngle(in, out) > 0 ? 4 : 8;
        return t;
    }

    /** Degrees from the end of in to the start of out: positive to the right. */
    static double relativeAngle(Edge in, Edge out) {
        double a = bearing(in.points.get(in.points.size() - 2), in.points.get(in.points.size() - 1));
        double b = bearing(out.points.get(0), out.points.get(1));
        return (b - a + 540.0) % 360.0 - 180.0;
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double[] a, double[] b) {
        return (Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(a[0])) * (b[1] - a[1]), b[0] - a[0])) + 360.0) % 360.0;
    }

    /** Nearest point of segment a-b to p, with the fraction along it (flat approximation). */
    static double[] project(double[] p, double[] a, double[] b) {
        double k = Math.cos(Math.toRadians(p[0]));
        double x = (b[1] - a[1]) * k, y = b[0] - a[0];
        double d = x * x + y * y;
        double t = d == 0 ? 0 : Math.max(0, Math.min(1, ((p[1] - a[1]) * k * x + (p[0] - a[0]) * y) / d));
        return new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), t};
    }

    // ---- map data ----

    static boolean intersects(List<double[]> points, double[] bbox) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        return minLng <= bbox[2] && maxLng >= bbox[0] && minLat <= bbox[3] && maxLat >= bbox[1];
    }

    static JSONArray pointObjects(List<double[]> points) throws JSONException {
        JSONArray a = new JSONArray();
        for (double[] p : points) {
            a.put(new JSONObject().put("latitude", p[0]).put("longitude", p[1]));
        }
        return a;
    }

    JSONObject road(Street s) throws JSONException {
        return new JSONObject().put("id", s.id).put("kind", "road").put("name", s.name).put("roadClass", s.roadClass)
                .put("oneWay", s.oneWay).put("speedKph", s.speedKph).put("isolated", false)
                .put("points", pointObjects(s.points));
    }

    /**
     * Roads, buildings, POIs, areas and water bodies touching bbox (minLng, minLat, maxLng, maxLat):
     * layer "roads" gives roads and areas, "details" buildings, POIs and water, anything else all.
     */
    JSONObject region(double[] bbox, String layer) throws JSONException {
        boolean roads = !"details".equals(layer), details = !"roads".equals(layer);
        JSONObject r = new JSONObject();
        JSONArray roadList = new JSONArray(), buildings = new JSONArray(), pois = new JSONArray(),
                areas = new JSONArray(), waters = new JSONArray();
        if (roads) {
            for (Street s : streets) if (intersects(s.points, bbox)) roadList.put(road(s));
            for (JSONObject a : features("areas")) {
                if (intersects(points(a.getJSONArray("points")), bbox)) {
                    areas.put(new JSONObject().put("id", a.getLong("id")).put("kind", "area").put("name", a.getString("name"))
                            .put("class", a.getString("class")).put("points", pointObjects(points(a.getJSONArray("points")))));
                }
            }
            r.put("roads", roadList).put("areas", areas).put("areasTruncated", false);
        }
        if (details) {
            for (JSONObject b : features("buildings")) {
                List<double[]> ring = points(b.getJSONArray("points"));
                if (intersects(ring, bbox)) {
                    buildings.put(new JSONObject().put("id", b.getLong("id")).put("kind", "building").put("name", b.getString("name"))
                            .put("buildingClass", b.getString("buildingClass")).put("fieldVerified", b.getBoolean("fieldVerified"))
                            .put("points", pointObjects(ring)));
                }
            }
            for (JSONObject p : features("pois")) {
                double[] at = {p.getDouble("latitude"), p.getDouble("longitude")};
                if (intersects(List.of(at), bbox)) pois.put(poi(p));
            }
            for (JSONObject w : features("waters")) {
                List<double[]> ring = points(w.getJSONArray("points"));
                if (intersects(ring, bbox)) {
                    JSONArray coordinates = new JSONArray();
                    for (double[] p : ring) coordinates.put(lngLat(p));
                    coordinates.put(lngLat(ring.get(0)));
                    waters.put(new JSONObject().put("id", w.getLong("id")).put("name", w.getString("name")).put("type", w.getString("type"))
                            .put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(coordinates))));
                }
            }
            r.put("buildings", buildings).put("pois", pois).put("waters", waters);
        }
        return r.put("datasetVersion", datasetVersion).put("areaVersion", data.getLong("areaVersion")).put("truncated", false)
                .put("attributions", data.getJSONArray("attributions"));
    }

    /** The same selection as GeoJSON features (the maps/features layer). */
    JSONObject featureCollection(double[] bbox, String layer) throws JSONException {
        JSONObject region = region(bbox, layer);
        JSONArray features = new JSONArray();
        for (String kind : new String[] {"roads", "buildings", "pois"}) {
            JSONArray items = region.optJSONArray(kind);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i), properties = new JSONObject();
                JSONObject geometry;
                if (kind.equals("pois")) {
                    geometry = new JSONObject().put("type", "Point").put("coordinates",
                            new JSONArray().put(item.getDouble("longitude")).put(item.getDouble("latitude")));
                } else {
                    JSONArray coordinates = new JSONArray(), pts = item.getJSONArray("points");
                    for (int j = 0; j < pts.length(); j++) {
                        coordinates.put(new JSONArray().put(pts.getJSONObject(j).getDouble("longitude")).put(pts.getJSONObject(j).getDouble("latitude")));
                    }
                    if (kind.equals("buildings")) coordinates.put(coordinates.get(0));
                    geometry = kind.equals("roads") ? new JSONObject().put("type", "LineString").put("coordinates", coordinates)
                            : new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(coordinates));
                }
                for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    if (!k.equals("points")) properties.put(k, item.get(k));
                }
                features.put(new JSONObject().put("type", "Feature").put("id", item.getString("kind") + "-" + item.getLong("id"))
                        .put("geometry", geometry).put("properties", properties));
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features).put("datasetVersion", datasetVersion)
                .put("truncated", false);
    }

    static JSONArray lngLat(double[] p) throws JSONException {
        return new JSONArray().put(p[1]).put(p[0]);
    }

    List<JSONObject> features(String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = data.getJSONArray(name);
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    static JSONObject poi(JSONObject p) throws JSONException {
        return new JSONObject().put("id", p.getLong("id")).put("kind", "poi").put("name", p.getString("name"))
                .put("category", p.getString("category")).put("latitude", p.getDouble("latitude")).put("longitude", p.getDouble("longitude"));
    }

    /** Roads within radius metres of p. */
    JSONArray roadsNear(double[] p, double radius) throws JSONException {
        JSONArray a = new JSONArray();
        for (Street s : streets) {
            double best = Double.MAX_VALUE;
            for (int i = 1; i < s.points.size(); i++) {
                best = Math.min(best, distance(p, project(p, s.points.get(i - 1), s.points.get(i))));
            }
            if (best <= radius) a.put(road(s));
        }
        return a;
    }

    /** Keyword search over POI and street names: every keyword must appear in the name. */
    JSONArray search(String keywords, String type) throws JSONException {
        String[] words = keywords.trim().toLowerCase(Locale.ROOT).split("\\s+");
        JSONArray items = new JSONArray();
        for (JSONObject p : features("pois")) {
            if (matches(p.getString("name"), words) && (type.isEmpty() || type.equals("poi") || type.equalsIgnoreCase(p.getString("category")))) {
                JSONObject poi = poi(p);
                items.put(new JSONObject().put("id", "poi-" + poi.getLong("id")).put("title", poi.getString("name"))
                        .put("name", poi.getString("name")).put("type", "poi").put("category", poi.getString("category"))
                        .put("address", address(new double[] {p.getDouble("latitude"), p.getDouble("longitude")}))
                        .put("coordinate", new JSONObject().put("latitude", poi.getDouble("latitude")).put("longitude", poi.getDouble("longitude"))));
            }
        }
        for (Street s : streets) {
            if (matches(s.name, words) && (type.isEmpty() || type.equals("road") || type.equals("street"))) {
                double[] mid = s.points.get(s.points.size() / 2);
                items.put(new JSONObject().put("id", "road-" + s.id).put("title", s.name).put("name", s.name).put("type", "road")
                        .put("category", s.roadClass).put("address", town + s.name)
                        .put("coordinate", new JSONObject().put("latitude", mid[0]).put("longitude", mid[1])));
            }
        }
        return items;
    }

    static boolean matches(String name, String[] words) {
        for (String w : words) if (!name.toLowerCase(Locale.ROOT).contains(w)) return false;
        return true;
    }

    String address(double[] p) throws JSONException {
        Street street = nearestStreet(p);
        return town + (street == null ? "" : street.name);
    }

    Street nearestStreet(double[] p) {
        Street best = null;
        double bestDistance = 200;
        for (Street s : streets) {
            for (int i = 1; i < s.points.size(); i++) {
                double d = distance(p, project(p, s.points.get(i - 1), s.points.get(i)));
                if (d < bestDistance) {
                    bestDistance = d;
                    best = s;
                }
            }
        }
        return best;
    }

    /** Address of p: the nearest street within 200 m and the POIs within radius, nearest first. */
    JSONObject reverse(double[] p, double radius) throws JSONException {
        Street street = nearestStreet(p);
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject poi : features("pois")) {
            double d = distance(p, new double[] {poi.getDouble("latitude"), poi.getDouble("longitude")});
            if (d <= radius) near.add(poi(poi).put("distanceMeters", Math.round(d * 10) / 10.0));
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distanceMeters"), b.optDouble("distanceMeters")));
        JSONObject r = new JSONObject().put("hasData", street != null || !near.isEmpty()).put("datasetVersion", datasetVersion);
        if (street == null && near.isEmpty()) return r;
        String formatted = town + (street == null ? "" : street.name) + (near.isEmpty() ? "" : near.get(0).getString("name") + "附近");
        r.put("address", formatted).put("pois", new JSONArray(near));
        if (street != null) r.put("street", new JSONObject().put("id", street.id).put("name", street.name).put("roadClass", street.roadClass));
        return r;
    }

    /** Warnings from the data file that lie along path (within 25 m), with their distances along it. */
    JSONArray warnings(List<double[]> path) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject w : features("warnings")) {
            List<double[]> pts = points(w.getJSONArray("points"));
            double start = along(path, pts.get(0)), end = along(path, pts.get(pts.size() - 1));
            if (Double.isNaN(start) || Double.isNaN(end)) continue;
            out.put(new JSONObject().put("warningId", w.getLong("id")).put("id", w.getLong("id")).put("kind", w.getString("kind"))
                    .put("message", w.getString("message")).put("alongMeters", Math.min(start, end)).put("endAlongMeters", Math.max(start, end)));
        }
        return out;
    }

    static double along(List<double[]> path, double[] p) {
        double walked = 0, best = Double.NaN, bestDistance = 25;
        for (int i = 1; i < path.size(); i++) {
            double[] q = project(p, path.get(i - 1), path.get(i));
            double d = distance(p, q), len = distance(path.get(i - 1), path.get(i));
            if (d <= bestDistance) {
                bestDistance = d;
                best = walked + q[2] * len;
            }
            walked += len;
        }
        return best;
    }

    // ---- routing ----

    /** Candidate edges nearest p (both directions of the nearest segment), within 200 m. */
    List<Snap> snap(double[] p, Double heading, Long roadId) {
        List<Snap> all = new ArrayList<>();
        double nearest = 200;
        for (Edge e : edges.values()) {
            if (roadId != null && e.street.id != roadId) continue;
            Snap best = null;
            double walked = 0;
            for (int i = 1; i < e.points.size(); i++) {
                double[] q = project(p, e.points.get(i - 1), e.points.get(i));
                double len = distance(e.points.get(i - 1), e.points.get(i)), d = distance(p, q);
                if (best == null || d < best.distance) {
                    best = new Snap();
                    best.edge = e;
                    best.segment = i - 1;
                    best.distance = d;
                    best.offset = walked + q[2] * len;
                    best.point = new double[] {q[0], q[1]};
                }
                walked += len;
            }
            if (best != null && best.distance <= 200) {
                all.add(best);
                nearest = Math.min(nearest, best.distance);
            }
        }
        List<Snap> close = new ArrayList<>(), headed = new ArrayList<>();
        for (Snap s : all) {
            if (s.distance > nearest + 1.0) continue;
            close.add(s);
            double b = bearing(s.edge.points.get(s.segment), s.edge.points.get(s.segment + 1));
            if (heading != null && Math.abs((b - heading + 540.0) % 360.0 - 180.0) <= 90) headed.add(s);
        }
        return headed.isEmpty() ? close : headed;
    }

    /**
     * Fastest route (or shortest with policy DISTANCE) over edges and turns, honouring one-way
     * streets, as the navigation/driving answer without datasetVersion and coordinateSystem.
     */
    JSONObject route(double[] origin, double[] destination, Double heading, Long entranceRoadId, String policy)
            throws JSONException {
        List<Snap> sources = snap(origin, heading, null), targets = snap(destination, null, entranceRoadId);
        if (sources.isEmpty() || targets.isEmpty()) return null;
        boolean byDistance = "DISTANCE".equalsIgnoreCase(policy) || "SHORTEST".equalsIgnoreCase(policy);
        Map<Long, Double> cost = new HashMap<>();
        Map<Long, Turn> via = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        double best = Double.POSITIVE_INFINITY;
        Snap bestSource = null, bestTarget = null;
        Turn bestTurn = null;
        for (Snap s : sources) {
            double c = weight(s.edge, byDistance) * (1 - s.offset / s.edge.length);
            if (c < cost.getOrDefault(s.edge.id, Double.POSITIVE_INFINITY)) {
                cost.put(s.edge.id, c);
                queue.add(new Object[] {c, s.edge});
            }
            for (Snap t : targets) {
                if (t.edge == s.edge && t.offset >= s.offset) {
                    double direct = weight(s.edge, byDistance) * (t.offset - s.offset) / s.edge.length;
                    if (direct < best) {
                        best = direct;
                        bestSource = s;
                        bestTarget = t;
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            double c = (Double) head[0];
            Edge e = (Edge) head[1];
            if (c > cost.get(e.id) || c > best) continue;
            for (Turn turn : turnsFrom.get(e.id)) {
                double entered = c + (byDistance ? 0 : turn.seconds);
                for (Snap t : targets) {
                    double total = entered + weight(turn.out, byDistance) * t.offset / turn.out.length;
                    if (t.edge == turn.out && total < best) {
                        best = total;
                        bestTarget = t;
                        bestTurn = turn;
                    }
                }
                double next = entered + weight(turn.out, byDistance);
                if (next < cost.getOrDefault(turn.out.id, Double.POSITIVE_INFINITY)) {
                    cost.put(turn.out.id, next);
                    via.put(turn.out.id, turn);
                    queue.add(new Object[] {next, turn.out});
                }
            }
        }
        if (bestTarget == null) return null;
        // Edges from the start to the destination with the turn that leads into each.
        List<Edge> chain = new ArrayList<>();
        List<Turn> turns = new ArrayList<>();
        if (bestTurn == null) {
            chain.add(bestSource.edge);
        } else {
            chain.add(bestTarget.edge);
            turns.add(bestTurn);
            Edge e = bestTurn.in;
            while (true) {
                chain.add(0, e);
                Turn t = via.get(e.id);
                if (t == null) break;
                turns.add(0, t);
                e = t.in;
            }
            for (Snap s : sources) if (s.edge == chain.get(0)) bestSource = s;
        }
        return describe(chain, turns, bestSource, bestTarget);
    }

    static double weight(Edge e, boolean byDistance) {
        return byDistance ? e.length : e.seconds;
    }

    JSONObject describe(List<Edge> chain, List<Turn> turns, Snap source, Snap target) throws JSONException {
        List<double[]> pts = new ArrayList<>();
        List<Double> moving = new ArrayList<>(), delays = new ArrayList<>();
        List<Integer> junctions = new ArrayList<>();
        JSONArray maneuvers = new JSONArray();
        List<Integer> maneuverIndex = new ArrayList<>();
        pts.add(source.point);
        maneuvers.put(new JSONObject().put("instruction", "沿" + source.edge.street.name + "出发"));
        maneuverIndex.add(0);
        double delay = 0;
        for (int k = 0; k < chain.size(); k++) {
            Edge e = chain.get(k);
            List<double[]> part = new ArrayList<>();
            int first = k == 0 ? source.segment + 1 : 1;
            int last = k == chain.size() - 1 ? target.segment : e.points.size() - 1;
            for (int i = first; i <= last; i++) part.add(e.points.get(i));
            if (k == chain.size() - 1) part.add(target.point);
            if (k > 0) {
                Turn t = turns.get(k - 1);
                delay += t.seconds;
                junctions.add(pts.size() - 1);
                String text = instruction(t);
                if (text != null) {
                    maneuvers.put(new JSONObject().put("instruction", text));
                    maneuverIndex.add(pts.size() - 1);
                }
            }
            for (double[] p : part) {
                double len = distance(pts.get(pts.size() - 1), p);
                if (len <= 0.01) continue;
                pts.add(p);
                moving.add(len / (e.street.speedKph / 3.6));
                delays.add(delay);
                delay = 0;
            }
        }
        if (pts.size() < 2) return null;
        maneuvers.put(new JSONObject().put("instruction", "到达目的地"));
        maneuverIndex.add(pts.size() - 1);
        double[] walked = new double[pts.size()];
        for (int i = 1; i < pts.size(); i++) walked[i] = walked[i - 1] + distance(pts.get(i - 1), pts.get(i));
        for (int i = 0; i < maneuvers.length(); i++) {
            int index = maneuverIndex.get(i);
            double to = i + 1 < maneuverIndex.size() ? walked[maneuverIndex.get(i + 1)] : walked[index];
            maneuvers.getJSONObject(i).put("geometryIndex", index).put("distanceMeters", Math.round((to - walked[index]) * 10) / 10.0);
        }
        JSONArray path = new JSONArray();
        for (double[] p : pts) path.put(lngLat(p));
        double seconds = 0;
        for (int i = 0; i < moving.size(); i++) seconds += moving.get(i) + delays.get(i);
        return new JSONObject().put("path", path).put("maneuvers", maneuvers).put("guidanceMode", "osm-turn-instructions")
                .put("junctionIndices", new JSONArray(junctions)).put("distance", Math.round(walked[pts.size() - 1] * 10) / 10.0)
                .put("time", (long) Math.ceil(seconds)).put("movingSeconds", new JSONArray(moving)).put("entryDelays", new JSONArray(delays))
                .put("routingRevision", routingRevision);
    }

    /** The spoken turn at a junction, or null when the road simply goes on. */
    static String instruction(Turn t) {
        double angle = relativeAngle(t.in, t.out);
        boolean sameRoad = t.in.street == t.out.street;
        String action;
        if (Math.abs(angle) > 150) action = "掉头";
        else if (Math.abs(angle) >= 60) action = angle > 0 ? "右转" : "左转";
        else if (Math.abs(angle) >= 30) action = angle > 0 ? "向右前方行驶" : "向左前方行驶";
        else if (!sameRoad) action = "直行";
        else return null;
        return sameRoad ? action : action + "，进入" + t.out.street.name;
    }

    // ---- offline routing graph tiles (0.025° grid) ----

    /** The graph tile x, y as {payload, sha256}: edges touching the tile and the turns at its nodes. */
    JSONObject graphTile(int x, int y) throws Exception {
        double[] bbox = {x * 0.025, y * 0.025, (x + 1) * 0.025, (y + 1) * 0.025};
        JSONArray edgeList = new JSONArray(), turnList = new JSONArray();
        for (Edge e : edges.values()) {
            if (!intersects(e.points, bbox)) continue;
            JSONArray pts = new JSONArray();
            for (double[] p : e.points) pts.put(new JSONArray().put(p[0]).put(p[1]));
            edgeList.put(new JSONObject().put("id", e.id).put("from", e.from).put("to", e.to).put("weight", e.seconds)
                    .put("seconds", e.seconds).put("points", pts).put("roadClass", e.street.roadClass));
            double[] n = nodes.get(e.to);
            if (Math.floor(n[1] / 0.025) != x || Math.floor(n[0] / 0.025) != y) continue;
            for (Turn t : turnsFrom.get(e.id)) {
                turnList.put(new JSONObject().put("in", t.in.id).put("out", t.out.id).put("weight", t.seconds).put("seconds", t.seconds));
            }
        }
        String payload = new JSONObject().put("schema", 1).put("datasetVersion", datasetVersion).put("routingRevision", routingRevision)
                .put("profile", PROFILE).put("x", x).put("y", y).put("edges", edgeList).put("turns", turnList).toString();
        return new JSONObject().put("payload", payload).put("sha256", sha256(payload)).put("datasetVersion", datasetVersion)
                .put("routingRevision", routingRevision).put("x", x).put("y", y);
    }

    static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return sb.toString();
    }
}
