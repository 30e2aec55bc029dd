/*
 * Holds two values of independent types in final public fields, built by the constructor or the
 * static of factory.
 */
package app.util;

public class Pair<V1, V2> {
    public Pair(V1 v1, V2 v2) {
        this.first = v1;
        this.second = v2;
    }
    public final V1 first;
    public final V2 second;

    public static <V1, V2> Pair<V1, V2> of(V1 v1, V2 v2) {
        return new Pair<V1, V2>(v1, v2);
    }
}
