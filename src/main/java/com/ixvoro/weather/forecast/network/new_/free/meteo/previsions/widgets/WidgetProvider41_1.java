/*
 * Runs a home screen widget that shows today and the next four days of a forecast for one saved
 * address per widget, each day with an icon and rounded high and low temperatures. onUpdate reads
 * the unit settings, then updateWidget resolves the widget's address through WidgetNavigator. With
 * an address it starts a WeatherLoadTask; without one it only makes the widget open
 * SettingActivity. The task fetches on a background thread and passes the result to renderWeather
 * on the main thread, which fills the RemoteViews, asks WidgetService for new data when the entry
 * is old or missing, and pushes the views. onReceive handles next, previous and refresh actions
 * carried in broadcast extras, and onEnabled and onDisabled start and stop WidgetService.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class WidgetProvider41_1 extends AppWidgetProvider {

	/**
	 * Created lazily by updateWidget or onReceive on first use; it chooses the widget's address,
	 * fetches weather and moves between addresses.
	 */
	private WidgetNavigator helper;
	private PreferenceHelper preferences;
	/**
	 * "C" makes renderWeather convert the stored Fahrenheit values to Celsius, and any other value
	 * shows them unconverted; the constructor sets "C" and only loadPreferences changes it.
	 */
	private String temperatureUnit;
	private String timeFormat;
	private String speedUnit;
	/**
	 * Holds the most recent load started for any widget; it is read and replaced only inside the
	 * synchronized block in updateWidget.
	 */
	WeatherLoadTask task;

	public WidgetProvider41_1() {
		super();
		this.temperatureUnit = "C";
		this.timeFormat = "12h";
		this.speedUnit = "km/h";
		this.preferences = new PreferenceHelper();
	}

	/**
	 * Builds a fresh RemoteViews for one widget each time, so nothing from an earlier render
	 * carries over. Rendering with data is asynchronous, while the no-address branch updates the
	 * widget at once.
	 */
	public void updateWidget(final Context context, final AppWidgetManager widgetManager, final int widgetId) {
		if (this.helper == null) {
			this.helper = new WidgetNavigator();
		}
		// A null result means the widget has no address yet and sends it to the settings-only
		// branch below.
		Address address = this.helper.selectAddress(context, 0, widgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_41_1);
		views.setInt(R.id.layout, "setBackgroundColor", context.getResources().getColor(R.color.toolbar));
		if (address != null) {
			// A new request for a widget cancels the one pending for the same widget, and a
			// cancelled AsyncTask never reaches onPostExecute.
			synchronized (this) {
				// The key built from latitude and longitude is what the task fetches with and what
				// renderWeather checks against WidgetCache.refreshingWidgets.
				String locationKey = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

				// The task field is shared across widgets, so only a load for the same widget is
				// cancelled.
				if (task != null && task.widgetId == widgetId) {
					task.cancel(true);
				}

				task = new WeatherLoadTask(context, widgetManager, widgetId, views, address, locationKey);
				// The string argument is ignored, because fetchWeather loads by locationKey alone.
				task.execute("");
			}
		} else {
			// No address yet: clicking the widget opens the settings screen
			Intent intent = new Intent(context, SettingActivity.class);
			// Using the widget id as the action makes each widget's intent distinct under
			// Intent.filterEquals; with request code 0 and FLAG_UPDATE_CURRENT, equal intents
			// would share one PendingIntent and the last widget's extras would apply to all.
			intent.setAction(String.valueOf(widgetId));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			views.setOnClickPendingIntent(R.id.layout, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			widgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Carries everything renderWeather needs, so the result is drawn for the widget that asked
	 * even when the shared task field has since been replaced by a load for another widget.
	 */
	private class WeatherLoadTask extends AsyncTask<String, Double, WeatherEntity> {
		private Context context;
		private AppWidgetManager widgetManager;
		private int widgetId;
		private RemoteViews views;
		private Address address;
		private String locationKey;

		public WeatherLoadTask(Context context, AppWidgetManager widgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
			this.context = context;
			this.widgetManager = widgetManager;
			this.widgetId = widgetId;
			this.views = views;
			this.address = address;
			this.locationKey = locationKey;
		}

		@Override
		protected WeatherEntity doInBackground(String... params) {
			// Runs on a worker thread; the network or cache access inside helper.fetchWeather must
			// stay here and off the main thread.
			return fetchWeather(params);
		}

		@Override
		protected void onPostExecute(WeatherEntity weather) {
			// Runs on the main thread and is also reached when the fetch returned null, so
			// renderWeather handles a null entity.
			showWeather(weather);
		}

		protected WeatherEntity fetchWeather(String... params) {
			return helper.fetchWeather(context, locationKey);
		}

		protected void showWeather(WeatherEntity entity) {
			renderWeather(context, widgetManager, widgetId, views, address, locationKey, entity);
		}
	}

	/**
	 * Fills the five day slots from the entity, starts a refresh when the data is old or absent,
	 * and in every case sets the click intent and pushes the views. With a null entity the views
	 * keep only the background color set in updateWidget.
	 */
	private void renderWeather(Context context, AppWidgetManager widgetManager, int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {
		if (weatherEntity != null) {
			RemoteViews remoteViews;
			// Needs at least five daily entries, with index 0 for today and indices 1 to 4 for the
			// following days.
			DataDay dataDay = weatherEntity.getDaily().getData().get(0);
			String timezone;
			// Both branches fill the same views in the same order and differ only in whether each
			// temperature passes through fahrenheitToCelsius before Math.round; for example, a
			// converted 21.6 rounds to 22.
			if (this.temperatureUnit.equals("C")) {
				remoteViews = views;
				remoteViews.setTextViewText(R.id.tvTimeZero, context.getResources().getString(R.string.today).toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconZero, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxZero, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "");
				remoteViews.setTextViewText(R.id.tvTempMinZero, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "");
				timezone = weatherEntity.getTimezone();
				dataDay = weatherEntity.getDaily().getData().get(1);
				// Day times are in seconds, so they are multiplied by 1000 for milliseconds, and
				// the long literal keeps the product in long arithmetic; "EEE" yields a short
				// weekday name in the forecast's own time zone.
				remoteViews.setTextViewText(R.id.tvTimeFirst, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconFirst, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxFirst, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "");
				remoteViews.setTextViewText(R.id.tvTempMinFirst, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "");
				dataDay = weatherEntity.getDaily().getData().get(2);
				remoteViews.setTextViewText(R.id.tvTimeSecond, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconSecond, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxSecond, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "");
				remoteViews.setTextViewText(R.id.tvTempMinSecond, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "");
				dataDay = weatherEntity.getDaily().getData().get(3);
				remoteViews.setTextViewText(R.id.tvTimeThird, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconThird, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxThird, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "");
				remoteViews.setTextViewText(R.id.tvTempMinThird, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "");
				dataDay = weatherEntity.getDaily().getData().get(4);
				remoteViews.setTextViewText(R.id.tvTimeForth, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconForth, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxForth, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "");
				remoteViews.setTextViewText(R.id.tvTempMinForth, WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "");
			} else {
				remoteViews = views;
				remoteViews.setTextViewText(R.id.tvTimeZero, context.getResources().getString(R.string.today).toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconZero, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxZero, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "");
				remoteViews.setTextViewText(R.id.tvTempMinZero, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "");
				timezone = weatherEntity.getTimezone();
				dataDay = weatherEntity.getDaily().getData().get(1);
				remoteViews.setTextViewText(R.id.tvTimeFirst, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconFirst, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxFirst, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "");
				remoteViews.setTextViewText(R.id.tvTempMinFirst, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "");
				dataDay = weatherEntity.getDaily().getData().get(2);
				remoteViews.setTextViewText(R.id.tvTimeSecond, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconSecond, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxSecond, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "");
				remoteViews.setTextViewText(R.id.tvTempMinSecond, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "");
				dataDay = weatherEntity.getDaily().getData().get(3);
				remoteViews.setTextViewText(R.id.tvTimeThird, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconThird, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxThird, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "");
				remoteViews.setTextViewText(R.id.tvTempMinThird, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "");
				dataDay = weatherEntity.getDaily().getData().get(4);
				remoteViews.setTextViewText(R.id.tvTimeForth, WeatherUtils.formatTimeInZone(dataDay.getTime() * 1000l, timezone, "EEE").toUpperCase());
				remoteViews.setImageViewResource(R.id.imvWeatherIconForth, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
				remoteViews.setTextViewText(R.id.tvTempMaxForth, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "");
				remoteViews.setTextViewText(R.id.tvTempMinForth, WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "");
			}
			// Request fresh data when the cached entry is at least 30 minutes old
			if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000) {
				refreshWidgetService(context, address);
			}
		} else {
			// With no data, a refresh starts only when this location is not already listed as
			// refreshing, so repeated renders do not queue duplicate requests.
			if (!WidgetCache.refreshingWidgets.contains(locationKey)) {
				refreshWidgetService(context, address);
			}
		}
		Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(widgetId));
		// address is not null here, because a WeatherLoadTask is only created when updateWidget
		// found an address.
		intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		views.setOnClickPendingIntent(R.id.layout, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		widgetManager.updateAppWidget(widgetId, views);
	}

	/**
	 * Boolean.parseBoolean gives false for null or any text other than "true" in any case, so a
	 * missing setting selects 24h, C and mile/h.
	 */
	public void loadPreferences(Context context) {
		if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
			this.timeFormat = "12h";
		} else {
			this.timeFormat = "24h";
		}
		if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
			this.temperatureUnit = "F";
		} else {
			this.temperatureUnit = "C";
		}
		if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context))) {
			this.speedUnit = "km/h";
		} else {
			this.speedUnit = "mile/h";
		}
	}

	/**
	 * Hands the address to WidgetService in the intent; the WIDGET_REFRESH extra asks for a
	 * refresh rather than a plain start as in onEnabled.
	 */
	public void refreshWidgetService(Context context, Address address) {
		Intent refresh = new Intent(context, WidgetService.class);
		refresh.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
		refresh.putExtra("ADDRESS_ENTITY", address);
		WidgetService.startWork(context, refresh);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Records this provider's class name in preferences; onDisabled removes it again.
		PreferenceHelper.setWidgetProviderName(context, getClass().getName());
		try {
			// Any failure to start the service is swallowed, so enabling the widget still
			// completes.
			WidgetService.startWork(context, new Intent(context, WidgetService.class));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDisabled(Context context) {
		PreferenceHelper.deleteWidgetProviderName(context, getClass().getName());
		try {
			// Cache clearing and the service stop share one try, so a failure while clearing skips
			// the stop.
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
		// Units must be read before the loop, because renderWeather uses temperatureUnit when each
		// task finishes.
		loadPreferences(context);
		for (int widgetId : appWidgetIds) {
			// Each widget has its own try, so one failing widget does not stop the others from
			// updating; errors raised later in renderWeather on the main thread are outside this
			// try.
			try {
				updateWidget(context, appWidgetManager, widgetId);
			} catch (Exception e) {
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class first routes standard widget broadcasts to onUpdate, onEnabled and the
		// others; the custom actions below are handled afterwards.
		super.onReceive(context, intent);
		if (intent != null && intent.getExtras() != null) {
			String action = "";
			// Stays -1 when the broadcast carries no widget id.
			int widgetId = -1;
			Bundle extras = intent.getExtras();
			if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			}
			if (extras.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
				action = String.valueOf(extras.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
			}
			// Broadcasts without the custom action extra, such as standard updates, end here.
			if (!action.isEmpty()) {
				DebugLog.loge("[" + widgetId + "]: " + action);
				if (this.helper == null) {
					this.helper = new WidgetNavigator();
				}
				if (action.equals("WIDGET_NEXT")) {
					this.helper.showNextAddress(context, widgetId);
				}
				if (action.equals("WIDGET_PREVIOUS")) {
					this.helper.showPreviousAddress(context, widgetId);
				}
				if (action.equals("WIDGET_REFRESH")) {
					// For a refresh, the location is removed from the refreshing set so it can be
					// requested again, the widget is mapped back to its location, all widgets are
					// redrawn, and the service is asked for new data when a saved address matches.
					String locationKey = WidgetCache.getWidgetAddressId(context, widgetId);
					if (WidgetCache.refreshingWidgets.contains(locationKey)) {
						WidgetCache.refreshingWidgets.remove(locationKey);
					}
					WidgetCache.setWidgetAddressId(widgetId, locationKey);
					WeatherUtils.refreshWidgets(context);
					Address address = findAddress(context, locationKey);
					if (address != null) {
						refreshWidgetService(context, address);
					}
				}
			}
		}
	}

	/**
	 * Parses the key as two comma-separated numbers and returns the first saved address whose
	 * coordinates equal them exactly. For example, "48.85,2.35" gives lat 48.85 and lng 2.35, and
	 * only an address stored with those exact doubles matches.
	 */
	public Address findAddress(Context context, String locationKey) {
		try {
			List<Address> addresses = ApplicationModules.getAddressList(context);
			String[] locationParts = locationKey.split("\\,");
			double lat = Double.parseDouble(locationParts[0]);
			double lng = Double.parseDouble(locationParts[1]);
			for (int i = 0; i < addresses.size(); i++) {
				try {
					// The inner try skips an address whose geometry or location cannot be read and
					// moves on to the next one.
					if (addresses.get(i).getGeometry().getLocation().getLat() == lat && addresses.get(i).getGeometry().getLocation().getLng() == lng) {
						return addresses.get(i);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// A null key, a missing part or an unparsable number ends up here, and the method
			// returns null.
			DebugLog.loge(e);
		}
		return null;
	}
}
