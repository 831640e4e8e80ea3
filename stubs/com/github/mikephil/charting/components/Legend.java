// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (library not served).
// The stand-in LineChart does not draw a legend; the app only disables it.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
