// Stand-in for MapLibre Android's org.maplibre.android.style.expressions.Expression (the native renderer cannot run
// on a JVM): builds the expression arrays the app uses; GeoJsonSource evaluates them as layer filters.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.List;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    /** The expression as a JSON-like array: [operator, arguments...], literals as plain values. */
    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Object a : arguments) {
            if (a instanceof Expression && ((Expression) a).operator.equals("literal")) array.add(((Expression) a).arguments[0]);
            else array.add(a instanceof Expression ? ((Expression) a).toArray() : a);
        }
        return array.toArray();
    }
}
