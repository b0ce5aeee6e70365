/*
 * Starts a license check for the activity. The expansion policy is keyed to the app's package name
 * and the device's android_id. The result goes to a TaggedCallback with tag 7 that carries this
 * downloader as owner and the policy as value. activity must be set before checkLicense runs, and
 * RetryListener calls this method again to retry.
 */
package app.download;

import android.content.Context;
import android.provider.Settings;

import app.tasks.TaggedCallback;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;

public final class LicenseDownloader extends GoogleDownloaderService
{
    public FeralGameActivity activity;

    public final void checkLicense()
    {
        final Context context = activity;
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");

        final APKExpansionPolicy policy = new APKExpansionPolicy(context, new AESObfuscator(GoogleDownloaderService.SALT, context.getPackageName(), deviceId));
        policy.resetPolicy();

        LicenseChecker checker = new LicenseChecker(context, policy, GoogleDownloaderService.BASE64_PUBLIC_KEY);
        // ExpansionCheck later casts the callback owner back to LicenseDownloader and the value
        // back to APKExpansionPolicy.
        checker.checkAccess(new TaggedCallback(this, 7, policy, false));
    }
}
