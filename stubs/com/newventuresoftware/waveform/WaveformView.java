// Stand-in for the waveform view library, written from the app's calls:
// draws the last samples it was given as a line across the view.
package com.newventuresoftware.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile short[] samples;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    // Called from the audio pipe, possibly off the main thread.
    public void setSamples(short[] samples) {
        this.samples = samples.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] s = samples;
        if (s == null || s.length < 2) return;
        float w = getWidth(), mid = getHeight() / 2f, scale = mid / 32768f;
        float[] pts = new float[(s.length - 1) * 4];
        for (int i = 0; i < s.length - 1; i++) {
            pts[i * 4] = w * i / (s.length - 1);
            pts[i * 4 + 1] = mid - s[i] * scale;
            pts[i * 4 + 2] = w * (i + 1) / (s.length - 1);
            pts[i * 4 + 3] = mid - s[i + 1] * scale;
        }
        canvas.drawLines(pts, paint);
    }
}
