/*
 * Installs an ImageBatch's bitmaps into a map style over several runs, then removes images the
 * batch no longer names. Each run first checks that the batch is still the preparer's
 * pendingResult and stops if not; if the batch's night flag differs from released, it closes the
 * batch, resets the preparer and runs onDone. The add phase records names in the shared artCache
 * and, once every name matches, hands the JSON to onComplete; the started flag then switches later
 * runs to removal. A run that leaves work behind re-schedules through dispatchUpdate.
 */
package app.map;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;

public final class ImageBatchTask implements Runnable {
  public final PlaceMarkerPreparer styleState;
  public final Style style;
  public final Iterator<Map.Entry<String, Bitmap>> imageEntries;
  public final ImageBatch bundle;
  public final Consumer<String> onComplete;
  public final Runnable onDone;
  public Iterator<String> pendingKeys;
  public boolean started;

  public ImageBatchTask(
      PlaceMarkerPreparer styleState,
      ImageBatch bundle,
      MultiTaskRunnable onDone,
      Style style,
      Iterator<Map.Entry<String, Bitmap>> imageEntries,
      Consumer<String> onComplete) {
    this.styleState = styleState;
    this.bundle = bundle;
    this.onDone = onDone;
    this.style = style;
    this.imageEntries = imageEntries;
    this.onComplete = onComplete;
  }

  @Override
  public void run() {
    if (styleState.pendingResult != bundle) return;
    if (styleState.released != bundle.nightMode) {
      bundle.close();
      styleState.reset();
      onDone.run();
      return;
    }
    LinkedHashMap<String, String> imageNames = styleState.artCache;
    if (started) {
      // Remove stale images a few at a time.
      var imageCount = 0;
      while (pendingKeys.hasNext()) {
        // The count is checked before next() is called, so each run removes at most four entries
        // and the fifth waits for the next run.
        if (imageCount++ >= 4) break;
        var removeId = imageNames.remove(pendingKeys.next());
        if (removeId != null) style.removeImage(removeId);
      }
      if (!pendingKeys.hasNext()) {
        bundle.close();
        styleState.reset();
      } else styleState.dispatchUpdate();
      return;
    }
    // Add images in small batches limited by count, bytes and time.
    var startedAt = System.nanoTime();
    var imageCount = 0;
    var imageBytes = 0L;
    while (imageEntries.hasNext()) {
      Map<String, String> currentImageNames;
      var added = imageEntries.next();
      var bitmap = added.getValue();
      currentImageNames = bundle.imageNames;
      var imageId = currentImageNames.get(added.getKey());
      style.addImage(imageId, bitmap);
      imageNames.put(added.getKey(), currentImageNames.get(added.getKey()));
      imageBytes += bitmap.getByteCount();
      // The bitmap is recycled right after it is added, so the entry iterator cannot be replayed.
      bitmap.recycle();
      // A run stops after four images, 65536 bytes or two milliseconds; for example, one 128x128
      // ARGB_8888 bitmap is 65536 bytes and ends the run on its own.
      if (++imageCount >= 4
              || imageBytes >= 65536L
              || System.nanoTime() - startedAt >= 2000000L) {
        break;
      }
    }
    if (imageEntries.hasNext()) {
      styleState.dispatchUpdate();
      return;
    }
    var finalImageNames = bundle.imageNames;
    for (var finalImage : finalImageNames.entrySet()) {
      if (!finalImage.getValue().equals(imageNames.get(finalImage.getKey()))) {
        bundle.close();
        styleState.reset();
        onDone.run();
        return;
      }
    }
    styleState.paused = false;
    onComplete.accept(bundle.json);
    // onComplete may replace pendingResult, so the check is repeated before the removal phase
    // starts.
    if (styleState.pendingResult != bundle) return;
    var removedImages = new ArrayList<String>();
    for (var name : imageNames.keySet()) {
      if (!finalImageNames.containsKey(name)) removedImages.add(name);
    }
    pendingKeys = removedImages.iterator();
    started = true;
    if (pendingKeys.hasNext()) styleState.dispatchUpdate();
    else {
      bundle.close();
      styleState.reset();
    }
  }
}
