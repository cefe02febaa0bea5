// Stand-in for the line chart library's axis base, written from the app's calls.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    protected boolean drawAxisLine = true, drawGridLines = true, drawLabels = true;

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
}
