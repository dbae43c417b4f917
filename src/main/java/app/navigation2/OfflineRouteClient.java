/*
 * Serves three separate jobs, each set up by its own constructor and handled by one method.
 * computeOfflineRoute plans a route on the downloaded road network. fetchInfo requests an online
 * driving route and turns the response into a ZallenoRoute. onResult handles one viewport feature
 * response for a ViewportLoader batch. All three jobs share the seven fields, but each stores
 * different types in them, so a method only works on an instance built by its matching constructor
 * and casts the fields back to match.
 */
package app.navigation2;

import android.content.Context;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.GuidanceTextParser;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RouteCandidate;
import cn.zalleno.mapsdk.internal.RouteResult;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.mapdata.CachedResponse;
import app.mapdata.FeatureBatchTask;
import app.mapdata.PendingResult;
import app.mapdata.ViewportLoader;
import app.mapdata.ViewportState;
import app.offline.OfflineRouteCache;
import app.maps.support.ApiException;
import app.maps.support.ApiHandler;
import app.maps.support.ApiListener;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.routing.RouteEngine;
import app.cache.TileCache;
import app.tiles.TileGrid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRouteClient implements ApiHandler, ApiListener {
    /**
     * The unchecked cast lets a checked exception such as IOException leave computeOfflineRoute,
     * which declares none, without being wrapped. Callers receive the original exception object.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // 以非受检方式重新抛出受检异常。
        throw (T) t;
    }

    /**
     * Holds a MarkerIcon, a FeatureBatchTask or a NavigationForegroundService, depending on the
     * constructor; each method casts it back to reach its collaborators.
     */
    public final Object owner;
    public final Object via;
    public final Object destination;
    /**
     * Holds the Float start heading for the route jobs, or the ArrayDeque of pending viewport
     * tiles for the batch job.
     */
    public final Serializable heading;
    public final Object origin;
    /**
     * Holds the routing policy for fetchInfo, the cache key for onResult, or the first String
     * argument of the offline constructor, which is passed on to OfflineRouteCache.
     */
    public final String policy;
    public final Object roadId;

    /**
     * Sets up the online route job used by fetchInfo. via stays null here.
     */
    public OfflineRouteClient(MarkerIcon owner, ZallenoLatLng origin,
                              ZallenoLatLng destination, String policy, Float heading, Long roadId) {
        this.owner = owner;
        this.origin = origin;
        this.destination = destination;
        this.heading = heading;
        this.via = null;
        this.policy = policy;
        this.roadId = roadId;
    }

    /**
     * Sets up the viewport batch job used by onResult. Parameters are stored under other field
     * names: the int[] counter goes in origin, the ViewportState in destination and the tile queue
     * in heading.
     */
    public OfflineRouteClient(FeatureBatchTask owner, ApiRequest[] via, PendingResult roadId,
                              int[] destination, ViewportState heading, ArrayDeque origin, String policy) {
        this.owner = owner;
        this.via = via;
        this.roadId = roadId;
        this.origin = destination;
        this.destination = heading;
        this.heading = origin;
        this.policy = policy;
    }

    /**
     * Sets up the offline route job used by computeOfflineRoute. Fields follow parameter position,
     * not parameter name: the HttpClient goes in roadId, the start point in origin, the end point
     * in destination and the Float start heading in heading.
     */
    public OfflineRouteClient(NavigationForegroundService service, String owner, String via, HttpClient destination,
                              ZallenoLatLng heading, ZallenoLatLng origin, Float policy) {
        this.owner = service;
        this.policy = owner;
        this.via = via;
        this.roadId = destination;
        this.origin = heading;
        this.destination = origin;
        this.heading = policy;
    }

    /**
     * value is passed to OfflineRouteCache along with the client's offlineData. The returned route
     * comes from the cache's road graph and carries the cache version as its routing revision.
     */
    public ZallenoRoute computeOfflineRoute(ZallenoRoute value) {
        try {
            Context context = (NavigationForegroundService) owner;
            HttpClient client = (HttpClient) roadId;
            ZallenoLatLng start = (ZallenoLatLng) origin;
            ZallenoLatLng end = (ZallenoLatLng) destination;
            Float startHeading = (Float) heading;
            OfflineRouteCache cache = new OfflineRouteCache(
                    context.getApplicationContext(), policy, (String) via, client.offlineData, value, 1);
            // Both endpoints are checked before any graph is built, so an endpoint outside the
            // corridor fails fast with an IOException.
            if (!cache.isInCorridor(start) || !cache.isInCorridor(end)) {
                throw new IOException("已超出下载的离线路网范围");
            }
            RouteEngine graph = cache.buildGraph();
            RouteCandidate startCandidate = graph.snapToRoad(start, startHeading);
            RouteResult best = null;
            // The end point is snapped without a heading, and its reverse candidate is always
            // looked up below.
            RouteCandidate endCandidate = graph.snapToRoad(end, null);
            ArrayList<RouteCandidate> starts = new ArrayList<>();
            ArrayList<RouteCandidate> ends = new ArrayList<>();
            starts.add(startCandidate);
            ends.add(endCandidate);
            // 没有朝向时，起点也尝试反向候选
            if (startHeading == null) {
                RouteCandidate startAlternative = graph.findReverseCandidate(startCandidate);
                if (startAlternative != null) {
                    starts.add(startAlternative);
                }
            }
            RouteCandidate endAlternative = graph.findReverseCandidate(endCandidate);
            if (endAlternative != null) {
                ends.add(endAlternative);
            }
            IllegalStateException lastError = null;
            // Every start/end pairing is searched, at most 2 × 2 = 4 searches. The lowest cost
            // wins, and because the comparison is strict, a later pair with equal cost does not
            // replace an earlier one.
            for (RouteCandidate from : starts) {
                for (RouteCandidate to : ends) {
                    try {
                        RouteResult candidate = graph.findRoute(from, to);
                        if (best == null || candidate.cost < best.cost) {
                            best = candidate;
                        }
                    } catch (IllegalStateException e) {
                        // A failed pairing is remembered but does not stop the other pairings.
                        // Only IllegalStateException is caught here; any other exception ends the
                        // whole method.
                        lastError = e;
                    }
                }
            }
            // When no pairing produced a route, the caller sees the error from the last pairing
            // that failed.
            if (best == null) {
                throw lastError == null ? new IllegalStateException("没有合法离线路线") : lastError;
            }
            ZallenoRoute offlineRoute = best.route;
            // The chosen route is also checked point by point, because a route on the graph can
            // leave the corridor even when both endpoints are inside it.
            for (ZallenoLatLng point : offlineRoute.getGeometry()) {
                if (!cache.isInCorridor(point)) {
                    throw new IOException("可用绕行线路超出离线覆盖范围");
                }
            }
            return offlineRoute.withRoutingRevision((String) cache.version);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The response must contain every key read below, otherwise a JSONException is thrown. A
     * mismatch, bad geometry or bad maneuver index throws IllegalArgumentException, and no route
     * is returned.
     */
    @Override
    public Object fetchInfo(ApiRequest request) throws org.json.JSONException {
        MarkerIcon controller = (MarkerIcon) owner;
        HttpClient api = (HttpClient) controller.client;
        // The version string returned here is sent as version and must come back unchanged as
        // datasetVersion.
        String version = api.execute(request);
        org.json.JSONObject payload = new org.json.JSONObject()
                .put("origin", MarkerIcon.toJson((ZallenoLatLng) origin))
                .put("destination", MarkerIcon.toJson((ZallenoLatLng) destination))
                .put("version", version)
                .put("policy", policy)
                .put("routingVersion", 1);
        // Optional fields are added only when set, so the payload omits those keys entirely
        // instead of sending null values.
        if (heading != null) {
            payload.put("heading", (Float) heading);
        }
        if (via != null) {
            payload.put("via", MarkerIcon.toJson((ZallenoLatLng) via));
        }
        if (roadId != null) {
            payload.put("entranceRoadId", (Long) roadId);
        }
        payload.put("guidanceVersion", 2);
        org.json.JSONObject response = api.post(
                "navigation/driving", Collections.emptyMap(), payload, request);
        // The response must match the requested dataset version and this client's coordinate
        // system; otherwise no route is built.
        if (!version.equals(response.getString("datasetVersion"))
                || !api.coordinateSystemName.equals(response.getString("coordinateSystem"))) {
            throw new IllegalArgumentException("Route publication mismatch");
        }
        ArrayList<ZallenoLatLng> points = new ArrayList<>();
        org.json.JSONArray path = response.getJSONArray("path");
        // The path must have between 2 and 100000 points; a single point cannot form a route.
        if (path.length() < 2 || path.length() > 100000) {
            throw new IllegalArgumentException("Invalid route geometry");
        }
        for (int i = 0; i < path.length(); i ++) {
            org.json.JSONArray point = path.getJSONArray(i);
            // Points arrive as [longitude, latitude] pairs. For example, [116.4, 39.9] gives lat
            // 39.9 and lng 116.4. Non-finite values, latitudes beyond ±85 and longitudes beyond
            // ±180 are rejected.
            double lat = point.getDouble(1), lng = point.getDouble(0);
            if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 85 || Math.abs(lng) > 180) {
                throw new IllegalArgumentException("Invalid route coordinate");
            }
            points.add(new ZallenoLatLng(lat, lng));
        }
        ArrayList<ZallenoRouteStep> distances = new ArrayList<>();
        org.json.JSONArray maneuvers = response.getJSONArray("maneuvers");
        for (int i = 0; i < maneuvers.length(); i ++) {
            org.json.JSONObject maneuver = maneuvers.getJSONObject(i);
            int geometryIndex = maneuver.getInt("geometryIndex");
            // geometryIndex must point into the parsed path; with 10 points, the accepted range is
            // 0 to 9.
            if (geometryIndex < 0 || geometryIndex >= points.size()) {
                throw new IllegalArgumentException("Invalid maneuver index");
            }
            String routeInstruction = maneuver.getString("instruction");
            int lastGeometryIndex = points.size() - 1;
            // The first clause is rewritten into fork wording only in osm-turn-instructions mode
            // and only for maneuvers strictly between the first and last point; with 10 points,
            // indices 1 to 8 qualify. The affected clauses are a straight-through clause and the
            // two keep-on-current-road left and right turns.
            if (response.optString("guidanceMode").equals("osm-turn-instructions")
                    && geometryIndex > 0 && geometryIndex < lastGeometryIndex) {
                String clause = GuidanceTextParser.firstClause(routeInstruction);
                if (GuidanceTextParser.isStraightThrough(clause)) {
                    routeInstruction = routeInstruction.replace(clause, "直行通过岔路口");
                } else if (clause.equals("沿当前道路向左转弯")) {
                    routeInstruction = routeInstruction.replace(clause, "岔路口向左前方行驶");
                } else if (clause.equals("沿当前道路向右转弯")) {
                    routeInstruction = routeInstruction.replace(clause, "岔路口向右前方行驶");
                }
            }
            ZallenoRouteStep routeStep =
                    new ZallenoRouteStep(routeInstruction, maneuver.getDouble("distanceMeters"), geometryIndex);
            // A straight step gets a straight notice. Its flag is true when the text names a
            // major, trunk or secondary road or a roundabout.
            if (GuidanceTextParser.isStraightThrough(routeStep.getInstruction())) {
                String stepInstruction = routeStep.getInstruction();
                boolean importantCross = stepInstruction != null && (stepInstruction.contains("主要") || stepInstruction.contains("主干道") ||
                        stepInstruction.contains("次干道") || stepInstruction.contains("二级干道") ||
                        stepInstruction.contains("环岛"));
                routeStep = routeStep.withStraightNotice(importantCross);
            }
            distances.add(routeStep);
        }
        ArrayList<Integer> junctions = new ArrayList<>();
        org.json.JSONArray indices = response.getJSONArray("junctionIndices");
        for (int i = 0; i < indices.length(); i ++) junctions.add(indices.getInt(i));
        ZallenoRoute route = new ZallenoRoute(
                points, distances, response.getDouble("distance"), response.getLong("time"),
                MarkerIcon.toDoubleList(response.getJSONArray("movingSeconds")),
                MarkerIcon.toDoubleList(response.getJSONArray("entryDelays")), junctions
        );
        route = route.withRoutingRevision(response.optString("routingRevision", ""));
        List navigationSteps = NavigationState.normalizeSteps(route);
        // normalizeSteps signals that nothing changed by returning the same list instance. Only
        // when the list differs is the route rebuilt with the new steps, keeping the revision set
        // above.
        if (navigationSteps == route.getSteps()) return route;
        return new ZallenoRoute(
                points, navigationSteps, route.getDistanceMeters(), route.getDurationSeconds(),
                route.getMovingSeconds(), route.getEntryDelays(), junctions
        ).withRoutingRevision(route.getRoutingRevision());
    }

    /**
     * The owner parameter here is the response JSON, not the field; result is non-null on failure.
     * The request is removed from the in-flight set even when it is stale, but the outstanding
     * counter in origin is decremented only for the current request.
     */
    @Override
    public void onResult(Object owner, ApiException result) {
        JSONObject payload = (JSONObject) owner;
        FeatureBatchTask batches = (FeatureBatchTask) this.owner;
        ViewportLoader controller = batches.loader;
        controller.inFlight.remove(((ApiRequest[]) via)[0]);
        PendingResult request = (PendingResult) roadId;
        if (!controller.isCurrent(request.requestId)) return;
        ((int[]) origin)[0] --;
        ViewportState state = (ViewportState) destination;
        ArrayDeque<ViewportState> regulations = (ArrayDeque<ViewportState>) heading;
        if (result != null) {
            // A too-dense error below zoom 22 is retried as smaller tiles queued in heading, and
            // the batch then continues. At zoom 22 or above, and for any other error, the loader
            // reports the error.
            if ("VIEWPORT_TOO_DENSE".equals(result.errorCode)
                    && state.zoom < 22) {
                regulations.addAll(TileGrid.split(state));
                batches.run();
            } else {
                controller.onError(result);
            }
            return;
        }
        // A truncated payload is handled like a too-dense error: it is split while the zoom is
        // below 22 and reported at 22 or above. A truncated payload is neither cached nor stored
        // as a feature part.
        if (payload.optBoolean("truncated")) {
            if (state.zoom >= 22) {
                controller.onError(new ApiException(
                        2005, "VIEWPORT_TOO_DENSE",
                        "建筑密集，请继续放大或重试", ""));
                return;
            }
            regulations.addAll(TileGrid.split(state));
        } else {
            long now = android.os.SystemClock.elapsedRealtime();
            TileCache cache = controller.featureCache;
            CachedResponse cached = new CachedResponse(payload, now);
            // Responses larger than 4 × 1024 × 1024 = 4194304 bytes skip the cache but are still
            // stored in featureParts.
            if (cached.size <= 4 * 1024 * 1024) {
                LinkedHashMap<String, CachedResponse> entries =
                        (LinkedHashMap<String, CachedResponse>) cache.entries;
                // Replacing a key subtracts the old size first, so totalSize counts only live
                // entries.
                CachedResponse previous = entries.put(policy, cached);
                if (previous != null) cache.totalSize -= previous.size;
                cache.totalSize += cached.size;
                // 按插入顺序淘汰最旧的条目
                while (entries.size() > 64 || cache.totalSize > 4194304) {
                    String key = entries.keySet().iterator().next();
                    cache.totalSize -= entries.remove(key).size;
                }
            }
            request.featureParts.put(state.key, payload);
        }
        // Both the split path and the stored path run the batch task again; the error paths return
        // without doing so.
        batches.run();
    }
}
