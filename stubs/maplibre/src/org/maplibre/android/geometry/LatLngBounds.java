// Stand-in for MapLibre Android's org.maplibre.android.geometry.LatLngBounds (the native renderer cannot run on a JVM).
package org.maplibre.android.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {

    private final double norte, este, sur, oeste;

    LatLngBounds(double norte, double este, double sur, double oeste) {
        this.norte = norte;
        this.este = este;
        this.sur = sur;
        this.oeste = oeste;
    }

    public LatLng getNorthEast() { return new LatLng(norte, este); }

    public LatLng getSouthWest() { return new LatLng(sur, oeste); }

    public static final class Builder {
        private final List<LatLng> puntos = new ArrayList<>();

        public Builder include(LatLng punto) { puntos.add(punto); return this; }

        /**
         * Unlike the library, fewer than two points throws nothing; with none, north is -90 and
         * south is 90.
         */
        public LatLngBounds build() {
            double n = -90, e = -180, s = 90, o = 180;
            for (LatLng p : puntos) {
                n = Math.max(n, p.getLatitude());
                s = Math.min(s, p.getLatitude());
                e = Math.max(e, p.getLongitude());
                o = Math.min(o, p.getLongitude());
            }
            return new LatLngBounds(n, e, s, o);
        }
    }
}
