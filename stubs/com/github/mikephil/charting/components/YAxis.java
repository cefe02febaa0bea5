// Stand-in for the line chart library's y axis, written from the app's calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
