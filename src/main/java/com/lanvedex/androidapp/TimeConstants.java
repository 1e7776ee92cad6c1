/*
 * Holds millisecond and second multipliers and turns durations into clock-style text such as
 * "MM:SS" or "HH:MM:SS", or short text such as "45s" or "1h 2m". The clock formatters first cut
 * the input to whole seconds, so leftover milliseconds are dropped. millisecondsToHMS passes
 * hour-less durations to millisecondsToMS unless hours are forced. secondsToHMS scales seconds up
 * to milliseconds before formatting.
 */
package com.lanvedex.androidapp;

/**
 * This class contains constants and helper functions related
 * to time conversions
 *
 */
public class TimeConstants {

    public static final int SECOND = 1000;
    public static final int MINUTE = 1000 * 60;
    public static final int HOUR = 1000 * 60 * 60;
    public static final int DAY = 1000 * 60 * 60 * 24;
    /**
     * 604,800,000 still fits in an int, whose maximum is 2,147,483,647.
     */
    public static final int WEEK = 1000 * 60 * 60 * 24 * 7;
    public static final int DAY_IN_SECONDS = 60 * 60 * 24;
    public static final int DEFAULT_TIMEOUT_SECONDS = 60 * 60;

    public static final int NANOSECONDS_PER_SECOND = 1000000000;
    public static final int NANOSECONDS_PER_MILLISECOND = 1000000;

    public static String millisecondsToHMS(int timeMS) {
        return millisecondsToHMS(timeMS, false);
    }
    public static String millisecondsToHMS(int timeMS, boolean forceHours) {

        // Integer division truncates. For example, 3,725,999 ms gives 3725 s, which splits into 1
        // hour, 2 minutes and 5 seconds and returns "01:02:05".
        int timeInSeconds = (timeMS / SECOND);

        long hours = timeInSeconds / 3600;
        long minutes = (timeInSeconds - hours * 3600) / 60;
        long seconds = timeInSeconds - (hours * 3600 + minutes * 60);

        // Without forced hours, anything under an hour uses the two-field form, so 125,000 ms
        // returns "02:05".
        if (hours == 0 && !forceHours)
            return millisecondsToMS(timeMS);

        String timeHMS = "";

        // Hours are zero-padded to two digits but not capped, so 100 hours prints as "100:".
        if (hours > 9) {
            timeHMS = hours + ":";    // Double digits
        }
        else if (hours > 0) {
            timeHMS = "0" + hours + ":"; // Single digit
        }
        else {
            timeHMS = "00:";
        }

        if (minutes > 9)
            timeHMS = timeHMS + minutes + ":";
        else
            timeHMS = timeHMS + "0" + minutes + ":";

        if (seconds > 9)
            timeHMS = timeHMS + seconds;
        else
            timeHMS = timeHMS + "0" + seconds;

        return timeHMS;
    }

    public static String millisecondsToMS(int timeMS) {

        int timeInSeconds = (timeMS / SECOND);

        // Minutes are not capped at 59 here, so 3,725,000 ms returns "62:05".
        long minutes = timeInSeconds / 60;
        long seconds = timeInSeconds % 60;

        String formattedTime = "";

        if (minutes > 9)  formattedTime = formattedTime + minutes + ":";
        else formattedTime = formattedTime + "0" + minutes + ":";

        if (seconds > 9) formattedTime = formattedTime + seconds;
        else formattedTime = formattedTime + "0" + seconds;

        return formattedTime;
    }

    public static String secondsToHMS(int seconds, boolean forceHours) {
        // Valid up to 2,147,483 seconds; beyond that seconds * SECOND overflows int.
        return millisecondsToHMS(seconds * SECOND, forceHours);
    }
    /**
     * Input under 60 returns plain seconds, such as 45 giving "45s". Otherwise leftover seconds
     * are dropped and hours appear only when nonzero: 3725 gives "1h 2m" and 125 gives "2m".
     */
    public static String secondsToStringTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds - (hours * 3600)) / 60;
        String returnStr = "";
        if( seconds < 60 ) returnStr = returnStr + seconds + "s";
        else {
            if( hours > 0 ) returnStr = returnStr + hours + "h ";
            return returnStr + minutes + "m";
        }

        return returnStr;
    }
}
