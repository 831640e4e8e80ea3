// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (library not served).
// The stand-in LineChart does not draw a description; the app only disables it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
