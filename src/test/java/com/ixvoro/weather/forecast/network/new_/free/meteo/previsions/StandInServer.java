package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import forecastserver.ForecastServer;

/**
 * Starts the forecast server stand-in in-process and points ApiUrls at it (weather.api.url). Each test also starts
 * with no JobIntentService enqueuers: the support library keeps them, with the JobScheduler of the application they
 * were made for, in a static map that outlives a test's application.
 */
public class StandInServer extends ExternalResource {
    public ForecastServer server;

    @Override
    protected void before() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
        server = ForecastServer.start(0);
        // The property can only be set after start, because the URL comes from the running server.
        System.setProperty("weather.api.url", server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("weather.api.url");
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds (Volley answers on it), for at most 15 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each turn moves both the looper clock and real time by 20 ms, so delayed tasks run
            // and replies from other threads arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reads the condition once more, so a result that lands on the last turn still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
