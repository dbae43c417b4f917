// Stand-in for androidx.collection.ArrayMap.
package app.cache;

import java.util.HashMap;

public class CacheMap extends HashMap {
}
