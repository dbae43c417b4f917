// Stand-in for okhttp3.Headers: an ordered list of header name/value pairs.
package http;

import java.util.List;

public final class Headers {
    public final String[] namesAndValues;

    public Headers(List<String> namesAndValues) {
        this.namesAndValues = namesAndValues.toArray(new String[0]);
    }
}
