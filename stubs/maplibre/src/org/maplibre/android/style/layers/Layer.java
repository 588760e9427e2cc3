// Stand-in for MapLibre Android's org.maplibre.android.style.layers.Layer (the native renderer cannot run on a JVM):
// keeps id, source, filter and properties; nothing is drawn. (In the library sourceId and filter live on each
// layer class.)
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> propiedades = new LinkedHashMap<>();
    private Expression filtro;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> p : properties) propiedades.put(p.name, p.value);
    }

    void setFilter(Expression filter) { filtro = filter; }

    public Expression getFilter() { return filtro; }
}
