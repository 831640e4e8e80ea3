// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (library not served): as in the
// library, a bound taken from the data gets 10% of the range as space beyond it.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        // Unlike the library, which widens an all-equal range by 1 before adding its 10% space,
        // data of 5..5 gives 4..6 here, not 3.8..6.2.
        float space = Math.abs(max - min) / 10f;
        super.calculate(mCustomAxisMin ? min : min - space, mCustomAxisMax ? max : max + space);
    }
}
