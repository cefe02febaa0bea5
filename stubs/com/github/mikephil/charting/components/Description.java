// Stand-in for the line chart library's description label, written from the app's calls (only switched off).
package com.github.mikephil.charting.components;

/**
 * The library draws a description text in a corner while enabled, but this stub never draws one.
 */
public class Description extends ComponentBase {
}
