package ixvolia.base;

/**
 * This interface marks object to be a task.
 */
public interface Task<T> extends Marker {
}
