// Stand-in for MapLibre Android's org.maplibre.android.style.layers.Property (the native renderer cannot run on a JVM):
// the constants the app uses.
package org.maplibre.android.style.layers;

public final class Property {

    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String TEXT_ANCHOR_TOP = "top";

    private Property() {}
}
