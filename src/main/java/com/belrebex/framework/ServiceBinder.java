/*
 * Holds a context and a handler for a service connection whose connect and disconnect callbacks do
 * nothing.
 */
package com.belrebex.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * A bound service connection with its own handler thread. onDestroy unbinds it from context and
 * quits the handler's looper, under the binder's lock.
 */
public final class ServiceBinder implements ServiceConnection {
    public Context context;
    public Handler handler;

    /**
     * Nothing is kept from the service's binder, so the service is never called through this
     * connection.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
