/*
 * Converts times between numbers and display text. Track durations in milliseconds become hours,
 * minutes and seconds, and timestamps become day/month/year with hour and minute. "day month year"
 * text is turned back into seconds since the epoch. The class keeps no state.
 */
package com.weldelix.freenewplaylistmanager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils{
    /**
     * Takes milliseconds. Hours are split off first, then minutes from the remainder, then whole
     * seconds, and leftover milliseconds are dropped. Seconds get a leading zero but minutes do
     * not: 3,725,000 ms gives 1 h, then 125,000 ms left, 2 min and 5 s, so "1:2:05"; 65,000 ms
     * gives "1:05".
     */
    public String formatDuration(long duration) {
        long hours;
        long remainder;
        long minutes;
        long seconds;
        String sMinutes;
        String sSeconds;
        try {
            hours = duration / (60 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        remainder = duration - hours * (60 * 60 * 1000);
        minutes = remainder / (60 * 1000);
        sMinutes = String.valueOf(minutes);
        if (sMinutes.equals(0)) {
            sMinutes = "00";
        }
        seconds = (remainder - minutes * (60 * 1000)) / 1000;
        sSeconds = String.valueOf(seconds);
        if (sSeconds.length() >= 2) {
            sSeconds = sSeconds.substring(0, 2);
        } else {
            sSeconds = "0" + sSeconds;
        }

        // The hour part is left out when the duration is under one hour.
        if (hours > 0) {
            return hours + ":" + sMinutes + ":" + sSeconds;
        } else {
            return sMinutes + ":" + sSeconds;
        }
    }
    /**
     * Accepts either milliseconds or seconds since the epoch.
     */
    public String formatDate(long date) {
        // "HH" is the 24-hour clock. The default locale and time zone apply.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String myTime = null;
        try {
            myTime = Long.toString(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ten digits means the value is in seconds
        if (myTime.length() == 10) {
            // A seconds value with any other digit count is read as milliseconds; 999,999,999 has
            // nine digits and is not multiplied.
            date *= 1000;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return formatter.format(calendar.getTime());
    }
    /**
     * Expects whitespace-separated day, month number and year, such as "15 3" followed by a year.
     * Fewer than three parts throw ArrayIndexOutOfBoundsException, and a non-numeric day or year
     * throws NumberFormatException. Month text outside "1" to "12", such as "03", leaves month at
     * 0.
     */
    public long parseDate(String date) {
        String[] splitDate = date.split("\\s+");
        int day;
        int month = 0;
        int year;
        day = Integer.parseInt(splitDate[0]);
        year = Integer.parseInt(splitDate[2]);
        if (splitDate[1].equals("1")) {
            month = 0;
        } else if (splitDate[1].equals("2")) {
            month = 1;
        } else if (splitDate[1].equals("3")) {
            month = 2;
        } else if (splitDate[1].equals("4")) {
            month = 3;
        } else if (splitDate[1].equals("5")) {
            month = 4;
        } else if (splitDate[1].equals("6")) {
            month = 5;
        } else if (splitDate[1].equals("7")) {
            month = 6;
        } else if (splitDate[1].equals("8")) {
            month = 7;
        } else if (splitDate[1].equals("9")) {
            month = 8;
        } else if (splitDate[1].equals("10")) {
            month = 9;
        } else if (splitDate[1].equals("11")) {
            month = 10;
        } else if (splitDate[1].equals("12")) {
            month = 11;
        }
        // Calendar is lenient by default, so an out-of-range day such as 31 in a 30-day month
        // rolls into the next month.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the mapping above. The hour, minute and second
        // are zero, the start of the picked day. The result is in seconds.
        calendar.set(year,month,day,0,0,0);
        // Calendar.getInstance keeps the current millisecond field, and the division by 1000 drops
        // it.
        long time = calendar.getTimeInMillis()/1000;
        return time;
    }
}
