/*
 * Declares a final subclass of PendingTransferHandler that adds and overrides nothing.
 */
package app.config;

import com.belrebex.framework.PendingTransferHandler;

public final class LegacyFrameworkBase extends PendingTransferHandler
{
	// Empty
}
