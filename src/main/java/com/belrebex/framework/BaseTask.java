/*
 * Implements the Play services Task contract by hand: a subclass stores result or exception and
 * sets successful, then calls dispatchCompletion, which sets complete and notifies listeners once.
 * Listener lists and chained are touched only under lock, and complete is set under it too. So a
 * listener added from any thread either lands in a list before dispatch, or sees complete and is
 * handed to the executor instead. Flags and result are volatile so the getters read them without
 * the lock.
 */
package com.belrebex.framework;

import android.app.Activity;

import app.tasks.DispatchTask;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class BaseTask extends Task {
    public volatile boolean complete;
    /**
     * A subclass sets successful before dispatch, and dispatch forces it false when canceled or an
     * exception is present; canceled must already be set at dispatch for canceled listeners to
     * run.
     */
    public volatile boolean successful;
    public volatile boolean canceled;

    /**
     * Each list stays null until its first listener is added, then starts with capacity 1;
     * listeners stay in the list after completion, which causes no repeat calls because dispatch
     * runs once.
     */
    public ArrayList<OnCanceledListener> canceledListeners;
    public ArrayList<OnCompleteListener> completeListeners;
    public ArrayList<OnFailureListener> failureListeners;
    public ArrayList<OnSuccessListener> successListeners;

    public final ExecutorService executor;
    public volatile Exception exception;
    public volatile Object result;

    /**
     * At most one chained listener is held; dispatchCompletion calls it last and then clears it.
     */
    public TaskCompletionListener chained;
    /**
     * Guards the four listener lists, chained and the change of complete to true.
     */
    public final Object lock;

    public BaseTask (ExecutorService in_executor) {
        executor = in_executor;
        complete = false;
        canceled = false;
        successful = false;
        exception = null;
        result = null;
        lock = new Object ();
    }

    public Task addOnCanceledListener(final OnCanceledListener in_listener) {
        synchronized (lock) {
            if (canceledListeners == null) {
                canceledListeners = new ArrayList<>(1);
            }
            canceledListeners.add(in_listener);
            if (complete && canceled) {
                // Late registration on a task that already ended canceled: the listener is run
                // through the executor, since dispatch will not run again.
                executor.submit(new TaskRunnable(in_listener, 19));
            }
        }
        return this;
    }

    public Task addOnCompleteListener(OnCompleteListener in_listener) {
        synchronized (lock) {
            if (completeListeners == null) {
                completeListeners = new ArrayList<>(1);
            }
            completeListeners.add(in_listener);
            if (complete) {
                // Completion already happened, so the listener is queued on the executor; this
                // also covers a listener added from inside dispatchCompletion on the same thread,
                // because lock is reentrant and dispatch walks a copy that excludes it.
                executor.submit(new DispatchTask(this, 12, in_listener, false));
            }
        }
        return this;
    }

    public Task addOnFailureListener(final OnFailureListener in_listener) {
        synchronized (lock) {
            if (failureListeners == null) {
                failureListeners = new ArrayList<>(1);
            }
            failureListeners.add(in_listener);
            if (complete && !successful) {
                // Only queued for a finished failed task; a failure listener added after a success
                // is kept but never called.
                executor.submit(new DispatchTask(this, 11, in_listener, false));
            }
        }
        return this;
    }

    public Task addOnFailureListener(Executor in_executor, final OnFailureListener in_listener) {
        // The given executor is ignored
        return addOnFailureListener(in_listener);
    }

    public Task addOnFailureListener(Activity activity, final OnFailureListener in_listener) {
        // The given activity is ignored
        return addOnFailureListener(in_listener);
    }

    public Task addOnSuccessListener(final OnSuccessListener in_listener) {
        synchronized (lock) {
            if (successListeners == null) {
                successListeners = new ArrayList<>(1);
            }
            successListeners.add(in_listener);
            if (complete && successful) {
                // Only queued for a finished successful task; before completion the listener waits
                // in successListeners.
                executor.submit(new DispatchTask(this, 10, in_listener, false));
            }
        }
        return this;
    }

    public Task addOnSuccessListener(Executor in_executor, final OnSuccessListener in_listener) {
        // The given executor is ignored
        return addOnSuccessListener(in_listener);
    }

    public Task addOnSuccessListener(Activity activity, final OnSuccessListener in_listener) {
        // The given activity is ignored
        return addOnSuccessListener(in_listener);
    }

    public Task continueWith(Continuation in_continuation) {
        // Both continuation forms wrap this task on the same executor; the last argument is 0 here
        // and 1 in continueWithTask, and ContinuationTask decides what that selects.
        return new ContinuationTask(executor, this, in_continuation, 0);
    }

    public Task continueWithTask(Continuation in_continuation) {
        return new ContinuationTask(executor, this, in_continuation, 1);
    }

    /**
     * A second call while a listener is held throws InvalidParameterException. If the task already
     * completed, the listener runs at once on the caller's thread, still inside lock, and stays
     * stored, so a further chainTo then also throws.
     */
    public void chainTo(TaskCompletionListener in_chained) {
        synchronized (lock) {
            if (chained != null) {
                throw new InvalidParameterException();
            }
            chained = in_chained;
            if (complete) {
                in_chained.onComplete(this);
            }
        }
    }

    /**
     * Runs listeners synchronously on the calling thread while holding lock, in this order:
     * canceled, success or failure, complete, then the chained task. Each list is walked as a copy:
     * a listener that one of them adds is sent through the executor.
     */
    public void dispatchCompletion()
    {
        synchronized (lock) {
            // Only the first call does anything; later calls return without notifying again.
            if (!complete) {
                // Example: a subclass set successful to true but also stored an exception, so
                // successful becomes false and failure listeners run; a canceled task also counts
                // as failed, so it reaches both canceled and failure listeners.
                successful = successful & (!canceled && exception == null);
                complete = true;

                if (canceled && canceledListeners != null) {
                    Iterator<OnCanceledListener> iterator = new ArrayList<>(canceledListeners).iterator();
                    while (iterator.hasNext()) {
                        OnCanceledListener listener = iterator.next();
                        listener.onCanceled();
                    }
                }

                if (successful) {
                    if (successListeners != null) {
                        for (OnSuccessListener listener : new ArrayList<>(successListeners)) {
                            listener.onSuccess(result);
                        }
                    }
                } else {
                    // Failure listeners always get a non-null exception, even for a cancel with
                    // none stored.
                    if (exception == null) {
                        exception = new Exception();
                    }
                    if (failureListeners != null) {
                        for (OnFailureListener listener : new ArrayList<>(failureListeners)) {
                            listener.onFailure(exception);
                        }
                    }
                }
                if (completeListeners != null) {
                    for (OnCompleteListener listener : new ArrayList<>(completeListeners)) {
                        listener.onComplete(this);
                    }
                }
                if (chained != null) {
                    chained.onComplete(this);
                    // Cleared after the call, so a later chainTo can attach a new listener, which
                    // then runs at once because complete is true.
                    chained = null;
                }
            }
        }
    }

    public Exception getException() {
        return exception;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Returns result as is, without throwing on failure, so callers must check isSuccessful before
     * trusting it.
     */
    public Object getResult(Class in_type) {
        // The requested type is not checked
        return result;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        // Rechecks complete and canceled so a successful flag set before dispatch does not report
        // success early.
        return complete && !canceled && successful;
    }
}
