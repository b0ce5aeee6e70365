/*
 * Once a WebView visual state request completes, renders the offscreen view into a new bitmap and
 * hands it to captureDraw with the request id given at construction.
 */
package com.belrebex.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

// Waits for an offscreen web view to be ready, then draws it into a bitmap
public final class OffscreenSnapshotCallback extends WebView.VisualStateCallback {
    public final FeralOffscreenWebView view;
    public final int requestId;

    public OffscreenSnapshotCallback (FeralOffscreenWebView in_view, int in_requestId)
    {
        view = in_view;
        requestId = in_requestId;
    }

    @Override
    public void onComplete(long requestId) {
        // Adding 0.5 before the cast rounds positive sizes to the nearest pixel, e.g. 99.6 becomes
        // 100; the callback's own requestId argument is ignored.
        Bitmap bitmap = Bitmap.createBitmap((int)(view.width + 0.5), (int)(view.height + 0.5), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);

        FeralOffscreenWebView.captureDraw(bitmap, this.requestId);
    }
}
