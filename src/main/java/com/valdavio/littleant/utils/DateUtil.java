/*
 * Formats dates for lists relative to today, and formats elapsed time. formatPretty compares local
 * day numbers from dayNumber to choose 今天, 昨天 or 明天, and otherwise formats the date with the year
 * only when it differs from the current year.
 */
package com.valdavio.littleant.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the lists show them: 今天/昨天/明天, "M月d日" this year, "yyyy年M月d日" otherwise,
 * optionally followed by " HH:mm".
 */
public class DateUtil {

    public static String formatPretty(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        String text;
        // Counts calendar days, not elapsed hours: 23:50 yesterday against 00:10 today gives -1
        // (昨天), although only 20 minutes apart.
        int days = dayNumber(day) - dayNumber(today);
        if (days == 0) {
            text = "今天";
        } else if (days == -1) {
            text = "昨天";
        } else if (days == 1) {
            text = "明天";
        } else if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            text = new SimpleDateFormat("M月d日", Locale.CHINA).format(date);
        } else {
            text = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(date);
        }
        if (withTime) {
            text += " " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        return text;
    }

    /** The time from start to end (ms) as "HH:mm:ss". */
    public static String getDiffTime(long start, long end) {
        // Negative spans clamp to zero. 3,725,000 ms gives 3725 s, printed as 01:02:05; hours do
        // not wrap, so 100 hours prints 100:00:00.
        long s = Math.max(0, end - start) / 1000;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static int dayNumber(Calendar c) {
        Calendar d = Calendar.getInstance();
        d.clear();
        d.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Adding the zone and DST offsets to the UTC millis of local midnight turns the division
        // into a count of local days, so any two times on the same local date get the same number.
        return (int) ((d.getTimeInMillis() + d.get(Calendar.ZONE_OFFSET) + d.get(Calendar.DST_OFFSET)) / 86400000L);
    }
}
