/*
 * Continues a viewport load once the version query answers. It builds the pending result and the
 * shared bbox, zoom and version parameters. The main layer comes either from the region cache or
 * from a request answered by RegionResponseCallback. Details come from per-tile requests for
 * region loads at zoom 15 and above, or from one detail-layer request otherwise. The tile path
 * runs its first batch immediately, and that batch ends in mergeAndDeliver.
 */
package app.mapdata;

import android.os.SystemClock;

import java.util.HashMap;

import org.json.JSONObject;

import app.location.FixCallback;
import app.map.MapContainerView;
import app.map.MapLoadListener;
import app.maps.support.ApiException;
import app.maps.support.ApiListener;
import app.maps.support.HttpClient;

public final class ViewportLoadCallback implements ApiListener
{
	public final ViewportLoader loader;
	public final long startTime;
	public final double[] bbox;
	public final int zoom;
	public final int detailZoom;


	public ViewportLoadCallback(ViewportLoader loader, long paramLong, double[] bbox, int zoom, int detailZoom)
	{
		this.loader = loader;
		this.startTime = paramLong;
		this.bbox = bbox;
		this.zoom = zoom;
		this.detailZoom = detailZoom;
	}

	@Override
	public final void onResult(Object response, ApiException error)
	{
		int detailZoom = this.detailZoom;
		JSONObject queryJson = (JSONObject)response;
		ViewportLoader loader = this.loader;
		long startTime = this.startTime;
		if (!loader.isCurrent(startTime)) {
			return;
		}
		loader.regionRequest = null;
		if (error != null)
		{
			loader.onError(error);
			return;
		}
		double[] bbox = this.bbox;
		int zoom = this.zoom;
		// The result carries this callback's generation, so every later part is checked against
		// the same token.
		PendingResult result = new PendingResult(loader, startTime, bbox, zoom);
		HashMap hm = new HashMap();
		// Example: {116.3, 39.9, 116.4, 40.0} becomes "116.3,39.9,116.4,40.0".
		String bboxStr = bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3];
		hm.put("bbox", bboxStr);
		hm.put("zoom", String.valueOf(zoom));
		hm.put("version", queryJson.optString("version"));
		// The copies keep hm free of a layer key, because the tile path adds its own layer per
		// tile.
		HashMap params1 = new HashMap(hm);
		HashMap params2 = new HashMap(hm);
		params1.put("layer", "roads");
		params2.put("layer", "details");
		LayerType type = LayerType.REGION;
		LayerType loaderType = loader.layer;
		String layerPath = loaderType == type ? "maps/region" : "maps/features";
		JSONObject cachedResponse = null;
		if (loaderType == type)
		{
			try {
				String version = queryJson.optString("version");
				long elapsed = SystemClock.elapsedRealtime();
				// A cached region matching version, zoom and area replaces the main request.
				cachedResponse = loader.regionCache.getRegion(version, zoom, bbox, elapsed);
			} catch (IllegalStateException exception) {
				loader.onError(new ApiException(2005, "CLIENT_BUSY", exception.getMessage(), ""));
				return;
			}
		}
		HttpClient client = loader.client;
		try {
			if (cachedResponse != null) {
				// With a cached main response no region request is sent, so regionRequest stays
				// null.
				result.response = cachedResponse;
				MapLoadListener mapLoadListener = ((MapContainerView)loader.listener.container).mapLoadListener;
			} else {
				FetchRequest request = new FetchRequest(loader, layerPath, params1, 0);
				RegionResponseCallback callback = new RegionResponseCallback(loader, startTime, queryJson, zoom, bbox, result);
				loader.regionRequest = client.send(request, callback);
			}

			// Detailed region zooms are loaded tile by tile instead of as one layer request
			if (loaderType == type && zoom >= 15) {
				result.complete = false;
				// hm is passed rather than params2; the batch task sets the details layer per tile
				// and takes its cache-key prefix from version.
				loader.loadFeatures(result, hm, detailZoom);
				return;
			}

			FetchRequest detailRequest = new FetchRequest(loader, layerPath, params2, 1);
			// Non-tiled loads fetch details in one request, tracked as featureRequest so it can be
			// cancelled.
			loader.featureRequest = client.send(detailRequest, new FixCallback(loader, startTime, result, 3));
			return;
		} catch (IllegalStateException exception) {
			loader.onError(new ApiException(2005, "CLIENT_BUSY", exception.getMessage(), ""));
		}
	}
}
