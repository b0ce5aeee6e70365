/*
 * Finishes a license check whose callback carries a LicenseDownloader as owner. Which step runs
 * depends on the tag given at construction. Mode 0 reads the expansion policy from the callback
 * value and starts downloading the first expansion file that is missing from the activity's OBB
 * directory. Once the files report ready, it restarts the app. Any other mode shows a dialog that
 * cannot be cancelled, and its OK button runs the license check again through RetryListener. While
 * mode 0 runs, the activity's pendingCode holds the number of expansion URLs, and it is set back
 * to 0 when the files are ready.
 */
package app.download;

import android.app.AlertDialog;

import app.tasks.TaggedCallback;
import com.belrebex.framework.R;
import com.google.android.vending.licensing.APKExpansionPolicy;

import java.io.File;

public final class ExpansionCheck implements Runnable
{
    public final int mode;
    public final TaggedCallback target;

    /**
     * The tag picks the branch in run: 0 means download and check the expansion files, and any
     * other value means show the failure dialog.
     */
    public ExpansionCheck(TaggedCallback target, int tag)
    {
        mode = tag;
        this.target = target;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
                doAction0();
                break;

            default:
                doAction1();
                break;
        }
    }

    private void doAction0()
    {
        // The callback owner must be a LicenseDownloader and its value an APKExpansionPolicy, or
        // these casts throw ClassCastException.
        final LicenseDownloader context = (LicenseDownloader)target.owner;
        final APKExpansionPolicy policy = (APKExpansionPolicy)target.value;
        int count = policy.getExpansionURLCount();
        context.activity.pendingCode = count;
        // With no expansion URLs, nothing more happens: there is no download, no readiness check
        // and no restart, and pendingCode stays 0.
        if (count != 0)
        {
            // Start downloading the first expansion file missing from the OBB directory
            for (int i = 0; i < count; i++)
            {
                String fileName = policy.getExpansionFileName(i);
                final File path = context.activity.getObbDir();
                // The OBB directory is created when absent so that the File built below has an
                // existing parent to be written into.
                if (!path.isDirectory())
                {
                    path.mkdirs();
                }

                File fileForNewFile = new File(path, fileName);
                // Example: with two URLs where file 0 is present and file 1 is not, only file 1 is
                // downloaded. The break keeps each run to at most one new download.
                if (!fileForNewFile.exists())
                {
                    // Download file
                    String fileName2 = policy.getExpansionFileName(i);
                    context.activity.downloadUrl(i, policy.getExpansionURL(i), fileForNewFile.getAbsolutePath());
                    break;
                }
            }

            // The check runs after the loop whether or not a download was started, and filesReady
            // is read from the same object right after.
            context.activity.getGooglePlay().checkExpansionFiles();

            if (context.activity.getGooglePlay().filesReady)
            {
                context.activity.pendingCode = 0;
                context.activity.hideProgressDialog();
                context.activity.restartApp();
            }
        }
    }

    /**
     * Builds the failure dialog from the activity's string resources, using the activity as the
     * dialog's context.
     */
    private void doAction1()
    {
        final LicenseDownloader context = (LicenseDownloader)target.owner;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context.activity);
        builder.setMessage(context.activity.getResources().getString(R.string.failed_data))
            .setTitle(context.activity.getResources().getString(R.string.okay_data))
            .setCancelable(false)
            .setPositiveButton(context.activity.getResources().getString(R.string.dialog_theme_button_ok), new RetryListener(this));

        builder.show();
    }
}
