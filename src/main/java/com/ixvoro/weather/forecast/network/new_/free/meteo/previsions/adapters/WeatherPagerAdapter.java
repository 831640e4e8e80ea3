/*
 * Builds the two pages of a weather pager that runs from a Service: page 0 is a lock-screen view
 * with a clock, an unlock bar and a settings dialog, and page 1 is the full current-conditions
 * view with hourly and daily lists. The constructor registers the adapter with three AppState
 * listener registries and a minute-tick receiver. destroyItem unregisters the registries, but the
 * receiver stays until unregisterTimeReceiver is called. instantiateItem inflates a page and binds
 * it from the shared WeatherEntity, converting Fahrenheit, mph and inch values into the units
 * chosen in preferences. The settings dialog writes the lock-screen and daily-notification
 * preferences, and it starts or stops the LockScreen service or schedules or cancels three daily
 * alarms.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DataHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.Currently;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.AlarmService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemIndexListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnLoadStateListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnViewToggleListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.UnlockBar;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.location.LocationListener2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.page.PageEventListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.unlock.UnlockListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Each page keeps its views in its own PageViews holder. The clock views are shared through
 * fields, so only the most recently bound lock page is refreshed each minute.
 */
public class WeatherPagerAdapter extends PagerAdapter implements PageEventListener, LocationListener2, UnlockListener, OnItemIndexListener {

	/**
	 * Set only by the constructor, which accepts a Service. It is used to inflate views, read
	 * preferences, show the dialog and start services and alarms.
	 */
	private Context context;
	private WeatherEntity weather;
	/**
	 * Used only for the lock-screen boolean. The other preferences are read and written as strings
	 * or ints through PreferenceHelper's static methods.
	 */
	private PreferenceHelper preferences = new PreferenceHelper();
	private Callback callback;
	private String cityName;
	/**
	 * Gates the daily-notification toggle: the toggle is clickable, and its changes take effect,
	 * only while isSubscribed() returns true.
	 */
	private DataHelper subscriptionChecker;
	private ViewPager pager;
	/**
	 * Milliseconds to add to UTC when showing times of day. It is passed to DateFormatter and to
	 * the hourly adapters, and after construction it holds the device's current offset.
	 */
	private int timezoneOffset = 0;
	/**
	 * Clock views of the last bound lock page. Both stay null until bindDetailPage runs, and
	 * refreshClock does nothing while either one is null.
	 */
	private TextView timeText;
	private TextView ampmText;
	/**
	 * Registered in the constructor for ACTION_TIME_TICK. The system sends this once a minute and
	 * delivers it only to receivers registered at run time.
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshClock();
		}
	};
	/**
	 * Receives true when a share or settings button is pressed, and false when the settings dialog
	 * is closed with its close button.
	 */
	private OnViewToggleListener shareListener;
	/**
	 * Receives onShow when the unlock bar is touched and onHide when the bar reports an unlock.
	 */
	private OnLoadStateListener unlockHandler;

	/**
	 * Registers with the event registries before any page exists, so events can arrive early.
	 * weather may be null: the current page then stays empty, and the lock page still gets its
	 * buttons and unlock bar.
	 */
	public WeatherPagerAdapter(Service context, WeatherEntity weather, String cityName, OnViewToggleListener listener, Callback callback, OnLoadStateListener showUnlockBar, DataHelper databaseHelper, ViewPager pager) {
		this.context = context;
		this.weather = weather;
		shareListener = listener;
		this.callback = callback;
		unlockHandler = showUnlockBar;
		this.cityName = cityName;
		AppState.locationListeners.register(this);
		AppState.pageEventListeners.register(this);
		AppState.unlockListeners.register(this);
		subscriptionChecker = databaseHelper;
		this.pager = pager;
		context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		if (FeatureFlags.enableSync) {
		}
		if (weather != null) {
			try {
				// The model gives the offset in hours as a string. For example, "5.5" gives 5.5 ×
				// 3,600,000 = 19,800,000 ms. An unparsable value leaves the offset at 0.
				this.timezoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
			} catch (NumberFormatException e) {
			}
		}
		// the device's current offset, daylight saving included, takes precedence
		int timeOffset = TimeZone.getDefault().getRawOffset();
		// Example: a device at UTC+1 during summer time gets 3,600,000 + 3,600,000 = 7,200,000 ms.
		if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
			timeOffset += TimeZone.getDefault().getDSTSavings();
		}
		// After this step timezoneOffset always equals the device offset, whatever value was
		// parsed above.
		if (timezoneOffset != timeOffset) {
			timezoneOffset = timeOffset;
		}
	}

	/**
	 * The owner has to call this when the pager is discarded, because destroyItem leaves the
	 * receiver registered. A second call makes Android throw, and the exception is only logged.
	 */
	public void unregisterTimeReceiver() {
		try {
			context.unregisterReceiver(this.timeTickReceiver);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	@Override
	public int getCount() {
		// Fixed at two: position 0 is the lock page and position 1 is the current-conditions page.
		return 2;
	}

	@Override
	public void onPageVisible() {

	}

	@Override
	public void onPageTouched() {
	}

	@Override
	public void onPageReset() {
	}

	@Override
	public void onItemIndexChanged(View view, int page) {
		// The hourly adapters receive this object as their listener. Disallowing interception
		// lasts until the current gesture ends, so the pager does not take over that drag.
		pager.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// For any position other than 0 or 1 this blank view is returned, and it is never added to
		// the container.
		View pageView = new View(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PageViews views;
		switch (position) {
		case 0:
			// Inflating with a null parent ignores the layout root's own layout parameters, so the
			// container's defaults apply.
			pageView = inflater.inflate(R.layout.page_detail, null);
			assert pageView != null;
			container.addView(pageView, 0);
			// Each page gets a fresh holder. The holder stays reachable only through the listeners
			// set on that page's views.
			views = new PageViews();
			bindDetailPage(pageView, views);
			break;
		case 1:
			pageView = inflater.inflate(R.layout.page_current_new, null);
			assert pageView != null;
			// Inserting at index 1 requires the container to already hold at least one child;
			// otherwise ViewGroup rejects the index.
			container.addView(pageView, 1);
			views = new PageViews();
			bindCurrentPage(pageView, views);
			break;
		default:
			break;
		}
		return pageView;
	}

	private void bindCurrentPage(View view, PageViews views) {
		if (weather != null) {
			// Both flags are stored as strings. Any value other than "true" (case ignored),
			// including a missing one, selects Celsius and the 24-hour clock.
			boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
			boolean is12hFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
			views.detailInfoLayout = (LinearLayout) view.findViewById(R.id.view_detail_info);
			views.detailHeadLayout = (LinearLayout) view.findViewById(R.id.head_detail_info);
			views.temperatureText = (TextView) view.findViewById(R.id.tv_cur_degree_symbol);
			views.degreeUnitText = (TextView) view.findViewById(R.id.tv_cur_degree);
			views.maxTempText = (TextView) view.findViewById(R.id.tv_max_temp);
			views.minTempText = (TextView) view.findViewById(R.id.tv_min_temp);
			views.windDirectionText = (TextView) view.findViewById(R.id.tv_wind_description);
			views.windSpeedText = (TextView) view.findViewById(R.id.tv_wind);
			views.summaryText = (TextView) view.findViewById(R.id.tv_summary);
			views.weatherIcon = (ImageView) view.findViewById(R.id.img_weather);
			views.dailyList = (RecyclerView) view.findViewById(R.id.weather_daily_recycler_view);
			views.hourlyList = (RecyclerView) view.findViewById(R.id.weather_hourly_recycler_view);
			views.addressText = (TextView) view.findViewById(R.id.tv_address);
			views.humidityText = (TextView) view.findViewById(R.id.tv_humidity);
			views.precipitationText = (TextView) view.findViewById(R.id.tv_rain);
			views.feelsLikeText = (TextView) view.findViewById(R.id.tv_feel_like);
			views.sunriseText = (TextView) view.findViewById(R.id.sunrise);
			views.dewPointText = (TextView) view.findViewById(R.id.dew);
			views.cloudCoverText = (TextView) view.findViewById(R.id.cloud);
			views.pressureText = (TextView) view.findViewById(R.id.pressure);
			views.sunsetText = (TextView) view.findViewById(R.id.sunset);
			views.secondWeatherIcon = (ImageView) view.findViewById(R.id.ic_weather2);
			views.secondShareButton = (ImageView) view.findViewById(R.id.btn_share_two);
			views.shareButton = (ImageView) view.findViewById(R.id.btn_share);
			Currently currently = weather.getCurrently();
			ArrayList<DataDay> listDaily = weather.getDaily().getData();
			ArrayList<DataHour> listHourly = weather.getHourly().getData();
			// Index 0 of the daily list is today. An empty daily list throws here, and this method
			// does not catch the exception.
			DataDay today = weather.getDaily().getData().get(0);
			String timeZone = weather.getTimezone();
			views.addressText.setText(cityName);
			views.addressText.setSelected(true);
			views.secondShareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareListener.onViewToggled(v, true);
				}
			});
			views.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareListener.onViewToggled(v, true);
				}
			});
			// Cloud cover and humidity are fractions. For example, 0.456 × 100 = 45.6, which
			// rounds to "46 %".
			views.cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0d) + " %");
			views.weatherIcon.setImageResource(WeatherUtils.getWeatherIconMediumResId(currently.getIcon()));
			views.secondWeatherIcon.setImageResource(WeatherUtils.getWeatherIconMediumResId(currently.getIcon()));
			views.humidityText.setText(Math.round(currently.getHumidity() * 100.0d) + " %");
			// The pressure unit defaults to 1: 0 shows mmHg, 1 shows the raw value rounded as hPa,
			// 2 shows atm, and any other value shows kPa.
			int mPressure = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
			if (mPressure == 0) {
				views.pressureText.setText(WeatherUtils.pressureToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmHg));
			} else if (mPressure == 1) {
				views.pressureText.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hPa));
			} else if (mPressure == 2) {
				views.pressureText.setText(WeatherUtils.pressureToAtm(currently.getPressure()) + " " + context.getString(R.string.atm));
			} else {
				views.pressureText.setText(WeatherUtils.pressureToKpa(currently.getPressure()) + " " + context.getString(R.string.kPa));
			}
			views.dewPointText.setText("" + Math.round(currently.getDewPoint()));
			views.summaryText.setText(WeatherUtils.translateWeatherStatus(currently.getSummary(), context));
			views.windDirectionText.setText(WeatherUtils.getWindRangeText(currently.getWindBearing(), context));
			if (!is12hFormat) {
				// The times come in seconds. Multiplying by 1000L makes the product a long, so
				// 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow.
				views.sunriseText.setText(DateFormatter.formatTime(1000L * weather.getDaily().getData().get(0).getSunriseTime(), timezoneOffset, "HH:mm"));
				views.sunsetText.setText(DateFormatter.formatTime(1000L * weather.getDaily().getData().get(0).getSunsetTime(), timezoneOffset, "HH:mm"));
			} else {
				views.sunriseText.setText(DateFormatter.formatTime(1000L * weather.getDaily().getData().get(0).getSunriseTime(), timezoneOffset, "hh:mm a"));
				views.sunsetText.setText(DateFormatter.formatTime(1000L * weather.getDaily().getData().get(0).getSunsetTime(), timezoneOffset, "hh:mm a"));
			}
			// Wind unit: 0 (the default) is shown as km/h, 1 shows the raw speed as mph, and any
			// other value is shown as m/s.
			int wind = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
			if (wind == 0) {
				views.windSpeedText.setText(Math.round(WeatherUtils.milesToKilometers(currently.getWindSpeed())) + " " + context.getString(R.string.km_h));
			} else if (wind == 1) {
				views.windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.mph));
			} else {
				views.windSpeedText.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + context.getString(R.string.meters_per_second));
			}
			// Precipitation arrives in inches per hour. Unit 0, the default, shows millimetres
			// with up to six decimals and no trailing zeros, so 0.01 in gives "0.254". Any other
			// unit shows inches with exactly four decimals and no space before the unit. Both
			// formats use the default locale's decimal separator.
			if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0) {
				DecimalFormat decimalFormat = new DecimalFormat("#.######");
				views.precipitationText.setText(decimalFormat.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_h));
			} else {
				views.precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_h));
			}
			// Fahrenheit values are shown as delivered, while the Celsius branch converts each
			// value first.
			if (isFahrenheit) {
				views.feelsLikeText.setText("" + Math.round(currently.getApparentTemperature()));
				views.degreeUnitText.setText("f");
				views.temperatureText.setText("" + Math.round(currently.getTemperature()));
				views.minTempText.setText("" + Math.round(today.getTemperatureMin()));
				views.maxTempText.setText("" + Math.round(today.getTemperatureMax()));
			} else {
				views.feelsLikeText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
				views.degreeUnitText.setText("c");
				// Only rounded Celsius values from 1 to 9 get a leading zero: 41 °F converts to 5,
				// which is shown as "05". Values of 0, 10 and above, and negatives are shown
				// unpadded.
				if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
					views.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
				} else {
					views.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
				}
				views.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
				views.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
			}
			// The hourly list gets the offset in milliseconds and this adapter as its listener.
			// The daily list gets the zone name string instead.
			HourlyForecastAdapter adapter = new HourlyForecastAdapter(this.context, listHourly, this.timezoneOffset, isFahrenheit, is12hFormat, null, this);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			views.hourlyList.setLayoutManager(mLayoutManager);
			views.hourlyList.setItemAnimator(new DefaultItemAnimator());
			views.hourlyList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			DailyForecastAdapter adapterDaily = new DailyForecastAdapter(this.context, listDaily, timeZone, isFahrenheit, null, null);
			RecyclerView.LayoutManager dailyLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
			views.dailyList.setLayoutManager(dailyLayoutManager);
			views.dailyList.setItemAnimator(new DefaultItemAnimator());
			views.dailyList.setNestedScrollingEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The value is in pixels and is applied only from API 23 on.
				views.dailyList.setMinimumHeight(600);
			}
			views.dailyList.setAdapter(adapterDaily);
			adapterDaily.notifyDataSetChanged();
		}
	}

	/**
	 * Wires the lock page's buttons and unlock bar before checking weather, so they work without
	 * data. Any exception is swallowed, which leaves the page bound only up to the failing step.
	 */
	private void bindDetailPage(View view, PageViews views) {
		try {
			boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
			boolean is12hFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
			views.headLayout = (LinearLayout) view.findViewById(R.id.head_detail);
			views.lockSummaryText = (TextView) view.findViewById(R.id.tv_summary_lock);
			views.lockDegreeUnitText = (TextView) view.findViewById(R.id.tv_cur_degree_lock);
			views.clockText = (TextView) view.findViewById(R.id.tv_time);
			views.amPmText = (TextView) view.findViewById(R.id.tv_ampm);
			views.dateText = (TextView) view.findViewById(R.id.tv_date);
			views.lockTemperatureText = (TextView) view.findViewById(R.id.tv_temp_lock);
			views.lockMinTempText = (TextView) view.findViewById(R.id.tv_min_temp_lock);
			views.lockMaxTempText = (TextView) view.findViewById(R.id.tv_one);
			views.lockWindSpeedText = (TextView) view.findViewById(R.id.tv_wind_lock);
			views.lockWeatherIcon = (ImageView) view.findViewById(R.id.img_weather_lock);
			views.lockHourlyList = (RecyclerView) view.findViewById(R.id.weather_hourly_recycler_view_lock);
			views.settingsButton = (ImageView) view.findViewById(R.id.btn_share_two_lock);
			views.lockShareButton = (ImageView) view.findViewById(R.id.btn_share_lock);
			views.lockAddressText = (TextView) view.findViewById(R.id.tv_address_lock);
			views.unlockBar = (UnlockBar) view.findViewById(R.id.unlockBar);
			// Keeps this page's clock views for refreshClock. A later bind of another lock page
			// replaces them.
			this.timeText = views.clockText;
			this.ampmText = views.amPmText;
			views.unlockBar.startPulse();
			views.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
				@Override
				public void onUnlock() {
					if (unlockHandler != null) {
						unlockHandler.onHide();
					}
				}
			});
			// Returning false lets the event continue to the bar's own touch handling after onShow
			// has been reported.
			views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					unlockHandler.onShow();
					return false;
				}
			});
			views.settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareListener.onViewToggled(v, true);
					// Reports the press first, then opens the settings dialog held by this page's
					// views.
					showLockDialog(views, v);
				}
			});
			views.lockShareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareListener.onViewToggled(v, true);
				}
			});
			Currently currently;
			DataDay day0;

			if (weather != null) {
				currently = weather.getCurrently();
				day0 = weather.getDaily().getData().get(0);
				views.unlockBar.setContentDescription("Gif");
				views.lockAddressText.setText(cityName);
				views.dateText.setText(DateFormatter.formatDate(context));
				views.lockSummaryText.setText(WeatherUtils.translateWeatherStatus(currently.getSummary(), context));
				views.lockWeatherIcon.setImageResource(WeatherUtils.getWeatherIconMediumResId(currently.getIcon()));
				// Fills the clock at once instead of waiting up to a minute for the next tick.
				refreshClock();
				int mWind = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
				if (mWind == 0) {
					views.lockWindSpeedText.setText(Math.round(WeatherUtils.milesToKilometers(currently.getWindSpeed())) + " " + context.getString(R.string.km_h));
				} else if (mWind == 1) {
					views.lockWindSpeedText.setText(Math.round(currently.getWindSpeed()) + " mi/h");
				} else {
					views.lockWindSpeedText.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + context.getString(R.string.meters_per_second));
				}
				if (isFahrenheit) {
					views.lockTemperatureText.setText("" + Math.round(currently.getTemperature()));
					// The maximum and minimum temperatures are each prefixed with a string
					// resource before the number.
					views.lockMaxTempText.setText(context.getString(R.string.og_text) + Math.round(day0.getTemperatureMax()));
					views.lockMinTempText.setText(context.getString(R.string.dg_text) + Math.round(day0.getTemperatureMin()));
					views.lockDegreeUnitText.setText("f");
				} else {
					views.lockDegreeUnitText.setText("c");
					if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
						views.lockTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
					} else {
						views.lockTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
					}
					views.lockMaxTempText.setText(context.getString(R.string.og_text) + Math.round(WeatherUtils.fahrenheitToCelsius(day0.getTemperatureMax())));
					views.lockMinTempText.setText(context.getString(R.string.dg_text) + Math.round(WeatherUtils.fahrenheitToCelsius(day0.getTemperatureMin())));
				}
				ArrayList<DataHour> listHourly = weather.getHourly().getData();
				// Same setup as the hourly list on the current page: millisecond offset, unit
				// flags and this adapter as listener.
				HourlyForecastAdapter adapter = new HourlyForecastAdapter(this.context, listHourly, this.timezoneOffset, isFahrenheit, is12hFormat, null, this);
				RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				views.lockHourlyList.setLayoutManager(mLayoutManager);
				views.lockHourlyList.setItemAnimator(new DefaultItemAnimator());
				views.lockHourlyList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the dialog once per page and reuses it afterwards. On every show the controls are
	 * looked up again, set from preferences and given fresh listeners.
	 */
	private void showLockDialog(final PageViews pageViews, final View view) {
		if (pageViews.lockDialog == null) {
			pageViews.lockDialog = new Dialog(this.context);
			pageViews.lockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mView = inflater.inflate(R.layout.dialog_settings, null);
			// requestFeature has to run before setContentView; once content has been added,
			// Android throws.
			pageViews.lockDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// The context is a Service, so the dialog needs a system window type to be shown (from
			// API 26, for an app targeting 26 or later, the application overlay type).
			pageViews.lockDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			pageViews.lockDialog.setContentView(mView);
			pageViews.lockDialog.setCancelable(true);
			WeatherUtils.setViewSizePercent(this.context, mView, 90, -1);
		}
		final ToggleButton buttonLock = (ToggleButton) pageViews.lockDialog.findViewById(R.id.turn_on_lock_screen);
		final ToggleButton buttonNotification = (ToggleButton) pageViews.lockDialog.findViewById(R.id.turn_on_notification);
		TextView buttonClose = (TextView) pageViews.lockDialog.findViewById(R.id.cancel_button);
		// The notification state is stored as the string "true" or "false", while the lock state
		// is a real boolean, so the two are read in different ways.
		buttonNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this.context)));
		buttonLock.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));
		// Without a subscription the toggle ignores taps. Its listener also checks the
		// subscription again and shows a message instead of changing alarms.
		if (this.subscriptionChecker.isSubscribed()) {
			buttonNotification.setClickable(true);
		} else {
			buttonNotification.setClickable(false);
		}
		buttonLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					startLockService();
					preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
				} else {
					stopLockService();
					preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
				}
			}
		});
		buttonNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (WeatherPagerAdapter.this.subscriptionChecker.isSubscribed()) {
					if (isChecked) {
						// Scheduling and cancelling use the same three request codes, 111 to 113,
						// and the same service component.
						scheduleDailyAlarms();
						PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", WeatherPagerAdapter.this.context);
					} else {
						cancelDailyAlarms();
						PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", WeatherPagerAdapter.this.context);
					}
				} else {
					Toast.makeText(WeatherPagerAdapter.this.context, R.string.need_subscription, Toast.LENGTH_LONG).show();
				}
			}
		});
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this button sends the unlock broadcast. Dismissing the cancelable dialog
				// with Back does not run this code.
				shareListener.onViewToggled(v, false);
				pageViews.lockDialog.dismiss();
				sendUnlockBroadcast();
			}
		});
		pageViews.lockDialog.show();
	}

	private void startLockService() {
		this.context.startService(new Intent(this.context, LockScreen.class));
	}

	private void stopLockService() {
		this.context.stopService(new Intent(this.context, LockScreen.class));
	}

	private void sendUnlockBroadcast() {
		this.context.sendBroadcast(new Intent("com.chanel.weather.forecast.accu.unlock"));
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		AppState.locationListeners.unregister(this);
		AppState.pageEventListeners.unregister(this);
		AppState.unlockListeners.unregister(this);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches because instantiateItem returns the page view itself as the key.
		return view == ((View) object);
	}

	private void scheduleDailyAlarms() {
		// Three repeating alarms: 06:00 under code 111, 12:00 under 112 and 18:00 under 113.
		scheduleAlarm(111, 6, 0, 0);
		scheduleAlarm(112, 12, 0, 0);
		scheduleAlarm(113, 18, 0, 0);
	}

	/**
	 * Example: hour 18 builds a trigger at 18:00:00 today, keeping the current milliseconds, and
	 * repeats it daily. From API 19 on, repeating alarms are inexact.
	 */
	private void scheduleAlarm(int requestCode, int hour, int min, int sec) {
		Intent myIntent = new Intent(this.context, AlarmService.class);
		// AlarmService acts only on an intent that carries its hour.
		myIntent.putExtra("HOUR_OF_DAY", hour);
		AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any earlier intent under this code.
		PendingIntent pendingIntent = PendingIntent.getService(this.context, requestCode, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar calendar = Calendar.getInstance();
		// The time is set on today's date. Milliseconds are left unchanged. If that time has
		// already passed, AlarmManager fires right away.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		// The interval 86,400,000 ms is one day.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 86400000L, pendingIntent);
	}

	/**
	 * Builds pending intents for the same component and request codes that scheduleDailyAlarms
	 * used.
	 */
	private void cancelDailyAlarms() {
		Intent myIntent = new Intent(this.context, AlarmService.class);
		AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getService(this.context, 111, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
		alarmManager.cancel(PendingIntent.getService(this.context, 112, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
		alarmManager.cancel(PendingIntent.getService(this.context, 113, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
	}

	@Override
	public void refreshClock() {
		// Runs both from the minute tick and from bindDetailPage. Before any lock page is bound,
		// ticks are ignored.
		if (this.timeText != null && this.ampmText != null) {
			try {
				// The 12-hour flag is read again on each call, so a changed setting shows at the
				// next tick. In 24-hour mode the AM/PM view is blanked.
				if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context))) {
					this.timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
					this.ampmText.setText("");
				} else {
					// In 12-hour mode the time and the AM/PM marker are formatted separately, with
					// the patterns "hh:mm" and "a", into their two views.
					String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
					String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
					this.timeText.setText(time);
					this.ampmText.setText(amPm);
				}
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}

	/**
	 * Declares no methods; the constructor only stores the instance it is given.
	 */
	public interface Callback {

	}

	/**
	 * Holder for one page's views. The current page fills only its own fields and the lock page
	 * only its own, so the rest stay null.
	 */
	private class PageViews {

		/**
		 * Created lazily by showLockDialog and kept for later shows from the same page.
		 */
		private Dialog lockDialog;
		LinearLayout detailInfoLayout;
		LinearLayout detailHeadLayout;
		LinearLayout headLayout;

		TextView addressText;

		TextView clockText;

		TextView amPmText;

		TextView dateText;

		TextView lockDegreeUnitText;

		TextView lockTemperatureText;

		TextView lockMinTempText;

		TextView lockMaxTempText;

		TextView lockWindSpeedText;

		TextView lockAddressText;

		TextView lockSummaryText;
		TextView temperatureText;
		TextView degreeUnitText;
		TextView maxTempText;
		TextView minTempText;
		TextView windDirectionText;
		TextView windSpeedText;
		TextView summaryText;

		ImageView lockWeatherIcon;

		UnlockBar unlockBar;

		ImageView settingsButton;

		ImageView lockShareButton;

		RecyclerView lockHourlyList;
		ImageView weatherIcon;
		ImageView secondWeatherIcon;
		ImageView secondShareButton;
		ImageView shareButton;

		RecyclerView hourlyList;
		RecyclerView dailyList;

		TextView humidityText;

		TextView precipitationText;

		TextView feelsLikeText;

		TextView sunriseText;

		TextView dewPointText;

		TextView cloudCoverText;

		TextView pressureText;

		TextView sunsetText;
	}
}
