// Stand-in for MapLibre Android's org.maplibre.android.style.sources.Source (the native renderer cannot run on a JVM).
package org.maplibre.android.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
