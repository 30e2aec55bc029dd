package results;

/**
 * The state of a FileEntry.
 */
public enum ResultStatus {
}
