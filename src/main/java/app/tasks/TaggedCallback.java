/*
 * Implements the licence checker's callback, so one class can both answer a licence check and hold
 * what queryChildren reads. Only allow and dontAllow act. Both post an ExpansionCheck built from
 * this callback, which carries owner and value, to the activity's UI thread.
 */
package app.tasks;

import app.download.ExpansionCheck;
import app.download.LicenseDownloader;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * A callback that carries its owner and a value; tag tells which caller built it. Tags 8 and 9
 * are handed to DriveFolder.queryChildren, which reads owner (QueryFiles for tag 8, ListFolders
 * for tag 9) and adds what it finds to value, a list. Tag 7 is the answer of a licence check:
 * owner is the LicenseDownloader, value its APKExpansionPolicy.
 */
public final class TaggedCallback implements LicenseCheckerCallback
{
    public final Object owner;
    public final int tag;
    public final Object value;
    public final boolean flag;

    /**
     * Nothing is checked here. allow and dontAllow cast owner to LicenseDownloader, so they may
     * only be called on a tag-7 instance.
     */
    public TaggedCallback(Object owner, int tag, Object value, boolean flag)
    {
        this.owner = owner;
        this.tag = tag;
        this.value = value;
        this.flag = flag;
    }

    // Tag 7, licence allowed: ExpansionCheck mode 0 acts on the policy, on the UI thread.
    @Override
    public final void allow(int reason)
    {
        ((LicenseDownloader)owner).activity.runOnUiThread(new ExpansionCheck(this, 0));
    }

    // Tag 7, licence refused: ExpansionCheck shows the retry dialog, on the UI thread.
    @Override
    public final void dontAllow(int reason)
    {
        ((LicenseDownloader)owner).activity.runOnUiThread(new ExpansionCheck(this, 1));
    }
}
