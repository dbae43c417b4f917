/*
 * Maps a File to the Long stored for it in the supplied map, serving that map as a ToLongFunction.
 */
package app.mapdata;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToLongFunction;

public final class FileSizeLookup implements ToLongFunction
{
	public final Map lookup;

	public FileSizeLookup(HashMap lookup)
	{
		this.lookup = lookup;
	}

	@Override
	public final long applyAsLong(Object param) {
		File file = (File)param;
		// The file must be a key in the map, because the value is unboxed.
		return (Long)this.lookup.get(file);
	}

}
