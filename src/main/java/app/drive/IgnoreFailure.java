/*
 * Failure listener with an empty body, attached in ContinueResolve to each extra listing task.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;

public final class IgnoreFailure implements OnFailureListener
{
    @Override
    public final void onFailure(Exception e) {}
}
