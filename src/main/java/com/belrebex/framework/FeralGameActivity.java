/*
 * Hosts a native game in an Android activity and acts as the Java half of its bridge. The native
 * code calls the @Keep methods to show dialogs, text input, notifications, share and email intents
 * and the offscreen web view, and to query battery, network and preferences; results go back
 * through the static native methods. Most UI requests pass through runWhenResumed, which holds
 * them in pendingRunnables until onResume drains them, or go straight to runOnUiThread. Startup is
 * a chain: onStartupDialog fills startupActions, and each call to runNextStartupAction posts the
 * next step until the queue is empty and completion is reported. Dialog focus is counted under
 * DIALOG_LOCK, so the native side hears only when the first dialog opens and when the last one
 * closes.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.DialogController;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.fragments.GameActivityHost;
import com.belrebex.framework.fragments.KeyboardInputTypes;
import com.belrebex.framework.fragments.MessageDialogFragment;
import com.belrebex.framework.fragments.MessageReceiverFragment;
import com.belrebex.framework.fragments.NetLoginDialogFragment;
import com.belrebex.framework.fragments.NotchCalibrationCallback;
import com.belrebex.framework.fragments.DeferredTask;
import com.belrebex.framework.fragments.ResultListener;
import com.belrebex.framework.fragments.SettingsListFragment;
import com.belrebex.framework.fragments.TextInputDialogFragment;
import com.belrebex.framework.fragments.TextInputFullDialogFragment;
import com.belrebex.framework.fragments.ThemedDialogFragment;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.annotation.KeepName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

import extras.ActivityExtension;
import org.apkvision.tropico.Bridge;
import app.tasks.DispatchTask;

/**
 * Abstract: a subclass must supply getGameName and getAvailableLocales, and may override
 * onDriveSyncCreated and onStartupFinished. The implemented interfaces make this activity the
 * callback target of its dialog fragments and of notch calibration.
 */
public abstract class FeralGameActivity
        extends NativeActivity
        implements ComponentCallbacks2,
                   GameActivityHost,
                   DialogCallback,
                   ResultListener,
                   NotchCalibrationCallback
{
    public static final byte[] KEY_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Static, so one lock is shared by every instance; it guards openDialogCount and also wraps
     * nativeDialogComplete, so a completion cannot interleave with a focus count change.
     */
    public static final Object DIALOG_LOCK = new Object();

    public volatile boolean profileTransferPending;
    /**
     * Set by checkDriveSignIn while startup waits for an account; the sign-in result and the 1002
     * activity result call checkDriveSignIn again to release the wait.
     */
    public boolean waitingForAccount;
    /**
     * Read and cleared in one step by finishDriveSync, which closes the progress dialog, advances
     * startup and starts a backup only when this was set.
     */
    public volatile boolean backupPending;
    /**
     * Set when a sign-in result arrives before startup can act on it, and on every 1002 result;
     * onResume reads it to retry sign-in, and checkDriveSignIn treats it as the end of an account
     * wait.
     */
    public boolean signInPending;
    public boolean syncAllowed;
    public boolean showStartupDialog;
    public boolean googlePlayPending;
    public boolean feralNetEnabled;
    public boolean showFirstRunDialog;
    public boolean powerSaveMode;
    /**
     * Only the id of the latest downloadUrl call is kept; a second call overwrites the first.
     */
    public int downloadRequestId;
    public int pendingCode;
    public boolean resumed;
    /**
     * Changed only inside addDialogFocus while DIALOG_LOCK is held.
     */
    public int openDialogCount;
    /**
     * Computed once in onCreate by comparing the real display size with the size left to the app.
     */
    public boolean hasHardNavigationBar;
    /**
     * Created at the start of onCreate and drained in FIFO order by onResume; runWhenResumed adds
     * to it while the activity is not resumed.
     */
    public ArrayDeque pendingRunnables;
    public FeralCipher cipher;
    public DriveSyncManager driveSync;
    public ThemedDialogFragment loadingScreen;
    public NetLoginDialogFragment feralNetDialog;
    public FeralGooglePlayServices googlePlayServices;
    public FeralGoogleBillingServices billingServices;
    public PendingTransferHandler transferHandler;
    public KeyboardInputTypes textInputDialog;
    public FeralCommonDialog progressDialog;
    public ActivityExtension extension;
    public FeralOverlay overlay;
    public FeralOffscreenWebView offscreenWebView;
    public FeralAudioDeviceDetector audioDeviceDetector;
    public FeralGameControllerDetector gameControllerDetector;
    public ServiceBinder serviceBinder;
    public Intent batteryStatusIntent;
    public Intent powerSaveIntent;
    /**
     * Non-null while an email intent is outstanding; doEmailIntent ignores new requests until the
     * 1003 result clears it.
     */
    public Intent emailIntent;
    /**
     * Shared by text and file sharing; while non-null, both share methods ignore new requests
     * until the 1004 result clears it.
     */
    public Intent shareIntent;
    /**
     * True from onCreate and onStart until onStop; while false, notifyStartupComplete defers its
     * report.
     */
    public boolean started;
    public boolean googleSignInInProgress;
    /**
     * Set when notifyStartupComplete runs while stopped; onStart clears it and repeats the call.
     */
    public boolean startupDeferred;
    /**
     * Set once completion has been reported while started. It stops runNextStartupAction and gates
     * drive backups, the purchase refresh and sign-in retries in onResume.
     */
    public boolean foregroundReady;
    public boolean profileTransferDisabled;
    /**
     * Startup steps in the order onStartupDialog adds them; runNextStartupAction removes one from
     * the head per call.
     */
    public final LinkedList startupActions = new LinkedList<>();
    /**
     * Keyed by request code; the default case of onActivityResult looks up the handler here and
     * casts it to PendingTransferHandler.
     */
    public final HashMap dialogHandlers = new HashMap<>();

    /**
     * clientID is -1 when startup ends through startupComplete or an empty startup queue, and 2
     * when notifyStartupComplete reports while started.
     */
    private static native void nativeStartupComplete(int clientID, boolean showFirstRunDialog, boolean showSettings, boolean isSyncingWithDrive);
    private static native void nativeStartupState(long stateBits, Object value);

    private static native void nativeTextInputComplete(boolean confirmed, String tag);
    private static native boolean nativeDialogCompleteCustom(int code, String tag);
    private static native boolean nativeDialogComplete(int code, int type, int buttonIndex, Object[] results);
    private static native void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom);
    public static native boolean nativeSetDialogsOpen(boolean open);
    private static native int nativeSetNotchSizeOverride(int style);

    private static native boolean nativeFeralNetAutoLogin();

    private static native String nativeFeralNetLoginGetUsername();
    private static native void nativeFeralNetLogin(String username, String password);

    private static native void nativeFeralNetLogout();

    public static native boolean nativeGetBuildType();

    private static native void nativeGooglePlayConnected(String googlePlayId);

    private static native void nativeOverlayUpdated(boolean visible);

    private static native void nativeSystemUiVisibilityChange(int visibilityFlags);

    private static native void nativeSetGoogleDriveEnabled(boolean enabled);

    private static native void nativeDownloadURL(String url, String dest);

    private static native void nativeExternalAudioChanges(boolean connected, boolean music);

    public static native void nativePerformNotchCalibration(Object target);

    private static native String nativeStringReplace(String key);

    private static native String nativeTextInputUpdate(String text, String hint, int inputType, int flags, int maxLength);

    private static native void nativeSendEmailComplete();

    @Keep
    public static class BatteryStatus {
        @KeepName
        boolean mIsCharging;
        @KeepName
        int mLevel;
        @KeepName
        int mMax;
        @KeepName
        boolean mLowPowerMode;

        public BatteryStatus(final boolean mIsCharging, final int mLevel, final int mMax, final boolean mLowPowerMode) {
            this.mIsCharging = mIsCharging;
            this.mLevel = mLevel;
            this.mMax = mMax;
            this.mLowPowerMode = mLowPowerMode;
        }
    }

    public static void notifyStartupState(long bit, Object data)
    {
        nativeStartupState(bit, data);
    }

    /**
     * Reports completion with client id -1 and no first-run dialog, unlike notifyStartupComplete,
     * which passes 2 and the stored showFirstRunDialog.
     */
    public static void startupComplete(boolean showSettings, boolean isSyncingWithDrive)
    {
        nativeStartupComplete(-1, false, showSettings, isSyncingWithDrive);
    }

    public static void systemUiVisibilityChanged(int visibility)
    {
        nativeSystemUiVisibilityChange(visibility);
    }

    public static String replaceNativeString(String key)
    {
        return nativeStringReplace(key);
    }

    public final void overlayUpdated(boolean visible)
    {
        nativeOverlayUpdated(visible);
    }

    /**
     * backupPending is read and cleared before anything else, so only the first call after a
     * backup request hides the dialog and advances startup; later calls just record allowed. With
     * backupPending true, the backup asked for here runs only if foregroundReady is already set.
     */
    public final void finishDriveSync(boolean allowed)
    {
        final boolean backupPending = this.backupPending;
        this.backupPending = false;
        this.syncAllowed = allowed;
        if (backupPending) {
            hideProgressDialog();
            runNextStartupAction();
            asyncDriveBackup(true);
        }
    }

    /**
     * Calls toString on both sequences, so neither may be null; the native side's string is
     * returned unchanged to the caller.
     */
    public final String textInputUpdate(CharSequence text, CharSequence hint, int inputType, int flags, int maxLength)
    {
        return nativeTextInputUpdate(text.toString(), hint.toString(), inputType, flags, maxLength);
    }

    /**
     * Sends the dialog's current text with the confirm flag and clears textInputDialog, so a
     * second call for the same dialog does nothing.
     */
    public final void onTextInputComplete(final boolean confirmed)
    {
        if (textInputDialog != null) {
            nativeTextInputComplete(confirmed, ((DialogController)textInputDialog.dialogFragment).getText());
            textInputDialog = null;
        }
    }

    /**
     * Same report as onTextInputComplete, plus nativeOverlayUpdated(false), which balances the
     * nativeOverlayUpdated(true) that showTextInputDialog sends for the full dialog.
     */
    public final void onAndroidTextInputComplete(final boolean confirmed)
    {
        if (textInputDialog != null) {
            nativeTextInputComplete(confirmed, ((DialogController)textInputDialog.dialogFragment).getText());
            textInputDialog = null;
            nativeOverlayUpdated(false);
        }
    }

    @Keep
    public String[] getInAppProductsList() {
        // Returns null in this class; a subclass can override it to name its products.
        return null;
    }

    @Keep
    public boolean hasHardNavigationBar() {
        return hasHardNavigationBar;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request and
     * returns false, and the answer arrives later under requestCode in onRequestPermissionsResult
     * or, for the settings page, in onActivityResult.
     */
    public final boolean requestPermission(int requestCode, String name, String prefsKey)
    {
        if (ContextCompat.checkSelfPermission(this, name) != PackageManager.PERMISSION_GRANTED) {
            final SharedPreferences preferences = getPreferences();
            // When the flag under prefsKey is true and the system gives no rationale, the app
            // details settings page is opened instead, since after repeated denial the system no
            // longer shows its permission dialog. This method reads prefsKey but does not write
            // it.
            if (preferences.getBoolean(prefsKey, false) && !ActivityCompat.shouldShowRequestPermissionRationale(this, name)) {
                final Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, requestCode);
                return false;
            }
            ActivityCompat.requestPermissions(this, new String[] { name }, requestCode);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Reports completion only while started; otherwise it marks the report deferred and onStart
     * calls this again. Setting foregroundReady also makes runNextStartupAction stop, so startup
     * steps still queued are not posted. The third argument tells native whether the overlay has a
     * primary tab.
     */
    public final void notifyStartupComplete()
    {
        if (started) {
            foregroundReady = true;
            startupDeferred = false;
            nativeStartupComplete(2, showFirstRunDialog, overlay != null && overlay.getPrimaryTab() != null, isDriveSyncEnabled());
        }
        else {
            foregroundReady = false;
            startupDeferred = true;
        }
    }

    /**
     * Writes only when the key has no stored string and value is non-empty, so it seeds a default
     * and never overwrites an existing entry; value must not be null.
     */
    @Keep
    public void addAndroidPreference(String key, String value)
    {
        final SharedPreferences preferences = this.getPreferences();
        if (preferences.getString(key, null) == null && !value.isEmpty()) {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Counts focused dialogs and calls native only on the 0 to 1 and 1 to 0 transitions. Example:
     * opening two dialogs gives counts 1 and 2 with one native call; closing both gives 1 then 0,
     * and only the second close reports that none are open. Every focus gain needs a matching loss
     * for the transitions to stay correct.
     */
    @Keep
    public void addDialogFocus(boolean focused)
    {
        synchronized (DIALOG_LOCK) {
            int openDialogCount;
            if (focused) {
                openDialogCount = this.openDialogCount + 1;
                this.openDialogCount = openDialogCount;
                if (openDialogCount == 1) {
                    nativeSetDialogsOpen(true);
                }
            }
            else {
                openDialogCount = this.openDialogCount - 1;
                this.openDialogCount = openDialogCount;
                if (openDialogCount == 0) {
                    nativeSetDialogsOpen(false);
                }
            }
        }
    }

    /**
     * Identifies the dialog to native code by its instanceId and returns native's answer; the lock
     * keeps it in order with addDialogFocus.
     */
    @Override
    public final boolean onDialogComplete(final FeralCommonDialog feralCommonDialog, final int type, final int buttonIndex, final Object[] results) {
        synchronized (DIALOG_LOCK) {
            return nativeDialogComplete(feralCommonDialog.instanceId, type, buttonIndex, results);
        }
    }

    /**
     * Submits the backup to the drive helper's executor, so it leaves the calling thread. Nothing
     * happens when drive sync was dropped in onCreate or startup has not been reported complete.
     * afterSync is passed on to the task.
     */
    @Keep
    public void asyncDriveBackup(final boolean afterSync)
    {
        final DriveSyncManager driveSync = this.driveSync;
        if (driveSync != null && foregroundReady) {
            new TaskExecutor(driveSync.driveHelper.executor).submit(new OverlayUpdateTask(this, 0, afterSync));
        }
    }

    /**
     * Maps the active network to 0 for none or unknown, 1 for cellular or VPN, and 2 for Wi-Fi,
     * Bluetooth, Ethernet or Wi-Fi Aware. The first matching test wins, so a network that reports
     * both Wi-Fi and VPN transports gives 2.
     */
    @Keep
    public int getNetworkType()
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService("connectivity");
        int networkType;
        if (connectivityManager == null) {
            networkType = 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                networkType = 0;
            }
            else {
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities == null) {
                    networkType = 0;
                }
                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    networkType = 2;
                }
                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    networkType = 1;
                }
                else {
                    networkType = 0;
                }
            }
        }
        else {
            // Before API 28 the legacy type is used: Wi-Fi, Bluetooth and Ethernet give 2, and any other
            // connected type gives 1.
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                networkType = activeNetworkInfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_BLUETOOTH || networkType == ConnectivityManager.TYPE_ETHERNET) {
                    networkType = 2;
                }
                else {
                    networkType = 1;
                }
            }
            else {
                networkType = 0;
            }
        }
        return networkType;
    }

    /**
     * capability is one of the NetworkCapabilities NET_CAPABILITY_ values; the result is false
     * with no connectivity service, no active network or unknown capabilities.
     */
    @Keep
    public boolean hasNetworkCapability(final int capability) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService("connectivity");
        if (connectivityManager != null) {
            final Network activeNetwork = connectivityManager.getActiveNetwork();
            final NetworkCapabilities networkCapabilities = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
            if (networkCapabilities != null) {
                return networkCapabilities.hasCapability(capability);
            }
        }
        return false;
    }

    /**
     * An empty string stands for no telephony service being returned.
     */
    @Keep
    public String getNetworkOperatorName() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }
        return "";
    }

    /**
     * Adds the login page under tab code 0 only when feralNetEnabled is set. addOverlayPage skips
     * a code that is already taken and does nothing without an overlay, so repeated calls add at
     * most one page.
     */
    public void addFeralNetPage()
    {
        if (feralNetEnabled) {
            final FeralOverlay_FeralNet feralNet = new FeralOverlay_FeralNet();
            feralNet.activity = this;
            addOverlayPage(0, R.string.feralnet_title, feralNet);
        }
    }

    /**
     * Builds a SEND intent whose selector is a mailto: SENDTO intent, so only mail handlers are
     * offered while an attachment can still go as a stream. Requests are ignored while emailIntent
     * is set, until the 1003 result clears it and tells native the mail finished. The option
     * argument is not used here.
     */
    @Keep
    public void doEmailIntent(final String address, final String subject, final String body, final String[] attachments, final boolean option) {
        if (emailIntent == null) {
            final Intent selector = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.EMAIL", new String[] { address });
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.setSelector(selector);
            if (body != null && !body.isEmpty()) {
                intent.putExtra("android.intent.extra.TEXT", body);
            }
            if (attachments != null && attachments.length > 0) {
                File tempFilePruned;
                try {
                    // Every attachment path goes into one zip created in share cache directory 0
                    // with the email_attachments_ prefix.
                    tempFilePruned = Utilities.Files.createTempFilePruned("email_attachments_", ".zip", FileShareProvider.getCacheDirectory(this, 0));
                    // A failed zip drops the attachment but the mail is still sent.
                    if (!Utilities.Files.zipFiles(tempFilePruned, attachments, null, null, null)) {
                        tempFilePruned = null;
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    tempFilePruned = null;
                }
                if (tempFilePruned != null) {
                    final Uri shareUri = FileShareProvider.getShareUri(this, tempFilePruned);
                    if (shareUri != null) {
                        intent.putExtra("android.intent.extra.STREAM", shareUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else {
                        // A zip that got no share URI cancels the whole mail, unlike a failed zip,
                        // and emailIntent stays null.
                        intent = null;
                    }
                }
            }
            if (intent != null) {
                try {
                    startActivityForResult(intent, 1003);
                }
                catch (ActivityNotFoundException ex) {
                    // Falls back to a chooser when no activity takes the intent directly.
                    startActivityForResult(Intent.createChooser(intent, ""), 1003);
                }
                // Stored only after launching, so a request that never started does not block
                // later ones.
                emailIntent = intent;
            }
        }
    }

    /**
     * The view argument is ignored; calibration always starts with a null target.
     */
    public void doPerformNotchCalibration(final View view) {
        nativePerformNotchCalibration(null);
    }

    /**
     * Shares either a copy of the file at path or, when path is null, the bytes in data written to
     * a temp .bin file, both inside share cache directory 1. If the copy, the write or the URI
     * fails, nothing is launched and shareIntent stays null. mimeType is set as given.
     */
    @Keep
    public void doShareContentIntent(final String mimeType, final String path, final byte[] data) {
        if (shareIntent == null) {
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType(mimeType);
            File tempFilePruned = null;
            final File cacheDirectory = FileShareProvider.getCacheDirectory(this, 1);
            File file = null;
            if (path != null) {
                final File source = new File(path);
                file = new File(cacheDirectory, source.getName());
                if (!source.canRead() || !Utilities.Files.copyFile(source, file)) {
                    // tempFilePruned is still null here, so an unreadable source or a failed copy
                    // leaves nothing to share.
                    file = tempFilePruned;
                }
            }
            else {
                file = tempFilePruned;
                if (data != null) {
                    try {
                        tempFilePruned = Utilities.Files.createTempFilePruned("sharing_content_", ".bin", cacheDirectory);
                        try {
                            try (final FileOutputStream fileOutputStream = new FileOutputStream(tempFilePruned)) {
                                fileOutputStream.write(data);
                            }
                            // Reached only when the write completed, so a partly written file is
                            // never shared.
                            file = tempFilePruned;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (file != null) {
                final Uri shareUri = FileShareProvider.getShareUri(this, file);
                if (shareUri != null) {
                    intent.putExtra("android.intent.extra.STREAM", shareUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(intent, null), 1004);
                    shareIntent = intent;
                }
            }
        }
    }

    /**
     * Uses the same shareIntent guard and result code 1004 as doShareContentIntent, so a text
     * share and a file share cannot be open at once.
     */
    @Keep
    public void doShareTextIntent(String text) {
        if (this.shareIntent == null) {
            final Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            shareIntent.setType("text/plain");
            startActivityForResult(Intent.createChooser(shareIntent, null), 1004);
            this.shareIntent = shareIntent;
        }
    }

    /**
     * Returns false only when no activity handles the URL; any other exception from parsing or
     * starting is not caught.
     */
    @Keep
    public boolean doViewIntent(String url)
    {
        try {
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Keep
    public void downloadFile(String url, String path)
    {
        new TaskExecutor(null).submit(new DispatchTask(url, path, 6));
    }

    /**
     * Stores the id before handing the URL to native code.
     */
    public final void downloadUrl(final int downloadRequestId, final String url, final String dest) {
        this.downloadRequestId = downloadRequestId;
        nativeDownloadURL(url, dest);
    }

    @Keep
    public void destroyOffscreenWebView() {
        this.runOnUiThread(new GameActivityTask(this, 10));
    }

    /**
     * From API 29 the task is finished and the launch intent started directly; below that an alarm
     * starts it 100 ms later. In both cases the process then exits, so this call does not return.
     * Without a package manager or a launch intent nothing happens.
     */
    @Keep
    public void restartApp()
    {
        final PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            final Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(getPackageName());
            if (launchIntentForPackage != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    finishAffinity();
                    startActivity(launchIntentForPackage);
                }
                else {
                    try {
                        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this
                        // request code, so repeated restarts leave one alarm target.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 4759203, launchIntentForPackage, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        final AlarmManager alarmManager = (AlarmManager)getSystemService("alarm");
                        if (alarmManager != null) {
                            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pendingIntent);
                        }
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                System.exit(0);
            }
        }
    }

    public abstract String getGameName();

    /**
     * Runs on the calling thread when resumed; otherwise the task waits in pendingRunnables and
     * onResume runs it on the main thread. onStart also sets resumed, so tasks run at once from
     * onStart onward. The runnable must not be null, since it is either run or offered to an
     * ArrayDeque.
     */
    public final void runWhenResumed(final Runnable runnable) {
        if (this.resumed) {
            runnable.run();
        }
        else {
            this.pendingRunnables.offer(runnable);
        }
    }

    @Keep
    public String getAndroidPreference(String key) {
        return this.getPreferences().getString(key, null);
    }

    /**
     * The first call registers a receiver for the sticky battery broadcast and keeps the intent
     * registerReceiver returns, which later calls read. Charging counts as charging or full. Level
     * and scale are returned raw: 45 and 100 give mLevel 45 and mMax 100, and missing extras give
     * -1.
     */
    @Keep
    public BatteryStatus getBatteryStatus() {
        if (batteryStatusIntent == null) {
            batteryStatusIntent = getApplicationContext().registerReceiver(new ActivityIntentReceiver(this), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        }
        // The power-save receiver is registered once; powerSaveIntent only marks that this was
        // done.
        if (powerSaveIntent == null) {
            // Not sticky: registerReceiver gives null, so the intent is kept to register once.
            powerSaveIntent = new Intent("android.os.action.POWER_SAVE_MODE_CHANGED");
            getApplicationContext().registerReceiver(new PowerSaveReceiver(this), new IntentFilter(powerSaveIntent.getAction()));
            final PowerManager powerManager = (PowerManager)getSystemService("power");
            // Power-save state is read once here, when the receiver is registered; a missing power
            // service counts as not in power-save mode.
            powerSaveMode = powerManager != null && powerManager.isPowerSaveMode();
        }
        final int status = batteryStatusIntent.getIntExtra("status", -1);
        return new BatteryStatus(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL, batteryStatusIntent.getIntExtra("level", -1), batteryStatusIntent.getIntExtra("scale", -1), powerSaveMode);
    }

    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    @Keep
    public FeralGameControllerDetector getGameControllerDetector() {
        return gameControllerDetector;
    }

    @Keep
    public FeralGooglePlayServices getGooglePlay() {
        return googlePlayServices;
    }

    @Keep
    public FeralGoogleBillingServices getBilling() {
        return billingServices;
    }

    /**
     * Created on first request and reused afterwards.
     */
    @Keep
    public FeralCipher getCipher() {
        if (cipher == null) {
            cipher = new FeralCipher();
        }
        return cipher;
    }

    /**
     * The first call creates the overlay and adds the login page. Later calls, while the overlay
     * is not shown and the activity is started, re-attach it to this activity and, if it has tabs,
     * post a task to the UI thread to bring it up.
     */
    @Keep
    public FeralOverlay getFeralOverlay() {
        if (overlay == null) {
            (overlay = new FeralOverlay()).hostActivity = this;
            addFeralNetPage();
        }
        else if (!overlay.shown && started) {
            overlay.attachedActivity = this;
            if (overlay.tabs.size() > 0) {
                overlay.attachedActivity.runOnUiThread(new DeferredTask(overlay, DeferredTask.TASK_OVERLAY));
            }
        }
        return overlay;
    }

    /**
     * Picks the UI language before resources load. A stored _locale wins; otherwise the device
     * locale is matched against getAvailableLocales: first an exact language_country match, then
     * an entry with the same language, then en_EN. Example: a device locale zh-Hant-HK is looked
     * up as zh_TW; fr_CA with only fr_FR available gives fr_FR.
     */
    @Override
    public final void attachBaseContext(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String languageMatch = null;
        String localeName = preferences.getString("_locale", null);
        // A copy: the context's own configuration is shared and must not take the chosen locale.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        final Locale locale = configuration.getLocales().get(0);
        if (localeName == null || localeName.isEmpty()) {
            final String language = locale.getLanguage();
            String fullName = locale.getLanguage() + "_" + locale.getCountry();
            if (language.equals("zh") && locale.getScript().equals("Hant")) {
                fullName = "zh_TW";
            }
            // The loop stops at the first exact match, but a language-only match is overwritten by
            // each later entry, so the last such entry in the list wins.
            for (String available : getAvailableLocales(context)) {
                if (available.equals(fullName)) {
                    localeName = available;
                    break;
                }
                if (available.split("_")[0].equals(language)) {
                    languageMatch = available;
                }
            }
            if (localeName == null || localeName.isEmpty()) {
                if (languageMatch != null && !languageMatch.isEmpty()) {
                    localeName = languageMatch;
                }
                else {
                    localeName = "en_EN";
                }
            }
        }
        // The device language is compared with the whole name, so any name with an underscore,
        // such as fr_FR against fr, differs and the configuration is rebuilt; only a stored name
        // without an underscore equal to the device language keeps the original context.
        if (!locale.getLanguage().equals(localeName)) {
            final String[] parts = localeName.split("_");
            // The name splits into language, country and variant; en_EN gives language en and
            // country EN with no variant.
            configuration.setLocale(new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""));
            context = context.createConfigurationContext(configuration);
            locale.getLanguage();
        }
        super.attachBaseContext(context);
    }

    public abstract String[] getAvailableLocales(final Context context);

    /**
     * Replaces every #{game_name} in the resource string with the subclass's game name.
     */
    public final String getGameString(final int resId) {
        return this.getResources().getString(resId).replace("#{game_name}", this.getGameName());
    }

    /**
     * Passes the resource text through nativeStringReplace and returns whatever string native code
     * gives back.
     */
    public final String getLocalizedString(final int resId) {
        return nativeStringReplace(this.getResources().getString(resId));
    }

    /**
     * Drive sync counts as on when the preference was never written, but also needs
     * Bridge.accountEnabled() to return true.
     */
    public final boolean isDriveSyncEnabled() {
        return this.getPreferences().getBoolean("UseDriveSaveSync", true) && Bridge.accountEnabled();
    }

    /**
     * False until play services exist and report their expansion files as available.
     */
    @Keep
    public boolean isDataFilesVerified() {
        return googlePlayServices != null && googlePlayServices.obbAvailable;
    }

    @Keep
    public void hideAlertDialog(int id)
    {
        this.runWhenResumed(new WebViewCallbackTask(this, id, 1));
    }

    /**
     * Must only be called while loadingScreen is set, as it dismisses without checking for null.
     */
    @Keep
    public void hideLoadingScreen()
    {
        loadingScreen.dismiss();
        loadingScreen = null;
    }

    @Keep
    public void hideProgressDialog() {
        this.runWhenResumed(new GameActivityTask(this, 11));
    }

    /**
     * Dismisses without sending nativeTextInputComplete itself and clears textInputDialog even
     * when it was already null.
     */
    @Keep
    public void hideTextInputDialog() {
        if (textInputDialog != null) {
            textInputDialog.dialogFragment.dismiss();
        }
        textInputDialog = null;
    }

    @Keep
    public void loadOffscreenURL(final String url) {
        this.runOnUiThread(new WebViewLoadTask(this, url, 0));
    }

    /**
     * Routes results by request code: 1 and 2 repeat license or expansion-file checks, 1001
     * finishes Google sign-in, 1002 returns from the drive account step, 1003 and 1004 close the
     * email and share guards, and other codes go to a handler registered in dialogHandlers.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 2:
                // The result code is ignored; the storage permission is read directly to choose
                // between starting the license check and checking the files again.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    googlePlayServices.startLicenseCheck();
                    break;
                }
                googlePlayServices.verifyObbFiles();
                break;
            case 1:
                googlePlayServices.verifyObbFiles();
                break;
            case 1001: {
                final SignInHelper signInHelper = googlePlayServices.signInHelper;
                // The parsed result is not used; the outcome comes from the last signed-in
                // account, which is null when no account is signed in. signingIn is cleared in
                // both cases.
                Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                final FeralGooglePlayServices services = signInHelper.services;
                final GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(services.context);
                if (lastSignedInAccount != null) {
                    signInHelper.onSignedIn(lastSignedInAccount);
                }
                else {
                    final FeralGameActivity activity = services.activeActivity;
                    if (activity != null) {
                        activity.onGooglePlaySignInResult(null, false);
                    }
                }
                signInHelper.signingIn = false;
                break;
            }
            case 1002:
                // Every 1002 result sets signInPending; a non-OK result turns drive save sync off
                // in preferences and in native code, and a startup step waiting on the account is
                // released.
                signInPending = true;
                if (resultCode != Activity.RESULT_OK) {
                    getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply();
                    nativeSetGoogleDriveEnabled(false);
                }
                if (waitingForAccount) {
                    checkDriveSignIn(true);
                    break;
                }
                break;
            case 1003:
                emailIntent = null;
                nativeSendEmailComplete();
                break;
            case 1004:
                shareIntent = null;
                break;
            default:
                if (dialogHandlers.containsKey(requestCode)) {
                    final Marker marker = (Marker)dialogHandlers.get(requestCode);
                    if (marker != null) {
                        final PendingTransferHandler pendingTransferHandler = (PendingTransferHandler)marker;
                        // Only code 1005 is handled. A transfer is accepted only for an OK result
                        // whose intent has type extra 1, action SYNC, a content scheme and a
                        // non-empty name; it is then applied and the handler marked ready.
                        if (requestCode == 1005) {
                            if (resultCode == Activity.RESULT_OK && intent != null) {
                                final int transferType = intent.getIntExtra("android.intent.extra.INTENT", 0);
                                final String transferName = intent.getStringExtra("android.intent.extra.TEXT");
                                if (transferType == 1 && intent.getAction().equals("android.intent.action.SYNC") && intent.getScheme().equals("content") && transferName != null && !transferName.isEmpty()) {
                                    final Uri data = intent.getData();
                                    data.toString();
                                    if (pendingTransferHandler.receiveProfileTransfer(transferName, data)) {
                                        pendingTransferHandler.applyPendingTransfer();
                                        pendingTransferHandler.ready = true;
                                    }
                                }
                                else {
                                    intent.getAction();
                                    Objects.toString(intent.getData());
                                }
                            }
                            // busyCount drops on every 1005 result for a registered handler,
                            // accepted or not; when it reaches 0 the queued afterTransfer runs
                            // once, is cleared and ready is reset.
                            --pendingTransferHandler.busyCount;
                            if (pendingTransferHandler.busyCount == 0 && pendingTransferHandler.afterTransfer != null) {
                                pendingTransferHandler.afterTransfer.run();
                                pendingTransferHandler.afterTransfer = null;
                                pendingTransferHandler.ready = false;
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        this.runWhenResumed(new GameActivityTask(this, 9));
    }

    /**
     * Asks for drive permissions only when drive sync exists and is enabled and play services are
     * connected but still need sign-in.
     */
    @Keep
    public void onCheckGoogleDrivePermissions()
    {
        if (driveSync != null && isDriveSyncEnabled() && googlePlayServices != null && googlePlayServices.isConnected() && googlePlayServices.needsSignIn()) {
            googlePlayServices.checkPermissions();
        }
    }

    @Keep
    public void onCheckGoogleSignIn()
    {
        // When accounts are disabled, play services are disconnected instead of signing in.
        if (Bridge.accountEnabled() && googlePlayServices != null) {
            signInPending = false;
            googlePlayServices.signInHelper.startSignIn(false);
        }
        else if (googlePlayServices != null) {
            googlePlayServices.disconnect();
        }
    }

    /**
     * Sends the visible window frame, which shrinks when the soft keyboard covers part of the
     * window.
     */
    @Keep
    public void onCheckKeyboardVisibility()
    {
        final Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        nativeEventKeyboardCheckVisibility(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The queue is created before super.onCreate, as the native side can start calling back
        // during it and runWhenResumed needs the queue to exist.
        pendingRunnables = new ArrayDeque();
        super.onCreate(null);
        final SystemUiVisibilityListener visibilityListener = new SystemUiVisibilityListener();
        visibilityListener.activity = this;
        visibilityListener.lastVisibility = 0;
        visibilityListener.handler = new Handler(this.getMainLooper());
        visibilityListener.hideRunnable = new TaskRunnable(visibilityListener, 18);
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibilityListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.getWindow().getDecorView().setOnApplyWindowInsetsListener(new FeralDisplayCutoutWatcher());
            this.getWindow().getDecorView().requestApplyInsets();
        }
        (audioDeviceDetector = new FeralAudioDeviceDetector()).activity = this;
        audioDeviceDetector.listenerActivity = this;
        audioDeviceDetector.bluetoothProfile = null;
        audioDeviceDetector.audioFocusGranted = false;
        audioDeviceDetector.microphoneConnected = false;
        audioDeviceDetector.headsetPlugged = false;
        audioDeviceDetector.bluetoothConnected = false;
        // Audio focus is requested at creation; onResume asks again only if it was not granted and
        // no music is playing.
        audioDeviceDetector.requestAudioFocus();
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            // The headset profile proxy is delivered later to the listener; devices without a
            // Bluetooth adapter skip it.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfileListener(audioDeviceDetector), BluetoothProfile.HEADSET);
        }
        (gameControllerDetector = new FeralGameControllerDetector()).activity = this;
        gameControllerDetector.inputManager = (InputManager)getSystemService("input");
        gameControllerDetector.connectedDeviceIds = new ArrayList();
        gameControllerDetector.pendingRefresh = false;
        gameControllerDetector.trackingEnabled = false;
        // Startup has neither run nor been deferred yet, and the login page stays enabled until
        // onStartupDialog says otherwise.
        started = true;
        googleSignInInProgress = false;
        startupDeferred = false;
        waitingForAccount = false;
        backupPending = false;
        syncAllowed = false;
        googlePlayPending = false;
        signInPending = false;
        feralNetEnabled = true;
        downloadRequestId = 0;
        pendingCode = 0;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean hasPermission = false;
        String applicationId = null;
        // Billing is turned on only when the manifest meta-data has a games APP_ID and the app
        // requests the BILLING permission. Any lookup failure, such as missing meta-data, is
        // printed and leaves it off.
        try {
            applicationId = (String)getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.get("com.google.android.gms.games.APP_ID");
            if (applicationId != null && !applicationId.isEmpty())
            {
                final String[] requestedPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                for (final String permission : requestedPermissions) {
                    if (permission.equals("com.android.vending.BILLING")) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        driveSync = new DriveSyncManager(this, this);
        this.onDriveSyncCreated(driveSync);
        // The manager is dropped when the subclass hook registered no items and does not want
        // sync; later code treats null as drive sync being unavailable.
        if (driveSync.registeredItems.isEmpty() && !driveSync.wantsSync) {
            driveSync = null;
        }
        googlePlayServices = new FeralGooglePlayServices(this, hasPermission);
        googlePlayServices.activeActivity = this;
        this.googlePlayServices.verifyObbFiles();
        // Without a games app id, Google sign-in is switched off in preferences.
        if (applicationId == null || applicationId.isEmpty()) {
            this.getPreferences().edit().putBoolean("UseGoogleSignIn", false).apply();
        }
        if (hasPermission) {
            billingServices = new FeralGoogleBillingServices(this, this.googlePlayServices);
            this.googlePlayServices.billingServices = this.billingServices;
        }
        final Resources resources = this.getResources();
        // Channels are created on every launch; for an id that already exists the system keeps the
        // user's settings and updates only the name and description.
        createNotificationChannel(NotificationManager.IMPORTANCE_HIGH, resources.getString(R.string.GenericUI_MenuTitleGeneral), resources.getString(R.string.GenericUI_MenuTitleGeneral), "general");
        createNotificationChannel(NotificationManager.IMPORTANCE_DEFAULT, resources.getString(R.string.channel_downloads), resources.getString(R.string.channel_downloads), "downloads");
        createNotificationChannel(NotificationManager.IMPORTANCE_HIGH, resources.getString(R.string.channel_push), resources.getString(R.string.channel_push), "push");
        final Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
        final DisplayMetrics realMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(realMetrics);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // Equal real and app sizes mean no on-screen bar takes space, which is taken as a hardware
        // navigation bar. Example: real 1080x2400 against 1080x2274 gives false.
        hasHardNavigationBar = (realMetrics.widthPixels - displayMetrics.widthPixels == 0 && realMetrics.heightPixels - displayMetrics.heightPixels == 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the notification permission is requested with code 3, which
            // onRequestPermissionsResult does not act on.
            this.requestPermission(3, "android.permission.POST_NOTIFICATIONS", "RequestedPush");
        }
    }

    public final void createNotificationChannel(final int importance, final String name, final String description, final String id)
    {
        final NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.setDescription(description);
        final NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds under the binder's own lock, ignoring an IllegalArgumentException for a service
        // that is not bound, then quits its handler's looper.
        final ServiceBinder serviceBinder = this.serviceBinder;
        if (serviceBinder != null) {
            synchronized (serviceBinder) {
                try {
                    serviceBinder.context.unbindService(serviceBinder);
                } catch (IllegalArgumentException e) {}
                serviceBinder.handler.getLooper().quit();
            }
        }
        if (googlePlayServices != null) {
            googlePlayServices.disconnect();
        }
    }

    /**
     * Results 1 and 3 reset the open login dialog to logged out and post a UI update that carries
     * whether it was a network error; result 2 and unknown codes keep the dialog's state and only
     * raise the alert. Nothing happens when no login dialog is open.
     */
    @Keep
    public void onFeralNetLoginResult(final int result, final String message) {
        final NetLoginDialogFragment dialog = feralNetDialog;
        if (dialog != null) {
            dialog.loginPending = false;
            dialog.loggedIn = result == 0;
            if (result != 0) {
                if (result == 1 || result == 3) {
                    dialog.loggedIn = false;
                    dialog.setLoginState(NetLoginDialogFragment.LOGIN_STATE_LOGGED_OUT);
                    final boolean networkError = result == 3;
                    dialog.getActivity().runOnUiThread(new OverlayUpdateTask(dialog, 2, networkError));
                }
            }
            else {
                dialog.loggedIn = true;
                dialog.setLoginState(NetLoginDialogFragment.LOGIN_STATE_LOGGED_IN);
            }
            // After success the dialog closes itself only when closeOnLogin is set and the user is
            // not editing or already closing it.
            if (dialog.loggedIn && !dialog.userEditing && dialog.closeOnLogin && !dialog.closing) {
                dialog.dismiss();
            }
            if (result != 0) {
                // The reason text maps result 1 to bad credentials, 2 to a login on another
                // device, 3 to a network error and anything else to unknown.
                showAlertDialog(null,
                        "FeralNet login failed due to: "
                        .concat(result != 1
                        ? result != 2 ? result != 3 ? "Unknown reason" : "Network error"
                        : "User is currently logged in on another device" : "Incorrect user credentials"), null,
                        new String[] { getResources().getString(R.string.dialog_ok) }, new int[] { 0 }, null, -1.0F);
            }
        }
    }

    @Keep
    public void onFeralNetStatus(final boolean online) {
    }

    @Override
    public final void onPause()
    {
        // Balances the receiver registrations made in onResume; one unregister removes all four
        // filters.
        audioDeviceDetector.activity.unregisterReceiver(this.audioDeviceDetector);
        gameControllerDetector.pendingRefresh = false;
        // Clears pendingRefresh, then posts the same controller task that onResume posts after
        // setting it.
        gameControllerDetector.activity.runOnUiThread(new TaskRunnable(gameControllerDetector, 0));
        this.resumed = false;
        super.onPause();
    }

    @Keep
    public void onRequestNotchCalibration()
    {
        runOnUiThread(new GameActivityTask(this, 20));
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Code 2 starts the license check when its first permission was granted and rechecks the
        // expansion files otherwise; code 1 always rechecks them.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    googlePlayServices.startLicenseCheck();
                    break;
                }
                googlePlayServices.verifyObbFiles();
                break;
            case 1:
                googlePlayServices.verifyObbFiles();
                break;
        }
    }

    /**
     * Returns false without prompting once HasReviewed is stored; otherwise it queues the review
     * prompt and returns true before the prompt is shown.
     */
    @Keep
    public boolean onRequestPlaystoreReview() {
        if (this.getPreferences().getBoolean("HasReviewed", false)) {
            return false;
        }
        this.runWhenResumed(new GameActivityTask(this, 3));
        return true;
    }

    /**
     * resumed is set before the queue is drained, so drained tasks that call runWhenResumed run at
     * once instead of being queued again. signInPending is read before the drain, so the sign-in
     * decision uses its value from before the drained tasks ran.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!audioDeviceDetector.audioFocusGranted) {
            final AudioManager audioManager = (AudioManager)audioDeviceDetector.activity.getSystemService("audio");
            if (audioManager != null && !audioManager.isMusicActive()) {
                audioDeviceDetector.requestAudioFocus();
            }
        }
        // The same receiver is registered under four filters; the single unregister in onPause
        // removes all of them.
        audioDeviceDetector.activity.registerReceiver(audioDeviceDetector, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        audioDeviceDetector.activity.registerReceiver(audioDeviceDetector, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
        audioDeviceDetector.activity.registerReceiver(audioDeviceDetector, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        audioDeviceDetector.activity.registerReceiver(audioDeviceDetector, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        gameControllerDetector.pendingRefresh = true;
        gameControllerDetector.activity.runOnUiThread(new TaskRunnable(gameControllerDetector, 0));
        resumed = true;
        final boolean signInPending = this.signInPending;
        while (true) {
            final Runnable runnable = (Runnable)pendingRunnables.poll();
            if (runnable == null) {
                break;
            }
            runnable.run();
        }
        if (billingServices != null && foregroundReady) {
            billingServices.refreshInAppPurchases();
        }
        // Sign-in is retried only once startup is complete, accounts are enabled and no retry is
        // already running; in every other case googleSignInInProgress is cleared.
        if (signInPending && googlePlayServices != null && !googleSignInInProgress && Bridge.accountEnabled() && foregroundReady) {
            googleSignInInProgress = true;
            googlePlayServices.signInHelper.startSignIn(false);
        }
        else {
            googleSignInInProgress = false;
        }
        if (overlay != null && !overlay.isOverlayOpened()) {
            overlay.animateOpen(false);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // Each save of instance state starts a drive backup, which does nothing before startup is
        // reported complete.
        asyncDriveBackup(false);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.started = true;
        // Setting resumed here lets runWhenResumed run tasks immediately from onStart, before
        // onResume.
        this.resumed = true;
        // A completion report held while stopped is sent now.
        if (this.startupDeferred) {
            this.startupDeferred = false;
            this.notifyStartupComplete();
        }
    }

    /**
     * Native entry point that starts the startup chain. It stores the choices, queues the steps in
     * a fixed order (the three play services steps only when services exist, the login step only
     * when it is enabled), makes sure the overlay exists and runs the first step. The chain
     * advances only when runNextStartupAction is called again, as finishDriveSync and
     * checkDriveSignIn do.
     */
    @Keep
    public void onStartupDialog(final boolean showDialog, final boolean enableFeralNet, final boolean option, final boolean useDriveSaveSync, final boolean useGoogleSignIn) {
        showStartupDialog = showDialog;
        googlePlayPending = showDialog;
        feralNetEnabled = enableFeralNet;
        showFirstRunDialog = option;
        this.getPreferences().edit().putBoolean("UseDriveSaveSync", useDriveSaveSync).apply();
        this.getPreferences().edit().putBoolean("UseGoogleSignIn", useGoogleSignIn).apply();
        startupActions.add(new GameActivityTask(this, 12));
        if (this.googlePlayServices != null) {
            startupActions.add(new GameActivityTask(this, 14));
            startupActions.add(new GameActivityTask(this, 15));
            startupActions.add(new GameActivityTask(this, 16));
        }
        startupActions.add(new GameActivityTask(this, 17));
        if (this.feralNetEnabled) {
            startupActions.add(new GameActivityTask(this, 18));
        }
        startupActions.add(new GameActivityTask(this, 19));
        this.getFeralOverlay();
        this.runNextStartupAction();
    }

    @Override
    public final void onStop() {
        // Forwards onStop to the login dialog and the overlay fragment by hand before clearing
        // started, after which notifyStartupComplete defers its report until onStart.
        final Fragment feralNetDialog = this.feralNetDialog;
        if (feralNetDialog != null) {
            feralNetDialog.onStop();
        }
        final Fragment overlay = this.overlay;
        if (overlay != null) {
            overlay.onStop();
        }
        started = false;
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive fullscreen is set again on every focus gain, because showing the system
            // bars clears these flags.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.runOnUiThread(new GameActivityTask(this, 1));
            }
        }
    }

    public void onStartupFinished() {}

    public void onDriveSyncCreated(final DriveSyncManager driveSyncManager) {
    }

    @Keep
    public void openStorePage(final String packageName) {
        // Restricted to the Play Store app by setPackage; if it is missing, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    @Keep
    public void postOffscreenMessage(final String message) {
        this.runOnUiThread(new WebViewLoadTask(this, message, 1));
    }

    @Keep
    public void resizeOffscreenWebView(final int width, final int height) {
        this.runOnUiThread(new ResizeWebViewTask(this, width, height));
    }

    @Keep
    public void sendNotification(final String title, final String text, final int id) {
        // On API 33 and later, returns without a notification when the permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        try {
            // Tapping brings this activity class to the front; a later call with the same id
            // replaces the shown notification. The general channel is the one created in onCreate.
            final Intent intent = new Intent(this, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "general")
                    .setSmallIcon(R.mipmap.ic_notification).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle(title).setContentText(text).setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)).setPriority(NotificationCompat.PRIORITY_DEFAULT).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setAutoCancel(true);
            NotificationManagerCompat.from(this).notify(id, builder.build());
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    @Keep
    public void setAlertDialogButton(final int dialogId, final int button, final boolean enabled) {
        // Takes an id returned by showAlertDialog or showProgressDialog; the change waits until
        // the activity is resumed, queued behind the show request.
        this.runWhenResumed(new FragmentLookupTask(this, dialogId, button, enabled));
    }

    @Keep
    public void setAlertMessage(final int dialogId, final String title, final String message, final String detail) {
        this.runWhenResumed(new SetAlertMessageTask(this, dialogId, title, message, detail));
    }

    @Keep
    public void setAlertProgress(final int dialogId, final String title, final String message, final float progress, final int state) {
        this.runWhenResumed(new UpdateProgressTask(this, dialogId, title, message, progress, state));
    }

    @Keep
    public void setCurrentLocale(String locale) {
        // null is stored as an empty string, which attachBaseContext treats as unset, so the
        // device locale is matched again; the choice takes effect the next time a context is
        // attached.
        if (locale == null) {
            locale = "";
        }
        this.getPreferences().edit().putString("_locale", locale).apply();
    }

    @Keep
    public void setRenderUnderNotch(final boolean renderUnderNotch) {
        this.getPreferences().edit().putBoolean("RenderUnderNotch", renderUnderNotch).apply();
        this.runWhenResumed(new GameActivityTask(this, 2));
    }

    public final void setNotchSizeOverride(final int style) {
        nativeSetNotchSizeOverride(style);
    }

    @Keep
    public int showAlertDialog(final String title, final String message, final String detail, final String[] buttons, final int[] buttonTypes, final FeralCommonDialog.Component[] components, final float progress) {
        // Utilities.sharedCounter gives every dialog kind ids from one sequence: with the counter
        // at 7 this returns 8 and the next dialog gets 9. The id is returned before the dialog
        // exists, so callers can target it with setAlertMessage, setAlertProgress or
        // hideAlertDialog at once.
        final int dialogId = Utilities.sharedCounter + 1;
        Utilities.sharedCounter = dialogId;
        this.runWhenResumed(new DialogParams(this, dialogId, title, message, detail, buttons, buttonTypes, components, progress));
        return dialogId;
    }

    @Keep
    public int showCustomDialog(final String layoutName, final boolean cancelable, final boolean fullscreen) {
        // The layout is looked up by name at run time; an unknown name returns 0 and shows
        // nothing. Unlike the alert dialogs, the show is posted to the UI thread without waiting
        // for resume.
        final int identifier = this.getResources().getIdentifier(layoutName, "layout", this.getPackageName());
        if (identifier != 0) {
            final int counter = Utilities.sharedCounter + 1;
            Utilities.sharedCounter = counter;
            this.runOnUiThread(new ShowDialogTask(this, identifier, counter, cancelable, fullscreen, layoutName));
            return counter;
        }
        return 0;
    }

    /**
     * Reuses the id of an open progress dialog, so repeated calls update one dialog rather than
     * stacking new ones. One that is gone (its own button closed it) is not reused.
     */
    @Keep
    public int showProgressDialog(final float progress, final String title, final String message, final String detail, final String button, final int state) {
        int dialogId;
        if (progressDialog != null && MessageDialogFragment.getInstance(progressDialog.instanceId) != null) {
            dialogId = progressDialog.instanceId;
        }
        else {
            dialogId = Utilities.sharedCounter + 1;
            Utilities.sharedCounter = dialogId;
        }
        this.runWhenResumed(new ShowProgressTask(this, dialogId, progress, title, message, detail, button, state));
        return dialogId;
    }

    /**
     * Replaces any open text input dialog. keyboardOnly picks the small keyboard fragment, where
     * flag bit 0x2 allows several lines; otherwise the full dialog shows the hint and native is
     * told the overlay is up. Example: flags 3 with keyboardOnly gives a multi-line keyboard
     * dialog. An empty or null hint falls back to the text_input_hint string.
     */
    @Keep
    public void showTextInputDialog(final boolean keyboardOnly, final int inputType, final int flags, String hint, final String text, final int maxLength) {
        if (textInputDialog != null) {
            this.hideTextInputDialog();
        }
        if (hint == null || hint.isEmpty()) {
            hint = this.getString(R.string.text_input_hint);
        }
        final KeyboardInputTypes textInputDialog = new KeyboardInputTypes();
        DialogController dialogFragment;
        DialogFragment fragment;
        if (keyboardOnly) {
            final TextInputDialogFragment keyboardDialog = new TextInputDialogFragment();
            dialogFragment = keyboardDialog;
            fragment = keyboardDialog;
            if ((flags & 0x2) != 0x0) {
                keyboardDialog.singleLine = false;
            }
        }
        else {
            final TextInputFullDialogFragment fullDialog = new TextInputFullDialogFragment();
            fullDialog.hintText = hint;
            // A freshly created fragment may not have its view yet, so the hint is also kept in
            // hintText.
            final TextView hintView = fullDialog.hintView;
            if (hintView != null) {
                MessageDialogFragment.setHtmlText(hintView, hint);
            }
            dialogFragment = fullDialog;
            fragment = fullDialog;
        }
        dialogFragment.setInputType(KeyboardInputTypes.toInputType(inputType, flags));
        dialogFragment.setMaxLength(maxLength);
        if (text != null) {
            dialogFragment.setText(text);
        }
        textInputDialog.dialogFragment = fragment;
        this.textInputDialog = textInputDialog;
        // Wires the fragment back to this activity, so its completion reaches onTextInputComplete
        // or onAndroidTextInputComplete.
        if (dialogFragment instanceof TextInputDialogFragment) {
            ((TextInputDialogFragment)dialogFragment).activity = this;
        }
        else {
            ((TextInputFullDialogFragment)dialogFragment).listener = this;
        }
        if (!keyboardOnly) {
            nativeOverlayUpdated(true);
        }
        this.textInputDialog.dialogFragment.show(this.getFragmentManager(), "text_input");
    }

    @Keep
    public void startOffscreenWebView() {
        this.runOnUiThread(new GameActivityTask(this, 0));
    }

    @Keep
    public void triggerOffscreenCapture(final int captureId) {
        this.runOnUiThread(new WebViewCallbackTask(this, captureId, 0));
    }

    /**
     * Returns null when native code reports no automatic login.
     */
    public final String getFeralNetAutoLoginUsername()
    {
        if (nativeFeralNetAutoLogin())
        {
            return nativeFeralNetLoginGetUsername();
        }

        return null;
    }

    public final boolean completeCustomDialog(int code, String tag)
    {
        return nativeDialogCompleteCustom(code, tag);
    }

    /**
     * The logout is handed to native code, and the alert tells the user it takes effect on the
     * next launch.
     */
    public final void logoutFeralNet()
    {
        Resources res = getResources();
        nativeFeralNetLogout();
        showAlertDialog(null, "You will be logged out on the NEXT launch of the game.\nCurrent game session will remains unchanged.", null, new String[] { res.getString(R.string.dialog_ok) }, new int[] { 0 }, null, -1.0F);
    }

    public final void feralNetLogin(String username, String password)
    {
        nativeFeralNetLogin(username, password);
    }

    public final void externalAudioChanged(boolean connected, boolean music)
    {
        nativeExternalAudioChanges(connected, music);
    }

    /**
     * On success, when drive sync is wanted and either sign-in or the pending startup dialog still
     * needs it, drive permissions are checked without a pending dialog, and with one
     * GameActivityTask 4 is queued once a network exists. Otherwise task 5 or, on failure, task 6
     * is queued when startup is complete and no account is awaited, else signInPending is set for
     * onResume. Failure also always queues task 7.
     */
    public final void onGooglePlaySignInResult(String googlePlayId, boolean connected)
    {
        if (connected) {
            nativeGooglePlayConnected(googlePlayId);
            if (isDriveSyncEnabled() && driveSync != null && driveSync.wantsSync && (googlePlayServices.needsSignIn() || googlePlayPending)) {
                if (!googlePlayPending) {
                    googlePlayServices.checkPermissions();
                }
                else if (getNetworkType() != 0) {
                    googlePlayPending = false;
                    runWhenResumed(new GameActivityTask(this, 4));
                }
            }
            else if (foregroundReady && !waitingForAccount) {
                runWhenResumed(new GameActivityTask(this, 5));
            }
            else {
                signInPending = true;
            }
        }
        else {
            if (foregroundReady && !waitingForAccount) {
                runWhenResumed(new GameActivityTask(this, 6));
            }
            else {
                signInPending = true;
            }
            runWhenResumed(new GameActivityTask(this, 7));
        }
        // An account wait opened by checkDriveSignIn ends here once signInPending is set, letting
        // the startup chain continue.
        if (waitingForAccount && signInPending) {
            checkDriveSignIn(true);
        }
    }

    /**
     * Starts an account wait and ends it at once if a sign-in result is already pending or
     * accounts are disabled; otherwise waitingForAccount stays true until the sign-in result or
     * the 1002 result calls this again. runNext decides whether the startup chain continues when
     * the wait ends.
     */
    public final void checkDriveSignIn(final boolean runNext) {
        waitingForAccount = true;
        if (signInPending || !Bridge.accountEnabled()) {
            waitingForAccount = false;
            if (runNext) {
                this.runNextStartupAction();
            }
        }
    }

    /**
     * Posts one step to the UI thread per call, and stops once completion has been reported or
     * deferred. With the queue empty it reports completion with client id -1. Example: with steps
     * 12, 17 and 19 queued, three calls post them and a fourth reports completion.
     */
    public final void runNextStartupAction() {
        if (foregroundReady || startupDeferred) {
            return;
        }
        if (startupActions.size() > 0) {
            final Runnable runnable = (Runnable)startupActions.remove();
            runOnUiThread(new DispatchTask(this, 9, runnable, false));
        }
        else {
            nativeStartupComplete(-1, false, overlay != null && overlay.getPrimaryTab() != null, isDriveSyncEnabled());
        }
    }

    /**
     * The first page added under a code is kept; later pages for the same code are dropped without
     * error. Nothing happens before getFeralOverlay has created the overlay.
     */
    public final void addOverlayPage(final int code, final int titleResId, final MessageReceiverFragment messageReceiverFragment) {
        final FeralOverlay overlay = this.overlay;
        if (overlay != null) {
            final ArrayMap tabs = overlay.tabs;
            if (!tabs.containsKey(code)) {
                messageReceiverFragment.titleResId = titleResId;
                messageReceiverFragment.overlay = overlay;
                tabs.put(code, messageReceiverFragment);
            }
        }
    }

    /**
     * The overlay must exist, and its primary tab, when present, is cast to SettingsListFragment.
     * A new fragment is added under code 1 with the settings title; if code 1 is already taken it
     * is returned without being added.
     */
    public final SettingsListFragment getOrCreateSettingsFragment() {
        SettingsListFragment settingsListFragment;
        if ((settingsListFragment = (SettingsListFragment)overlay.getPrimaryTab()) == null) {
            settingsListFragment = new SettingsListFragment();
            addOverlayPage(1, R.string.GenericUI_MenuTitleSettings, settingsListFragment);
        }
        return settingsListFragment;
    }
}
