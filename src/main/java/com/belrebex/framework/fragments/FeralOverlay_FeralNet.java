/*
 * The engine's commands reach handleMessage on the engine's thread. A URL is stored in pendingUrl
 * and shown by a DeferredTask refresh run on the UI thread, while a posted message goes through a
 * DispatchTask. The web view lives only as long as the fragment's view, so between onDestroyView
 * and the next onCreateView commands find no view.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrebex.framework.FeralGameActivity;

import app.tasks.DispatchTask;

/**
 * The FeralNet page of the overlay (code 0): a web view whose page the engine sets and talks to
 * through FeralOverlay.sendCommand.
 */
public class FeralOverlay_FeralNet extends MessageReceiverFragment
{
    /** Command: arg is the URL to show. */
    public static final int COMMAND_LOAD_URL = 0;
    /** Command: arg is a message posted to the shown page. */
    public static final int COMMAND_POST_MESSAGE = 1;

    public FeralGameActivity activity;
    public WebView webView;
    /**
     * The URL the page should show. A URL sent before the web view exists is loaded once it is
     * created.
     */
    public String pendingUrl;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // A new view is made each time the fragment's view is created, and JavaScript is turned on
        // for the page shown in it.
        webView = new WebView( getActivity() );
        webView.getSettings().setJavaScriptEnabled( true );
        // Posted rather than run directly, so the refresh happens once the returned view is
        // attached.
        if ( pendingUrl != null )
            webView.post( new DeferredTask( this, DeferredTask.TASK_REFRESH ) );
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that commands arriving after the view is gone see null and leave the
        // destroyed view alone.
        webView = null;
    }

    /**
     * May be called from the engine's thread: the web view is only touched on the UI thread. Until
     * the web view exists, messages are dropped. Answers null.
     */
    @Override
    public Object handleMessage( int command, Object arg ) {
        // Read once, since the UI thread may clear webView while this runs.
        final WebView view = webView;
        switch ( command ) {
            case COMMAND_LOAD_URL:
                // Stored even when there is no view, unlike a posted message, which is lost.
                pendingUrl = (String) arg;
                if ( view != null )
                    activity.runOnUiThread( new DeferredTask( this, DeferredTask.TASK_REFRESH ) );
                break;
            case COMMAND_POST_MESSAGE:
                if ( view != null )
                    activity.runOnUiThread( new DispatchTask( arg, this, 13 ) );
                break;
        }
        return null;
    }
}
