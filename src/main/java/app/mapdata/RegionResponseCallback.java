/*
 * Handles the main layer response of one load. A stale load's response is dropped and errors are
 * reported. For region loads, a response that is not truncated is cached under its data version.
 * The payload is then stored in the pending result and delivery is attempted.
 */
package app.mapdata;

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

import app.cache.TileCache;
import app.map.MapContainerView;
import app.map.MapLoadListener;
import app.maps.support.ApiException;
import app.maps.support.ApiListener;

public final class RegionResponseCallback implements ApiListener
{
	public final ViewportLoader loader;
	public final long startTime;
	public final JSONObject queryJson;
	public final int zoom;
	public final double[] bbox;
	public final PendingResult result;


	public RegionResponseCallback(ViewportLoader loader, long paramLong, JSONObject queryJson, int zoom, double[] bbox, PendingResult result)
	{
		this.loader = loader;
		this.startTime = paramLong;
		this.queryJson = queryJson;
		this.zoom = zoom;
		this.bbox = bbox;
		this.result = result;
	}

	@Override
	public final void onResult(Object response, ApiException error)
	{
		JSONObject payload = (JSONObject)response;
		long startTime = this.startTime;
		ViewportLoader loader = this.loader;
		// A stale callback returns before touching the loader, so a newer load's regionRequest is
		// left as it is.
		if (!loader.isCurrent(startTime)) {
			return;
		}
		loader.regionRequest = null;
		if (error != null) {
			loader.onError(error);
			return;
		}
		if (loader.layer == LayerType.REGION && !payload.optBoolean("truncated")) {
			String version = this.queryJson.optString("version");
			long elapsedRealtime = SystemClock.elapsedRealtime();
			TileCache regionCache = loader.regionCache;
			CacheEntry entry = new CacheEntry();
			entry.key = version;
			entry.zoom = zoom;
			// Copied so the cache entry does not share the result's array.
			entry.bbox = (double[]) this.bbox.clone();
			entry.timestamp = elapsedRealtime;
			entry.response = payload;
			// Size estimated as UTF-16 bytes; at most 12 entries and 4 MiB in total are kept
			if ((entry.size = payload.toString().length() * 2) <= 4194304) {
				ArrayList entries = (ArrayList) regionCache.entries;
				entries.add(entry);
				int totalSize = regionCache.totalSize + entry.size;
				while (true) {
					regionCache.totalSize = totalSize;
					if (entries.size() <= 12 && regionCache.totalSize <= 4194304) {
						break;
					}
					// The oldest entries go first. For example, 3,000,000 bytes already cached
					// plus a 2,000,000-byte entry exceeds 4,194,304, so entries are removed from
					// the front until the total fits.
					totalSize = regionCache.totalSize - ((CacheEntry) entries.remove(0)).size;
				}
			}
		}
		// Cleared so setViewport cannot reuse the old delivered area while this load is
		// unfinished; delivery sets it again.
		loader.deliveredBbox = null;
		PendingResult result = this.result;
		result.response = payload;
		MapLoadListener listener = ((MapContainerView)loader.listener.container).mapLoadListener;
		result.mergeAndDeliver();
	}
}
