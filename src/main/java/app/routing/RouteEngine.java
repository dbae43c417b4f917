/*
 * Bundles several unrelated jobs that share two untyped fields, state and owner. The constructor
 * used decides what goes into those fields, and each method casts them back, so an instance method
 * only works on an instance built the matching way. The road-graph constructor feeds snapToRoad,
 * findReverseCandidate and findRoute: a position is snapped to an edge, then a turn-aware shortest
 * path over edges is expanded into points, steps and a duration. The Galois-field constructor
 * backs Reed-Solomon parity generation with a growing cache of generator polynomials, and
 * computeMinCost keeps memo tables in the two fields to choose among modes A, B and C. Static
 * helpers build a map payload purely from cached tiles, and the other methods forward action-mode,
 * location, span and font callbacks to the objects held in the fields.
 */
package app.routing;

import actions.ModeCallback;
import actions.ModeSession;

import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.emoji2.text.B_2;
import androidx.emoji2.text.p_2;
import androidx.emoji2.text.w_2;
import androidx.emoji2.text.x_2;

import callbacks.FailureNotifier;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.ExtensionFilter;
import cn.zalleno.mapsdk.internal.LastModifiedExtractor;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.QueueEntry;
import cn.zalleno.mapsdk.internal.RoadEdge;
import cn.zalleno.mapsdk.internal.RouteCandidate;
import cn.zalleno.mapsdk.internal.RouteResult;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.TurnLink;
import cn.zalleno.mapsdk.internal.ValueExtractor;

import compat.InsetsHelper;
import compat.ViewAnimator;
import compat.ViewCompatCore;

import delegate.ActivityDelegate;
import delegate.FadeListener;

import ecc.GaloisField;
import ecc.GaloisPoly;

import fonts.FontCallback;


import app.location.FixCallback;
import app.location.LocationRequest;
import app.location.LocationSource;

import app.mapdata.MapPayload;
import app.mapdata.ViewportState;

import menus.MenuModel;

import queue.Queues;

import app.cache.CacheStore;

import app.delivery.ui.LocationSubscription;
import app.delivery.ui.Strings;

import tasks.CallbackTask;

import app.tiles.TileGrid;

import app.tracking.DispatchAdapter;

import typeface.FontResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteEngine implements LocationSource, p_2, ModeCallback {
    /**
     * Holds whatever the constructor chose, such as a road-edge map, a Galois field, a dataset id,
     * an int array, a wrapped callback, or a location subscription after requestUpdates; methods
     * cast it unchecked, so an instance built the wrong way fails with ClassCastException.
     */
    public Object state;
    /**
     * Companion to state, such as the turn map, the generator cache, the fallback dataset version,
     * a float array, a Handler, an ActivityDelegate or the MarkerOptions2 engine, again depending
     * on the constructor.
     */
    public Object owner;

    /**
     * Keeps only the engine; state stays null until requestUpdates stores a subscription in it.
     */
    public RouteEngine(MarkerOptions2 engine) {
        this.owner = engine;
    }

    public RouteEngine(Object state, Object owner) {
        this.state = state;
        this.owner = owner;
    }

    /**
     * state keeps the dataset id and owner is the fallback version that matchesDatasetVersion
     * reads.
     */
    public RouteEngine(String datasetId) {
        this.state = datasetId;
        this.owner = "";
    }

    /**
     * Seeds the generator cache with the constant polynomial 1, the degree-0 generator, so index i
     * of the cache holds the generator of degree i once it has been built.
     */
    public RouteEngine(GaloisField field) {
        this.state = field;
        ArrayList<GaloisPoly> cache = new ArrayList<>();
        this.owner = cache;
        cache.add(new GaloisPoly(field, new int[]{1}));
    }

    public RouteEngine() {
    }

    /**
     * A count of 13 builds a pair of parallel arrays. Any other count treats nodes as RoadEdge
     * objects and costs as TurnLink objects, and builds the routing graph.
     */
    public RouteEngine(ArrayList nodes, ArrayList costs, int count) {
        switch (count) {
            case 13: {
                // nodes and costs must be equally long with Integer and Float elements; a shorter
                // costs list throws IndexOutOfBoundsException and a wrong element type throws
                // ClassCastException.
                int size = nodes.size();
                this.state = new int[size];
                this.owner = new float[size];
                for (int i = 0; i < size; i++) {
                    ((int[]) this.state)[i] = (Integer) nodes.get(i);
                    ((float[]) this.owner)[i] = (Float) costs.get(i);
                }
                return;
            }
            default: {
                this.state = new HashMap<Long, RoadEdge>();
                this.owner = new HashMap<Long, List<TurnLink>>();
                for (var edge : (ArrayList<RoadEdge>) nodes) {
                    // put returns the previous mapping, so a second edge with an id already seen
                    // is rejected rather than silently replacing the first.
                    if (((HashMap<Long, RoadEdge>) this.state).put(edge.id, edge) != null) {
                        throw new IllegalArgumentException("Duplicate edge");
                    }
                }
                // Each accepted turn is keyed as fromEdge:toEdge, and add returns false on a
                // repeat, which rejects duplicate turns.
                var links = new HashSet<String>();
                for (var turn : (ArrayList<TurnLink>) costs) {
                    var from = ((HashMap<Long, RoadEdge>) this.state).get(turn.fromEdge);
                    var to = ((HashMap<Long, RoadEdge>) this.state).get(turn.toEdge);
                    // A turn is valid only if both edges exist and the first ends at the node
                    // where the second starts; every edge must already be registered, which is why
                    // the edge loop runs first.
                    if (from == null || to == null || from.toNode != to.fromNode || !links.add(turn.fromEdge + ":" + turn.toEdge)) {
                        throw new IllegalArgumentException("Invalid turn topology");
                    }
                    ((HashMap<Long, List<TurnLink>>) this.owner)
                            .computeIfAbsent(turn.fromEdge, key -> new ArrayList<>())
                            .add(turn);
                }
                return;
            }
        }
    }

    /**
     * Appends the pattern for value and adds value times a running weight to sum; count and sum
     * are one-element arrays so the caller sees the updates. Example: with count 1, sum 104, value
     * 33 and isFirst 1, count becomes 2 and sum becomes 104 + 66 = 170; with isFirst 0 the weight
     * stays 1 and sum becomes 137.
     */
    public static void appendSegment(ArrayList list, int value, int[] sum, int[] count, int isFirst) {
        list.add(CueTexts.patterns[value]);
        if (isFirst != 0) {
            count[0]++;
        }
        sum[0] = (value * count[0]) + sum[0];
    }

    /**
     * Tells whether the character at pos can be encoded in mode. A and B share one test, while C
     * accepts character 241 alone or a pair of ASCII digits starting at pos.
     */
    public static boolean matchesMode(CharSequence data, Mode mode, int pos) {
        char c = data.charAt(pos);
        switch (mode) {
            case A:
                if (c != 241 && c != 242 && c != 243 && c != 244 && "".indexOf(c) < 0) {
                    return false;
                }
                return true;
            case B:
                if (c != 241 && c != 242 && c != 243 && c != 244 && "".indexOf(c) < 0) {
                    return false;
                }
                return true;
            case C:
                if (c != 241) {
                    int i = pos + 1;
                    // C needs a second digit at pos + 1, so a lone trailing digit, or a digit
                    // followed by a non-digit, is refused.
                    if (i >= data.length() || c < '0' || c > '9' || (c = data.charAt(i)) < '0' || c > '9') {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /** Whether bounds {minX, minY, maxX, maxY} of {@code outer} enclose {@code inner}. */
    public static boolean containsBounds(double[] inner, double[] outer) {
        // Evaluates to true when the first box reaches at or beyond every edge of the second:
        // {0,0,10,10} against {2,2,5,5} gives true, and swapping the two gives false.
        return inner[0] <= outer[0] && inner[1] <= outer[1] && inner[2] >= outer[2] && inner[3] >= outer[3];
    }

    /** Reads four comma separated bounds from a file name, or null when it does not hold them. */
    public static double[] parseBounds(File file) {
        String name = file.getName();
        if (name.startsWith("")) {
            name = name.substring(name.indexOf('_') + 1);
        }
        // The last three characters are cut off before splitting on commas; exactly four parts
        // that all parse as doubles are needed, and any other count, or a NumberFormatException,
        // yields null.
        String[] parts = name.substring(0, name.length() - 3).split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Area where two {minX, minY, maxX, maxY} boxes intersect, with each side clamped at zero so
     * disjoint boxes give 0. Example: {0,0,4,4} and {2,1,6,3} give width 2 and height 2, so area
     * 4. A null first box counts as no overlap.
     */
    public static double overlapArea(double[] first, double[] second) {
        if (first == null) {
            return 0.0;
        }
        double width = Math.max(0.0, Math.min(first[2], second[2]) - Math.max(first[0], second[0]));
        return Math.max(0.0, Math.min(first[3], second[3]) - Math.max(first[1], second[1])) * width;
    }

    /**
     * Builds a street payload from cached tiles alone. Both the roads and details layers must be
     * complete and fresh, any gap returns null, and a partial result is never produced.
     */
    public static MapPayload buildStreetResponse(CacheStore store, String datasetDir, String manifestHash, long datasetCreatedAt, double[] bbox, int zoom, long nowMs, int buildingZoom, String dataset) {
        ArrayList<JSONObject> payloads = new ArrayList<>();
        LinkedHashMap<String, String> hashes = new LinkedHashMap<>();
        // Byte budget of 4194304 (4 MiB), handed to each store.read as a one-element array.
        int[] bytes = {4194304};
        // Expiry starts at the dataset creation time and can only move earlier as tiles are read.
        long expiry = datasetCreatedAt;
        int priority = 0;
        StringBuilder requestId = new StringBuilder("street:");
        JSONObject coverage = new JSONObject();
        try {
            for (String type : new String[]{"roads", "details"}) {
                boolean roads = type.equals("roads");
                // Roads take their zoom from ViewportState.roadZoom. Details use zoom minus one
                // clamped to 16..20 when zoom is at least 14, and otherwise zoom raised to at
                // least 8: zoom 15 gives 16, 12 gives 12, and 5 gives 8.
                int sourceZoom = roads ? ViewportState.roadZoom(zoom) : (zoom >= 14 ? Math.max(16, Math.min(20, zoom - 1)) : Math.max(8, zoom));
                // Cache-key zoom: roads are stored at 16 for zoom 16 and above and at 14 below it,
                // while details use buildingZoom.
                int layerZoom = roads ? (zoom >= 16 ? 16 : 14) : buildingZoom;
                ArrayList<ViewportState> tiles = TileGrid.cover(bbox, sourceZoom, 16).tiles();
                // At most 12 tiles across both layers; 8 road tiles followed by 5 detail tiles
                // exceed the cap, so null is returned before any detail tile is read.
                if (payloads.size() + tiles.size() > 12) return null;
                int loaded = 0;
                for (ViewportState tile : tiles) {
                    // Tiles that only touch the box, with zero overlap, are neither loaded nor
                    // counted.
                    if (overlapArea(bbox, tile.bounds) <= 0) continue;
                    // Only the details key carries the dataset suffix, so road tiles are shared
                    // across datasets.
                    String key = layerZoom + ":" + type + ":" + tile.id + (roads ? "" : dataset);
                    JSONObject payload = store.read(store.keyFor(datasetDir, key), datasetDir, bytes);
                    // Rejects a tile that is missing, stamped for another manifest, or lacking its
                    // layer array (roads for the roads layer, buildings for details).
                    if (payload == null || !manifestHash.equals(payload.optString("_offlineStamp")) || payload.optJSONArray(roads ? "roads" : "buildings") == null)
                        return null;
                    // The validation time must be positive and not in the future; a missing value
                    // reads as 0 and fails.
                    long at = payload.optLong("_validatedAt", 0L);
                    // a payload stays valid for seven days after validation
                    if (at <= 0 || at > nowMs || nowMs - at >= 604800000L) return null;
                    // Expiry becomes the earliest validation time plus seven days across all
                    // tiles, capped at datasetCreatedAt.
                    expiry = Math.min(expiry, at + 604800000L);
                    hashes.put(key, payload.optString("contentHash"));
                    // The request id lists every key with its validation time, so a refreshed tile
                    // yields a different id.
                    requestId.append(key).append('@').append(at).append('/');
                    payloads.add(payload);
                    // The highest tile zoom seen is what gets passed to expandBounds.
                    priority = Math.max(priority, tile.zoom);
                    loaded++;
                }
                // A layer with no overlapping tile counts as a miss, so both layers must
                // contribute at least one tile.
                if (loaded == 0) return null;
                // requested always equals loaded and complete is true, because any unloaded tile
                // has already returned null.
                coverage.put(type, new JSONObject().put("requested", loaded).put("loaded", loaded).put("complete", true));
            }
            double[] actual = TileGrid.expandBounds(bbox, priority);
            // Merges the payloads of both layers into one object, and the coverage report is
            // attached to that object.
            JSONObject merged = new MarkerOptions2(9).merge(payloads, true, -1L);
            merged.put("viewportCoverage", coverage.put("zoom", zoom).put("bounds", new JSONArray(actual)));
            return new MapPayload(requestId.toString(), actual, expiry, merged, Collections.emptyMap(), hashes);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The action-mode methods forward to the ModeCallback held in state; the prepare and destroy
     * paths also need an ActivityDelegate in owner.
     */
    @Override
    public boolean onActionItemClicked(ModeSession session, MenuItem item) {
        return ((ModeCallback) this.state).onActionItemClicked(session, item);
    }

    @Override
    public Object b() {
        return (B_2) this.state;
    }

    @Override
    public boolean onCreateActionMode(ModeSession session, MenuModel menu) {
        return ((ModeCallback) this.state).onCreateActionMode(session, menu);
    }

    /**
     * Stops any existing subscription first so that only one stays live; the new subscription from
     * the engine in owner is kept in state for stop to close.
     */
    @Override
    public void requestUpdates(LocationRequest request, FixCallback callback) {
        stop();
        DispatchAdapter listener = new DispatchAdapter(3, callback);
        MarkerOptions2 engine = (MarkerOptions2) this.owner;
        this.state = engine.subscribe(listener);
    }

    @Override
    public boolean e(CharSequence text, int start, int end, w_2 rasterizer) {
        // flag bit 4 set: leave this emoji without a span
        if ((rasterizer.c & 4) > 0) {
            return true;
        }
        // The holder is built only on the first call; later calls add spans to that same holder
        // even when the text differs.
        if ((B_2) this.state == null) {
            this.state = new B_2(text instanceof Spannable ? (Spannable) text : new SpannableString(text));
        }
        // The span covers start to end with flags 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
        // inserted at either boundary is not included.
        x_2 span = new x_2(rasterizer);
        ((B_2) this.state).setSpan(span, start, end, 33);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ModeSession session, Menu menu) {
        ViewGroup subDecor = ((ActivityDelegate) this.owner).subDecor;
        WeakHashMap animators = ViewCompatCore.animators;
        // Insets are reapplied to the sub-decor before the wrapped callback prepares the menu.
        InsetsHelper.requestApplyInsets(subDecor);
        return ((ModeCallback) this.state).onPrepareActionMode(session, menu);
    }

    @Override
    public void onDestroyActionMode(ModeSession session) {
        ((ModeCallback) this.state).onDestroyActionMode(session);
        // After the wrapped callback has been told, a pending popup show is removed so the popup
        // cannot appear once the mode has ended.
        ActivityDelegate delegate = (ActivityDelegate) this.owner;
        if (delegate.actionModePopup != null) {
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }
        if (delegate.actionModeView != null) {
            // Any running fade is cancelled before a new fade to alpha 0 starts and is stored, so
            // one fade at a time runs on the view.
            ViewAnimator previous = delegate.fadeAnim;
            if (previous != null) {
                previous.cancel();
            }
            ViewAnimator fade = ViewCompatCore.animate(delegate.actionModeView);
            fade.alpha(0.0F);
            delegate.fadeAnim = fade;
            fade.setListener(new FadeListener(2, this));
        }
        // The mode is cleared before insets and the back callback are refreshed, so both see no
        // active action mode.
        delegate.actionMode = null;
        ViewGroup subDecor = delegate.subDecor;
        WeakHashMap animators = ViewCompatCore.animators;
        InsetsHelper.requestApplyInsets(subDecor);
        delegate.updateBackCallbackState();
    }

    /** Minimal cost of encoding {@code content} from {@code pos} on when currently in {@code mode}; memoised. */
    public int computeMinCost(CharSequence content, Mode mode, int pos) {
        boolean isEnd;
        // A stored value above zero is a memo hit; every computed cost is at least 1, so 0 marks
        // an empty slot.
        if (((int[][]) this.state)[mode.ordinal()][pos] > 0) {
            return ((int[][]) this.state)[mode.ordinal()][pos];
        }
        int min = Integer.MAX_VALUE;
        Action action = Action.NONE;
        int ni = pos + 1;
        // At the last character no further cost is added.
        if (ni >= content.length()) {
            isEnd = true;
        } else {
            isEnd = false;
        }
        // For A and B, staying costs 1 per character and switching costs 2, recording the switch
        // action. When the current mode is the other of the pair, a one-character shift also costs
        // 2 and keeps the current mode.
        Mode[] upper = {Mode.A, Mode.B};
        for (int i = 0; i <= 1; i++) {
            if (matchesMode(content, upper[i], pos)) {
                int cost = 1;
                Action newAction = Action.NONE;
                if (mode != upper[i]) {
                    cost = 2;
                    newAction = Action.valueOf(upper[i].toString());
                }
                if (!isEnd) {
                    cost += computeMinCost(content, upper[i], ni);
                }
                if (cost < min) {
                    min = cost;
                    action = newAction;
                }
                if (mode == upper[(i + 1) % 2]) {
                    int shiftCost = 2;
                    if (!isEnd) {
                        shiftCost = 2 + computeMinCost(content, mode, ni);
                    }
                    if (shiftCost < min) {
                        min = shiftCost;
                        action = Action.SHIFT;
                    }
                }
            }
        }
        Mode digits = Mode.C;
        if (matchesMode(content, digits, pos)) {
            int cost = 1;
            Action newAction = Action.NONE;
            if (mode != digits) {
                cost = 2;
                newAction = Action.C;
            }
            // C advances two positions for a digit pair and one position for character 241.
            int nextPos = pos + (content.charAt(pos) == 241 ? 1 : 2);
            if (nextPos < content.length()) {
                cost += computeMinCost(content, digits, nextPos);
            }
            // Strict less-than keeps an earlier A or B choice when it ties with C, just as A beats
            // B and a plain step beats a shift on ties.
            if (cost < min) {
                action = newAction;
                min = cost;
            }
        }
        // Example: in mode C, "1234" costs 1 for "12" plus 1 for "34", a total of 2 with action
        // NONE, while any A or B route costs at least 4.
        if (min != Integer.MAX_VALUE) {
            ((int[][]) this.state)[mode.ordinal()][pos] = min;
            ((Action[][]) this.owner)[mode.ordinal()][pos] = action;
            return min;
        }
        throw new IllegalArgumentException("Bad character in input: ASCII value=" + (int) content.charAt(pos));
    }

    /**
     * Reed-Solomon parity: toEncode holds dataBytes data words followed by ecBytes slots. Those
     * slots are overwritten with the remainder left after the data polynomial, shifted up by
     * ecBytes, is divided by the generator of degree ecBytes.
     */
    public void generateErrorCorrection(int[] toEncode, int ecBytes) {
        if (ecBytes == 0) {
            throw new IllegalArgumentException("No error correction bytes");
        }
        int dataBytes = toEncode.length - ecBytes;
        if (dataBytes <= 0) {
            throw new IllegalArgumentException("No data bytes provided");
        }
        ArrayList<GaloisPoly> cachedGenerators = (ArrayList) this.owner;
        int uMax = cachedGenerators.size();
        GaloisField field = (GaloisField) this.state;
        // Grows the cache until index ecBytes exists. Generator d is generator d-1 times (x +
        // a^(d-1+generatorBase)), and this field adds by XOR.
        if (ecBytes >= uMax) {
            GaloisPoly lastGenerator = cachedGenerators.get(cachedGenerators.size() - 1);
            int d = cachedGenerators.size();
            while (d <= ecBytes) {
                int[] coefficients = new int[2];
                coefficients[0] = 1;
                coefficients[1] = field.expTable[d - 1 + field.generatorBase];
                if (coefficients[0] == 0) {
                    int firstNonZero = 1;
                    while (firstNonZero < 2 && coefficients[firstNonZero] == 0) {
                        firstNonZero++;
                    }
                    if (firstNonZero == 2) {
                        coefficients = new int[]{0};
                    } else {
                        int[] newCoefficients = new int[2 - firstNonZero];
                        System.arraycopy(coefficients, firstNonZero, newCoefficients, 0, newCoefficients.length);
                        coefficients = newCoefficients;
                    }
                }
                GaloisField lastField = lastGenerator.field;
                if (!lastField.equals(field)) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                if (!lastGenerator.isZero() && coefficients[0] != 0) {
                    int[] lastCoefficients = lastGenerator.coefficients;
                    int lastLength = lastCoefficients.length;
                    int otherLength = coefficients.length;
                    // Polynomial product: coefficient i times coefficient j lands at i + j and
                    // sums are XORs, so a degree-3 polynomial times a degree-1 polynomial gives 5
                    // coefficients.
                    int[] product = new int[lastLength + otherLength - 1];
                    for (int i = 0; i < lastLength; i++) {
                        int lastCoefficient = lastCoefficients[i];
                        for (int j = 0; j < otherLength; j++) {
                            product[i + j] ^= lastField.multiply(lastCoefficient, coefficients[j]);
                        }
                    }
                    lastGenerator = new GaloisPoly(lastField, product);
                } else {
                    lastGenerator = lastField.zero;
                }
                cachedGenerators.add(lastGenerator);
                d++;
            }
        }
        GaloisPoly generator = cachedGenerators.get(ecBytes);
        int[] subArray = new int[dataBytes];
        System.arraycopy(toEncode, 0, subArray, 0, dataBytes);
        if (dataBytes == 0) {
            throw new IllegalArgumentException();
        }
        // Leading zero data words are stripped because a polynomial's first coefficient must be
        // nonzero; all-zero data becomes the single coefficient 0.
        if (dataBytes > 1 && subArray[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < dataBytes && subArray[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == dataBytes) {
                subArray = new int[]{0};
            } else {
                int remaining = dataBytes - firstNonZero;
                int[] tmpLessZeros = new int[remaining];
                System.arraycopy(subArray, firstNonZero, tmpLessZeros, 0, remaining);
                subArray = tmpLessZeros;
            }
        }
        if (ecBytes < 0) {
            throw new IllegalArgumentException();
        }
        int length = subArray.length;
        // The trailing zero slots multiply the data by x^ecBytes, making room for the parity.
        int[] result = new int[length + ecBytes];
        for (int i = 0; i < length; i++) {
            result[i] = field.multiply(subArray[i], 1);
        }
        GaloisPoly remainder = new GaloisPoly(field, result);
        if (!field.equals(generator.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (generator.isZero()) {
            throw new IllegalArgumentException("Divide by 0");
        }
        int degreeOfGenerator = generator.degree();
        int[] generatorCoefficients = generator.coefficients;
        int lead = generatorCoefficients[generatorCoefficients.length - 1 - degreeOfGenerator];
        if (lead == 0) {
            throw new ArithmeticException();
        }
        // leadInverse is a^(size-1-log(lead)), and since a^(size-1) is 1, it is the inverse of the
        // leading coefficient.
        int leadPow = field.logTable[lead];
        int leadInverse = field.expTable[field.size - leadPow - 1];
        GaloisPoly zero = field.zero;
        GaloisPoly quotient = zero;
        GaloisPoly term;
        // Each pass subtracts scale times x^degreeDifference times the generator, which cancels
        // the remainder's leading term, until the remainder's degree falls below the generator's.
        for (; remainder.degree() >= generator.degree() && !remainder.isZero(); remainder = remainder.addOrSubtract(term)) {
            int degreeDifference = remainder.degree() - generator.degree();
            int remainderDegree = remainder.degree();
            int[] remainderCoefficients = remainder.coefficients;
            int scale = field.multiply(remainderCoefficients[remainderCoefficients.length - 1 - remainderDegree], leadInverse);
            if (degreeDifference < 0) {
                throw new IllegalArgumentException();
            }
            GaloisField generatorField = generator.field;
            if (scale == 0) {
                term = generatorField.zero;
            } else {
                int generatorLength = generatorCoefficients.length;
                // The extra degreeDifference zero slots at the end shift the scaled generator up
                // by that power of x.
                int[] product = new int[generatorLength + degreeDifference];
                for (int i = 0; i < generatorLength; i++) {
                    product[i] = generatorField.multiply(generatorCoefficients[i], scale);
                }
                term = new GaloisPoly(generatorField, product);
            }
            if (degreeDifference < 0) {
                throw new IllegalArgumentException();
            }
            GaloisPoly monomial;
            if (scale == 0) {
                monomial = zero;
            } else {
                int[] monomialCoefficients = new int[degreeDifference + 1];
                monomialCoefficients[0] = scale;
                monomial = new GaloisPoly(field, monomialCoefficients);
            }
            quotient = quotient.addOrSubtract(monomial);
        }
        // Only the remainder is kept; the quotient is discarded.
        int[] remainderCoefficients = new GaloisPoly[]{quotient, remainder}[1].coefficients;
        // A remainder shorter than ecBytes is padded with leading zeros: with ecBytes 10 and an
        // 8-coefficient remainder, zeros go to dataBytes and dataBytes + 1, followed by the 8
        // coefficients.
        int numZeroCoefficients = ecBytes - remainderCoefficients.length;
        for (int i = 0; i < numZeroCoefficients; i++) {
            toEncode[dataBytes + i] = 0;
        }
        System.arraycopy(remainderCoefficients, 0, toEncode, dataBytes + numZeroCoefficients, remainderCoefficients.length);
    }

    /**
     * Accepts the payload when its datasetVersion equals expected, or else equals the non-empty
     * fallback held in owner.
     */
    public boolean matchesDatasetVersion(String expected, JSONObject payload) {
        String actual = payload.optString("datasetVersion");
        if (!expected.equals(actual)) {
            String fallback = (String) this.owner;
            if (fallback.isEmpty() || !fallback.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts the outcome on the Handler in owner: result code 0 delivers the typeface to the
     * callback in state, and any other code is delivered as a failure carrying that code.
     */
    public void postResult(FontResult result) {
        int code = result.resultCode;
        Handler handler = (Handler) this.owner;
        FontCallback callback = (FontCallback) this.state;
        if (code == 0) {
            handler.post(new CallbackTask(callback, 3, result.typeface));
        } else {
            handler.post(new FailureNotifier(callback, code));
        }
    }

    /**
     * Edge ids in a pair differ only in the lowest bit, so id ^ 1 finds the opposite direction. It
     * is accepted only when its end nodes are swapped and its points mirror the original within
     * 0.01.
     */
    public RouteCandidate findReverseCandidate(RouteCandidate c) {
        RoadEdge e = ((HashMap<Long, RoadEdge>) this.state).get(c.edge.id ^ 1L);
        if (e == null || e.fromNode != c.edge.toNode || e.toNode != c.edge.fromNode || e.points.size() != c.edge.points.size()) return null;
        for (int i = 0; i < e.points.size(); i++) {
            if (RouteUtils.haversineDistance((ZallenoLatLng) e.points.get(i), (ZallenoLatLng) c.edge.points.get(e.points.size() - 1 - i)) > 0.01) return null;
        }
        RouteCandidate r = new RouteCandidate();
        r.edge = e;
        // Mirrors the position: with 5 points, segment index 1 (points 0 to 1) becomes index 4
        // (reversed points 3 to 4, which are the same two points), and offset 30 on an edge of
        // length 100 becomes 70.
        r.segmentIndex = e.points.size() - c.segmentIndex;
        r.offset = c.length - c.offset;
        r.length = c.length;
        r.distance = c.distance;
        r.point = c.point;
        return r;
    }

    /**
     * Edge-based Dijkstra: dist[e] is the cost to reach the end of edge e with turn costs added
     * between edges, and the destination edge is charged only up to the destination offset.
     */
    public RouteResult findRoute(RouteCandidate source, RouteCandidate destination) {
        var dist = new HashMap<Long, Double>();
        var via = new HashMap<Long, Long>();
        var turn = new HashMap<Long, TurnLink>();
        PriorityQueue queue = Queues.newPriorityQueue(
                Comparator.comparingDouble(new ValueExtractor(0))
        );
        // Only the rest of the source edge is charged, so weight 10, offset 25 and length 100 give
        // 7.5. The 0.001 floor prevents division by zero on zero-length edges.
        double start = source.edge.weight * (1.0 - source.offset / Math.max(0.001, source.length));
        dist.put(source.edge.id, start);
        queue.add(new QueueEntry(start, source.edge.id));
        double best = Double.POSITIVE_INFINITY;
        Long bestPred = null;
        // When the destination lies ahead on the same edge, the direct partial cost is the first
        // bound; weight 10 with offsets 20 and 70 on length 100 gives 5. bestPred stays null
        // unless a route through other edges costs less.
        if (source.edge.id == destination.edge.id
                && destination.offset >= source.offset) {
            best = source.edge.weight * (destination.offset - source.offset) / Math.max(0.001, source.length);
        }
        var graph = (HashMap<Long, RoadEdge>) this.state;
        var turns = (HashMap<Long, List<TurnLink>>) this.owner;
        while (!queue.isEmpty()) {
            // Interrupting the thread aborts the search with CancellationException.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            var cur = (QueueEntry) queue.poll();
            // The queue keeps stale entries instead of updating them, so an entry superseded by a
            // cheaper insert is skipped here.
            if (cur.cost != dist.get(cur.edgeId)) continue;
            // An entry costing more than the best complete route cannot improve on it.
            if (cur.cost > best) continue;
            for (var next : turns.getOrDefault(cur.edgeId, Collections.emptyList())) {
                var edge = graph.get(next.toEdge);
                // Reaching the destination edge costs only the part up to its offset, and a
                // candidate is recorded then; expansion still uses the full edge cost.
                double nextDist = cur.cost + next.cost + edge.weight * destination.offset / Math.max(0.001, destination.length);
                if (edge.id == destination.edge.id && nextDist < best) {
                    best = nextDist;
                    bestPred = cur.edgeId;
                }
                double totalNext = cur.cost + next.cost + edge.weight;
                // Standard relaxation; a NaN cost fails the less-than test and is never stored.
                if (!(totalNext < dist.getOrDefault(edge.id, Double.POSITIVE_INFINITY))) continue;
                dist.put(edge.id, totalNext);
                via.put(edge.id, cur.edgeId);
                turn.put(edge.id, next);
                queue.add(new QueueEntry(totalNext, edge.id));
            }
        }
        // Thrown when neither the same-edge case nor any turn sequence reached the destination.
        if (Double.isInfinite(best) || Double.isNaN(best))
            throw new IllegalStateException("已下载路网中没有合法连接，请返回原路线或联网重新规划");
        var route = new ArrayList<RoadEdge>();
        // Follows via from the destination's predecessor back to the source edge, reverses the
        // list, then appends the destination edge; the same-edge case has no predecessor and uses
        // the source edge alone.
        if (bestPred != null) {
            long cursor = bestPred;
            while (true) {
                route.add(graph.get(cursor));
                if (cursor == source.edge.id) {
                    Collections.reverse(route);
                    route.add(destination.edge);
                    break;
                }
                Long previous = via.get(cursor);
                // A gap in via means the chain never reaches the source edge.
                if (previous == null) throw new IllegalStateException("Broken path");
                cursor = previous;
            }
        } else route.add(source.edge);

        var points = new ArrayList<ZallenoLatLng>();
        var steps = new ArrayList<ZallenoRouteStep>();
        var nodeToStep = new ArrayList<Integer>();
        double duration = 0.0;
        for (int i = 0; i < route.size(); i++) {
            var edge = route.get(i);
            // Edges after the first skip point 0, which repeats the previous edge's last point.
            // The first edge starts at the snapped segment and the last stops at the destination's
            // segment index.
            int first = i == 0 ? source.segmentIndex : 1;
            int last = i == route.size() - 1 ? destination.segmentIndex : edge.points.size() - 1;
            if (i != 0) {
                int stepStart = points.size() - 1;
                var prev = route.get(i - 1);
                var a = (ZallenoLatLng) prev.points.get(prev.points.size() - 2);
                var b = (ZallenoLatLng) prev.points.get(prev.points.size() - 1);
                var c = (ZallenoLatLng) edge.points.get(1);
                // Bearings use a flat approximation with longitude scaled by cos of the junction
                // latitude; the incoming bearing runs along the last segment of prev and the
                // outgoing one along the first segment of edge.
                double inBearing = Math.toDegrees(
                        Math.atan2(
                                Math.cos(Math.toRadians(b.getLatitude()))
                                        * (b.getLongitude() - a.getLongitude()),
                                b.getLatitude() - a.getLatitude()
                        )
                );
                double outBearing = Math.toDegrees(
                        Math.atan2(
                                Math.cos(Math.toRadians(b.getLatitude()))
                                        * (c.getLongitude() - b.getLongitude()),
                                c.getLatitude() - b.getLatitude()
                        )
                );
                // Brings the turn into -180..180: in 350 and out 10 give (10 - 350 + 540) % 360 -
                // 180 = 20.
                double relative = (outBearing - inBearing + 540.0) % 360.0 - 180.0;
                String instruction =
                        Math.abs(relative) > 150.0 ? ""
                                : Math.abs(relative) < 30.0 ? ""
                                : relative > 0 ? "" : "";
                // Counts the exits from prev other than its own reverse edge, and separately those
                // outside the listed minor road classes; these counts decide whether the junction
                // gets a step.
                int through = 0;
                int majorThrough = 0;
                for (var link : turns.getOrDefault(prev.id, Collections.emptyList())) {
                    if (link.toEdge == (prev.id ^ 1L)) continue;
                    through++;
                    var candidate = graph.get(link.toEdge);
                    if (!Arrays.asList(
                            "SERVICE", "TRACK", "PATH", "FOOTWAY", "CYCLEWAY", "STEPS", "OTHER"
                    ).contains(candidate.roadClass.toUpperCase(Locale.ROOT))) majorThrough++;
                }
                if (instruction.equals("") || (instruction.equals("") ? majorThrough > 1 : through > 1)) {
                    var step = new ZallenoRouteStep(instruction.equals("") ? "直行通过主要岔路口" : instruction, 0.0, stepStart);
                    if (instruction.equals("")) {
                        // Flags whether any other exit, excluding the chosen edge and the U-turn,
                        // is a major road.
                        boolean major = false;
                        for (var link : turns.getOrDefault(prev.id, Collections.emptyList())) {
                            var candidate = graph.get(link.toEdge);
                            if (link.toEdge != edge.id && link.toEdge != (prev.id ^ 1L)
                                    && RouteUtils.isMajorRoad(candidate.roadClass, false)) major = true;
                        }
                        step = step.withStraightNotice(major);
                    }
                    steps.add(step);
                    // nodeToStep records the point index where each junction step starts.
                    nodeToStep.add(stepStart);
                }
                // Adds the duration of the turn actually taken from prev onto edge.
                for (var link : turns.getOrDefault(prev.id, Collections.emptyList())) {
                    if (link.toEdge == edge.id) {
                        duration += link.duration;
                        break;
                    }
                }
            } else {
                // Starting at the snapped source point means points is never empty when later
                // edges read its last element.
                points.add(source.point);
                steps.add(new ZallenoRouteStep("沿当前道路出发", 0.0, 0));
            }
            for (int j = first; j <= last; j++) {
                var point = i == route.size() - 1 && j == last ? destination.point : (ZallenoLatLng) edge.points.get(j);
                // Points within 0.01 of the previous one are dropped, and the final point of the
                // last edge is replaced by the destination point.
                if (RouteUtils.haversineDistance(points.get(points.size() - 1), point) > 0.01) points.add(point);
            }
            // Charges only the travelled share of each edge's duration: a single edge with offsets
            // 20 and 70 on length 100 gives 1 - 0.2 - 0.3 = 0.5, and negative shares are clamped
            // to 0.
            double fraction = 1.0;
            if (i == 0) fraction -= source.offset / Math.max(0.001, source.length);
            if (i == route.size() - 1) fraction -= 1.0 - destination.offset / Math.max(0.001, destination.length);
            duration += edge.duration * Math.max(0.0, fraction);
        }
        // Fewer than two distinct points means the source and destination coincide.
        if (points.size() < 2) throw new IllegalStateException("目的地距离过近");
        steps.add(new ZallenoRouteStep("", 0.0, points.size() - 1));
        // Distance is summed along the final deduplicated polyline rather than taken from edge
        // weights, and the duration is rounded up.
        double distance = 0.0;
        for (int i = 1; i < points.size(); i++) {
            distance += RouteUtils.haversineDistance(points.get(i - 1), points.get(i));
        }
        return new RouteResult(
                new ZallenoRoute(
                        points,
                        steps,
                        distance,
                        (long) Math.ceil(duration),
                        Collections.<Double>emptyList(),
                        Collections.<Double>emptyList(),
                        nodeToStep
                ),
                best
        );
    }

    /** Projects {@code point} onto the nearest road segment within 30 m whose direction fits {@code bearing}. */
    public RouteCandidate snapToRoad(ZallenoLatLng point, Float bearing) {
        // Scans every segment of every edge.
        RouteCandidate best = null;
        for (RoadEdge edge : ((HashMap<Long, RoadEdge>) this.state).values()) {
            double routeLen = 0.0;
            for (int i = 1; i < edge.points.size(); i++) {
                routeLen += RouteUtils.haversineDistance((ZallenoLatLng) edge.points.get(i - 1), (ZallenoLatLng) edge.points.get(i));
            }
            double offsetBefore = 0.0;
            for (int i = 1; i < edge.points.size(); i++) {
                ZallenoLatLng start = (ZallenoLatLng) edge.points.get(i - 1);
                ZallenoLatLng end = (ZallenoLatLng) edge.points.get(i);
                double segLen = RouteUtils.haversineDistance(start, end);
                // Local planar frame: x is the east offset scaled by cos of the point's latitude
                // and y is the north offset, both in degrees.
                double x = Math.cos(Math.toRadians(point.getLatitude())) * (end.getLongitude() - start.getLongitude());
                double y = end.getLatitude() - start.getLatitude();
                double denom = x * x + y * y;
                double t = 0.0;
                if (denom != 0.0) {
                    // t is the point's projection onto the segment, clamped to 0..1 so the snap
                    // stays between the segment ends; a zero-length segment keeps t at 0.
                    t = Math.max(0.0, Math.min(1.0,
                            ((x * ((point.getLongitude() - start.getLongitude()) * Math.cos(Math.toRadians(point.getLatitude()))))
                                    + (y * (point.getLatitude() - start.getLatitude()))) / denom));
                }
                ZallenoLatLng snapped = new ZallenoLatLng(
                        Strings.computeBearingOffset(start, end.getLatitude(), t, start.getLatitude()),
                        start.getLongitude() + t * (end.getLongitude() - start.getLongitude()));
                double dist = RouteUtils.haversineDistance(point, snapped);
                // Compass bearing of the segment in 0..360. The heading test allows up to 80
                // degrees either way: a segment at 90 with bearing 20 passes (70), while bearing 0
                // fails (90).
                double edgeBearing = (Math.toDegrees(Math.atan2(x, y)) + 360.0) % 360.0;
                boolean headingOk = bearing == null
                        || Math.abs(((edgeBearing - bearing + 540.0) % 360.0) - 180.0) <= 80.0;
                // Rejected segments still add their length, so offsetBefore stays the distance
                // from the edge start.
                if (!headingOk || !(dist <= 30.0)) {
                    offsetBefore += segLen;
                    continue;
                }
                // A candidate wins if it is closer by more than 0.01; within 0.01 the lower edge
                // id wins, so the result does not depend on HashMap order.
                if (best == null || dist < best.distance - 0.01
                        || Math.abs(dist - best.distance) < 0.01 && edge.id < best.edge.id) {
                    best = new RouteCandidate();
                    best.edge = edge;
                    best.segmentIndex = i;
                    best.point = snapped;
                    best.distance = dist;
                    // The distance along the edge to the snapped point; findRoute uses it with
                    // length to prorate cost and duration.
                    best.offset = offsetBefore + t * segLen;
                    best.length = routeLen;
                }
                offsetBefore += segLen;
            }
        }
        // Thrown when no segment lies within 30 with a fitting heading.
        if (best == null) throw new IllegalStateException("当前位置或终点不在已下载的可通行道路上");
        return best;
    }

    @Override
    public void stop() {
        // Closing the subscription and then clearing state means a second call does nothing.
        LocationSubscription subscription = (LocationSubscription) this.state;
        if (subscription != null) {
            subscription.close();
            this.state = null;
        }
    }

    /** Deletes cached files beyond the 12 newest, beyond 32 MiB in total, or older than seven days. */
    public void pruneCache(long now) {
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        File[] files = ((File) this.state).listFiles(new ExtensionFilter(6));
        if (files == null) {
            return;
        }
        // Newest first, so the count and size limits keep the most recent files.
        Arrays.sort(files, Comparator.comparingLong(new LastModifiedExtractor()).reversed());
        long total = 0L;
        for (int i = 0; i < files.length; i++) {
            total += files[i].length();
            // The running total also counts deleted files, so once it passes 32 MiB every older
            // file goes too. Example: for files of 20 MiB and then 15 MiB, the second brings the
            // total to 35 MiB and is deleted.
            if (i >= 12 || total > 33554432L || now - files[i].lastModified() >= 604800000L) {
                files[i].delete();
            }
        }
    }
}
