/*
 * Tests how OperationHour loads rows, orders them and decides whether a point of interest is open,
 * and how OpeningHoursFormatter turns rows into text. Setup inserts rows for three points: weekday
 * hours all year, daily hours for a summer period, and two single-date rows. at builds local dates
 * with the clock fields cleared, and dbTime converts them into the stored time format. The stored
 * dates and the moments being checked therefore share one time zone.
 */
package com.velbevik.model;

import static com.velbevik.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.CancellableFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationHourTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(context);
    private final CancellableFragment parent = new CancellableFragment();

    private static Date at(int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, which set leaves alone, so the same arguments
        // always give the same date.
        calendar.clear();
        calendar.set(2026, month, day, hour, minute);
        return calendar.getTime();
    }

    private static long dbTime(Date date) {
        return StringUtils.toDbTime(date.getTime());
    }

    @Before
    public void setUp() {
        // 500: open Mon–Fri 09:00–17:00 all year.
        insert(db, "ZOPERATIONHOURS", "ZIDMTRIP", 1, "ZPOI", 500, "ZMONDAY", 1, "ZTUESDAY", 1, "ZWEDNESDAY", 1, "ZTHURSDAY", 1, "ZFRIDAY", 1,
                "ZSTARTTIMEHOUR", 9, "ZSTARTTIMEMIN", 0, "ZENDTIMEHOUR", 17, "ZENDTIMEMIN", 0, "ZSTATE", "open", "ZRANGETYPE", "all_year");
        // 501: open every day 08:00–20:00 from June to September.
        insert(db, "ZOPERATIONHOURS", "ZIDMTRIP", 2, "ZPOI", 501, "ZMONDAY", 1, "ZTUESDAY", 1, "ZWEDNESDAY", 1, "ZTHURSDAY", 1, "ZFRIDAY", 1,
                "ZSATURDAY", 1, "ZSUNDAY", 1, "ZSTARTTIMEHOUR", 8, "ZSTARTTIMEMIN", 0, "ZENDTIMEHOUR", 20, "ZENDTIMEMIN", 0, "ZSTATE", "open",
                "ZRANGETYPE", "for_period", "ZSTARTDATE", dbTime(at(Calendar.JUNE, 1, 0, 0)), "ZENDDATE", dbTime(at(Calendar.SEPTEMBER, 30, 0, 0)));
        // 502: closed on Christmas, open 09:00–12:00 on Christmas Eve.
        insert(db, "ZOPERATIONHOURS", "ZIDMTRIP", 3, "ZPOI", 502, "ZSTATE", "closed", "ZRANGETYPE", "on_date", "ZONDATE", dbTime(at(Calendar.DECEMBER, 25, 0, 0)));
        // Point 502 has two on_date rows. The closed one carries no times, and the open one has
        // morning hours from 09:00 to 12:00.
        insert(db, "ZOPERATIONHOURS", "ZIDMTRIP", 4, "ZPOI", 502, "ZSTATE", "open", "ZRANGETYPE", "on_date", "ZONDATE", dbTime(at(Calendar.DECEMBER, 24, 0, 0)),
                "ZSTARTTIMEHOUR", 9, "ZSTARTTIMEMIN", 0, "ZENDTIMEHOUR", 12, "ZENDTIMEMIN", 0);
    }

    @Test
    public void loadByPoiReadsTheRowsOfThePoint() {
        List<OperationHour> hours = OperationHour.loadByPoi(db, 500, null, null);
        assertEquals(1, hours.size());
        OperationHour hour = hours.get(0);
        assertEquals(9, hour.startHour);
        assertEquals(17, hour.endHour);
        assertTrue(hour.isOpen());
        // countOpenDays counts the weekday flags that are set: five, Monday to Friday.
        assertEquals(5, hour.countOpenDays());
        // The closed date row stores no start time, which loads as -1.
        assertEquals(-1, OperationHour.loadByPoi(db, 502, null, null).get(0).startHour);
        // An unknown point gives an empty list, not null.
        assertTrue(OperationHour.loadByPoi(db, 0, null, null).isEmpty());
    }

    @Test
    public void allYearWeekdayHours() {
        assertTrue(OperationHour.isOpenAt(at(Calendar.DECEMBER, 14, 10, 0), db, 500, parent)); // a Monday
        // 18:00 is after the 17:00 closing time on that Monday, so the point is closed.
        assertFalse(OperationHour.isOpenAt(at(Calendar.DECEMBER, 14, 18, 0), db, 500, parent));
        assertFalse(OperationHour.isOpenAt(at(Calendar.DECEMBER, 19, 10, 0), db, 500, parent)); // a Saturday
    }

    @Test
    public void periodHours() {
        assertTrue(OperationHour.isOpenAt(at(Calendar.JULY, 15, 19, 0), db, 501, parent));
        assertFalse(OperationHour.isOpenAt(at(Calendar.JULY, 15, 21, 0), db, 501, parent));
        // Outside the period no row is loaded: a place without hours that day counts as open.
        assertTrue(OperationHour.isOpenAt(at(Calendar.NOVEMBER, 15, 21, 0), db, 501, parent));
        // 503: closed from November to February, a period whose stored end comes before its start.
        insert(db, "ZOPERATIONHOURS", "ZPOI", 503, "ZMONDAY", 1, "ZTUESDAY", 1, "ZWEDNESDAY", 1, "ZTHURSDAY", 1, "ZFRIDAY", 1, "ZSATURDAY", 1,
                "ZSUNDAY", 1, "ZSTATE", "closed", "ZRANGETYPE", "for_period",
                "ZSTARTDATE", dbTime(at(Calendar.NOVEMBER, 1, 0, 0)), "ZENDDATE", dbTime(at(Calendar.FEBRUARY, 28, 0, 0)));
        // Although the stored end comes before the start, a date in the span across the year end
        // counts as closed, while a date in summer, outside it, counts as open.
        assertFalse(OperationHour.isOpenAt(at(Calendar.DECEMBER, 10, 12, 0), db, 503, parent));
        assertTrue(OperationHour.isOpenAt(at(Calendar.JULY, 15, 12, 0), db, 503, parent));
    }

    @Test
    public void singleDateHours() {
        // The closed date row closes the whole day, whatever the time.
        assertFalse(OperationHour.isOpenAt(at(Calendar.DECEMBER, 25, 10, 0), db, 502, parent));
        // On the day with the open row, 10:00 falls inside 09:00–12:00 and 13:00 does not. The
        // following day has no row and so counts as open.
        assertTrue(OperationHour.isOpenAt(at(Calendar.DECEMBER, 24, 10, 0), db, 502, parent));
        assertFalse(OperationHour.isOpenAt(at(Calendar.DECEMBER, 24, 13, 0), db, 502, parent));
        assertTrue(OperationHour.isOpenAt(at(Calendar.DECEMBER, 26, 10, 0), db, 502, parent));
    }

    /**
     * Builds a row from a state and from day numbers 1 to 7, Monday to Sunday. The ordering test
     * below treats state 1 as open, 0 as closed and 2 as free text.
     */
    private static OperationHour hour(int state, int... days) {
        OperationHour hour = new OperationHour();
        hour.state = state;
        for (int day : days) {
            if (day == 1) hour.monday = 1;
            if (day == 2) hour.tuesday = 1;
            if (day == 3) hour.wednesday = 1;
            if (day == 4) hour.thursday = 1;
            if (day == 5) hour.friday = 1;
            if (day == 6) hour.saturday = 1;
            if (day == 7) hour.sunday = 1;
        }
        return hour;
    }

    @Test
    public void compareToPutsOpenFirstFewerDaysFirstAndFreeTextLast() {
        OperationHour freeText = hour(2), closed = hour(0, 1), everyDay = hour(1, 1, 2, 3, 4, 5, 6, 7), weekdays = hour(1, 1, 2, 3, 4, 5);
        List<OperationHour> hours = new ArrayList<>(Arrays.asList(freeText, closed, everyDay, weekdays));
        Collections.sort(hours);
        // Open rows come first, with fewer open days before more, then closed rows, then free
        // text. Comparing a row with null gives -1, so null sorts after any row.
        assertEquals(Arrays.asList(weekdays, everyDay, closed, freeText), hours);
        assertEquals(-1, weekdays.compareTo(null));
    }

    @Test
    public void formatsOpenWeekdaysAClosedDateAndAPeriod() {
        String open = OpeningHoursFormatter.format(context, OperationHour.loadByPoi(db, 500, null, null).get(0), "en");
        assertTrue(open, open.startsWith("weekdays "));
        assertTrue(open, open.contains("from 09:00 to 17:00"));
        OperationHour night = hour(1, 1, 2, 3, 4, 5);
        // A start of 00:00 is written as midnight, and the time range comes wrapped in a font
        // colour tag.
        night.endHour = 6;
        night.startHour = night.startMinute = night.endMinute = 0;
        assertEquals("<font color=\"#1B7F5A\">from midnight to 06:00</font>", OpeningHoursFormatter.formatTimes(context, night));

        // Loading with the same start and end date keeps only the rows valid on that day, which
        // here is just the closed row.
        OperationHour christmas = OperationHour.loadByPoi(db, 502, at(Calendar.DECEMBER, 25, 0, 0), at(Calendar.DECEMBER, 25, 0, 0)).get(0);
        String closed = OpeningHoursFormatter.format(context, christmas, "en");
        // A single-date closed row formats as the date in the app's date format, a colon, and the
        // coloured word Closed.
        assertEquals(ErrorLogger.getDateFormat(context).format(christmas.onDate) + ": <font color=\"#1B7F5A\">Closed</font>", closed);

        OperationHour summer = OperationHour.loadByPoi(db, 501, null, null).get(0);
        // Only a period row has a validity text; a single-date row gives the empty string.
        assertTrue(OpeningHoursFormatter.formatValidity(context, summer, "en").startsWith("Valid from June 1, 2026 to "));
        assertEquals("", OpeningHoursFormatter.formatValidity(context, christmas, "en"));
    }
}
