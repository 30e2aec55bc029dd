/*
 * Encodes an object to a Writer, or to a String without checked IOException.
 */
package encoding;

import java.io.IOException;
import java.io.Writer;

public interface ObjectSerializer {
    void encode(Object value, Writer writer) throws IOException;
    String encodeToString(Object value);
}
