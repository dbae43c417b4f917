/*
 * Static helpers for a map client, plus three abstract callbacks for subclasses. The helpers
 * summarise a TLS session, align integers to a step, and rank point-of-interest categories to
 * build a feature's display fields with DisplayRules. Others check permissions, compute GeoJSON
 * bounds, copy and memory-map files, pick retry delays and probe tracing. The default HttpClient
 * is the only shared mutable state besides the trace cache: getDefaultClient runs
 * initFromManifest, then initWithConfig, initDefault and initWithCoordinateSystem, which reads
 * manifest meta-data through obtainCachedClient. defaultClient and defaultConfigKey are written
 * together under the class lock. isTraceEnabled fills traceTagApp and isTagEnabledMethod lazily.
 */
package app.maps.support;

import app.delivery.ui.Strings;

import app.map.CameraMove;

import app.map.model.CameraState;
import app.map.model.GeoPoint;

import display.DisplayProfile;
import display.DisplayRules;

import sensors.HeadingSensor;

import app.util.ThemeHelper;

import app.localization.LanguageCodes;

import X0.D_2;
import X0.E_2;
import X0.x_2;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.zalleno.mapsdk.internal.RouteUtils;

import java.util.Objects;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import app.offline.f1_2;
import app.offline.h1_2;

import k1.t_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Abstract only because of the three callbacks below; every helper is static and needs no
 * instance.
 */
public abstract class SdkUtils {
    /**
     * Written only in initWithCoordinateSystem, under the class lock, and never cleared here, so
     * the first configuration stays for the life of the process.
     */
    public static HttpClient defaultClient;
    /**
     * Newline-joined package name, trimmed base URL, dataset id, language code and coordinate
     * system name; used to tell a repeated init of the same setup from a conflicting one.
     */
    public static String defaultConfigKey;
    /**
     * Filled on the first reflective path of isTraceEnabled and reused afterwards together with
     * isTagEnabledMethod.
     */
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    /**
     * Returns an immutable one-element list from Collections, so add or set on the result throws
     * UnsupportedOperationException; a null element is allowed.
     */
    public static List singletonListOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Q0.g_2.d(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Callback that each concrete subclass supplies, like onEvent and onLoaded.
     */
    public abstract void onError(Throwable th);

    public abstract void onEvent(x_2 event);

    public abstract void onLoaded(HeadingSensor repo);

    /**
     * Builds the handshake record from a live session. A null cipher suite or protocol throws
     * IllegalStateException. The placeholder null suites or a "NONE" protocol throw IOException.
     * Peer and local certificate arrays become lists, and an empty list stands in when either
     * array is null.
     */
    public static X0.o_2 handshakeFromSession(SSLSession session) throws IOException {
        List emptyList = I0.l_2.a;
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite == null) {
            throw new IllegalStateException("cipherSuite == null".toString());
        }
        // Both the TLS_ and SSL_ spellings of the null suite mean no cipher was negotiated, so
        // they are rejected before the suite lookup.
        if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") ? true : cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
            throw new IOException("cipherSuite == ".concat(cipherSuite));
        }
        X0.i_2 suite = X0.i_2.b.c(cipherSuite);
        String protocol = session.getProtocol();
        if (protocol == null) {
            throw new IllegalStateException("tlsVersion == null".toString());
        }
        if ("NONE".equals(protocol)) {
            throw new IOException("tlsVersion == NONE");
        }
        E_2.Companion.getClass();
        E_2 tlsVersion = D_2.a(protocol);
        List peerList;
        try {
            Certificate[] peerCertificates = session.getPeerCertificates();
            if (peerCertificates != null) {
                // Arrays.copyOf hands a fresh array to the list builder, so the list does not
                // share the array the session returned.
                peerList = Y0.b_2.j(Arrays.copyOf(peerCertificates, peerCertificates.length));
            } else {
                peerList = emptyList;
            }
        } catch (SSLPeerUnverifiedException unused) {
            peerList = emptyList;
        }
        Certificate[] localCertificates = session.getLocalCertificates();
        return new X0.o_2(tlsVersion, suite, localCertificates != null ? Y0.b_2.j(Arrays.copyOf(localCertificates, localCertificates.length)) : emptyList, new X0.n(0, peerList));
    }

    /**
     * With a positive step and i < i2, lowers i2 to the nearest value not above it that is
     * congruent to i modulo the step. A negative step with i > i2 raises i2 the same way.
     * Otherwise i2 is returned unchanged, and a zero step throws. Example: i=3, i2=10, step=4
     * gives 10%4=2 and 3%4=3, then (2-3)%4=-1, normalised to 3, so the result is 7, and 7≡3 mod 4.
     */
    public static final int alignToStep(int i, int i2, int i3) {
        if (i3 > 0) {
            if (i < i2) {
                // Java's % keeps the sign of the dividend, so each remainder is shifted into [0,
                // step) before subtracting; without this, negative inputs would move i2 the wrong
                // way.
                int i4 = i2 % i3;
                if (i4 < 0) {
                    i4 += i3;
                }
                int i5 = i % i3;
                if (i5 < 0) {
                    i5 += i3;
                }
                int i6 = (i4 - i5) % i3;
                i2 -= i6 < 0 ? i6 + i3 : i6;
            }
        } else if (i3 < 0) {
            if (i > i2) {
                // Mirror case: with i=10, i2=3, step=-4, the remainders are 2 and 3, (2-3)%4
                // becomes 3, and i2 rises to 6, which is congruent to 10 mod 4.
                int i7 = -i3;
                int i8 = i % i7;
                if (i8 < 0) {
                    i8 += i7;
                }
                int i9 = i2 % i7;
                if (i9 < 0) {
                    i9 += i7;
                }
                int i10 = (i8 - i9) % i7;
                i2 += i10 < 0 ? i10 + i7 : i10;
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        return i2;
    }

    public static void addSuppressedCompat(Throwable th, Throwable th2) {
        try {
            Q0.g_2.e(th, "<this>");
            Q0.g_2.e(th2, "exception");
            // Throwable.addSuppressed throws IllegalArgumentException when an exception suppresses
            // itself, so that case is skipped.
            if (th != th2) {
                Integer sdkVersion = L0.a_2.a;
                // Before API 19 addSuppressed is only reachable through reflection
                if (sdkVersion != null && sdkVersion.intValue() < 19) {
                    Method addSuppressed = K0.a_2.a;
                    if (addSuppressed != null) {
                        addSuppressed.invoke(th, th2);
                    }
                } else {
                    th.addSuppressed(th2);
                }
            }
        } catch (Throwable th3) {
            // Any failure, including one from the reflective invoke, is rethrown unchanged through
            // sneakyThrow rather than wrapped.
            throw sneakyThrow(th3);
        }
    }

    /**
     * Exact, case-sensitive match against each candidate in order. Equals is called on the
     * candidate, so a null str simply returns false while a null candidate throws. No candidates
     * returns false.
     */
    public static boolean isAnyOf(String str, String... strArr) {
        for (String str2 : strArr) {
            if (str2.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the five priority tiers to a minimum zoom: 95 gives 8, 85 gives 10, 75 gives 12.5, 60
     * gives 14 and anything else gives 15. For example, "park" ranks 85 and returns 10.0.
     */
    public static double zoomForCategory(String str) {
        int categoryPriority = categoryPriority(str);
        if (categoryPriority >= 95) {
            return 8.0d;
        }
        if (categoryPriority >= 85) {
            return 10.0d;
        }
        if (categoryPriority >= 75) {
            return 12.5d;
        }
        return categoryPriority >= 60 ? 14.0d : 15.0d;
    }

    public static int categoryPriority(String str) {
        // Locale.ROOT keeps lower-casing stable under locales such as Turkish, where the default
        // locale would change how "I" lowers.
        String lowerCase = str.toLowerCase(Locale.ROOT);
        // isAnyOf tests exact equality, not substrings, so a category such as "train station"
        // falls through to 40. A null category throws at toLowerCase.
        if (isAnyOf(lowerCase, "airport", "train", "station", "railway", "city", "town")) {
            return 95;
        }
        if (isAnyOf(lowerCase, "attraction", "scenic", "park", "landmark", "mountain", "village")) {
            return 85;
        }
        if (isAnyOf(lowerCase, "hospital", "school", "university", "government", "temple", "religious", "police", "civic", "transport", "fire", "worship", "library")) {
            return 75;
        }
        if (isAnyOf(lowerCase, "hotel", "market", "mall", "supermarket", "bus", "parking", "cultural", "sports", "sport", "shopping", "transit", "factory", "fuel")) {
            return 60;
        }
        return 40;
    }

    /**
     * Writes a feature's icon, colour, zooms, priority, opacity and verification flag into out.
     * str selects the catalog array and the rules for "poi" or "building", str2 is the raw
     * category value, and d is passed to every DisplayRules.zoomForMeters call. A catalog entry is
     * matched first. Then DisplayRules.resolveProfile is tried, and the legacy computation below
     * runs when it gives nothing.
     */
    public static void applyCategory(JSONObject out, JSONObject feature, JSONObject catalog, String str, String str2, double d) throws JSONException {
        DisplayProfile profile;
        JSONObject catalogRef = catalog;
        // A null catalog or no array under str leaves match null, so every value falls back to the
        // category-based defaults.
        JSONArray optJSONArray = catalogRef == null ? null : catalogRef.optJSONArray(str);
        JSONObject match = null;
        if (optJSONArray != null) {
            int i = 0;
            while (i < optJSONArray.length()) {
                JSONObject candidate = optJSONArray.getJSONObject(i);
                boolean equalsIgnoreCase = str2.equalsIgnoreCase(candidate.optString("value"));
                // The entry matches when value, label or any alias equals str2 ignoring case; the
                // first matching entry in array order wins.
                if (str2.equalsIgnoreCase(candidate.optString("label")) || equalsIgnoreCase) {
                    equalsIgnoreCase = true;
                }
                JSONArray optJSONArray2 = candidate.optJSONArray("aliases");
                if (optJSONArray2 != null) {
                    for (int i2 = 0; i2 < optJSONArray2.length(); i2++) {
                        equalsIgnoreCase = str2.equalsIgnoreCase(optJSONArray2.optString(i2)) | equalsIgnoreCase;
                    }
                }
                if (equalsIgnoreCase) {
                    match = candidate;
                    break;
                }
                i++;
            }
        }
        // The icon name comes from the entry's "icon", or from str2 itself when no entry matched
        // or it has no icon, and is then normalised.
        String normalizePoiCategory = RouteUtils.normalizePoiCategory(match == null ? str2 : match.optString("icon", str2));
        // Keeps the more specific temple icon when the catalog maps a temple category to the
        // generic worship icon.
        if ("worship".equals(normalizePoiCategory) && "temple".equals(RouteUtils.normalizePoiCategory(str2))) {
            normalizePoiCategory = "temple";
        }
        // Buildings are only shown once they have been verified in the field
        boolean z = !str.equals("building") || feature.optBoolean("fieldVerified");
        // Without a match, the icon zoom is the smaller of the category tier zoom and the zoom for
        // a 100 m scale; a matched entry supplies "minZoom", defaulting to 16.
        double optDouble = match == null ? Math.min(zoomForCategory(normalizePoiCategory), DisplayRules.zoomForMeters(100.0d, d)) : match.optDouble("minZoom", 16.0d);
        // The label shows half a zoom level after the icon for priority 85 or more and one level
        // after otherwise, capped by the 50 m zoom. Example: "hospital" with no match gives tier
        // 12.5 and priority 75, so 13.5 before the cap.
        double optDouble2 = match == null ? Math.min(zoomForCategory(normalizePoiCategory) + (categoryPriority(normalizePoiCategory) >= 85 ? 0.5d : 1.0d), DisplayRules.zoomForMeters(50.0d, d)) : match.optDouble("labelMinZoom", 18.0d);
        // Buildings replace both zooms with meter-scale zooms from the entry's iconScaleMeters and
        // nameScaleMeters, defaulting to 50 m each.
        if (str.equals("building")) {
            optDouble = DisplayRules.zoomForMeters(match == null ? 50.0d : match.optDouble("iconScaleMeters", 50.0d), d);
            optDouble2 = DisplayRules.zoomForMeters(match != null ? match.optDouble("nameScaleMeters", 50.0d) : 50.0d, d);
        }
        double d2 = optDouble2;
        double d3 = optDouble;
        // Copies the feature's "display" object into a plain map, the form
        // DisplayRules.resolveProfile and readDouble receive.
        HashMap hashMap = new HashMap();
        JSONObject optJSONObject = feature.optJSONObject("display");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                hashMap.put(next, optJSONObject.get(next));
            }
        }
        if (hashMap.get("resolvedStyle") instanceof JSONObject) {
            JSONObject resolvedStyle = (JSONObject) hashMap.get("resolvedStyle");
            HashMap hashMap2 = new HashMap();
            Iterator<String> keys2 = resolvedStyle.keys();
            while (keys2.hasNext()) {
                String next2 = keys2.next();
                // JSON nulls in resolvedStyle are dropped, so the map never carries
                // JSONObject.NULL as a style value.
                if (!resolvedStyle.isNull(next2)) {
                    hashMap2.put(next2, resolvedStyle.get(next2));
                }
            }
            hashMap.put("resolvedStyle", hashMap2);
        }
        // A non-null object acts as the true flag here. Null means the matched entry set
        // mapVisible false; with no match the category counts as visible.
        Object mapVisible = (match == null || match.optBoolean("mapVisible", true)) ? 1 : null;
        // resolveProfile is consulted only for visible, verified features. A hidden feature, or a
        // null result, takes the legacy path, which is the only place a hidden reason is set.
        if (z && mapVisible != null) {
            profile = DisplayRules.resolveProfile(hashMap);
        } else {
            profile = null;
        }
        if (profile == null) {
            int optInt = match == null ? categoryPriority(normalizePoiCategory) : match.optInt("priority", 40);
            Set set = DisplayRules.styleKeys;
            // For poi and building features with priority 20 or more and both zooms below 90, the
            // zooms are recomputed linearly from the priority clamped to [20, 95]. Up to 60 they
            // fall from 16.5 to 14.0 at 0.0625 per point; above 60 they fall from 14.0 to 9.5 at
            // 4.5/35 per point. Example: priority 40 gives 16.5 - 20*0.0625 = 15.25, with the
            // label at 15.9.
            if ((str.equals("poi") || str.equals("building")) && optInt >= 20 && d3 < 90.0d && d2 < 90.0d) {
                double max = (double) Math.max(20, Math.min(95, optInt));
                if (max <= 60.0d) {
                    d3 = 16.5d - ((max - 20.0d) * 0.0625d);
                } else {
                    d3 = 14.0d - ((max - 60.0d) * 0.12857142857142856d);
                }
                d2 = d3 + 0.65d;
            }
            String landmark = Objects.toString(hashMap.get("landmark"), "auto");
            // Landmark scales are 2000 m for city, 500 m for district and 200 m for local. Any
            // other value, including the default "auto", gives 0 and leaves the zooms and priority
            // alone.
            double d4 = landmark.equals("city") ? 2000.0d : landmark.equals("district") ? 500.0d : landmark.equals("local") ? 200.0d : 0.0d;
            if (d4 > 0.0d) {
                // A landmark can only make the feature appear earlier. The zooms are capped by its
                // meter-scale zoom, and the priority is raised to the matching tier of 95, 85 or
                // 75.
                d3 = Math.min(d3, DisplayRules.zoomForMeters(d4, d));
                d2 = Math.min(d2, DisplayRules.zoomForMeters(d4, d));
                if (landmark.equals("city")) {
                    optInt = 95;
                } else if (landmark.equals("district")) {
                    optInt = 85;
                } else {
                    optInt = 75;
                }
            }
            if (hashMap.containsKey("priority")) {
                // An explicit display priority overrides every value above. The double from
                // readDouble is cast to int, which truncates toward zero, so 72.9 becomes 72.
                optInt = (int) DisplayRules.readDouble(hashMap, "priority", (double) optInt);
            }
            if (hashMap.containsKey("iconScaleMeters")) {
                // Applied after the landmark cap, so an explicit icon scale wins over it.
                d3 = DisplayRules.zoomForMeters(DisplayRules.readDouble(hashMap, "iconScaleMeters", 50.0d), d);
            }
            // The label zoom is never below the icon zoom, so a name cannot appear before its
            // icon.
            double labelZoom = Math.max(d3, hashMap.containsKey("nameScaleMeters") ? DisplayRules.zoomForMeters(DisplayRules.readDouble(hashMap, "nameScaleMeters", 50.0d), d) : d2);
            String visibility = Objects.toString(hashMap.get("visibility"), "normal");
            String hiddenReason;
            // The first matching reason wins: an unverified building, then a category hidden by
            // the catalog, then a manual hide. An empty reason means the feature is shown.
            if (str.equals("building") && !z) {
                hiddenReason = "unverified";
            } else if (mapVisible == null) {
                hiddenReason = "category_hidden";
            } else if (visibility.equals("hidden")) {
                hiddenReason = "manually_hidden";
            } else {
                hiddenReason = "";
            }
            boolean subdued = visibility.equals("subdued");
            // Honoured only for buildings and POIs, and only when the display value is Boolean
            // true; a string "true" does not count.
            boolean nameHidden = (str.equals("building") || str.equals("poi")) && Boolean.TRUE.equals(hashMap.get("nameHidden"));
            // Hidden features get zoom 99 so they never show
            profile = new DisplayProfile(hiddenReason.isEmpty() ? d3 : 99.0d, hiddenReason.isEmpty() && !nameHidden ? labelZoom : 99.0d, optInt, hiddenReason, subdued, "legacy", nameHidden ? "name_hidden" : "legacy");
        }
        // A glyph from the matched entry takes precedence. Otherwise buildings tagged "yes" or
        // "house" get fixed glyph characters, and everything else asks ThemeHelper for the
        // normalised category.
        String optString = match == null ? "" : match.optString("iconGlyph");
        if (optString.isEmpty()) {
            if (str.equals("building") && str2.equals("yes")) {
                optString = "\u697c";
            } else if (str.equals("building") && str2.equals("house")) {
                optString = "\u5b85";
            } else {
                optString = ThemeHelper.glyphFor(normalizePoiCategory);
            }
        }
        // An empty or absent catalog colour falls back to ThemeHelper for the normalised category.
        String optString2 = match == null ? "" : match.optString("iconColor");
        if (optString2.isEmpty()) {
            optString2 = ThemeHelper.colorFor(normalizePoiCategory);
        }
        // Subdued features are drawn at 0.55 opacity and others at 1.0. fieldVerified records z,
        // which is true for every non-building.
        out.put("category", str2).put("icon", normalizePoiCategory).put("iconGlyph", optString).put("iconColor", optString2).put("minZoom", profile.minZoom).put("labelMinZoom", profile.labelMinZoom).put("priority", profile.priority).put("displayOpacity", profile.subdued ? 0.55d : 1.0d).put("fieldVerified", z);
    }

    // Returns 0 when granted, -1 when the permission is denied and -2 when its app op is denied
    public static int checkPermissionCompat(Context context, String str) {
        // The permission itself is checked first for this pid and uid, and -1 returns immediately.
        // Only a granted permission goes on to the app-op check.
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        int checkPermission = context.checkPermission(str, myPid, myUid);
        if (checkPermission == -1) {
            return -1;
        }
        String op = r.i_2.d(str);
        // When r.i_2.d yields no op for the permission, the permission result alone decides and 0
        // is returned.
        if (op == null) {
            return 0;
        }
        // With no package name on the context, the first package registered for this uid is used;
        // if the uid has none, the result is -1.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        int myUid2 = android.os.Process.myUid();
        String packageName2 = context.getPackageName();
        // If the uid or package read again differs from the one used above, the op is checked for
        // that package through r.i_2. Any non-zero mode returns -2.
        if (myUid2 != myUid || !Objects.equals(packageName2, packageName)) {
            if (r.i_2.c(r.i_2.a(context, AppOpsManager.class), op, packageName) != 0) {
                return -2;
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            AppOpsManager appOpsManager = r.j_2.c(context);
            // From API 29, the mode is first checked for the calling uid. Only if that is 0 is it
            // checked again for this process's uid and r.j_2.b(context), and any non-zero mode
            // returns -2.
            int callingUid = Binder.getCallingUid();
            int mode = r.j_2.a(appOpsManager, op, callingUid, packageName);
            if (mode == 0) {
                mode = r.j_2.a(appOpsManager, op, myUid, r.j_2.b(context));
            }
            if (mode != 0) {
                return -2;
            }
        } else if (r.i_2.c(r.i_2.a(context, AppOpsManager.class), op, packageName) != 0) {
            return -2;
        }
        return 0;
    }

    public static final k1.c_2 newSocketSink(Socket socket) throws IOException {
        Logger logger = k1.m_2.a;
        // Builds one t_2 from the socket and passes that same instance to both nested k1.c_2
        // layers, the inner one wrapping the socket's output stream.
        t_2 timeout = new t_2(socket);
        OutputStream outputStream = socket.getOutputStream();
        Q0.g_2.d(outputStream, "getOutputStream(...)");
        return new k1.c_2(timeout, 0, new k1.c_2(outputStream, 1, timeout));
    }

    public static final k1.d_2 newSocketSource(Socket socket) throws IOException {
        Logger logger = k1.m_2.a;
        // Same layering as newSocketSink, built around the socket's input stream with one shared
        // t_2.
        t_2 timeout = new t_2(socket);
        InputStream inputStream = socket.getInputStream();
        Q0.g_2.d(inputStream, "getInputStream(...)");
        return new k1.d_2(timeout, 0, new k1.d_2(inputStream, 1, timeout));
    }

    /**
     * With a transform, its result must be a CharSequence or the cast throws ClassCastException.
     * Without one, a Character is appended as a single char and other non-text values go through
     * String.valueOf, so 5 appends "5". A null is appended by StringBuilder as "null".
     */
    public static void appendWithTransform(StringBuilder sb, Object obj, P0.l_2 transform) throws IOException {
        CharSequence charSequence;
        if (transform != null) {
            obj = transform.b(obj);
            charSequence = (CharSequence) obj;
        } else if (obj == null ? false : !(obj instanceof CharSequence)) {
            if (obj instanceof Character) {
                ((Appendable) sb).append(((Character) obj).charValue());
                return;
            }
            charSequence = String.valueOf(obj);
        } else {
            charSequence = (CharSequence) obj;
        }
        ((Appendable) sb).append(charSequence);
    }

    /**
     * Returns {minLongitude, minLatitude, maxLongitude, maxLatitude}. Every supported type is
     * flattened into one point list and passed to pointListBounds. Any other Geometry subclass
     * throws RuntimeException.
     */
    public static double[] geometryBounds(Geometry geometry) {
        int i = 0;
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            ArrayList arrayList = new ArrayList();
            arrayList.add(point);
            return pointListBounds(arrayList);
        } else if (geometry instanceof MultiPoint) {
            MultiPoint multiPoint = (MultiPoint) geometry;
            ArrayList arrayList2 = new ArrayList();
            arrayList2.addAll(multiPoint.coordinates());
            return pointListBounds(arrayList2);
        } else if (geometry instanceof LineString) {
            LineString lineString = (LineString) geometry;
            ArrayList arrayList3 = new ArrayList();
            arrayList3.addAll(lineString.coordinates());
            return pointListBounds(arrayList3);
        } else {
            int i2 = 0;
            if (geometry instanceof MultiLineString) {
                MultiLineString multiLineString = (MultiLineString) geometry;
                ArrayList arrayList4 = new ArrayList();
                while (i2 < multiLineString.coordinates().size()) {
                    // Each line's points are appended in turn, so all lines share one bounding
                    // box.
                    arrayList4.addAll((Collection) multiLineString.coordinates().get(i2));
                    i2++;
                }
                return pointListBounds(arrayList4);
            } else if (geometry instanceof Polygon) {
                Polygon polygon = (Polygon) geometry;
                ArrayList arrayList5 = new ArrayList();
                // Every ring is included, holes as well as the outer ring; holes lie inside the
                // outer ring, so the box is unchanged.
                for (int i3 = 0; i3 < polygon.coordinates().size(); i3++) {
                    for (int i4 = 0; i4 < ((List) polygon.coordinates().get(i3)).size(); i4++) {
                        arrayList5.add(((List) polygon.coordinates().get(i3)).get(i4));
                    }
                }
                return pointListBounds(arrayList5);
            } else if (geometry instanceof MultiPolygon) {
                MultiPolygon multiPolygon = (MultiPolygon) geometry;
                ArrayList arrayList6 = new ArrayList();
                for (int i5 = 0; i5 < multiPolygon.coordinates().size(); i5++) {
                    for (int i6 = 0; i6 < ((List) multiPolygon.coordinates().get(i5)).size(); i6++) {
                        for (int i7 = 0; i7 < ((List) ((List) multiPolygon.coordinates().get(i5)).get(i6)).size(); i7++) {
                            arrayList6.add(((List) ((List) multiPolygon.coordinates().get(i5)).get(i6)).get(i7));
                        }
                    }
                }
                return pointListBounds(arrayList6);
            } else if (geometry instanceof GeometryCollection) {
                // Collect the corners of every member's bounds
                ArrayList<Point> arrayList7 = new ArrayList<>();
                List<Geometry> geometries = ((GeometryCollection) geometry).geometries();
                int size = geometries.size();
                while (i < size) {
                    // The recursive call handles nested collections. The four corners of each
                    // member's box are enough to reproduce the union of the boxes.
                    double[] geometryBounds2 = geometryBounds(geometries.get(i));
                    arrayList7.add(Point.fromLngLat(geometryBounds2[0], geometryBounds2[1]));
                    arrayList7.add(Point.fromLngLat(geometryBounds2[2], geometryBounds2[1]));
                    arrayList7.add(Point.fromLngLat(geometryBounds2[2], geometryBounds2[3]));
                    arrayList7.add(Point.fromLngLat(geometryBounds2[0], geometryBounds2[3]));
                    i++;
                }
                // The corners pass through a MultiPoint only to come back out as a coordinate list
                // for pointListBounds.
                MultiPoint fromLngLats = MultiPoint.fromLngLats(arrayList7);
                ArrayList arrayList8 = new ArrayList();
                arrayList8.addAll(fromLngLats.coordinates());
                return pointListBounds(arrayList8);
            } else {
                throw new RuntimeException("Unknown geometry class: " + geometry.getClass());
            }
        }
    }

    // Returns {minLongitude, minLatitude, maxLongitude, maxLatitude}
    public static double[] pointListBounds(ArrayList arrayList) {
        // Minima start at +infinity and maxima at -infinity, so the first point sets all four and
        // an empty list returns them unchanged. Example: points (2,5) and (-1,7) give {-1, 5, 2,
        // 7}.
        double[] dArr = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Point point = (Point) it.next();
            if (dArr[0] > point.longitude()) {
                dArr[0] = point.longitude();
            }
            if (dArr[1] > point.latitude()) {
                dArr[1] = point.latitude();
            }
            if (dArr[2] < point.longitude()) {
                dArr[2] = point.longitude();
            }
            if (dArr[3] < point.latitude()) {
                dArr[3] = point.latitude();
            }
        }
        return dArr;
    }

    /**
     * The resource stream is closed in finally whether the copy succeeds, returns false or throws.
     * A bad id makes openRawResource throw Resources.NotFoundException before any copy.
     */
    public static boolean copyResourceToFile(File file, Resources resources, int i) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(i);
            return copyStreamToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Throws NullPointerException with the given message when obj is null; otherwise does nothing.
     */
    public static void requireNonNullMessage(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Opens the URI read-only and maps the whole file read-only from offset 0 to the channel's
     * size. A null descriptor or any IOException returns null. Other throwables propagate after
     * both closes, with close failures attached as suppressed.
     */
    public static MappedByteBuffer mmap(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(uri, "r", null);
            if (openFileDescriptor == null) {
                if (openFileDescriptor != null) {
                    openFileDescriptor.close();
                }
                return null;
            }
            MappedByteBuffer map;
            try {
                FileInputStream fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor());
                try {
                    FileChannel channel = fileInputStream.getChannel();
                    long size = channel.size();
                    // A MappedByteBuffer stays valid after its channel and stream are closed, so
                    // the closes below do not invalidate the returned map.
                    map = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
                } catch (Throwable th) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                fileInputStream.close();
            } catch (Throwable th) {
                try {
                    openFileDescriptor.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            openFileDescriptor.close();
            return map;
        } catch (IOException e) {
            return null;
        }
    }

    public static int resolveThemeResourceId(Context context, int i) {
        // Looks the single attribute up through the platform style
        // android.R.style.Animation_Activity; -1 is returned when that style does not define it.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{i});
        int resourceId = obtainStyledAttributes.getResourceId(0, -1);
        // recycle must follow getResourceId, because the TypedArray must not be touched after
        // recycling.
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    public static synchronized void initFromManifest(Context context) {
        // Both meta-data values fall back to built-in defaults when the manifest omits them, so
        // only the API key read later is mandatory.
        initWithConfig(context, readMetaDataString(context, "cn.zalleno.maps.SERVICE_URL", "https://map.example"), readMetaDataString(context, "cn.zalleno.maps.DATASET_ID", "town"));
    }

    public static String buildOpenApiUrl(String str, String str2, String str3) {
        String str4;
        StringBuilder sb = new StringBuilder();
        // Trailing slashes are stripped so the path joins with exactly one slash; a base ending in
        // "//" loses both.
        sb.append(str.replaceAll("/+$", ""));
        sb.append("/openapi/v1/");
        sb.append(str2);
        sb.append("?datasetId=");
        try {
            // URLEncoder turns spaces in the dataset id into "+". UTF-8 is required on every Java
            // platform, so the catch exists only for the checked exception.
            str4 = URLEncoder.encode(str3, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        // Strings.appendBoth receives the encoded dataset id and the fixed sdkVersion/sdkPlatform
        // query suffix.
        return Strings.appendBoth(sb, str4, "&sdkVersion=0.1.0-alpha.39&sdkPlatform=android");
    }

    /**
     * Creates the client on first use from manifest values. The class lock, shared with the init
     * methods, keeps concurrent first calls from building two clients. Errors from
     * obtainCachedClient, such as a missing API key, surface here.
     */
    public static synchronized HttpClient getDefaultClient(Context context) {
        if (defaultClient == null) {
            initFromManifest(context);
        }
        return defaultClient;
    }

    public static String readMetaDataString(Context context, String str, String str2) {
        try {
            // Flag 128 is PackageManager.GET_META_DATA, without which metaData is null. A missing
            // bundle, an absent key or a non-string value all yield the default.
            // NameNotFoundException for the app's own package is rethrown as
            // IllegalStateException.
            BaseBundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            return bundle != null ? bundle.getString(str, str2) : str2;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject createGeometry(Object obj, String str) throws JSONException {
        // The coordinates object is stored as given, so its nesting must already match the stated
        // geometry type.
        return new JSONObject().put("type", str).put("coordinates", obj);
    }

    /**
     * Accepts null and swallows only IOException; runtime exceptions from close still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Truncates the file and copies in 1 KB chunks. StrictMode disk writes are allowed only for
     * the copy, and the previous thread policy is restored on every exit path. An IOException is
     * logged and returns false, while other throwables are rethrown. The input stream is left open
     * for the caller to close.
     */
    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, false);
            byte[] bArr = new byte[1024];
            while (true) {
                int read = inputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(bArr, 0, read);
            }
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            closeQuietly(fileOutputStream);
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
            return false;
        } catch (Throwable th) {
            closeQuietly(fileOutputStream);
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
            throw th;
        }
        closeQuietly(fileOutputStream);
        StrictMode.setThreadPolicy(allowThreadDiskWrites);
        return true;
    }

    public static File getTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // The pid and tid in the prefix keep names from different threads and processes apart. Up
        // to 100 suffixes are tried, such as ".font1234-5678-0" through "-99".
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile atomically creates the file only if the name is free, so an
                // existing file is never reused. No cache dir or 100 taken names returns null.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                // try the next name
            }
        }
        return null;
    }

    /**
     * Returns the delay before retrying, or -1 when the error should not be retried.
     */
    public static long retryDelayMillis(ApiException apiException) {
        int i = apiException.statusCode;
        if (i == 429) {
            // For HTTP 429, a negative retryAfterMillis becomes 60000, and the result is at least
            // 1000. Example: retryAfterMillis 200 gives 1000, and -1 gives 60000.
            return Math.max(1000, apiException.retryAfterMillis < 0 ? 60000 : apiException.retryAfterMillis);
        } else if (apiException.code == 2001 || "CLIENT_BUSY".equals(apiException.errorCode) || i == 408 || (i >= 500 && i <= 599)) {
            return 2500;
        } else {
            return -1;
        }
    }

    public static synchronized void initWithConfig(Context context, String str, String str2) {
        // Re-entering the class monitor that the synchronized method already holds is allowed in
        // Java, so the nested block cannot deadlock.
        synchronized (SdkUtils.class) {
            initDefault(context, str, str2);
        }
    }

    public static synchronized void initDefault(Context context, String str, String str2) {
        // WGS84 is the coordinate system for every init that does not name one.
        initWithCoordinateSystem(context, str, str2, CoordinateSystem.WGS84);
    }

    public static synchronized void initWithCoordinateSystem(Context context, String str, String str2, CoordinateSystem coordinateSystem2) {
        synchronized (SdkUtils.class) {
            String packageName = context.getApplicationContext().getPackageName();
            String replaceAll = str.replaceAll("/+$", "");
            String languageCode = LanguageCodes.current(null);
            // A null coordinate system fails here, before the key is built or the client is
            // assigned.
            Objects.requireNonNull(coordinateSystem2);
            StringBuilder sb = new StringBuilder();
            sb.append(packageName);
            sb.append("\n");
            sb.append(replaceAll);
            sb.append("\n");
            sb.append(str2);
            sb.append("\n");
            sb.append(languageCode);
            sb.append("\n");
            sb.append(coordinateSystem2.name());
            String configKey = sb.toString();
            // The same key on a later call is a no-op. A change in any of the five parts, the
            // current language code included, throws instead of replacing the shared client.
            if (defaultClient != null) {
                if (configKey.equals(defaultConfigKey)) {
                    return;
                }
                throw new IllegalStateException("Default SDK already initialized for another configuration; inject a separate SdkClient");
            }
            Context applicationContext = context.getApplicationContext();
            // Built from the application context. defaultConfigKey is set only after the
            // constructors succeed, so a failed init leaves both fields unset and a later call can
            // retry.
            defaultClient = new HttpClient(str, str2, obtainCachedClient(applicationContext, str, str2), null, coordinateSystem2);
            defaultConfigKey = configKey;
        }
    }

    public static ClientIdentity obtainCachedClient(Context context, String str, String str2) {
        Context applicationContext = context.getApplicationContext();
        // An empty API key aborts with IllegalStateException, so the key is the one manifest value
        // with no usable default.
        String apiKey = readMetaDataString(applicationContext, "cn.zalleno.maps.API_KEY", "");
        if (apiKey.isEmpty()) {
            throw new IllegalStateException("\u8bf7\u5728 Manifest \u914d\u7f6e Android Key\uff1acn.zalleno.maps.API_KEY");
        }
        String packageName = applicationContext.getPackageName();
        String certificateSha1;
        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            String packageName2 = applicationContext.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;
            // 134217728 is PackageManager.GET_SIGNING_CERTIFICATES, used from API 28; older
            // releases use 64, GET_SIGNATURES.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName2, sdkInt >= 28 ? 134217728 : 64);
            Signature[] apkContentsSigners;
            if (sdkInt >= 28) {
                apkContentsSigners = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                apkContentsSigners = packageInfo.signatures;
            }
            // Exactly one signer is accepted; no signers or several signers throw
            // IllegalStateException. The broad catch below re-wraps it, so callers always see the
            // outer IllegalStateException.
            if (apkContentsSigners == null || apkContentsSigners.length != 1) {
                throw new IllegalStateException("\u8bf7\u4f7f\u7528\u5355\u4e00\u7b7e\u540d\u8bc1\u4e66\u7684 APK");
            }
            // SHA-1 fingerprint of the signing certificate as upper-case hex
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(apkContentsSigners[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "FF";
                // the result is 40 hex digits.
                sb.append(String.format(Locale.ROOT, "%02X", Integer.valueOf(b & 0xff)));
            }
            certificateSha1 = sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6 APP \u7b7e\u540d\u8bc1\u4e66", e);
        }
        String buildType;
        // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE, so debuggable builds report "debug".
        if ((applicationContext.getApplicationInfo().flags & 2) != 0) {
            buildType = "debug";
        } else {
            buildType = "release";
        }
        ClientConfig config = new ClientConfig(str, str2, apiKey, packageName, certificateSha1, buildType);
        // The cache key uses the trimmed base URL while the config keeps it as passed. Two URLs
        // differing only in trailing slashes therefore share one entry, built from whichever
        // arrived first.
        String[] keyParts = {str.replaceAll("/+$", ""), str2, apiKey, packageName, certificateSha1, buildType};
        LinkedHashMap cache = ClientIdentity.cache;
        ClientIdentity identity;
        synchronized (ClientIdentity.class) {
            // Arrays.asList over a cloned array gives a list with element-wise equals and
            // hashCode, so equal strings find the same entry.
            List key = Arrays.asList((String[]) keyParts.clone());
            LinkedHashMap entries = ClientIdentity.cache;
            identity = (ClientIdentity) entries.get(key);
            if (identity == null) {
                // Evict the oldest entry once 16 are cached
                if (entries.size() >= 16) {
                    // The first key in iteration order is removed before the new one is added, so
                    // the map never exceeds 16 entries.
                    entries.remove(entries.keySet().iterator().next());
                }
                identity = new ClientIdentity(config);
                entries.put(key, identity);
            }
        }
        return identity;
    }

    public static void setTooltipText(View view, CharSequence charSequence) {
        // From API 26 the text goes to f1_2.a. Older releases manage the static h1_2.k and h1_2.l
        // entries for this view directly.
        if (Build.VERSION.SDK_INT >= 26) {
            f1_2.a(view, charSequence);
        } else {
            h1_2 pending = h1_2.k;
            // Clears the pending h1_2.k through h1_2.b(null) only when it belongs to this view.
            if (pending != null && pending.a == view) {
                h1_2.b(null);
            }
            // Empty or null text calls a() on h1_2.l if it belongs to this view, then drops the
            // long-click and hover listeners and long-clickability. Non-empty text constructs a
            // new h1_2 for the view and text.
            if (TextUtils.isEmpty(charSequence)) {
                h1_2 active = h1_2.l;
                if (active != null && active.a == view) {
                    active.a();
                }
                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                view.setOnHoverListener(null);
            } else {
                new h1_2(view, charSequence);
            }
        }
    }

    public static final boolean isAndroidGetsocknameError(AssertionError e) {
        Logger logger = k1.m_2.a;
        Throwable cause = e.getCause();
        boolean z = false;
        // True only when the error has a cause and its non-null message passes W0.c_2.S with
        // "getsockname failed"; a cause-less error is always false.
        if (cause != null) {
            String message = e.getMessage();
            if (message != null ? W0.c_2.S(message, "getsockname failed") : false) {
                z = true;
            }
        }
        return z;
    }

    public static boolean isTraceEnabled() {
        boolean z = false;
        try {
            // Trace.isEnabled is tried directly only while no reflective method is cached.
            // NoSuchMethodError or NoClassDefFoundError on older releases sends control to
            // reflection.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // fall back to reflection below
        }
        try {
            if (isTagEnabledMethod == null) {
                // TRACE_TAG_APP and isTagEnabled(long) are looked up once and cached in the static
                // fields, so later calls skip both lookups.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
            }
            z = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled is rethrown, unchanged if unchecked and
            // wrapped otherwise. Lookup and access failures are only logged and give false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
        }
        return z;
    }

    public static CameraMove wrapWithScale(GeoPoint cLatLngArea, float f) {
        // The CameraState holds the point and f, with 0 for its other two floats; the CameraMove's
        // second argument is null.
        return new CameraMove(new CameraState(cLatLngArea, f, 0.0F, 0.0F), null);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves with its original type and
        // no checked declaration. The method never returns normally; callers write "throw
        // sneakyThrow(e)" for the compiler's sake.
        throw (T) thrown;
    }
}
