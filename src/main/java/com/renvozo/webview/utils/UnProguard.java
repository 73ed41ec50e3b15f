package com.renvozo.webview.utils;

/**
 * Marker for the parameter models that scripts fill from page JSON; their fields are read by
 * name, so they must keep their names and a public no-argument constructor.
 */
public interface UnProguard {
}
