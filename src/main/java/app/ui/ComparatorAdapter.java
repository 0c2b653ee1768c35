/*
 * Adapts a two-argument Kotlin function into a Java Comparator, so a lambda returning a number can
 * be used for sorting.
 */
package app.ui;

import kotlin.jvm.functions.Function2;

import java.util.Comparator;

public final class ComparatorAdapter implements Comparator {
    public final Function2 function;

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The function's result must be a Number; any other type throws ClassCastException, and a
        // fractional or long result is truncated by intValue().
        return ((Number) this.function.invoke(obj, obj2)).intValue();
    }

    public ComparatorAdapter(Function2 function2) {
        this.function = function2;
    }
}
