/*
 * Named item with a string value and a read-only flag that starts false; equality comes from the
 * item's name.
 */
package app.model;

public class Attribute extends NamedItem {
    public String value;
    public boolean readOnly = false;
}
