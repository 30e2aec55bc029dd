/*
 * Checked exception for storage failures, with an optional cause.
 */
package app.model;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String s, Exception e) {
        super(s, e);
    }
}
