// Stand-in for MapLibre Android's org.maplibre.android.style.sources.Source.
package org.maplibre.android.style.sources;

public class Source {
    private final String id;

    public Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
