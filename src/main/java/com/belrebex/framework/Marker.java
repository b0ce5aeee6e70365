package com.belrebex.framework;

/**
 * Tags the handlers kept in FeralGameActivity.dialogHandlers; onActivityResult casts each one to
 * Marker before it looks at the concrete handler.
 */
public interface Marker
{
}
