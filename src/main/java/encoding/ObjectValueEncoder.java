/*
 * ContextualEncoder fixed to write T values through an ObjectContext.
 */
package encoding;

public interface ObjectValueEncoder<T> extends ContextualEncoder<T, ObjectContext> {
}
