/*
 * Callback sub-interface for results that adds no methods.
 */
package ixvolia.base;

public interface ResultCallback<R> extends Callback<R> {}
