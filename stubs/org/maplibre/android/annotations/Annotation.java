// Stand-in for MapLibre Android's org.maplibre.android.annotations.Annotation.
package org.maplibre.android.annotations;

public abstract class Annotation {
    private long id = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
