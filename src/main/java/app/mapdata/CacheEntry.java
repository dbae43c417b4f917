/*
 * One cached region response, with the key, zoom, area, time and size used to match and evict it.
 */
package app.mapdata;

import org.json.JSONObject;

public final class CacheEntry
{
	public String key;
	public int zoom;
	public double[] bbox;
	public long timestamp;
	public JSONObject response;
	public int size;
}
