package com.lorraren.interfaces;

/**
 * Marks the screen that receives the changes made in the settings lists.
 */
public interface SettingsChangeListener {
}
