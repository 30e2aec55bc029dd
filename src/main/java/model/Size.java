/*
 * Holds an int width and height that are fixed at construction and never range-checked.
 */
package model;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
