/*
 * Picks first-run or changed-locale defaults for temperature, precipitation, wind speed, pressure
 * and clock format from the device's system locale, and stores them through PreferenceHelper. The
 * one static method reads the first system locale and compares its toString() form with the code
 * saved under KEY_LANGUAGE_CODE. If they match it returns at once, so repeat calls with an
 * unchanged locale write nothing. Otherwise it saves the new code, lowercases a copy, walks an
 * ordered if/else chain of substring tests to choose one set of five values, and then calls
 * WeatherUtils.refreshWidgets. State lives only in the preference store, which the next call reads
 * back to detect a locale change.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;

import java.util.Locale;

/**
 * Has no fields or instances and works only through the static method below. Callers pass a
 * Context each time, and the preference store is the only memory between calls.
 */
public class LocaleSettings {

    /**
     * Purpose: Apply system's default settings to the app (first run or language changed).
     *
     * @param context context
     */
    public static void applyLocaleDefaults(Context context) {

        Locale.getDefault().getDisplayLanguage();
        // Reads the device-wide configuration from Resources.getSystem() rather than from the
        // passed context's resources, so a locale applied to the app's own configuration does not
        // change this result. On API 24 and later the first entry of the system locale list is
        // used; older releases expose only the single locale field.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Resources.getSystem().getConfiguration().getLocales().get(0) :
                Resources.getSystem().getConfiguration().locale;
        // Locale.toString() joins language and region with an underscore and keeps their case, so
        // English in the United States gives "en_US". A script adds a suffix, as in "zh_CN_#Hans",
        // and a locale with only a language gives just "en", with no underscore at all.
        String languageCode = locale.toString();
        // The literal "null" is the default when the key is absent and marks a first run. It is a
        // string, not a Java null, and is compared as a string below.
        String value = PreferenceHelper.getStringKey("KEY_LANGUAGE_CODE", context, "null");

        // Returns early only when a code is stored and equals the current one exactly, case
        // included. For example, a stored "en_US" with a current "en_US" returns here, while a
        // switch to "fr_CA" or a first run falls through. The early return also skips the widget
        // refresh at the end.
        if (!value.equals("null") && value.equals(languageCode)) {
            return;
        }

        // Save language code.
        PreferenceHelper.saveStringSPR("KEY_LANGUAGE_CODE", languageCode, context);

        // The code was saved before this step, in the mixed case that toString() returns, so the
        // next call compares like with like. Only this local copy is lowercased so that the
        // patterns below, which are lowercase literals or passed through toLowerCase(), can match:
        // "en_US" becomes "en_us" and then contains "_us".
        languageCode = languageCode.toLowerCase();

        // Branches are tested from top to bottom and the first match wins, so one locale never
        // receives two sets of defaults. contains() matches anywhere in the string, not just at
        // the start or end. Language tests ("xx_") and region tests ("_xx") are mixed, and a
        // locale with both a listed language and a listed region takes the branch that comes
        // first. Each branch writes all five keys, so a matched locale replaces every earlier unit
        // choice. If nothing matches, the previous unit values stay as they were, although the new
        // locale code has already been saved. The Fahrenheit and 12-hour flags are stored as the
        // strings "true"/"false", not booleans, so readers must compare strings. The three unit
        // keys take small integer indices, and this method never writes anything other than 0 to
        // 3. English in the United States or the United Kingdom skips the broad English test, so
        // it reaches its own branch below.
        if (languageCode.contains("en_") && !languageCode.contains("_us") && !languageCode.contains("_gb")) {
            // Example: "en_AU" lowercases to "en_au", contains "en_" and neither "_us" nor "_gb",
            // so it stops here. So do "en_IN" and "en_CA", which therefore never reach the later
            // "_in" and "_ca" branches. A bare "en" has no underscore and matches no branch at
            // all.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("zh_") || languageCode.contains("_cn")) {
            // Either test is enough. "zh_TW" matches by language, while a code such as "ug_CN"
            // matches by region alone. The five values equal the first branch's, so English and
            // Chinese locales end with the same defaults.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_IN".toLowerCase())) {
            // Matches any code holding "_in", such as "hi_IN", which becomes "hi_in". English in
            // that region was already taken by the first branch, so these values, including
            // pressure index 3 and the 12-hour flag, go only to other languages there.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        } else if (languageCode.contains("_US".toLowerCase())) {
            // Reached by any code with "_us" that no earlier branch took, such as "en_US"
            // (excluded from the first branch) or "es_US". It is the only branch that sets the
            // Fahrenheit flag to "true", and it writes 1 for precipitation and wind and 3 for
            // pressure.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        } else if (languageCode.contains("in_".toLowerCase())) {
            // Tests the language part "in_", the reverse of the "_in" test above. A code such as
            // "in_ID" contains no "_in", so it falls through that test and stops here.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_PK".toLowerCase())) {
            // A code like "ur_PK" lands here, because "ur_pk" contains none of the patterns tested
            // above. This branch pairs wind index 2 with the 12-hour flag set to "true".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        } else if (languageCode.contains("_BR".toLowerCase())) {
            // For "pt_BR" every earlier test fails, since "pt_br" has no "in_" or "_in". It stops
            // here with the same five values as the first branch.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_NG".toLowerCase())) {
            // A code such as "yo_NG" lands here and gets wind 2, pressure 3 and 12-hour time.
            // "en_NG" never gets this far, because the first branch takes it.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        } else if (languageCode.contains("_BD".toLowerCase())) {
            // "bn_BD" lands here. Compared with the first branch, only the 12-hour flag differs,
            // being "true" instead of "false".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        } else if (languageCode.contains("ru_".toLowerCase())) {
            // A language test: "ru_RU" or "ru_UA" stop here. The region test that follows
            // therefore sees only other languages with "_ru", such as "tt_RU". Both branches write
            // identical values, so the split does not change the result.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_RU".toLowerCase())) {
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("ja_".toLowerCase())) {
            // "ja_JP" matches because the language part is followed by an underscore. A bare "ja"
            // does not match, since the pattern needs that underscore.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_MX".toLowerCase())) {
            // Spanish in this region is caught here by its region, so "es_MX" never reaches the
            // Spanish pair tests further down, which match whole language-region pairs.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_PH".toLowerCase())) {
            // "fil_PH" lowercases to "fil_ph" and contains "_ph". It was not caught by the "in_"
            // test above, because "fil_" has an "l" before the underscore.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        } else if (languageCode.contains("_EG".toLowerCase())) {
            // "ar_EG" lands here. There is no general "ar_" language test, only the pair tests
            // "ar_sa" and "ar_ye" far below, so Arabic codes are sorted by their region tests
            // first.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_ET".toLowerCase())) {
            // A code such as "am_ET" lands here and gets the same five values as the first branch.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("vi_".toLowerCase())) {
            // A language test, so "vi_VN" matches here and gets wind index 2 and pressure index 3
            // with 24-hour time.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_DE".toLowerCase())) {
            // Only the region is tested, so "de_DE" matches. "de_AT" and "de_CH" contain none of
            // the patterns in the chain, so they match no branch and keep their earlier unit
            // values.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_CD".toLowerCase()) || languageCode.contains("_CG".toLowerCase())) {
            // Either region test alone selects this branch, so "fr_CD" and "ln_CG" both end here
            // with identical values.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_IR".toLowerCase())) {
            // "fa_IR" lands here. "fa_AF" does not contain "_ir" and falls through to the "_af"
            // test much further down.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("tr_".toLowerCase())) {
            // Only the language part is tested, so "tr_TR" and "tr_CY" both end here with pressure
            // index 3.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("th_".toLowerCase())) {
            // A language test, so "th_TH" matches here whatever region follows the underscore.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("en_GB".toLowerCase())) {
            // Reached only because the first branch excludes "_gb", and "en_gb" fails every test
            // above it. The three unit indices match the "_us" branch (1, 1, 3), but with Celsius
            // and 24-hour time. Because the whole pair is tested, "cy_GB" matches nothing.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_ZA".toLowerCase())) {
            // "zu_ZA" or "af_ZA" land here, and "en_ZA" is taken by the first branch. "af_za" does
            // not contain "_af", so it does not reach that later branch either way.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("my_".toLowerCase())) {
            // The "my_" pattern does not match "ms_MY". Lowercased to "ms_my", that code has "my"
            // only at the end, with no underscore after it, so it waits for its own branch below.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);

        } else if (languageCode.contains("_TZ".toLowerCase())) {
            // "sw_TZ" lands here, while "sw_KE" has no "_tz" and goes on to the "_ke" test below.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("ko_KR".toLowerCase())) {
            // Tests the whole pair, so "ko_KR" matches and "ko_KP" matches no branch at all.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_KE".toLowerCase())) {
            // "sw_KE" lands here and gets the 12-hour flag "true". "en_KE" never reaches it,
            // because the first branch takes it.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        } else if (languageCode.contains("es_CO".toLowerCase())) {
            // Only Spanish in this region reaches this pair test. Spanish codes taken by a region
            // test above, such as "es_MX" or "es_US", never get here. This branch writes wind
            // index 1 with Celsius and 24-hour time.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("es_ES".toLowerCase())) {
            // "es_ES" matches. "ca_ES" and "gl_ES" contain neither this pair nor any other pattern
            // in the chain, so they keep their earlier values.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("es_AR".toLowerCase())) {
            // A pair test, so "es_AR" matches and other languages with the same region fall
            // through.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("uk_".toLowerCase())) {
            // A language test, so "uk_UA" matches. "en_GB" lowercases to "en_gb", which contains
            // no "uk_", so it is unaffected.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_DZ".toLowerCase())) {
            // Both "ar_DZ" and "fr_DZ" end here, since the region alone decides.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_SD".toLowerCase()) || languageCode.contains("_SS".toLowerCase())) {
            // "ar_SD" lands here. This test sits before "ar_sa", but "ar_sa" contains neither
            // "_sd" nor "_ss", so the two do not collide.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("pl_".toLowerCase())) {
            // A language test, so "pl_PL" matches regardless of region.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_IQ".toLowerCase())) {
            // Both "ar_IQ" and "ku_IQ" land here and get wind 2 and pressure 3.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_UG".toLowerCase())) {
            // "lg_UG" lands here with the 12-hour flag "true", and "en_UG" was already taken by
            // the first branch.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        } else if (languageCode.contains("_CA".toLowerCase())) {
            // "fr_CA" ends here. "en_CA" was taken by the first branch, so only non-English codes
            // for this region get these values.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_MA".toLowerCase())) {
            // Both "ar_MA" and "fr_MA" end here, and both get the 12-hour flag "true".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        } else if (languageCode.contains("ar_SA".toLowerCase())) {
            // "ar_SA" reaches this pair test because no region test above matches "_sa".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("uz_UZ".toLowerCase())) {
            // A script suffix does not block the match: "uz_UZ_#Latn" lowercases to "uz_uz_#latn",
            // which still contains "uz_uz".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("ms_MY".toLowerCase())) {
            // Reached only because the "my_" test above does not match "ms_my". This branch writes
            // the 12-hour flag "true", where that one writes "false".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        } else if (languageCode.contains("_PE".toLowerCase())) {
            // Both "es_PE" and "qu_PE" land here, by region.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("es_VE".toLowerCase())) {
            // A pair test, so only "es_VE" matches, and other languages with the same region fall
            // through.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_AF".toLowerCase())) {
            // "ps_AF" and "fa_AF" land here. "af_ZA" was already taken by the "_za" branch and
            // never contains "_af".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_GH".toLowerCase())) {
            // A region test, so any language code ending in "_gh" gets the same five values as the
            // first branch.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("ne_NP".toLowerCase())) {
            // A pair test. "ne_IN" contains "_in" and was taken by that branch long before, so
            // only "ne_NP" gets wind 2 with 12-hour time here.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        } else if (languageCode.contains("_AO".toLowerCase())) {
            // "pt_AO" lands here with the 12-hour flag "true".
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        } else if (languageCode.contains("ar_YE".toLowerCase())) {
            // Only "ar_YE" matches this pair, and it gets pressure index 3.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        } else if (languageCode.contains("_MZ".toLowerCase())) {
            // The last test, matched by "pt_MZ". A code that passes none of the tests, such as
            // "fr_FR" or a bare "it", reaches the refresh below with only the saved language code
            // changed.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
            PreferenceHelper.saveIntSPR("key_precipitation_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
            PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        }
        // Runs after the chosen branch, or after no branch, whenever the locale code was new. The
        // early return above is the only path in this method that skips it.
        WeatherUtils.refreshWidgets(context);
    }
}
