/*
 * Builds a web view at the display's size with JavaScript on. GameActivityTask adds it to the
 * activity using width and height as its layout size. captureDraw is the static path by which each
 * finished bitmap reaches native code.
 */
package com.belrebex.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.webkit.WebView;

/**
 * A web view that the engine renders from: it sits in the activity's content, which a
 * NativeActivity never draws on screen, and each capture draws it into a bitmap for the engine.
 * width and height are its size in pixels; it starts at the size of the display.
 */
public final class FeralOffscreenWebView extends WebView {
    /**
     * Kept as floats and cast to int when the view is laid out.
     */
    public float width;
    public float height;

    private static native void nativeCaptureDraw(Bitmap bitmap, int captureId);

    public FeralOffscreenWebView(Context context) {
        super(context);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        getSettings().setJavaScriptEnabled(true);
        // Transparent, so the engine sees only what the page draws.
        setBackgroundColor(0);
    }

    /**
     * Hands a finished capture to the engine, which copies the pixels during the call; the bitmap
     * is recycled afterwards.
     */
    public static void captureDraw(Bitmap bitmap, int captureId) {
        nativeCaptureDraw(bitmap, captureId);
        // Recycled as soon as the native call returns, so the caller must not touch the bitmap
        // afterwards.
        bitmap.recycle();
    }
}
