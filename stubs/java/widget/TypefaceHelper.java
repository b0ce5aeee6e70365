/*
 * Stand-in for a UI library's internal helper that applies a loaded font to its text view (no
 * registry serves it under this name). Only what app.tasks.DispatchTask (kind 0) uses.
 */
package widget;

import android.graphics.Typeface;
import android.widget.TextView;

public final class TypefaceHelper
{
	public TextView view;

	public final void applyTypeface( Typeface typeface )
	{
		view.setTypeface( typeface );
	}
}
