package app.model;

/**
 * A category of counted items; secondary ones are counted apart from the primary ones.
 */
public class CountCategory {
    public boolean secondary;
}
