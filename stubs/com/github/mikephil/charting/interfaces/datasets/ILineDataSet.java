// Stand-in for the line chart library's line data set interface, written from the app's calls
// (holds what the chart reads to draw a set).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet {
    int getEntryCount();
    Entry getEntryForIndex(int index);
    int getColor();
    float getLineWidth();
    LineDataSet.Mode getMode();
    boolean isDrawCirclesEnabled();
    int getCircleColor();
    boolean isDrawCircleHoleEnabled();
    int getCircleHoleColor();
    float getCircleHoleRadius();
}
