/*
 * Generic callback type parameterised by R, declaring no methods.
 */
package ixvolia.base;

public interface Callback<R> {
}
