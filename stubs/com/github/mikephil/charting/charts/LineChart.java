// Stand-in for the line chart library's line chart, written from the app's calls: draws each data set
// scaled to the data's range, selects entries (highlightValue or a tap), tells the listener, shows the marker.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Locale;

/**
 * No legend is drawn, whereas the library's chart shows each data set's label in a legend by
 * default.
 */
public class LineChart extends View {
    /**
     * Never drawn, unlike the library, which draws an enabled description's text on the chart.
     */
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private boolean drawGridBackground, drawBorders, touchEnabled = true, dragEnabled, scaleEnabled, pinchZoom;
    private OnChartValueSelectedListener listener;
    private MarkerView marker;
    private LineData data;
    private Highlight highlight;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public Description getDescription() { return description; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public XAxis getXAxis() { return xAxis; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    // No zoom is ever applied here, so the whole range always shows and dragging has nothing to move.
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    /**
     * Stored and never read, whereas the library zooms on pinch or double tap when scaling is on.
     */
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setMarker(MarkerView marker) { this.marker = marker; }

    /**
     * A selection outlives new data and is drawn again if the new data has an entry at its x,
     * whereas the library's setData clears it.
     */
    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public float getLowestVisibleX() { return getXChartMin(); }
    public float getHighestVisibleX() { return getXChartMax(); }
    public float getXChartMin() { return data == null ? 0 : data.getXMin(); }
    public float getXChartMax() { return data == null ? 0 : data.getXMax(); }
    public float getYChartMin() { return data == null ? 0 : data.getYMin(); }
    public float getYChartMax() { return data == null ? 0 : data.getYMax(); }

    /** Selects the entry of data set dataSetIndex at x; with no such set or entry nothing is selected. */
    public void highlightValue(float x, int dataSetIndex) {
        Entry e = data == null || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()
                ? null : entryAt(data.getDataSetByIndex(dataSetIndex), x);
        select(e, dataSetIndex);
    }

    /**
     * Finds only an entry with exactly this x, whereas the library takes the entry closest to x.
     */
    private static Entry entryAt(ILineDataSet set, float x) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == x) return set.getEntryForIndex(i);
        }
        return null;
    }

    private void select(Entry e, int dataSetIndex) {
        if (e == null) {
            highlight = null;
            if (listener != null) listener.onNothingSelected();
        } else {
            highlight = new Highlight(e.getX(), dataSetIndex);
            if (marker != null) marker.refreshContent(e, highlight);
            if (listener != null) listener.onValueSelected(e, highlight);
        }
        invalidate();
    }

    // A tap selects the entry nearest to it on screen.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        // Tapping the selected entry again keeps it selected, whereas the library clears the
        // highlight on a second tap of the same value.
        if (event.getAction() == MotionEvent.ACTION_UP && data != null) {
            Entry best = null;
            int bestSet = -1;
            float bestDist = Float.MAX_VALUE;
            for (int s = 0; s < data.getDataSetCount(); s++) {
                ILineDataSet set = data.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float d = (float) Math.hypot(px(e.getX()) - event.getX(), py(e.getY()) - event.getY());
                    if (d < bestDist) {
                        bestDist = d;
                        best = e;
                        bestSet = s;
                    }
                }
            }
            select(best, bestSet);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float left() { return 40 * dp; }
    private float right() { return getWidth() - 40 * dp; }
    private float top() { return 12 * dp; }
    private float bottom() { return getHeight() - 20 * dp; }

    private float px(float x) {
        float span = data.getXMax() > data.getXMin() ? data.getXMax() - data.getXMin() : 1;
        return left() + (x - data.getXMin()) / span * (right() - left());
    }

    /**
     * All sets share one y range with no padding, whereas the library's y axes leave space above
     * and below the data by default.
     */
    private float py(float y) {
        float span = data.getYMax() > data.getYMin() ? data.getYMax() - data.getYMin() : 1;
        return bottom() - (y - data.getYMin()) / span * (bottom() - top());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left(), top(), right(), bottom(), paint);
        }
        drawAxes(canvas);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            drawSet(canvas, data.getDataSetByIndex(s));
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(left(), top(), right(), bottom(), paint);
        }
        Entry e = highlight == null || highlight.getDataSetIndex() >= data.getDataSetCount()
                ? null : entryAt(data.getDataSetByIndex(highlight.getDataSetIndex()), highlight.getX());
        if (e != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(Color.rgb(255, 187, 115));
            // Only a vertical line marks the selection, whereas by default the library also draws
            // a horizontal one through the point.
            canvas.drawLine(px(e.getX()), top(), px(e.getX()), bottom(), paint);
            if (marker != null) {
                marker.refreshContent(e, highlight);
                marker.draw(canvas, px(e.getX()), py(e.getY()));
            }
        }
    }

    private void drawSet(Canvas canvas, ILineDataSet set) {
        int n = set.getEntryCount();
        if (n == 0) return;
        Path path = new Path();
        path.moveTo(px(set.getEntryForIndex(0).getX()), py(set.getEntryForIndex(0).getY()));
        for (int i = 1; i < n; i++) {
            float x0 = px(set.getEntryForIndex(i - 1).getX()), y0 = py(set.getEntryForIndex(i - 1).getY());
            float x1 = px(set.getEntryForIndex(i).getX()), y1 = py(set.getEntryForIndex(i).getY());
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                path.cubicTo((x0 + x1) / 2, y0, (x0 + x1) / 2, y1, x1, y1);
            } else {
                path.lineTo(x1, y1);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * dp);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);
        if (!set.isDrawCirclesEnabled()) return;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < n; i++) {
            float x = px(set.getEntryForIndex(i).getX()), y = py(set.getEntryForIndex(i).getY());
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, 5 * dp, paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, Math.min(set.getCircleHoleRadius(), 5) * dp, paint);
            }
        }
    }

    // Axis lines, five labels per axis and, if asked, grid lines at the labels.
    private void drawAxes(Canvas canvas) {
        paint.setTextSize(10 * dp);
        paint.setStrokeWidth(dp);
        for (int i = 0; i <= 4; i++) {
            float x = data.getXMin() + (data.getXMax() - data.getXMin()) * i / 4;
            float y = data.getYMin() + (data.getYMax() - data.getYMin()) * i / 4;
            String yLabel = String.format(Locale.US, "%.1f", y);
            paint.setStyle(Paint.Style.STROKE);
            if (ready(xAxis, xAxis.isDrawGridLinesEnabled())) canvas.drawLine(px(x), top(), px(x), bottom(), paint);
            if (ready(axisLeft, axisLeft.isDrawGridLinesEnabled())) canvas.drawLine(left(), py(y), right(), py(y), paint);
            if (ready(axisRight, axisRight.isDrawGridLinesEnabled())) canvas.drawLine(left(), py(y), right(), py(y), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // X labels always sit below the plot, whereas the library's x axis defaults to the top
            // and follows setPosition.
            if (ready(xAxis, xAxis.isDrawLabelsEnabled())) canvas.drawText(String.valueOf((int) x), px(x), bottom() + 14 * dp, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            if (ready(axisLeft, axisLeft.isDrawLabelsEnabled())) canvas.drawText(yLabel, left() - 4 * dp, py(y), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            if (ready(axisRight, axisRight.isDrawLabelsEnabled())) canvas.drawText(yLabel, right() + 4 * dp, py(y), paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        if (ready(xAxis, xAxis.isDrawAxisLineEnabled())) canvas.drawLine(left(), bottom(), right(), bottom(), paint);
        if (ready(axisLeft, axisLeft.isDrawAxisLineEnabled())) canvas.drawLine(left(), top(), left(), bottom(), paint);
        if (ready(axisRight, axisRight.isDrawAxisLineEnabled())) canvas.drawLine(right(), top(), right(), bottom(), paint);
    }

    // Takes the axis colour and says whether that part of the axis is drawn.
    private boolean ready(AxisBase axis, boolean part) {
        paint.setColor(axis.getTextColor());
        return axis.isEnabled() && part;
    }
}
