/*
 * Scores a cache key of the form zoom:rest by its distance from a target zoom; target 15 and key
 * 13:x give 2.
 */
package app.mapdata;

import java.util.function.ToIntFunction;

public final class ZoomDistance implements ToIntFunction
{
	public final int zoom;

	public ZoomDistance(int zoom)
	{
		this.zoom = zoom;
	}

	@Override
	public final int applyAsInt(Object lookup) {
		String param = (String)lookup;
	        // The key must contain a colon, and the text before it must parse as an int.
	        int colon = param.indexOf(':');
		param = param.substring(0, colon);
		int keyZoom = Integer.parseInt(param);
		int diff = this.zoom - keyZoom;
		return Math.abs(diff);
	}
}
