/*
 * Runs a wrapped Callable or Runnable on whatever thread calls run, stores its value or exception
 * in the BaseTask fields, and always ends with dispatchCompletion, so listeners fire once.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class WorkTask extends BaseTask implements Runnable {
    /**
     * 0 treats work as a Callable whose return value is the result; any other value treats it as a
     * Runnable.
     */
    public final int mode;
    public final Object work;

    public WorkTask(ExecutorService in_executor, Object in_work, int in_mode) {
        super(in_executor);
        mode = in_mode;
        work = in_work;
    }

    public void run() {
        switch (mode) {
            case 0:
                try {
                    // The cast is inside the try, so work of the wrong type becomes a failure with
                    // a ClassCastException.
                    result = ((Callable)work).call();
                    successful = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    successful = false;
                    exception = e;
                } finally {
                    // An Error escapes the catch, but finally still dispatches with successful
                    // false, so listeners see a failure with a generic exception.
                    dispatchCompletion();
                }
                break;
            default:
                try {
                    ((Runnable)work).run();
                    result = null;
                    successful = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    successful = false;
                    exception = e;
                } finally {
                    dispatchCompletion();
                }
                break;
        }
    }
}
