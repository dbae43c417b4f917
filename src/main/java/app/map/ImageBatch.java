/*
 * Carries one prepared marker update: the feature collection serialized to JSON once at
 * construction, the night-mode flag it was built for, the image-name map and bitmaps to install,
 * and the executor that receives a DispatchRunnable when the batch is closed.
 */
package app.map;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.maplibre.geojson.FeatureCollection;

import app.location.DispatchRunnable;

public final class ImageBatch implements AutoCloseable {
  public final String json;
  public final boolean nightMode;
  public final Map<String, String> imageNames;
  public final Map<String, Bitmap> bitmaps;
  public final Executor executor;
  public boolean closed;

  public ImageBatch(
      FeatureCollection json,
      boolean nightMode,
      LinkedHashMap<String, String> imageNames,
      LinkedHashMap<String, Bitmap> bitmaps,
      Executor executor) {
    this.json = json.toJson();
    this.nightMode = nightMode;
    this.imageNames = imageNames;
    this.bitmaps = bitmaps;
    this.executor = executor;
  }

  @Override
  public synchronized void close() {
    // The method is synchronized and guarded by closed, so repeated calls queue the close work
    // only once.
    if (closed) return;
    closed = true;
    try {
      executor.execute(new DispatchRunnable(4, this));
    } catch (RejectedExecutionException ignored) {
      // The executor no longer accepts work.
    }
  }
}
