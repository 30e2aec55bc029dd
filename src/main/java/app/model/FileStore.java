/*
 * Storage contract that resolves files and directories by series name, writes a match under a
 * series and checks whether a name exists.
 */
package app.model;

import java.io.File;

public interface FileStore {
    File resolveFile(String seriesName, String fileName);
    File resolveDirectory(String seriesName);

    /**
     * Failure to write is reported through StorageException.
     */
    void writeMatch(Match m, String seriesName) throws StorageException;

    boolean exists(String name);
}
