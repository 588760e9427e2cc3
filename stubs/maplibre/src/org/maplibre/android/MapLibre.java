// Stand-in for MapLibre Android's org.maplibre.android.MapLibre (the native renderer cannot run on a JVM):
// only the library singleton that must exist before a MapView is created.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {

    private static MapLibre instancia;

    private MapLibre() {}

    public static synchronized MapLibre getInstance(Context context) {
        if (instancia == null) instancia = new MapLibre();
        return instancia;
    }

    public static synchronized boolean hasInstance() {
        return instancia != null;
    }
}
