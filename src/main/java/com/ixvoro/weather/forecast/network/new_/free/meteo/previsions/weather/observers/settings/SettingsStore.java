package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.settings;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.refresh.ListenerRegistry;

/** A refresh-listener registry kept in AppState; nothing registers with it yet. */
public class SettingsStore extends ListenerRegistry {
}
