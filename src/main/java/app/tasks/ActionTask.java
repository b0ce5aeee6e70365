/*
 * Runs one of several small UI or billing follow-up actions on a stored target object. The action
 * is chosen by an integer kind that is fixed at construction. Each branch casts the target to the
 * type it expects, so a mismatched kind and target makes run() throw ClassCastException. Kind 1
 * drives a list auto-scroll loop by reposting itself on the target view's animation timeline until
 * the scroll ramp ends. Kinds 0 to 6 have their own cases, and every other value shows the
 * toolbar's overflow menu.
 */
package app.tasks;

import compat.ContextScope;
import compat.ExecuteRequestTask;

import billing.BillingEvents;
import billing.BillingResult;
import billing.BillingResults;
import billing.BillingServiceConnection;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.z;

import scroll.ListAutoScroller;
import scroll.ScrollRamp;

import widget.HoverDropDownList;
import widget.OverflowPresenter;

import java.lang.reflect.Field;

public final class ActionTask implements Runnable {
    public final Object target;
    /**
     * Selects the branch in run(): values 0 to 6 have their own case, and any other value,
     * negatives included, takes the Toolbar overflow branch.
     */
    public final int kind;

    public ActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always yields a kind-0 task, because the int argument is discarded.
     */
    public ActionTask(ContextScope contextScope, int ignoredKind) {
        this.kind = 0;
        this.target = contextScope;
    }

    @Override
    public final void run() {
        boolean canScroll = false;
        switch (this.kind) {
            case 0:
                ContextScope contextScope = (ContextScope) this.target;
                Object owner = contextScope.owner;
                return;
            case 1:
                // One auto-scroll step; reposts itself while scrolling continues
                ListAutoScroller autoScroller = (ListAutoScroller) this.target;
                // When animating is false the loop has been stopped, and returning without
                // reposting ends it.
                if (!autoScroller.animating) {
                    return;
                }
                // On the first step after a start, the ramp restarts from now with stopTime -1, so
                // the finished test below stays false until a stop time is set. Setting deltaTime
                // to startTime makes the first elapsed value close to zero.
                if (autoScroller.needsReset) {
                    autoScroller.needsReset = false;
                    ScrollRamp ramp = autoScroller.ramp;
                    ramp.startTime = AnimationUtils.currentAnimationTimeMillis();
                    ramp.stopTime = -1L;
                    ramp.deltaTime = ramp.startTime;
                    ramp.stopValue = 0.5f;
                }
                ScrollRamp activeRamp = autoScroller.ramp;
                // The ramp counts as finished only once a positive stop time was recorded and the
                // ramp-down interval after it has passed. For example, stopTime 1000 and
                // rampDownDuration 500 keep scrolling until the animation clock passes 1500.
                boolean rampFinished = activeRamp.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > activeRamp.stopTime + activeRamp.rampDownDuration;
                if (!rampFinished) {
                    canScroll = autoScroller.shouldAnimate();
                }
                if (!rampFinished && canScroll) {
                    boolean needsCancel = autoScroller.needsCancel;
                    View view = autoScroller.targetView;
                    // Sends the target view a one-off MotionEvent with action 3 (ACTION_CANCEL) at
                    // the origin, so the view ends its current gesture before the list starts
                    // scrolling.
                    if (needsCancel) {
                        autoScroller.needsCancel = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        view.onTouchEvent(event);
                        event.recycle();
                    }
                    ScrollRamp scrollRamp = autoScroller.ramp;
                    // A zero deltaTime means no start time was recorded, so there is nothing to
                    // measure elapsed time from.
                    if (scrollRamp.deltaTime == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    float value = scrollRamp.valueAt(currentAnimationTimeMillis);
                    long elapsed = currentAnimationTimeMillis - scrollRamp.deltaTime;
                    scrollRamp.deltaTime = currentAnimationTimeMillis;
                    // The factor 4v − 4v² is 0 at v = 0 and at v = 1 and peaks at 1 when v = 0.5.
                    // For example, v 0.5, 16 ms elapsed and velocityY 2 give 16 × 1 × 2 = 32
                    // pixels, which the int cast below truncates toward zero.
                    float delta = elapsed * ((value * 4.0f) + ((-4.0f) * value * value)) * scrollRamp.velocityY;
                    autoScroller.listView.scrollListBy((int) delta);
                    Field field = ExecuteRequestTask.reflectedField;
                    // Reposting on the view's animation timeline runs the next step on a later
                    // frame, and this line is the only place the loop continues.
                    view.postOnAnimation(this);
                    return;
                }
                // This is reached when the ramp has finished or shouldAnimate() returned false;
                // clearing the flag makes any run that is already posted return at once.
                autoScroller.animating = false;
                return;
            case 2:
                // Resets the client to connectionState 0 with no service, logs a failure event,
                // and passes the shared timeout result to notifySetupFinished. The numeric codes
                // are passed through as given.
                BillingServiceConnection connection = (BillingServiceConnection) this.target;
                connection.client.connectionState = 0;
                connection.client.billingService = null;
                BillingResult timeoutResult = BillingResults.timeoutResult;
                connection.client.logEvent(BillingEvents.failure(24, 6, timeoutResult));
                connection.notifySetupFinished(timeoutResult);
                return;
            case 3:
                try {
                    androidx.activity.l.access$001((androidx.activity.l) this.target);
                    return;
                } catch (IllegalStateException e) {
                    // Only an exception with exactly this message is ignored, matched by string
                    // comparison; any other IllegalStateException is rethrown.
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                }
            case 4:
                androidx.lifecycle.z liveData = (androidx.lifecycle.z) this.target;
                Object pendingValue;
                // The value in f is taken and replaced by the marker k while holding the lock on
                // a, so this run takes a given stored value once. i is called only after the lock
                // is released.
                synchronized (liveData.a) {
                    pendingValue = liveData.f;
                    liveData.f = androidx.lifecycle.z.k;
                }
                ((androidx.lifecycle.z) this.target).i(pendingValue);
                return;
            case 5:
                HoverDropDownList dropDownList = (HoverDropDownList) this.target;
                // The pending hover callback reference is dropped before the drawable state is
                // refreshed.
                dropDownList.pendingHoverRunnable = null;
                dropDownList.drawableStateChanged();
                return;
            case 6:
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) this.target;
                // The keyboard is requested only while g is set, and g is cleared afterwards, so
                // each setting of g produces one request.
                if (searchAutoComplete.g) {
                    ((InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method")).showSoftInput(searchAutoComplete, 0);
                    searchAutoComplete.g = false;
                    return;
                }
                return;
            default:
                ActionMenuView actionMenuView = ((Toolbar) this.target).b;
                OverflowPresenter presenter;
                // Does nothing when the toolbar has no menu view or that view has no overflow
                // presenter.
                if (actionMenuView == null || (presenter = actionMenuView.t) == null) {
                    return;
                }
                presenter.showOverflowMenu();
                return;
        }
    }
}
