/*
 * Decides whether an ad video may be shown for an item identifier and records each showing,
 * keeping all state in one private SharedPreferences file. updateFrequencyCapSettings stores a
 * JSON settings object keyed by lowercased identifier. The getters read the per-item cap, rules,
 * skip delay and interval from it, and fall back to defaults when an entry is absent or malformed.
 * canDisplayAdForItem combines the remaining daily count, the minimum gap since the last showing
 * and the session and time-of-day rules; setDisplayConsumedForItem and
 * updateCurrentDailySessionIndex advance the counters. Every counter path first runs checkDate,
 * which wipes per-day counters, last-played times and the session index when the local calendar
 * day changes.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all the Frequency cap logic
 * Holds all the necessary data in SharedPreferences for Frequency Cap
 */
@SuppressLint("DefaultLocale")
public class BDArenaFrequencyCapManager {

    /**
     * Name of the private preferences file. Every key below lives in it, so resetStoredData can
     * find them all through getAll.
     */
    private static final String SHARED_PREFERENCES_NAME = "arenadaemon_fq_preferences";
    /**
     * Prefix joined with the lowercased identifier; the key holds how many displays were recorded
     * for that item today.
     */
    private static final String DISPLAY_CONSUMED_LOCAL = "arenadaemon_frequecy_cap_display_consumed_local_";
    private static final String LAST_PLAYED_TIME = "arenadaemon_fc_last_played_time_";    // last time a video was displayed for a specific item
    /**
     * Number of updateCurrentDailySessionIndex calls since the last day change; rules compare
     * against it.
     */
    private static final String LOCAL_SESSION_INDEX = "arenadaemon_frequecy_cap_local_session_index";
    private static final String CHECKSUM = "arenadaemon_frequecy_cap_checksum";
    /**
     * Whole settings JSON as text: an object keyed by lowercased identifier, each entry holding
     * daily_playable_video_count, rules, skip_button_delay_in_secs and
     * time_interval_between_ads_in_secs.
     */
    private static final String SETTINGS = "arenadaemon_frequecy_cap_settings";
    /**
     * Local day of the last checkDate as day/month/year text with Calendar's zero-based month; it
     * is only compared for equality, never parsed.
     */
    private static final String TODAY_DATE = "arenadaemon_fc_played_last_saved_today_date";
    /**
     * Used when no cap is configured, which leaves the item effectively uncapped.
     */
    private static final int FREQUENCY_CAP_DEFAULT_VALUE = Integer.MAX_VALUE;
    /**
     * One hour, in seconds.
     */
    private static final int TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE = 60 * 60;
    private static final int SKIP_AFTER_IN_SECS_DEFAULT_VALUE = 6;


    /**
     * Main entry point for external use
     * Verifies if a video can be displayed or not based on all the rules
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean canDisplayAdForItem(Context context, String globalidentifier) {
        // Lowercasing matches the key form used by every other method, so identifiers compare
        // case-insensitively and settings keys must be lowercase to be found.
        globalidentifier = globalidentifier.toLowerCase();

        boolean isFrequencyCapSaysGreenlight = true;

        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);
        // Without a Context there is nothing to read, so the ad is refused.
        if(sharedPreferences == null) {
            return false;
        }

        // verify if global frequency cap is still avaialble
        boolean isNumberOfDisplaysAvailable = getNumberOfDisplaysStillAvailableForItem(context, globalidentifier) > 0;
        if(!isNumberOfDisplaysAvailable) {
            return false;
        } else {
            // verify if time interval conditions are meet aswell
            long lastTimePlayedForItem = sharedPreferences.getLong(LAST_PLAYED_TIME + globalidentifier, 0);
            long timeSinceLastTimePlayed = System.currentTimeMillis() - lastTimePlayedForItem;
            // Seconds to milliseconds in long arithmetic. With the default 3600 the minimum is
            // 3,600,000 ms, so a showing 10 minutes ago (600,000 ms) is refused.
            long minTimeForTimeInterval = getTimeIntervalBetweenAdsForItem(context, globalidentifier) * 1000;
            boolean canDisplayAsTimeIntervalIsOk = timeSinceLastTimePlayed >= minTimeForTimeInterval;
            if(!canDisplayAsTimeIntervalIsOk) {
                return false;
            }
        }

        int currentDailySessionIndex = getCurrentDailySessionIndex(context);

        // No rules, or an empty array, leaves the greenlight true; otherwise at least one rule
        // must match both the session and the time window.
        JSONArray rules = getRulesForItem(context, globalidentifier);
        if(rules != null && rules.length() > 0) {

            // From here the answer is no unless some rule matches, and the first match ends the
            // loop.
            isFrequencyCapSaysGreenlight = false;

            for (int i = 0; i < rules.length(); i++) {
                try {
                    JSONObject obj = rules.getJSONObject(i);
                    int local_daily_session_index = obj.getInt("daily_session_index");
                    boolean isCurrentSessionIndexMatching = true;
                    // A negative daily_session_index makes the rule ignore the session count.
                    // Otherwise the comparator picks the test: index 3 with comparator 4 matches
                    // sessions 3 and above, and an unknown comparator matches any session.
                    if (local_daily_session_index >= 0) {
                        int local_daily_session_index_comparator = obj.getInt("daily_session_index_comparator");
                        switch (local_daily_session_index_comparator) {
                            case 0:     // less than
                                isCurrentSessionIndexMatching = currentDailySessionIndex < local_daily_session_index;
                                break;
                            case 1:     // less than or equal to
                                isCurrentSessionIndexMatching = currentDailySessionIndex <= local_daily_session_index;
                                break;
                            case 2:     // equal
                                isCurrentSessionIndexMatching = currentDailySessionIndex == local_daily_session_index;
                                break;
                            case 3:     // more than
                                isCurrentSessionIndexMatching = currentDailySessionIndex > local_daily_session_index;
                                break;
                            case 4:     // more than or equal to
                                isCurrentSessionIndexMatching = currentDailySessionIndex >= local_daily_session_index;
                                break;
                            default:    // any
                                isCurrentSessionIndexMatching = true;
                                break;
                        }
                    }

                    if(!isCurrentSessionIndexMatching) {
                        continue;
                    }

                    // a rule without a time range applies at any time of the day
                    boolean hasToBeChecked = true;
                    if (obj.has("start_time_utc") && obj.has("end_time_utc")) {
                        // Times are parsed in UTC with no date part, so they land on the epoch
                        // day. Formatting now as HH:mm:ss and parsing it back strips today's date,
                        // so only the time of day is compared.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date startDate = sdf.parse(obj.getString("start_time_utc"));
                        Date endDate = sdf.parse(obj.getString("end_time_utc"));
                        Date today = sdf.parse(sdf.format(new Date()));

                        // Both bounds are inclusive: 08:00:00 to 20:00:00 admits 20:00:00 but not
                        // 20:00:01. A rule holding only one of the two keys applies all day.
                        hasToBeChecked = today.compareTo(startDate) >= 0 && today.compareTo(endDate) <= 0;
                    }

                    if(!hasToBeChecked) {
                        continue;
                    }

                    isFrequencyCapSaysGreenlight = true;
                    break;
                } catch (JSONException | ParseException e) {
                    // A rule missing a required key, or holding an unparsable time, lets the ad
                    // through and stops checking further rules.
                    isFrequencyCapSaysGreenlight = true;
                    break;
                }
            }
        }

        return isFrequencyCapSaysGreenlight;
    }


    /**
     * Compares today's local date with TODAY_DATE. On a different day it wipes the per-day data,
     * stores the new date and returns true. With no stored date it also wipes and stores, but
     * returns false.
     */
    private static boolean checkDate(Context context, String keyForCheckTodayDate) {
        Calendar c = new GregorianCalendar();
        String today = "";
        today += c.get(Calendar.DAY_OF_MONTH);
        today += "/";
        today += c.get(Calendar.MONTH);
        today += "/";
        today += c.get(Calendar.YEAR);

        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        //check if we have with today's date
        if(sharedPreferences.contains(TODAY_DATE)){
            String lastToday = sharedPreferences.getString(TODAY_DATE, today);
            if(!lastToday.equalsIgnoreCase(today)){
                //reset count if is a new day
                resetStoredData(context);
                // resetStoredData also removes TODAY_DATE, so the new date is written after it to
                // mark the day as current.
                editor.putString(TODAY_DATE, today);
                editor.commit();
            }
            return true;
        } else {
            // no date stored yet: start from a clean state
            resetStoredData(context);

            editor.putString(TODAY_DATE, today);
            editor.commit();
            // Returns false on first use, so callers start the session index at 0 instead of
            // reading it.
            return false;
        }
    }

    /**
     * Returns how many sessions were started today. It is 0 on first use or right after a day
     * change, since checkDate has just cleared the stored index.
     */
    public static int getCurrentDailySessionIndex(Context context) {
        boolean isCorrectDateForDailyConsumed = checkDate(context, LOCAL_SESSION_INDEX);

        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        int currentIndex = 0;
        if(isCorrectDateForDailyConsumed) {
            currentIndex = sharedPreferences.getInt(LOCAL_SESSION_INDEX, 0);
        }

        return currentIndex;
    }

    private static SharedPreferences getFrequencyCapPreferences(Context context) {
        if(context != null) {
            return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    /**
     * Remaining displays today are the cap minus the displays recorded today, floored at 0, and a
     * negative cap means unlimited. E.g. cap 3 with 2 recorded gives 1; with 5 recorded it gives
     * 0.
     */
    public static int getNumberOfDisplaysStillAvailableForItem(Context context, String globalidentifier) {
        globalidentifier = globalidentifier.toLowerCase();
        String key = DISPLAY_CONSUMED_LOCAL + globalidentifier;
        // Runs before the counter is read, so a count from an earlier day is cleared first.
        checkDate(context, key);

        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        int storedDaysToDaysCounterForSpecificIdentifier = sharedPreferences.getInt(key, 0);

        int frequencyCap = FREQUENCY_CAP_DEFAULT_VALUE;

        String settingsAsString = sharedPreferences.getString(SETTINGS, null);
        if(settingsAsString != null) {
            try {
                JSONObject settingsJSONObject = new JSONObject(settingsAsString);
                // A missing item entry or key keeps the default cap, so unconfigured items are
                // limited only by the time interval and the rules.
                JSONObject objForSpecificIdentifier = settingsJSONObject.getJSONObject(globalidentifier);
                frequencyCap = objForSpecificIdentifier.getInt("daily_playable_video_count");
            } catch (JSONException e) {

            }
        }

        int numberAvailable;
        if(frequencyCap < 0) {
            numberAvailable = Integer.MAX_VALUE;
        } else {
            numberAvailable = frequencyCap - storedDaysToDaysCounterForSpecificIdentifier;
            if (numberAvailable <= 0) {
                numberAvailable = 0;
            }
        }

        return numberAvailable;
    }

    /**
     * Returns null when no settings are stored, the item is absent or it has no rules array;
     * canDisplayAdForItem treats null as no restriction.
     */
    public static JSONArray getRulesForItem(Context context, String globalidentifier) {
        globalidentifier = globalidentifier.toLowerCase();
        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        JSONArray rules = null;
        String settingsAsString = sharedPreferences.getString(SETTINGS, null);
        if(settingsAsString != null) {
            try {
                JSONObject settingsJSONObject = new JSONObject(settingsAsString);
                JSONObject objForSpecificIdentifier = settingsJSONObject.getJSONObject(globalidentifier);
                rules = objForSpecificIdentifier.getJSONArray("rules");
            } catch (JSONException e) {

            }
        }

        return rules;
    }

    /**
     * Delay before the skip button, in seconds: 6 unless the item's settings give
     * skip_button_delay_in_secs.
     */
    public static int getSkipAfterSecsValueForItem(Context context, String globalidentifier) {
        globalidentifier = globalidentifier.toLowerCase();
        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        int secondsValue = SKIP_AFTER_IN_SECS_DEFAULT_VALUE;

        String settingsAsString = sharedPreferences.getString(SETTINGS, null);
        if(settingsAsString != null) {
            try {
                JSONObject settingsJSONObject = new JSONObject(settingsAsString);
                JSONObject objForSpecificIdentifier = settingsJSONObject.getJSONObject(globalidentifier);
                secondsValue = objForSpecificIdentifier.getInt("skip_button_delay_in_secs");
            } catch (JSONException e) {

            }
        }

        return secondsValue;
    }

    /**
     * Minimum seconds between displays of an item, one hour by default; canDisplayAdForItem
     * converts it to milliseconds.
     */
    public static long getTimeIntervalBetweenAdsForItem(Context context, String globalidentifier) {
        globalidentifier = globalidentifier.toLowerCase();
        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        long timeIntervalValue = TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE;

        String settingsAsString = sharedPreferences.getString(SETTINGS, null);
        if(settingsAsString != null) {
            try {
                JSONObject settingsJSONObject = new JSONObject(settingsAsString);
                JSONObject objForSpecificIdentifier = settingsJSONObject.getJSONObject(globalidentifier);
                timeIntervalValue = objForSpecificIdentifier.getLong("time_interval_between_ads_in_secs");
            } catch (JSONException e) {

            }
        }

        return timeIntervalValue;
    }

    /**
     * Clears only per-day data; SETTINGS and CHECKSUM are kept.
     */
    private static void resetStoredData(Context context) {
        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(LOCAL_SESSION_INDEX);
        editor.remove(TODAY_DATE);

        // reset all the stored data for DISPLAY_CONSUMED_LOCAL_ and LAST_PLAYED_TIME_
        for(String key : getFrequencyCapPreferences(context).getAll().keySet()) {
            // Substring matching on the two prefixes catches every per-item key, whatever the
            // identifier.
            if(key.contains(DISPLAY_CONSUMED_LOCAL) || key.contains(LAST_PLAYED_TIME)){
                editor.remove(key);
            }
        }

        // commit writes synchronously, so callers that read the same preferences right after see
        // the cleared values.
        editor.commit();
    }

    /**
     * Records one display by storing now as the item's last-played time and adding one to today's
     * count.
     */
    public static void setDisplayConsumedForItem(Context context, String globalidentifier) {
        globalidentifier = globalidentifier.toLowerCase();
        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        String key = DISPLAY_CONSUMED_LOCAL + globalidentifier;
        String keyForLastTimePlayed = LAST_PLAYED_TIME + globalidentifier;

        // verify if data is from today to perform operations
        checkDate(context, key);

        // store the date for when an advertisement was played last time for this item
        editor.putLong(keyForLastTimePlayed, System.currentTimeMillis());

        // save the nr of ads displayed for this specific item
        int storedDaysToDaysCounterForSpecificIdentifier = sharedPreferences.getInt(key, 0);
        // The count is read after checkDate has committed any reset, so the first display on a new
        // day stores 1.
        storedDaysToDaysCounterForSpecificIdentifier++;
        editor.putInt(key, storedDaysToDaysCounterForSpecificIdentifier);

        editor.commit();
    }


    /**
     * Starts a new session. The index becomes today's value plus one, or 1 on first use or on the
     * first call of a day.
     */
    public static void updateCurrentDailySessionIndex(Context context) {
        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean isCorrectDateForDailyConsumed = checkDate(context, LOCAL_SESSION_INDEX);

        int currentLocalSessionIndex = 0;
        if(isCorrectDateForDailyConsumed) {
            currentLocalSessionIndex = sharedPreferences.getInt(LOCAL_SESSION_INDEX, 0);
        }
        currentLocalSessionIndex += 1;

        editor.putInt(LOCAL_SESSION_INDEX, currentLocalSessionIndex);

        editor.commit();
    }

    /**
     * Replaces the stored settings and checksum in one commit. A null settings object stores an
     * empty string, which fails to parse as JSON later, so every getter returns its default.
     */
    public static void updateFrequencyCapSettings(Context context, JSONObject settings, String checksum) {
        String settingsForSharedPreferences = "";
        if(settings != null) {
            settingsForSharedPreferences = settings.toString();
        }

        SharedPreferences sharedPreferences = getFrequencyCapPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        sharedPreferences.getString(CHECKSUM, "").equals(checksum);

        // store the updated checksum
        editor.putString(CHECKSUM, checksum);

        // update the settings
        editor.putString(SETTINGS, settingsForSharedPreferences);

        editor.commit();
    }

}
