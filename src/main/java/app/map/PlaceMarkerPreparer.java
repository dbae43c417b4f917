package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.location.DispatchRunnable;
import cn.zalleno.mapsdk.internal.BitmapStyle;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.RouteUtils;
import app.util.ThemeHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public final class PlaceMarkerPreparer {
    public final Context context;
    public final java.util.LinkedHashMap artCache = new java.util.LinkedHashMap<>();
    public Consumer listener;
    public ImageBatchTask pendingSource;
    public boolean paused;
    public boolean scheduled;
    public boolean disabled;
    public ImageBatch pendingResult;
    public boolean released;

    public PlaceMarkerPreparer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageBatch prepareFeatures(FeatureCollection data,
                                          java.util.LinkedHashMap names, boolean nightMode,
                                          boolean preserveCache,
                                          Executor rendererExecutor, MarkerOptions2 art) {
        java.util.LinkedHashMap iconIds = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap images = new java.util.LinkedHashMap<>();
        RuntimeException failure = null;
        try {
            if (data.features() != null) {
                for (Feature original : data.features()) {
                    Feature feature = original;
                    if (java.lang.Thread.currentThread().isInterrupted()) {
                        throw new IllegalStateException("Map preparation cancelled");
                    }
                    String renderKind = getStringOrDefault(feature, "kind", "");
                    if (!renderKind.equals("poi") && !renderKind.equals("building") ||
                            renderKind.equals("building") &&
                                    (!feature.hasProperty("fieldVerified") ||
                                            !feature.getBooleanProperty("fieldVerified"))) continue;
                    String kind = RouteUtils.normalizePoiCategory(
                            getStringOrDefault(feature, "icon",
                                    getStringOrDefault(feature, "category",
                                            getStringOrDefault(feature, "class", "place"))));
                    String glyph = getStringOrDefault(feature, "iconGlyph", ThemeHelper.glyphFor(kind));
                    String color = getStringOrDefault(feature, "iconColor", ThemeHelper.colorFor(kind));
                    if (art != null) {
                        String category = getStringOrDefault(feature, "category",
                                getStringOrDefault(feature, "class", ""));
                        JSONObject artwork = (JSONObject) art.artEntries;
                        String artworkId = "";
                        if (artwork != null) {
                            JSONObject categories = ((JSONObject) art.kindCategories).optJSONObject(renderKind);
                            String rawCategory = category == null ? "" : category.trim().toLowerCase(java.util.Locale.ROOT);
                            String category2 = categories != null ? categories.optString(rawCategory) : "";
                            String icon = kind.trim().toLowerCase(java.util.Locale.ROOT);
                            String category3 = category2.isEmpty() ? ((JSONObject) art.iconAliases).optString(icon, icon) : category2;
                            String str = artwork.has(category3) ? category3 : "";
                            artworkId = str;
                        }
                        if (!artworkId.isEmpty()) {
                            glyph = "@art:" + artworkId;
                            int background = Color.parseColor(ThemeHelper.colorFor(kind.replace("poi-", "")));
                            JSONArray colors = artwork == null ? null : artwork.optJSONArray(artworkId);
                            if (colors != null) background = Color.parseColor(colors.optString(0));
                            color = String.format(java.util.Locale.ROOT, "#%06x", background & 0xffffff);
                        }
                    }
                    String name = getStringOrDefault(feature, "name", "").trim();
                    if (name.length() > 120) name = name.substring(0, 120);
                    // Key parts are separated by \u0001: label, glyph, color, kind.
                    String markerKey = "\u0001" + glyph + "\u0001" + color + "\u0001" + kind;
                    addIconProperty(feature, "zallenoIcon", markerKey, names, iconIds, images, nightMode, preserveCache, art);
                    if (!name.isEmpty() && (!name.startsWith("未命名") && !name.startsWith("建筑 #")))
                        addIconProperty(feature, "zallenoLabel", name + markerKey, names, iconIds, images, nightMode, preserveCache, art);
                }
            }
            return new ImageBatch(data, nightMode, iconIds, images, rendererExecutor);
        } catch (RuntimeException exception) {
            failure = exception;
        }
        for (Bitmap image : (Collection<Bitmap>) images.values()) image.recycle();
        throw failure;
    }

    public static void addIconProperty(Feature feature, String property, String key,
                                       java.util.LinkedHashMap names,
                                       java.util.LinkedHashMap iconIds,
                                       java.util.LinkedHashMap outputImages,
                                       boolean nightMode, boolean preserveCache,
                                       MarkerOptions2 art) {
        // At most 1024 distinct icons are registered per preparation.
        if (iconIds.size() >= 1024 && !iconIds.containsKey(key)) return;
        String imageId = (String) iconIds.get(key);
        if (imageId == null) {
            if ((imageId = (String) names.get(key)) == null || preserveCache) {
                if (imageId == null) {
                    imageId = "zalleno-place-label-" +
                            UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
                }
                outputImages.put(key, renderMarkerBitmap(key, nightMode, art));
            }
            iconIds.put(key, imageId);
        }
        feature.addStringProperty(property, imageId);
    }

    public static Bitmap renderMarkerBitmap(String key, boolean nightMode, MarkerOptions2 art) {
        String[] parts = key.split("\u0001", -1);
        if (parts.length != 4)
            return RouteUtils.createLabelBitmap(key, nightMode, 0xff62718a, BitmapStyle.DEFAULT);
        int color;
        try {
            color = Color.parseColor(parts[2]);
        } catch (IllegalArgumentException error) {
            color = Color.parseColor(ThemeHelper.colorFor("place".replace("poi-", "")));
        }

        Bitmap artwork = null;
        if (art != null && parts[1].startsWith("@art:")) {
            String id = parts[1].substring(5);
            JSONObject entries = (JSONObject) art.artEntries;
            JSONArray specification = entries == null ? null : entries.optJSONArray(id);
            if (specification != null) {
                byte[] bytes = Base64.decode(specification.optString(1), Base64.DEFAULT);
                Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (source != null) {
                    int deviceSize = Math.max(1, Math.round(56.0F));
                    artwork = Bitmap.createScaledBitmap(source, deviceSize, deviceSize, true);
                    if (artwork != source) source.recycle();
                    artwork.setDensity(Math.round(320.0F));
                }
            }
        }
        if (artwork == null) {
            String label = parts[1];
            int deviceSize = Math.max(1, Math.round(56.0F));
            artwork = Bitmap.createBitmap(deviceSize, deviceSize, Bitmap.Config.ARGB_8888);
            artwork.setDensity(Math.round(320.0F));
            Canvas surface = new Canvas(artwork);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float size = deviceSize;
            float center = size / 2f;
            paint.setColor(color);
            surface.drawCircle(center, center, size * .42f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setColor(0xffffffff);
            surface.drawCircle(center, center, size * .42f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * (label.codePointCount(0, label.length()) > 1 ? .43f : .57f));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = center - (metrics.ascent + metrics.descent) / 2f;
            surface.drawText(label, center, baseline, paint);
        }
        if (artwork.isRecycled() || artwork.getWidth() > 512 || artwork.getHeight() > 512 ||
                (Build.VERSION.SDK_INT >= 26 && artwork.getConfig() == Bitmap.Config.HARDWARE)) {
            if (!artwork.isRecycled()) artwork.recycle();
            throw new IllegalArgumentException("Place artwork must be a software bitmap at most 512 by 512");
        }
        if (parts[0].isEmpty()) return artwork;
        try { return RouteUtils.composeLabelWithIcon(parts[0], nightMode, artwork, color); }
        finally { artwork.recycle(); }
    }

    public static String getStringOrDefault(Feature feature, String key, String fallback) {
        return feature.hasProperty(key) && !feature.getProperty(key).isJsonNull() ? feature.getStringProperty(key) : fallback;
    }

    public final MarkerOptions2 loadMarkerArt() {
        MarkerOptions2 art = MarkerOptions2.instance;
        if (art == null) {
            synchronized (MarkerOptions2.class) {
                if (MarkerOptions2.instance == null) {
                    try (InputStream input = context.getAssets().open("map-marker-art.json");
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        MarkerOptions2.instance = new MarkerOptions2(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
                    } catch (Exception exception) {
                        Log.w("ExampleMapMarkers", "Embedded map artwork unavailable", exception);
                        MarkerOptions2.instance = new MarkerOptions2(new JSONObject());
                    }
                }
                art = MarkerOptions2.instance;
            }
        }
        return art;
    }

    public final void reset() {
        pendingResult = null;
        pendingSource = null;
    }

    public final void dispatchUpdate() {
        if (disabled || scheduled || pendingSource == null) return;
        scheduled = true;
        listener.accept(new DispatchRunnable(3, this));
    }
}
