/*
 * Performs one layer request when the HTTP client asks for it, passing the stored path and
 * parameters along with the client's request handle.
 */
package app.mapdata;

import java.util.HashMap;
import java.util.Map;

import app.maps.support.ApiHandler;
import app.maps.support.ApiRequest;

public final class FetchRequest implements ApiHandler
{
	/**
	 * Set by ViewportLoadCallback: 0 for the main layer request, 1 for the detail request. Both
	 * values lead to the same client call.
	 */
	public final int kind;
	public final ViewportLoader loader;
	public final String layerPath;
	public final Map params;

	public FetchRequest(ViewportLoader loader, String layerPath,  HashMap params, int kind)
	{
		this.kind = kind;
		this.loader = loader;
		this.layerPath = layerPath;
		this.params = params;
	}

	@Override
	public final Object fetchInfo(ApiRequest request)
	{

		if(this.kind == 0) {
			return this.loader.client.request(this.layerPath, this.params, null, request);
		}

		return this.loader.client.request(this.layerPath, this.params, null, request);

	}
}
