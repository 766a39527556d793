/*
 * Turns dates, speeds, distances, durations and telephone numbers into display strings through
 * static methods. The only shared state is two date formatters, built once with the device's
 * default locale. Speed and distance are scaled and rounded first. Distance and elapsed time are
 * then split into larger units by repeated subtraction.
 */
package com.dorlalor.osvv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DisplayUtils {

    /**
     * Both formatters take the default locale when the class loads, so a later locale change does
     * not reach them.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE, MMM d h:mm a", Locale.getDefault());
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

    public DisplayUtils() {
    }

    /**
     * A date at time 0 gives an empty string instead of a formatted epoch.
     */
    public static String formatDateTime(Date dateTime) {
        String returnVal = "";
        if (dateTime.getTime() != 0) {
            returnVal = dateTimeFormat.format(dateTime);
        }
        return returnVal;
    }

    public static CharSequence formatTime(Date time) {
        return timeFormat.format(time);
    }

    /**
     * Scales by 2.2369 and rounds to a whole number, which Double.toString prints with ".0": 10
     * gives 22.369, rounded to 22, shown as "22.0 mph".
     */
    public static String formatSpeed(double speed) {
        double adjustedVal = Math.round(speed * 2.2369);
        return Double.toString(adjustedVal) + " mph";
    }

    /**
     * Scales by 3.280839895 to whole feet, then splits off full 5280-foot miles: 2000 gives
     * 6561.68, rounded to 6562, so 1 mile with 1282 left, shown as "1 miles 1282.0 feet". Under
     * 5280 feet only the feet part appears.
     */
    public static String formatDistance(double distance) {
        double convertedDistance = Math.round(distance * 3.280839895);
        String localizedDistance = "";
        if (convertedDistance >= 5280) {
            long miles = Math.round(Math.floor(convertedDistance / 5280));
            localizedDistance += Long.toString(miles) + " miles ";
            convertedDistance -= miles * 5280;
        }
        localizedDistance += Double.toString(convertedDistance) + " feet";

        return localizedDistance;
    }

    /**
     * Zero or negative input gives "0s". Otherwise hours and minutes appear only when nonzero:
     * 3725000 ms is 3725 s, giving 1 h with 125 s left, then 2 m with 5 s left, so "1h 2m 5s",
     * while 3605000 ms gives "1h 5s".
     */
    public static String formatElapsedTime(long elapasedMillis) {
        String localizedTime = "";
        if (elapasedMillis > 0) {
            long seconds = Math.round(elapasedMillis / 1000);
            long hours = 0;
            long minutes = 0;
            if (seconds >= 3600) {
                hours = Math.round(Math.floor(seconds / 3600));
                seconds -= hours * 3600;
            }
            if (seconds >= 60) {
                minutes = Math.round(Math.floor(seconds / 60));
                seconds -= minutes * 60;
            }
            if (hours > 0) {
                localizedTime += Long.toString(hours) + "h ";
            }
            if (minutes > 0) {
                localizedTime += Long.toString(minutes) + "m ";
            }
            localizedTime += Long.toString(seconds) + "s";
        } else {
            localizedTime = "0s";
        }
        return localizedTime;
    }

    /**
     * An 11-character number drops its first character and is split 3-3-4, so "12345678901"
     * becomes "234-567-8901". A 10-character number is split as is. Only when neither length
     * matches is extensionLength tested, and a match gets an "x" prefix. Anything else, null
     * included, comes back unchanged.
     */
    public static String formatTelephoneNumber(String tn, int extensionLength) {
        String localizedNumber = tn;
        if (localizedNumber != null) {
            if (localizedNumber.length() == 11) {
                localizedNumber = localizedNumber.substring(1, 4) + "-" + localizedNumber.substring(4, 7) + "-" + localizedNumber.substring(7, 11);
            } else if (localizedNumber.length() == 10) {
                localizedNumber = localizedNumber.substring(0, 3) + "-" + localizedNumber.substring(3, 6) + "-" + localizedNumber.substring(6, 10);
            } else if (localizedNumber.length() == extensionLength) {
                localizedNumber = "x" + localizedNumber;
            }
        }
        return localizedNumber;
    }

    /**
     * Seconds are truncated, and a zero seconds part is left out after minutes: 125000 gives "2
     * minute 5 second message", 60000 gives "1 minute message", and anything under 1000 gives "0
     * second message".
     */
    public static String formatMessageDuration(int milliSeconds) {
        StringBuilder returnVal = new StringBuilder();
        int seconds = milliSeconds / 1000;
        if (seconds >= 60) {
            int minutes = seconds / 60;
            returnVal.append(Integer.toString(minutes)).append(" minute");
            seconds -= minutes * 60;
            if (seconds > 0) {
                returnVal.append(" ").append(Integer.toString(seconds)).append(" second");
            }
        } else {
            returnVal.append(Integer.toString(seconds)).append(" second");
        }
        returnVal.append(" message");
        return returnVal.toString();
    }

}
