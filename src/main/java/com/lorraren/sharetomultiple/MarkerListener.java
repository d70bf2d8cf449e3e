package com.lorraren.sharetomultiple;

/**
 * Marks the screen that hosts a ContactSelectAdapter and hands it to toggleSelection.
 */
public interface MarkerListener {
}
