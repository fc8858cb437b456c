/*
 * Pins the output of TimeUtils' duration and date formatting and of its day-month-year parsing.
 */
package com.weldelix.freenewplaylistmanager;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimeUtilsTest {
    private final TimeUtils time = new TimeUtils();

    @Test
    public void durationsWithAndWithoutHours() {
        assertEquals("2:05", time.formatDuration(125_000));
        // 9999 ms is truncated to 9 seconds, not rounded up to 10, and the seconds are padded to
        // two digits.
        assertEquals("0:09", time.formatDuration(9_999));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s; when hours are present the minutes are not
        // padded, giving 1:2:05.
        assertEquals("1:2:05", time.formatDuration(3_725_000));
        assertEquals("10:0:00", time.formatDuration(36_000_000));
    }

    @Test
    public void datesInSecondsAndMilliseconds() {
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.MARCH, 4, 15, 30, 0);
        String expected = "04/03/2021 15:30";
        assertEquals(expected, time.formatDate(c.getTimeInMillis()));
        // The same instant given in seconds formats identically, so formatDate tells the two units
        // apart by itself.
        assertEquals(expected, time.formatDate(c.getTimeInMillis() / 1000));
    }

    @Test
    public void parsesDayMonthYear() {
        Calendar c = Calendar.getInstance();
        // parseDate returns seconds, hence the multiplication by 1000.
        c.setTimeInMillis(time.parseDate("4 12 2020") * 1000);
        assertEquals(4, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(2020, c.get(Calendar.YEAR));
        // the start of the day
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND));
        // Runs of spaces between fields are accepted, and the day and month need no padding.
        c.setTimeInMillis(time.parseDate("31  1 1999") * 1000);
        assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
    }
}
