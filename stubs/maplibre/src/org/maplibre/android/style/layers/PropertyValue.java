// Stand-in for MapLibre Android's org.maplibre.android.style.layers.PropertyValue (the native renderer cannot run on a JVM).
package org.maplibre.android.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
