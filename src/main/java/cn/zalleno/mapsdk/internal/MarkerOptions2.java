package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.Q_2;
import androidx.lifecycle.V_2;

import app.delivery.ui.LocationSubscription;
import app.delivery.ui.TimedLocationListener;
import app.location.LocationTracker;
import app.tracking.DispatchAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merged class. Kind 7: marker options (position, title, icon). Kind 9: merges map data blocks.
 * The JSONObject form is the marker-art table from assets/map-marker-art.json ("art", "categories",
 * "aliases"). getInstance gives the process-wide location provider: one LocationTracker whose fixes
 * go to every open LocationSubscription. The (store, factory) form gets view models.
 */
public final class MarkerOptions2 {
    public static MarkerOptions2 instance;
    public static MarkerOptions2 provider;

    public final int kind;
    public Object position;
    public Object title;
    public Object icon;
    public Object artEntries;
    public Object kindCategories;
    public Object iconAliases;
    public Object tracker;
    public Object subscriptions;
    public Object latest;
    public Object store;
    public Object factory;

    public MarkerOptions2(int kind) {
        this.kind = kind;
    }

    public MarkerOptions2(JSONObject json) {
        this.kind = 8;
        JSONObject art = json.optJSONObject("art");
        JSONObject categories = json.optJSONObject("categories");
        JSONObject aliases = json.optJSONObject("aliases");
        artEntries = art == null ? new JSONObject() : art;
        kindCategories = categories == null ? new JSONObject() : categories;
        iconAliases = aliases == null ? new JSONObject() : aliases;
    }

    public MarkerOptions2(Object store, Object factory) {
        this.kind = 10;
        this.store = store;
        this.factory = factory;
    }

    public static MarkerOptions2 getInstance(Context context) {
        checkMainThread();
        if (provider == null) {
            MarkerOptions2 created = new MarkerOptions2(0);
            created.subscriptions = new LinkedHashSet();
            LocationTracker locationTracker = new LocationTracker(context.getApplicationContext());
            locationTracker.callback = new DispatchAdapter(2, created);
            created.tracker = locationTracker;
            provider = created;
        }
        return provider;
    }

    public static void ensureInitialized() {
        if (provider == null) throw new IllegalStateException("Zalleno SDK not initialized");
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on main thread");
        }
    }

    /**
     * The tracker runs while at least one subscription is open; LocationSubscription.close stops it
     * with the last one.
     */
    public LocationSubscription subscribe(TimedLocationListener listener) {
        checkMainThread();
        LocationSubscription subscription = new LocationSubscription(this, listener);
        ((LinkedHashSet) subscriptions).add(subscription);
        LocationTracker locationTracker = (LocationTracker) tracker;
        if (!locationTracker.started) locationTracker.start();
        return subscription;
    }

    /**
     * Array members of all parts are appended (with dedupe, a feature id is kept once), other
     * members are taken from the first part that has them, and truncated is set if any part was.
     */
    public JSONObject merge(ArrayList parts, boolean dedupe, long version) throws JSONException {
        JSONObject merged = new JSONObject();
        HashMap<String, HashSet<String>> ids = new HashMap<>();
        boolean truncated = false;
        for (Object item : parts) {
            JSONObject part = (JSONObject) item;
            truncated |= part.optBoolean("truncated");
            for (Iterator<String> keys = part.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = part.get(key);
                if (value instanceof JSONArray) {
                    JSONArray target = merged.optJSONArray(key);
                    if (target == null) merged.put(key, target = new JSONArray());
                    HashSet<String> seen = ids.computeIfAbsent(key, k -> new HashSet<>());
                    JSONArray source = (JSONArray) value;
                    for (int i = 0; i < source.length(); i++) {
                        Object element = source.get(i);
                        Object id = element instanceof JSONObject ? ((JSONObject) element).opt("id") : null;
                        if (dedupe && id != null && !seen.add(id.toString())) continue;
                        target.put(element);
                    }
                } else if (!merged.has(key)) {
                    merged.put(key, value);
                }
            }
        }
        merged.put("truncated", truncated);
        if (version >= 0L) merged.put("areaVersion", version);
        return merged;
    }

    /** The store keeps one view model per key, so a second call gets the same instance. */
    public Object get(Class cls, String key) {
        LinkedHashMap<String, Q_2> models = ((V_2) store).a;
        Q_2 existing = models.get(key);
        if (cls.isInstance(existing)) return existing;
        try {
            Q_2 created = (Q_2) cls.getDeclaredConstructor().newInstance();
            models.put(key, created);
            return created;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + cls, e);
        }
    }
}
