/*
 * A NamedItem that adds one free-text note string.
 */
package app.model;

public class ScoreNote extends NamedItem {
    public String note;
}
