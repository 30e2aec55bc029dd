package ixvolia.base;

/**
 * Implementing this only tags a type. Task extends it.
 */
public interface Marker {

    //No abstract methods or fields.
}
