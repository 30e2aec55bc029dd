/*
 * Gives read-only access to a page's size and options, and Page implements it.
 */
package model;

public interface PageLayout {
    Size getSize();
    Options getOptions();
}
