/*
 * Chart marker that, each time an entry is selected, writes the entry's x cut to a whole number
 * and its y to one decimal into the text view of the inflated layout.
 */
package com.lanririx.pianotuner;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.Locale;

/**
 * The chart's marker: shows the selected entry's key and value.
 */
public class MyChartMarker extends MarkerView {
    private final TextView textView;

    public MyChartMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        textView = findViewById(R.id.marker_textView);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Locale.US keeps a dot as the decimal mark in every app language; the int cast truncates,
        // so x 12.7 and y 3.46 show "12: 3.5".
        textView.setText(String.format(Locale.US, "%d: %.1f", (int) e.getX(), e.getY()));
        super.refreshContent(e, highlight);
    }
}
