package com.lorraren.mycards;

/**
 * Declares an empty interface that has no methods.
 */
public interface SelectionMarker {
}
