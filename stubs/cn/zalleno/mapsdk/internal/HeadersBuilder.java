// Stand-in for okhttp3.Headers.Builder (R8 put it in this package): collects name/value lines.
package cn.zalleno.mapsdk.internal;

import http.Headers;

import java.util.ArrayList;

public final class HeadersBuilder {
    public final ArrayList<String> namesAndValues;

    public HeadersBuilder(int initialCapacity) {
        namesAndValues = new ArrayList<>(initialCapacity);
    }

    public HeadersBuilder add(String name, String value) {
        namesAndValues.add(name);
        namesAndValues.add(value);
        return this;
    }

    public Headers build() {
        return new Headers(namesAndValues);
    }
}
