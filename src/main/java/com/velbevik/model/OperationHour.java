/*
 * Models one opening-hours rule of a point of interest and decides whether that point is open at a
 * given moment. loadByPoi reads the rules from ZOPERATIONHOURS into instances, mapping the text
 * state to 0, 1 or 2 and the range text to DateRangeType. isOpenAt loads the rules for one moment
 * and walks them in query order, returning at the first rule whose weekday, date and time window
 * all match. compareTo and the small time predicates read the same public fields, and there -1 in
 * an hour or minute marks an unset time.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.constants.ComparisonResult;
import com.velbevik.constants.DateRangeType;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.CancellableFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Comparable is used raw, so compareTo casts its argument and throws ClassCastException for an
 * object of any other type.
 */
public final class OperationHour
  implements Comparable
{
  /**
   * -1 marks an unset end hour; isOpenAt treats any negative hour as unset.
   */
  public int endHour = -1;
  public int endMinute;
  public String freeText;
  public DateRangeType rangeType;
  public int startHour = -1;

  public int startMinute;

  // 0 = closed, 1 = open, 2 = free text
  public int state = -1;
  /**
   * Filled from column zidmtrip.
   */
  public int mtripId;

  /**
   * Weekday flags: isOpenAt counts a day only when its flag equals 1, and countOpenDays adds all
   * seven together.
   */
  public int thursday, wednesday, tuesday, monday, sunday, friday, saturday;

  /**
   * startDate and endDate bound a FOR_PERIOD rule and onDate names the day of an ON_DATE rule;
   * each stays null when the column gives no date.
   */
  public Date startDate, endDate, onDate;

  /**
   * Sorts non-free-text rows before free-text rows, and open rows before rows that are not open.
   * Within the same open state, rows are ordered by their dates, and rows without dates by how
   * many days they flag.
   */
  @Override
  public int compareTo(Object object)
  {
    OperationHour other = (OperationHour) object;
    // The cast lets null through, so a null argument is caught here and this row sorts before it.
    if (other == null)
    {
      return -1;
    }
    if (other.isFreeText() && !isFreeText())
    {
      return -1;
    }
    if (!other.isFreeText() && isFreeText())
    {
      return 1;
    }
    int x;
    if (other.isOpen() && isOpen() || !other.isOpen() && !isOpen())
    {
      // Period rows are ordered by their start dates.
      if (startDate != null)
      {
        if (other.startDate == null)
        {
          x = 1;
        }
        else
        {
          x = startDate.compareTo(other.startDate);
        }

      }
      else if (onDate != null)
      {
        if (other.onDate == null)
        {
          x = 1;
        }
        else
        {
          x = onDate.compareTo(other.onDate);
        }
      }
      else if (other.startDate != null)
      {
        x = -1;
      }
      else if (other.onDate != null)
      {
        x = -1;
      }
      else
      {
        // Neither row has a date, so the row with fewer flagged days sorts first. For example, 5
        // days against 7 gives -1.
        int days = countOpenDays();
        int days2 = other.countOpenDays();
        if (days != days2)
        {
          if (days > days2)
          {
            x = 1;
          }
          else
          {
            x = -1;
          }
        }
        else
        {
          x = 0;
        }
      }
    }
    else if (other.isOpen())
    {
      x = 1;
    }
    else if (isOpen())
    {
      x = -1;
    }
    else
    {
      x = 0;
    }

    return x;
  }

  public final boolean isFreeText()
  {
    return state == 2;
  }

  public final boolean isOpen()
  {
    return state == 1;
  }
  
  /**
   * Returns true at the first matching open rule and false at the first matching closed rule.
   * Having no rules, or a cancelled parent, counts as open. If no rule matches, the result is
   * false only when some open rule was seen, so a place whose only rules are closed rules that
   * miss dateTime is reported open. Free-text rules (state 2) never decide the result.
   */
  public static boolean isOpenAt(Date dateTime, DatabaseHelper db, int id, CancellableFragment parent)
  {
	  boolean rangeOpen = false;
	  ArrayList<OperationHour> hours = OperationHour.loadByPoi(db, id, dateTime, dateTime);
      // With no rules at all, the place is assumed to be open.
      if (hours.isEmpty()) return true;
      
      // Day, weekday, month and minutes are taken from dateTime before the loop, so reusing
      // calendar for the rule dates below does not disturb them.
      Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		boolean matched = false;
		boolean inPeriod = false;
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		int month = calendar.get(Calendar.MONTH);
		// minutes since midnight
		int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		
		// The query returns all_year rows first, so an all-year rule that matches decides before
		// any period or on-date rule is checked.
		for (OperationHour hour : hours)
		{
			// Cancellation ends the search and reports the place as open.
			if (parent.isCancelled())
			{
				return true;
			}
			
			// Only the day and month of onDate are compared, so the rule matches the same calendar
			// day in any year.
			if (hour.rangeType == DateRangeType.ON_DATE)
			{
				calendar.setTime(hour.onDate);
				int onDay = calendar.get(Calendar.DAY_OF_MONTH);
				int onMonth = calendar.get(Calendar.MONTH);
				if (day == onDay && month == onMonth)
				{
					// No time on either end, or 00:00 on both ends, means the rule covers the
					// whole day.
					if ((hour.endHour < 0 && hour.startHour < 0) || (hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0))
					{
						if (hour.state == 0)
						{
							return false;
						}
						else if (hour.state == 1)
						{
							return true;
						}
					}
					else
					{
						// Start time only: the rule runs from the start to midnight. For example,
						// 9:30 gives 570, which matches when minutes is 570 or more.
						if (hour.endHour < 0 && hour.startHour >= 0)
						{
							if ((hour.startHour * 60 + hour.startMinute) <= minutes)
							{
								if (hour.state == 0)
								{
									return false;
								}
								else if (hour.state == 1)
								{
									return true;
								}
							}
						}
						else if (hour.endHour >= 0 && hour.startHour < 0)
						{
							if ((hour.endHour * 60 + hour.endMinute) >= minutes)
							{
								if (hour.state == 0)
								{
									return false;
								}
								else if (hour.state == 1)
								{
									return true;
								}
							}
						}
						else if (hour.endHour >= 0 && hour.startHour >= 0)
						{
							// Same-day span, inclusive at both ends. For example, 08:00–16:00
							// covers minutes 480 through 960.
							if (hour.startHour <= hour.endHour)
							{
								if ((hour.startHour * 60 + hour.startMinute) <= minutes && minutes <= (hour.endHour * 60 + hour.endMinute))
								{
									if (hour.state == 0)
									{
										return false;
									}
									else if (hour.state == 1)
									{
										return true;
									}
								}
							}
							else
							{
								// A start hour after the end hour means the span crosses midnight.
								// For example, 22:00–02:00 gives 1320 and 120, so minutes = 60 (01:00)
								// matches through the second test.
								if ((hour.startHour * 60 + hour.startMinute) <= minutes || minutes <= (hour.endHour * 60 + hour.endMinute))
								{
									if (hour.state == 0)
									{
										return false;
									}
									else if (hour.state == 1)
									{
										return true;
									}
								}
							}
						}
					}
				}
				// An open on-date rule records that opening hours exist even when its day or time
				// did not match, which turns the final fallback into closed.
				if (hour.state == 1)
				{
					rangeOpen = true;
				}
			}
			else if (hour.rangeType == DateRangeType.ALL_YEAR)
			{
				// Picks the flag of the current weekday. Any other weekday value counts as
				// matched.
				switch (weekday)
				{
					case Calendar.SUNDAY:
						matched = hour.sunday == 1;
						break;
					case Calendar.MONDAY:
						matched = hour.monday == 1;
						break;
					case Calendar.TUESDAY:
						matched = hour.tuesday == 1;
						break;
					case Calendar.WEDNESDAY:
						matched = hour.wednesday == 1;
						break;
					case Calendar.THURSDAY:
						matched = hour.thursday == 1;
						break;
					case Calendar.FRIDAY:
						matched = hour.friday == 1;
						break;
					case Calendar.SATURDAY:
						matched = hour.saturday == 1;
						break;
					default:
						matched = true;
						break;
				}
				// This is set before the weekday test, so an open all-year rule counts toward the
				// closed fallback even on days it does not flag.
				if (hour.state == 1)
				{
					rangeOpen = true;
				}
				if (matched)
				{
					// Uses the same whole-day and time-window tests as the on-date branch.
					if ((hour.endHour < 0 && hour.startHour < 0) || (hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0))
					{
						if (hour.state == 0)
						{
							return false;
						}
						else if (hour.state == 1)
						{
							return true;
						}
					}
					else
					{
						if (hour.endHour < 0 && hour.startHour >= 0)
						{
							if ((hour.startHour * 60 + hour.startMinute) <= minutes)
							{
								if (hour.state == 0)
								{
									return false;
								}
								else if (hour.state == 1)
								{
									return true;
								}
							}
						}
						else if (hour.endHour >= 0 && hour.startHour < 0)
						{
							if ((hour.endHour * 60 + hour.endMinute) >= minutes)
							{
								if (hour.state == 0)
								{
									return false;
								}
								else if (hour.state == 1)
								{
									return true;
								}
							}
						}
						else if (hour.endHour >= 0 && hour.startHour >= 0)
						{
							if (hour.startHour <= hour.endHour)
							{
								if ((hour.startHour * 60 + hour.startMinute) <= minutes && minutes <= (hour.endHour * 60 + hour.endMinute))
								{
									if (hour.state == 0)
									{
										return false;
									}
									else if (hour.state == 1)
									{
										return true;
									}
								}
							}
							else
							{
								if ((hour.startHour * 60 + hour.startMinute) <= minutes || minutes <= (hour.endHour * 60 + hour.endMinute))
								{
									if (hour.state == 0)
									{
										return false;
									}
									else if (hour.state == 1)
									{
										return true;
									}
								}
							}
						}
					}
				}
			}
			else if (hour.rangeType == DateRangeType.FOR_PERIOD)
			{
				// As for all-year rules, an open period rule counts toward the fallback whether or
				// not it matches.
				if (hour.state == 1)
				{
					rangeOpen = true;
				}
				switch (weekday)
				{
					case Calendar.SUNDAY:
						matched = hour.sunday == 1;
						break;
					case Calendar.MONDAY:
						matched = hour.monday == 1;
						break;
					case Calendar.TUESDAY:
						matched = hour.tuesday == 1;
						break;
					case Calendar.WEDNESDAY:
						matched = hour.wednesday == 1;
						break;
					case Calendar.THURSDAY:
						matched = hour.thursday == 1;
						break;
					case Calendar.FRIDAY:
						matched = hour.friday == 1;
						break;
					case Calendar.SATURDAY:
						matched = hour.saturday == 1;
						break;
					default:
						matched = true;
						break;
				}
				
				// Both bounds are present.
				if (hour.startDate != null && hour.endDate != null)
				{
					calendar.setTime(hour.startDate);
					int startDay = calendar.get(Calendar.DAY_OF_MONTH);
					int startMonth = calendar.get(Calendar.MONTH);
					calendar.setTime(hour.endDate);
					int endDay = calendar.get(Calendar.DAY_OF_MONTH);
					int endMonth = calendar.get(Calendar.MONTH);
					
					// If dateTime compares to the bounds with the ComparisonResult values tested
					// here, the year is dropped and only month and day decide. Otherwise the
					// period matches at once.
					if (dateTime.compareTo(hour.startDate) == ComparisonResult.NSOrderedAscending.value || dateTime.compareTo(hour.endDate) == ComparisonResult.NSOrderedDescending.value)
					{
						// With 15 November to 10 February (months 10 and 1, since Calendar counts
						// months from 0), 5 January has month 0 < 1 and is inside. 1 June (month
						// 5) passes none of the four tests.
						if (hour.endDate.compareTo(hour.startDate) == ComparisonResult.NSOrderedAscending.value)
						{
							// period wraps around the end of the year
							if (month > startMonth || (month == startMonth && day >= startDay) || month < endMonth || (month == endMonth && day <= endDay))
							{
								inPeriod = true;
							}
							else
							{
								inPeriod = false;
							}
						}
						else
						{
							// Month-and-day test for a period inside one year. For example, 1 May
							// to 30 September (months 4 and 8) admits 15 July (month 6).
							boolean inRange = ((month > startMonth) || (month == startMonth && day >= startDay)) && ((month < endMonth) || (month == endMonth && day <= endDay));
							
							if (!inRange)
							{
								// Falls back on the full timestamps, strictly between the two
								// bounds.
								if (dateTime.after(hour.startDate) && dateTime.before(hour.endDate))
								{
									inRange = true;
								}
							}
							
							if (inRange)
							{
								inPeriod = true;
							}
							else
							{
								inPeriod = false;
							}
						}
					}
					else
					{
						inPeriod = true;
					}
				}
				else if (hour.startDate == null && hour.endDate != null)
				{
					calendar.setTime(hour.endDate);
					int endDay = calendar.get(Calendar.DAY_OF_MONTH);
					int endMonth = calendar.get(Calendar.MONTH);
					
					if (month < endMonth || (month == endMonth && day <= endDay))
					{
						inPeriod = true;
					}
					else
					{
						inPeriod = false;
					}
				}
				else if (hour.startDate != null && hour.endDate == null)
				{
					calendar.setTime(hour.startDate);
					int startDay = calendar.get(Calendar.DAY_OF_MONTH);
					int startMonth = calendar.get(Calendar.MONTH);
					
					if (month > startMonth || (month == startMonth && day >= startDay))
					{
						inPeriod = true;
					}
					else
					{
						inPeriod = false;
					}
				}
				else
				{
					inPeriod = true;
				}
				
				// Both the weekday flag and the period must hold before the time window is tested.
				if (matched && inPeriod)
				{
					if ((hour.endHour < 0 && hour.startHour < 0) || (hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0))
					{
						if (hour.state == 0)
						{
							return false;
						}
						else if (hour.state == 1)
						{
							return true;
						}
					}
					else
					{
						if (hour.endHour < 0 && hour.startHour >= 0)
						{
							if ((hour.startHour * 60 + hour.startMinute) <= minutes)
							{
								if (hour.state == 0)
								{
									return false;
								}
								else if (hour.state == 1)
								{
									return true;
								}
							}
						}
						else if (hour.endHour >= 0 && hour.startHour < 0)
						{
							if ((hour.endHour * 60 + hour.endMinute) >= minutes)
							{
								if (hour.state == 0)
								{
									return false;
								}
								else if (hour.state == 1)
								{
									return true;
								}
							}
						}
						else if (hour.endHour >= 0 && hour.startHour >= 0)
						{
							if (hour.startHour <= hour.endHour)
							{
								if ((hour.startHour * 60 + hour.startMinute) <= minutes && minutes <= (hour.endHour * 60 + hour.endMinute))
								{
									if (hour.state == 0)
									{
										return false;
									}
									else if (hour.state == 1)
									{
										return true;
									}
								}
							}
							else
							{
								if ((hour.startHour * 60 + hour.startMinute) <= minutes || minutes <= (hour.endHour * 60 + hour.endMinute))
								{
									if (hour.state == 0)
									{
										return false;
									}
									else if (hour.state == 1)
									{
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		// if any range defines opening hours and none matched, the place is closed
		if (rangeOpen)
		{
			return false;
		}
		else
		{
			return true;
		}
  }

  /**
   * Adds the seven flags; with 0/1 values this gives the number of flagged days, which compareTo
   * uses to order undated rows.
   */
  public final int countOpenDays()
  {
    return monday + tuesday + wednesday + thursday + friday + sunday + saturday;
  }

  /**
   * True for a span that ends at 00:00 and has a set start other than 00:00, such as 18:00–00:00.
   */
  public boolean endsAtMidnight()
  {
    return (endHour == 0 && endMinute == 0) && (startHour != 0 || startMinute != 0) && startHour != -1 && startMinute != -1;
  }

  /**
   * True when any hour or minute is neither 0 nor -1, so 00:00–00:00 and a fully unset row both
   * give false.
   */
  public boolean hasAnyTime()
  {
    return (endHour != 0 && endHour != -1) || (endMinute != 0 && endMinute != -1) || (startHour != 0 && startHour != -1) || (startMinute != 0 && startMinute != -1);
  }

  /**
   * True for a span that starts at 00:00 and has a set end other than 00:00, such as 00:00–06:00.
   */
  public boolean startsAtMidnight()
  {
    return (startHour == 0 && startMinute == 0) && (endHour != 0 || endMinute != 0) && endHour != -1 && endMinute != -1;
  }

  /**
   * True when the start is after 00:00 and both end fields are -1, for example 09:00 with no end.
   */
  public boolean startTimeOnly()
  {
    return ((startHour > 0 || startMinute > 0) && (startHour != -1 || startMinute != -1))
            && endHour == -1 && endMinute == -1;
  }

  /**
   * True when the end is after 00:00 and both start fields are -1.
   */
  public boolean endTimeOnly()
  {
    return ((endHour > 0 || endMinute > 0) && (endHour != -1 || endHour != -1))
            && startHour == -1 && startMinute == -1;
  }
  
  /**
   * Returns the rules of poiId in the order all_year, for_period, then the rest, limited to those
   * relevant between dateStart and dateEnd when both are given. A non-positive id returns an empty
   * list without a query. Any exception is passed to ErrorLogger and not rethrown, so a failure
   * partway through returns the rows read so far. The cursor is closed in every case.
   */
  public static ArrayList<OperationHour> loadByPoi(Database db, int poiId, Date dateStart, Date dateEnd)
  {
    ArrayList<OperationHour> ret = new ArrayList<OperationHour>();
    if (poiId <= 0)
      return ret;

    Cursor cursor = null;
    try
    {
    String dateRangeStatement = "";
    // The filter keeps all-year rows, rows whose start/end range overlaps the span, rows with an
    // empty zidmtrip, and on-date rows inside the span. Its bounds come from startOfDay of
    // dateStart and endOfDay of dateEnd, converted with toDbTime.
    if (dateStart != null && dateEnd != null)
    {
      long startDate = StringUtils.toDbTime(StringUtils.startOfDay(dateStart).getTime());
      long endDate = StringUtils.toDbTime(StringUtils.endOfDay(dateEnd).getTime());

      dateRangeStatement = " AND ( (ZOPERATIONHOURS.zrangetype = 'all_year' ) OR ((ZOPERATIONHOURS.zstartDate <= "
              + endDate
              + " AND ZOPERATIONHOURS.zendDate >= "
              + startDate
              + ")) OR ifnull( ZOPERATIONHOURS.zidmtrip , '') = '' OR (ZOPERATIONHOURS.zondate between "
              + startDate + " AND " + endDate + ")) ";
    }
        // The free-text translation is taken in one language. This is the row flagged
        // ZUSERLANGUAGE = 1 when a user language shares a code with the selected guide's language
        // configuration; otherwise it is that configuration's default language.
        cursor = db
                .rawQuery(
                        "SELECT ZOPERATIONHOURS.zidmtrip "
                                + ", ZOPERATIONHOURS.ZMONDAY "
                                + ", ZOPERATIONHOURS.ZTUESDAY "
                                + ", ZOPERATIONHOURS.ZWEDNESDAY "
                                + ", ZOPERATIONHOURS.ZTHURSDAY "
                                + ", ZOPERATIONHOURS.ZFRIDAY "
                                + ", ZOPERATIONHOURS.ZSATURDAY "
                                + ", ZOPERATIONHOURS.ZSUNDAY "
                                + ", ZOPERATIONHOURS.ZSTARTTIMEHOUR "
                                + ", ZOPERATIONHOURS.ZSTARTTIMEMIN "
                                + ", ZOPERATIONHOURS.ZENDTIMEHOUR "
                                + ", ZOPERATIONHOURS.ZENDTIMEMIN "
                                + ", ZOPERATIONHOURS.ZSTATE "
                                + ", ZOPERATIONHOURS.ZRANGETYPE "
                                + ", ZOPERATIONHOURS.zondate "
                                + ", ZOPERATIONHOURS.ZENDDATE "
                                + ", ZOPERATIONHOURS.ZSTARTDATE "
                                + ", CASE WHEN ZOPERATIONHOURS.zstate='free_text' THEN OperationHourTRANSLATION.zname ELSE '' END AS H_FREE_TEXT "
                                + " FROM ZOPERATIONHOURS "
                                + " left join zguide on zguide.zisselected=1 "
                                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM."
                                + "ZLANGUAGE "
                                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM"
                                + " zlanguage ul WHERE "
                                + " ul.ZUSERLANGUAGE = 1 "
                                + " AND ul. zcode == ( "
                                + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul."
                                + "zcode=zlanguage.zcode )"
                                + " LIMIT 1 "
                                + " ) ==1 "
                                + " then LANGUAGE.ZUSERLANGUAGE =1 "
                                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                + " left join ZTRANSLATION OperationHourTRANSLATION on OperationHourTRANSLATION."
                                + "ZMODELTYPE='operation_hour' and OperationHourTRANSLATION.zlanguage=LANGUAGE."
                                + "ZCODE and ZOPERATIONHOURS.zidmtrip=OperationHourTRANSLATION.ZMODELID "
                                + " WHERE ZPOI= "
                                + poiId
                                + dateRangeStatement
                                + " order by CASE WHEN zrangetype = 'for_period' THEN 1 ELSE CASE WHEN zrangetype='all_year' THEN 0 ELSE 2 END END ", null); // "all_year" first, then "for_period", then the rest
        if (cursor != null)
        {
          while (cursor.moveToNext())
          {
            final OperationHour hour = new OperationHour();

            // Column 0 is zidmtrip. After it, index walks the SELECT list in order, so the two
            // must be reordered together.
            hour.mtripId = cursor.getInt(0);

            int index = 1;

            hour.monday = cursor.getInt(index++);
            hour.tuesday = cursor.getInt(index++);
            hour.wednesday = cursor.getInt(index++);
            hour.thursday = cursor.getInt(index++);
            hour.friday = cursor.getInt(index++);
            hour.saturday = cursor.getInt(index++);
            hour.sunday = cursor.getInt(index++);

            // These columns may hold no time; isOpenAt treats a negative value as an unset time.
            hour.startHour = Database.getNullableInt(cursor, index++);
            hour.startMinute = Database.getNullableInt(cursor, index++);
            hour.endHour = Database.getNullableInt(cursor, index++);
            hour.endMinute = Database.getNullableInt(cursor, index++);
            
            // "open" and "free_text", in any case, map to 1 and 2, and any other text maps to 0
            // (closed).
            final String stateFromDb = cursor.getString(index++);
            
            if(stateFromDb.equalsIgnoreCase("open"))
            {
              hour.state = 1;
            }
            else if (stateFromDb.equalsIgnoreCase("free_text"))
            {
              hour.state = 2;
            }
            else
            {
              hour.state = 0;
            }

            // Read by its alias rather than by index, so index is not advanced; the alias is the
            // last column, after ZSTARTDATE.
            hour.freeText = cursor
                    .getString(cursor.getColumnIndex("H_FREE_TEXT"));

            // A null range type leaves rangeType null, and isOpenAt then passes over the row.
            final String rangeType = cursor.getString(index++);
            if (rangeType != null)
            {
              hour.rangeType = DateRangeType.fromString(rangeType);
            }

            // zondate, ZENDDATE and ZSTARTDATE are read in SELECT order; when toDate yields null,
            // the field stays null.
            final Date onDate = StringUtils.toDate(cursor.getLong(index++));
            if (onDate != null)
            {
              hour.onDate = onDate;
            }

            final Date endDate = StringUtils.toDate(cursor.getLong(index++));
            if (endDate != null)
            {
              hour.endDate = endDate;
            }

            final Date startDate = StringUtils.toDate(cursor.getLong(index++));
            if (startDate != null)
            {
              hour.startDate = startDate;
            }

            ret.add(hour);
          }
        }
      }
     
    catch (Throwable t)
    {
      ErrorLogger.log(t, false);
    }
    finally
    {
      ErrorLogger.closeCursor(cursor);
    }

    return ret;
  }
}
