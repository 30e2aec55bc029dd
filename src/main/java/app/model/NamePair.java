/*
 * Holds two public strings, first and second, with no behavior.
 */
package app.model;

public class NamePair {
    public String first;
    public String second;
}
