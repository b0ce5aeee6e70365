/*
 * Runs one of fifteen deferred callbacks, chosen by kind, and each one casts a target and a
 * payload object to the types its branch needs. The branches cover billing listener and timeout
 * notices, cancelling a slow future, forwarding display-cutout bounds, an ETag-conditional file
 * download, and dialog and overlay updates. Others forward task results to success, failure and
 * completion listeners, or open an overflow menu popup. Kinds 0 to 13 have explicit cases, and any
 * other value opens the overflow popup. A kind that does not match its objects' types fails with
 * ClassCastException.
 */
package app.tasks;

import app.continuations.ContextScope;
import compat.MenuItemsProvider;

import billing.BillingClientParams;
import billing.BillingEvents;
import billing.BillingResult;
import billing.BillingResults;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.WebMessage;
import android.widget.Button;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Q_2;

import com.belrebex.framework.BaseTask;
import com.belrebex.framework.BillingResultCallback;
import com.belrebex.framework.FeralDisplayCutoutWatcher;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.FragmentLookupTask;
import com.belrebex.framework.TaskRunnable;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.WebViewCallbackTask;
import com.belrebex.framework.fragments.DialogChoice;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.fragments.MessageDialogFragment;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import menu.OptionsMenu;
import menu.PopupHelper;

import widget.OverflowMenuPopup;
import widget.OverflowPresenter;
import widget.ToolbarMenuCallback;
import widget.TypefaceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public final class DispatchTask implements Runnable {

    public final Object payload;
    public final int kind;
    public final Object target;

    /**
     * Takes its arguments in the order payload, kind, target; the boolean is not stored.
     */
    public DispatchTask(Object payload, int kind, Object target, boolean ignoredFlag) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Takes its arguments in the order target, payload, kind, and otherwise matches the other
     * constructor.
     */
    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Set only in the default branch, once the popup has actually been shown.
        boolean popupShown = false;
        switch (this.kind) {
            case 0:
                ContextScope contextScope = (ContextScope) this.target;
                TypefaceHelper typefaceHelper = (TypefaceHelper) contextScope.owner;
                // When the scope's owner is null there is nothing to apply the typeface to, so the
                // task just ends.
                if (typefaceHelper != null) {
                    typefaceHelper.applyTypeface((Typeface) this.payload);
                    return;
                }
                return;
            case 1:
                ((ValueConsumer) this.target).accept(this.payload);
                return;
            case 2:
                BillingClientParams billingClientParams = (BillingClientParams) this.target;
                BillingResult billingResult = (BillingResult) this.payload;
                // The billing result is delivered with a null purchase list; when no listener is
                // set, the result is only logged and then dropped.
                if (billingClientParams.receiverManager.purchasesUpdatedListener != null) {
                    billingClientParams.receiverManager.purchasesUpdatedListener.onPurchasesUpdated(billingResult, null);
                    return;
                } else {
                    zzb.zzk("BillingClient", "No valid listener is set in BroadcastManager");
                    return;
                }
            case 3:
                BillingClientParams timedOutClient = (BillingClientParams) this.target;
                // getClass() throws a NullPointerException here when the target is null, before
                // anything is logged.
                timedOutClient.getClass();
                BillingResult timeoutResult = BillingResults.timeoutResult;
                timedOutClient.logEvent(BillingEvents.failure(24, 3, timeoutResult));
                ((BillingResultCallback) this.payload).onBillingResult(timeoutResult);
                return;
            case 4:
                Future future = (Future) this.target;
                // A future that has already finished or been cancelled is left alone, and the
                // fallback runnable is not run.
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                // cancel(true) may interrupt the thread running the future; the optional fallback
                // runnable then runs on the thread that calls this run().
                future.cancel(true);
                zzb.zzk("BillingClient", "Async task is taking too long, cancel it!");
                Runnable runnable = (Runnable) this.payload;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 5:
                DisplayCutout displayCutout = (DisplayCutout) this.payload;
                // A null cutout means no update, so setCutouts is not called at all.
                if (displayCutout != null) {
                    View view = (View) this.target;
                    float width = view.getWidth();
                    float height = view.getHeight();
                    List<Rect> boundingRects = displayCutout.getBoundingRects();
                    int size = boundingRects.size();
                    float[] lefts = new float[size];
                    float[] rights = new float[size];
                    float[] tops = new float[size];
                    float[] bottoms = new float[size];
                    // Cutout edges as fractions of the view size
                    for (int index = 0; index < size; index++) {
                        Rect rect = boundingRects.get(index);
                        // For example, width 1080 and a rect from left 500 to right 580 give 0.463
                        // and 0.537. A zero width or height gives infinite or NaN fractions rather
                        // than an exception.
                        lefts[index] = rect.left / width;
                        rights[index] = rect.right / width;
                        tops[index] = rect.top / height;
                        bottoms[index] = rect.bottom / height;
                    }
                    // The arrays are passed in left, top, right, bottom order, which differs from
                    // the order they were filled; size is their shared length.
                    FeralDisplayCutoutWatcher.setCutouts(size, lefts, tops, rights, bottoms);
                    return;
                }
                return;
            case 6:
                String url = (String) this.target;
                if (url == null) {
                    return;
                }
                String path = (String) this.payload;
                if (path == null) {
                    return;
                }
                // A 1 KB buffer that is reused for every read of the copy loop.
                byte[] buffer = new byte[1024];
                // Download to path, sending the stored ETag so unchanged content is skipped
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // The stored ETag lives beside the target file with .etag appended to its
                        // path, for example data.bin and data.bin.etag.
                        File file = new File(path.concat(".etag"));
                        if (file.exists()) {
                            httpURLConnection.setRequestProperty("If-None-Match", Utilities.Files.readFileToString(file));
                        }
                        // Only a 200 response rewrites the file; a 304 reply to If-None-Match, or
                        // any other status, leaves both the file and its ETag unchanged.
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = httpURLConnection.getInputStream();
                            // Opening with append set to false truncates the old file before the
                            // new body is written.
                            FileOutputStream fileOutputStream = new FileOutputStream(path, false);
                            // Both streams are closed also when a read or write throws.
                            try {
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    // A read that returns 0 or -1 ends the copy, where -1 marks
                                    // the end of the stream.
                                    if (read <= 0) {
                                        break;
                                    }
                                    fileOutputStream.write(buffer, 0, read);
                                }
                            } finally {
                                fileOutputStream.close();
                                inputStream.close();
                            }
                            // Both header spellings are tried. The ETag file is rewritten only
                            // after the whole body has been copied and only when a non-empty tag
                            // came back; otherwise the old tag stays.
                            String headerField = httpURLConnection.getHeaderField("Etag");
                            if (headerField == null || headerField.length() == 0) {
                                headerField = httpURLConnection.getHeaderField("ETag");
                            }
                            if (headerField != null && headerField.length() > 0) {
                                Utilities.Files.writeString(file, headerField);
                                return;
                            }
                            return;
                        }
                        return;
                    } finally {
                        // disconnect() runs on every exit from the connection block, including
                        // early returns and thrown exceptions.
                        httpURLConnection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            case 7:
                WebViewCallbackTask webViewCallbackTask = (WebViewCallbackTask) ((TaskRunnable) this.payload).target;
                FeralCommonDialog feralCommonDialog = (FeralCommonDialog) this.target;
                // Reports the dialog as finished to the activity held by the callback task, using
                // fixed arguments 0, 0 and null.
                webViewCallbackTask.activity.onDialogComplete(feralCommonDialog, 0, 0, null);
                return;
            case 8:
                FragmentLookupTask fragmentLookupTask = (FragmentLookupTask) this.payload;
                int choiceNumber = fragmentLookupTask.choiceNumber;
                boolean enabled = fragmentLookupTask.enabled;
                // choiceNumber is one-based, so 1 selects choices[0]; a value of 0 or below, or
                // one past the array length, changes nothing.
                int choiceIndex = choiceNumber - 1;
                MessageDialogFragment messageDialogFragment = (MessageDialogFragment) this.target;
                if (choiceIndex < 0) {
                    messageDialogFragment.getClass();
                    return;
                } else if (choiceIndex >= messageDialogFragment.choices.length) {
                    return;
                } else {
                    DialogChoice choice = messageDialogFragment.choices[choiceIndex];
                    // The choice object is updated even when no matching button exists, and a
                    // button is changed only when the button array is long enough to hold that
                    // index.
                    if (choice != null) {
                        choice.enabled = enabled;
                        Button[] buttons = messageDialogFragment.buttons;
                        if (buttons != null && buttons.length > choiceIndex) {
                            buttons[choiceIndex].setEnabled(enabled);
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 9:
                // Any Exception from the runnable is caught and reported through startupComplete
                // instead of being rethrown. Errors still propagate.
                try {
                    ((Runnable) this.target).run();
                    return;
                } catch (Exception e) {
                    // startupComplete gets true as its first argument only when an overlay exists
                    // and has a primary tab.
                    FeralGameActivity feralGameActivity = (FeralGameActivity) this.payload;
                    FeralOverlay feralOverlay = feralGameActivity.overlay;
                    FeralGameActivity.startupComplete(feralOverlay != null && feralOverlay.getPrimaryTab() != null, feralGameActivity.isDriveSyncEnabled());
                    return;
                }
            case 10:
                ((OnSuccessListener) this.target).onSuccess(((BaseTask) this.payload).result);
                return;
            case 11:
                ((OnFailureListener) this.target).onFailure(((BaseTask) this.payload).exception);
                return;
            case 12:
                ((OnCompleteListener) this.target).onComplete((BaseTask) this.payload);
                return;
            case 13:
                ((FeralOverlay_FeralNet) this.payload).webView.postWebMessage(new WebMessage((String) this.target), Uri.EMPTY);
                return;
            default:
                // Opening the overflow popup runs in two stages: first the toolbar's menu
                // providers may prepare the menu, then the popup is shown if the menu view is
                // attached to a window.
                OverflowPresenter presenter = (OverflowPresenter) this.payload;
                OptionsMenu menu = presenter.menu;
                if (menu != null) {
                    ContextScope callbackScope = menu.callback;
                    if (callbackScope != null) {
                        ToolbarMenuCallback menuCallback = ((ActionMenuView) callbackScope.owner).u;
                        if (menuCallback != null) {
                            Toolbar toolbar = menuCallback.toolbar;
                            OverflowPresenter toolbarPresenter = toolbar.b.t;
                            PopupHelper overflowPopup;
                            // Let the menu providers prepare the menu unless the overflow popup is already showing
                            if (toolbarPresenter == null || (overflowPopup = toolbarPresenter.overflowPopup) == null || !overflowPopup.isShowing()) {
                                // The providers come from a CopyOnWriteArrayList, so the loop
                                // walks a snapshot and is not disturbed if the list changes
                                // meanwhile.
                                for (MenuItemsProvider provider : (CopyOnWriteArrayList<MenuItemsProvider>) toolbar.H.providers) {
                                    ((Q_2) provider).a.s(menu);
                                }
                            }
                        }
                    }
                }
                View menuView = presenter.menuView;
                // A null window token means the menu view is not attached to a window, so no popup
                // is attempted.
                if (menuView != null && menuView.getWindowToken() != null) {
                    OverflowMenuPopup popup = (OverflowMenuPopup) this.target;
                    // The popup is recorded as the presenter's overflow popup if it was already
                    // showing or has just been shown; without an anchor view nothing is shown or
                    // recorded.
                    if (!popup.isShowing()) {
                        if (popup.anchorView != null) {
                            popup.showPopup(0, 0, false, false);
                            popupShown = true;
                        }
                        if (popupShown) {
                            presenter.overflowPopup = popup;
                        }
                    } else {
                        presenter.overflowPopup = popup;
                    }
                }
                // Cleared on every path through this branch, whether or not the view was attached,
                // so no open request remains pending.
                presenter.pendingOpenRunnable = null;
                return;
        }
    }
}
