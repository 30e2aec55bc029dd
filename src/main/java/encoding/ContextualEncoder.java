/*
 * Writes a value into a caller-supplied context and may throw IOException.
 */
package encoding;

import java.io.IOException;

public interface ContextualEncoder<TValue, TContext> {
    void encode(TValue value, TContext context) throws IOException;
}
