package com.belrebex.framework.fragments;

/**
 * Marker type of the game activity; no caller uses it through this type.
 */
public interface ResultListener {
}
