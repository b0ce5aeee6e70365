/*
 * Fills the view with black and draws a yellow vertical line at the pixel column notchX, running
 * the full height. Localised instruction text is wrapped to the view's width, centred, and drawn
 * starting at mid-height.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.belrebex.framework.R;

class FeralNotchCalibrationView extends View
{
    public final Paint linePaint = new Paint();
    public final Paint backgroundPaint;
    public final TextPaint textPaint;
    /**
     * X position in pixels from the left edge. A new value appears at the next redraw.
     */
    public int notchX = 0;

    public FeralNotchCalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Draw the vertical line at notchX
        canvas.drawLine(notchX, 0, notchX, getHeight(), linePaint);

        // Draw the text with wrapping
        String text = getResources().getString(R.string.notch_callout_horizontal);
        // Wraps the text to the full view width, centred, with line spacing multiplier 1 and no
        // extra spacing.
        StaticLayout staticLayout = new StaticLayout(
                text,
            textPaint,
                getWidth(),
                Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, false
        );

        // Save and restore keep the mid-height translation from affecting later drawing on this
        // canvas.
        canvas.save();

        canvas.translate(0, getHeight() / 2); // Start the text at mid-height
        staticLayout.draw(canvas);
        canvas.restore();
    }
}
