/*
 * ContextualEncoder fixed to write T values into a ValueContext.
 */
package encoding;

public interface ValueEncoder<T> extends ContextualEncoder<T, ValueContext> {
}
