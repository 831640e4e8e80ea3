/*
 * Keeps a home-screen widget showing a five-day forecast row for the address chosen for each
 * widget. onUpdate loads unit preferences and then calls updateWidget for each id. updateWidget
 * resolves the widget's address through WidgetNavigator and starts a WeatherUpdateTask. That task
 * fetches off the main thread and hands the result to bindWeatherViews, which fills the
 * RemoteViews and asks WidgetService for fresh data when needed. onReceive handles next, previous
 * and refresh actions carried as extras, while onEnabled and onDisabled register this provider and
 * start or stop the service.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetService;
import com.utility.DebugLog;

import java.util.List;

/**
 * The suppression covers AsyncTask, which the platform has deprecated.
 */
@SuppressWarnings("deprecation")
public class WidgetProvider41_1_bg extends AppWidgetProvider {

	/**
	 * Holds the most recently started fetch; updateWidget replaces it under a lock on this
	 * provider and cancels the old one only when it belongs to the same widget id.
	 */
	WeatherUpdateTask updateTask;

	/**
	 * Either "C" or "F", set by loadPreferences; bindWeatherViews converts readings only for "C".
	 * The default stays until loadPreferences runs, which onUpdate does first but onReceive never
	 * does.
	 */
	private String temperatureUnit = "C";
	private String timeFormat = "12h";
	private String speedUnit = "km/h";

	private PreferenceHelper preferences = new PreferenceHelper();

	/**
	 * Captures everything bindWeatherViews needs so the views can be bound on the main thread once
	 * the background fetch finishes; the execute arguments are ignored.
	 */
	private class WeatherUpdateTask extends AsyncTask<String, WeatherEntity, WeatherEntity> {
		private Context context;
		private AppWidgetManager manager;
		private int widgetId;
		private RemoteViews views;
		private Address address;
		private String location;

		public WeatherUpdateTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location) {
			this.context = context;
			this.manager = manager;
			this.widgetId = widgetId;
			this.views = views;
			this.address = address;
			this.location = location;
		}

		@Override
		protected WeatherEntity doInBackground(String... params) {
			// weatherData is always assigned in updateWidget before execute, so it is set here; a
			// null result is passed on and handled as missing data.
			return weatherData.fetchWeather(context, location);
		}

		@Override
		protected void onPostExecute(WeatherEntity result) {
			// AsyncTask skips this for a cancelled task, so a fetch superseded for the same widget
			// does not overwrite the views.
			showWeather(result);
		}

		protected void showWeather(WeatherEntity weather) {
			bindWeatherViews(context, manager, widgetId, views, address, location, weather);
		}
	}

	/**
	 * Created lazily by both updateWidget and onReceive, whichever runs first.
	 */
	private WidgetNavigator weatherData;

	public void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
		if (weatherData == null) {
			weatherData = new WidgetNavigator();
		}
		RemoteViews views;
		// A null address means the widget has nothing to show, so only a tap target to the
		// settings screen is installed.
		Address address = weatherData.selectAddress(context, 0, widgetId);
		views = new RemoteViews(context.getPackageName(), R.layout.widget_4_1_1_bg);
		if (address == null) {
			Intent intent = new Intent(context, SettingActivity.class);
			// Using the widget id as the action keeps intents for different widgets distinct, so
			// request code 0 with FLAG_UPDATE_CURRENT does not merge them into one PendingIntent.
			intent.setAction(String.valueOf(widgetId));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.button_more_7, pendingIntent);
			manager.updateAppWidget(widgetId, views);
		} else {
			synchronized (this) {
				// This coordinate string is what the task fetches with and the key
				// bindWeatherViews checks against WidgetCache.refreshingWidgets.
				final String location = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
				// A running task for another widget is not cancelled; only the field stops
				// pointing to it.
				if (updateTask != null && updateTask.widgetId == widgetId) {
					updateTask.cancel(true);
				}
				updateTask = new WeatherUpdateTask(context, manager, widgetId, views, address, location);
				updateTask.execute("");
			}
		}
	}

	/**
	 * Needs a non-null address, because the tap intent reads its formatted address even when
	 * weather is null.
	 */
	private void bindWeatherViews(final Context context, final AppWidgetManager manager, int widgetId, RemoteViews views, Address address, final String location, WeatherEntity weather) {

		DataDay dataDay = null;

		if (weather != null) {

			// Entries 0 through 4 of the daily list are read, so the forecast must hold at least
			// five days.
			dataDay = weather.getDaily().getData().get(0);
			// In the "C" branch each value goes through fahrenheitToCelsius before Math.round,
			// which rounds half up: 20.6 becomes 21 and -0.5 becomes 0. The other branch rounds
			// the raw values.
			if (temperatureUnit.equals("C")) {
				// The first slot is labelled with the localized "today" string instead of a
				// weekday.
				views.setTextViewText(R.id.widget_7_day0_day, context.getResources().getString(R.string.today).toUpperCase());
				views.setImageViewResource(R.id.widget_7_day0_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day0_max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				views.setTextViewText(R.id.widget_7_day0_min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

				String timezone = weather.getTimezone();
				dataDay = weather.getDaily().getData().get(1);
				// Day times are in seconds, so ×1000 gives milliseconds (86,400 becomes
				// 86,400,000). "EEE" is formatted in the forecast's own timezone, so the weekday
				// matches the location rather than the device.
				views.setTextViewText(R.id.widget_7_day1_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day1_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day1_max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				views.setTextViewText(R.id.widget_7_day1_min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

				dataDay = weather.getDaily().getData().get(2);
				views.setTextViewText(R.id.widget_7_day2_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day2_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day2_max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				views.setTextViewText(R.id.widget_7_day2_min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

				dataDay = weather.getDaily().getData().get(3);
				views.setTextViewText(R.id.widget_7_day3_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day3_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day3_max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				views.setTextViewText(R.id.widget_7_day3_min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

				dataDay = weather.getDaily().getData().get(4);
				views.setTextViewText(R.id.widget_7_day4_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day4_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day4_max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				views.setTextViewText(R.id.widget_7_day4_min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

			} else {
				views.setTextViewText(R.id.widget_7_day0_day, context.getResources().getString(R.string.today).toUpperCase());
				// dataDay still holds entry 0 from above, so this branch reads the same first day.
				views.setImageViewResource(R.id.widget_7_day0_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day0_max, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
				views.setTextViewText(R.id.widget_7_day0_min, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));

				String timezone = weather.getTimezone();
				dataDay = weather.getDaily().getData().get(1);
				views.setTextViewText(R.id.widget_7_day1_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day1_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day1_max, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
				views.setTextViewText(R.id.widget_7_day1_min, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));

				dataDay = weather.getDaily().getData().get(2);
				views.setTextViewText(R.id.widget_7_day2_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day2_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day2_max, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
				views.setTextViewText(R.id.widget_7_day2_min, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));

				dataDay = weather.getDaily().getData().get(3);
				views.setTextViewText(R.id.widget_7_day3_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day3_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day3_max, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
				views.setTextViewText(R.id.widget_7_day3_min, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));

				dataDay = weather.getDaily().getData().get(4);
				views.setTextViewText(R.id.widget_7_day4_day, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000L, timezone, "EEE").toUpperCase());
				views.setImageViewResource(R.id.widget_7_day4_icon, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));

				views.setTextViewText(R.id.widget_7_day4_max, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
				views.setTextViewText(R.id.widget_7_day4_min, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));

			}
			// Thirty minutes is 1,800,000 ms; data updated 31 minutes ago gives 1,860,000 and
			// triggers a refresh, while the older values stay on screen until new data arrives.
			if (System.currentTimeMillis() - weather.getUpdatedTime() >= DateUtils.MINUTE_IN_MILLIS * 30) {
				refreshWidgetService(context, address);
			}
		} else {
			// With no data, a refresh starts only if this location is not already listed as
			// refreshing, avoiding repeated service starts while a fetch is pending.
			if (!WidgetCache.refreshingWidgets.contains(location)) {
				refreshWidgetService(context, address);
			}
		}
		// The tap target is rebuilt on every bind, with or without data, and also carries the
		// displayed address.
		Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(widgetId));
		intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.button_more_7, pendingIntent);
		manager.updateAppWidget(widgetId, views);

	}

	/**
	 * Values are stored as strings and read with Boolean.parseBoolean, so anything but a
	 * case-insensitive "true", including null, selects the second branch: 24h, C and mile/h.
	 */
	public void loadPreferences(Context context) {

		if (Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context))) {
			timeFormat = "12h";
		} else {
			timeFormat = "24h";
		}
		if (Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
			temperatureUnit = "F";
		} else {
			temperatureUnit = "C";
		}
		if (Boolean.parseBoolean(preferences.getStringKey("KEY_KM_DISTANCE", context))) {
			speedUnit = "km/h";
		} else {
			speedUnit = "mile/h";
		}
	}

	/**
	 * Asks WidgetService to refresh one address, passing the address and a WIDGET_REFRESH marker
	 * as extras.
	 */
	public void refreshWidgetService(Context context, Address address) {
		Intent service = new Intent(context, WidgetService.class);
		service.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
		service.putExtra("ADDRESS_ENTITY", address);
		WidgetService.startWork(context, service);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Records this provider's class name; onDisabled removes it again.
		preferences.setWidgetProviderName(context, getClass().getName());
		// Failures starting the service are swallowed so enabling the widget still completes.
		try {
			WidgetService.startWork(context, new Intent(context, WidgetService.class));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDisabled(Context context) {
		// Runs when the last instance of this provider is removed; the cache is cleared, and the
		// service is stopped only if it is running.
		preferences.deleteWidgetProviderName(context, getClass().getName());
		try {
			// All providers are deleted
			WidgetCache.clearCache(context);
			if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
				context.stopService(new Intent(context, WidgetService.class));
			}
		} catch (Exception e) {
		}
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Preferences are loaded once before the loop, so every widget in this batch uses the same
		// units.
		loadPreferences(context);
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			// Each widget has its own try so one failure does not stop the rest from updating.
			try {
				updateWidget(context, appWidgetManager, appWidgetIds[i]);
			} catch (Exception e) {
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled first; custom actions arrive as extras, not as the intent action.
		super.onReceive(context, intent);
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			String action = "";
			// Stays -1 when the broadcast carries no widget id.
			int widgetId = -1;
			if (bundle.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
				action = String.valueOf(bundle.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
			}
			if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			}

			if (!action.isEmpty()) {
				DebugLog.loge("[" + widgetId + "]: " + action);
				if (weatherData == null) {
					weatherData = new WidgetNavigator();
				}
				if (action.equals("WIDGET_NEXT")) {
					weatherData.showNextAddress(context, widgetId);
				}
				if (action.equals("WIDGET_PREVIOUS")) {
					weatherData.showPreviousAddress(context, widgetId);
				}
				if (action.equals("WIDGET_REFRESH")) {
					// Clearing the address from refreshingWidgets lifts the in-progress guard in
					// bindWeatherViews. The id mapping is then re-recorded, all widgets are
					// redrawn, and the service is asked to refresh if the address is still saved.
					String addressId = WidgetCache.getWidgetAddressId(context, widgetId);
					if (WidgetCache.refreshingWidgets.contains(addressId)) {
						WidgetCache.refreshingWidgets.remove(addressId);
					}
					WidgetCache.setWidgetAddressId(widgetId, addressId);
					WeatherUtils.refreshWidgets(context);

					Address address = findAddress(context, addressId);
					if (address != null) {
						refreshWidgetService(context, address);
					}
				}
			}
		}
	}

	/**
	 * Parses an id such as "48.5,2.25" into 48.5 and 2.25 and returns the first saved address
	 * whose coordinates match by exact double equality. A list entry that throws is skipped; an
	 * unparsable id, a missing second part or a failure loading the list is logged and gives null.
	 */
	public Address findAddress(Context context, String id) {
		try {
			Address address = null;
			List<Address> addressList = ApplicationModules.getAddressList(context);
			// The escaped comma matches a literal comma, so the split yields latitude then
			// longitude.
			String regex = "\\,";
			String[] latLng = id.split(regex);
			double lat = Double.parseDouble(latLng[0]);
			double lon = Double.parseDouble(latLng[1]);
			for (int i = 0; i < addressList.size(); i++) {
				try {
					if (addressList.get(i).getGeometry().getLocation().getLat() == lat && addressList.get(i).getGeometry().getLocation().getLng() == lon) {
						return addressList.get(i);
					}
				} catch (Exception e) {
				}

			}
			return address;
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		return null;
	}
}
