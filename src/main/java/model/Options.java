/*
 * Holds two boolean flags that are fixed at construction and have no names.
 */
package model;

public class Options {
    public final boolean first;
    public final boolean second;
    public Options(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
