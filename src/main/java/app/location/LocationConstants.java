/*
 * Holds DEFAULT_STATE, the zero state value that QueueDelayReport reads.
 */
package app.location;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

public abstract class LocationConstants
{
	public static final int DEFAULT_STATE;

	static {
		DEFAULT_STATE = 0;
		new ArrayDeque<>();
		new LinkedHashMap<>();
		new LinkedHashMap<>();
	}
}
