/*
 * Checks DebouncedClickListener under Robolectric's settable clock: a plain View counts
 * onSafeClick calls while the test moves the system clock between performClick calls.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The toolbar's location button (MainActivity) opens My locations once per burst of taps. */
@RunWith(RobolectricTestRunner.class)
public class DebouncedClickListenerTest {

    @Test
    public void tapsCloserThan600msAreDropped() {
        // A one-element array, so the anonymous listener can change the count.
        int[] clicks = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                clicks[0]++;
            }
        });
        // The first tap comes 1 s after the clock's start, not at time zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        // This tap is 500 ms after the counted one, under 600, so it is dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        button.performClick();
        assertEquals(1, clicks[0]);
        // This tap is 700 ms after the dropped tap and 1200 ms after the counted one, so it counts
        // whichever tap it is measured from.
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}
