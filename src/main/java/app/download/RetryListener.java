/*
 * Dialog listener that restarts the license check on any button press, reaching the downloader
 * through its ExpansionCheck's target owner.
 */
package app.download;

import android.content.DialogInterface;

public final class RetryListener implements DialogInterface.OnClickListener
{
    public final ExpansionCheck owner;

    public RetryListener(ExpansionCheck check)
    {
        owner = check;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        ((LicenseDownloader)owner.target.owner).checkLicense();
    }
}
