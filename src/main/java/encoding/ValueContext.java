/*
 * Sink for a single string or flag value; each write returns the context for chaining.
 */
package encoding;

import java.io.IOException;

public interface ValueContext {
    ValueContext writeString(String stringValue) throws IOException;

    ValueContext writeFlag(boolean flagValue) throws IOException;
}
