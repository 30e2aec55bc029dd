/*
 * A NamedItem that adds one free-text detail string.
 */
package app.model;

public class ErrorNote extends NamedItem {
    public String detail;
}
