package model;

/**
 * What draws a Page.
 */
public interface PagePainter {
}
