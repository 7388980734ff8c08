/*
 * Turns an OperationHour entry into HTML-tinted display text about when a place is open or closed.
 * format reads the seven per-day values into a Monday-first array and splits them with
 * buildDaySchedule into runs of two or more consecutive days and lone days. It then joins period,
 * day and time text in a different order for each pairing of open or closed state with a
 * DateRangeType. The language passed to format or formatValidity is kept in a static field that
 * formatTimes reads later, so a direct call to formatTimes uses whichever language was set last.
 */
package com.velbevik.tools;

import android.content.Context;

import com.friendly_corsica.guide.R;
import com.velbevik.constants.DateRangeType;
import com.velbevik.model.OperationHour;
import com.velbevik.view.web.HtmlUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats {@link OperationHour} entries as display text.
 */
public final class OpeningHoursFormatter {

    /**
     * Shared by every call and thread; only formatTimes reads it, to skip the midnight-start
     * wording when it equals "no" ignoring case. It holds "en" until format or formatValidity sets
     * it.
     */
    private static String language = "en";

    /* Resource IDs for each day-of-week label. */
    static final int[] weekdayNames = {
        R.string.Mon,
        R.string.Tue,
        R.string.Wed,
        R.string.Thu,
        R.string.Fri,
        R.string.Sat,
        R.string.Sun,
    };

    // ---------------------------------------------------------------
    //  Public API
    // ---------------------------------------------------------------

    /**
     * Returns a human-readable, HTML-colored string for the
     * given operation hour entry.
     */
    public static String format(Context context, OperationHour entry, String language) {
        // Set before any formatting so formatTimes, which reads the static field, sees this call's
        // language.
        OpeningHoursFormatter.language = language;
        // Index 0 is Monday through 6 Sunday, the same order as weekdayNames; buildDaySchedule
        // counts only the value 1 as open.
        int[] schedule = {
            entry.monday, entry.tuesday, entry.wednesday, entry.thursday,
            entry.friday, entry.saturday, entry.sunday
        };

        StringBuilder result = new StringBuilder();
        // Short date format used for ON_DATE dates; formatDateRange fetches its own.
        java.text.DateFormat shortDate = ErrorLogger.getDateFormat(context);
        DateRangeType rangeType = entry.rangeType;


        if (entry.isOpen()) {
            // — Open entries —
            if (rangeType == DateRangeType.ALL_YEAR) {
                // With all seven days open, day grouping is skipped and formatDailyHours chooses
                // between plain Open and every-day hours; the text starts with a space.
                if (entry.countOpenDays() == 7) {
                    return result.append(" ").append(formatDailyHours(context, entry)).toString();
                }
                // Example: Monday to Friday plus Sunday gives ranges [{Mon, Fri}] and singleDays
                // [Sun].
                DaySchedule daySchedule = buildDaySchedule(schedule);
                // Lone days are written first; need is true when at least one was written, so a
                // separator must follow.
                boolean need = appendDays(context, daySchedule, result);
                // No runs: the lone days, a space, then the times, or the tinted Open label when
                // the entry has no times.
                if (daySchedule.ranges.isEmpty()) {
                    if (need) result.append(" ");
                    String times = formatTimes(context, entry);
                    if (StringUtils.isEmpty(times)) {
                        result.append(applyThemeColor(
                                context.getString(R.string.Open), context));
                    } else {
                        result.append(times);
                    }
                } else {
                    // Continuing the example: "Sun, ", the weekdays label, a space and the times,
                    // which formatTimes has already tinted and applyThemeColor wraps again.
                    if (need) result.append(", ");
                    result.append(formatDayRanges(context, daySchedule));
                    result.append(" ");
                    result.append(applyThemeColor(
                            formatTimes(context, entry), context));
                }
                return result.toString();
            } else if (rangeType == DateRangeType.ON_DATE) {
                // result is still empty here, so its length afterwards shows whether formatTimes
                // produced any text.
                result.append(formatTimes(context, entry));
                if (result.length() > 0) {
                    return shortDate.format(entry.onDate) + ": " + result.toString();
                } else {
                    // Without times the date is followed by a tinted Open label and no colon.
                    return shortDate.format(entry.onDate)
                            + " " + applyThemeColor(
                            context.getString(R.string.Open), context);
                }
            } else if (rangeType == DateRangeType.FOR_PERIOD) {
                // The period text comes first; it starts with a space, ends with a colon when both
                // dates exist, and is empty when neither exists.
                result.append(formatDateRange(context, entry, false));
                if (entry.countOpenDays() == 7) {
                    // Here the whole daily-hours text, including its leading space, is tinted.
                    return result.append(applyThemeColor(" " + formatDailyHours(context, entry),context)).toString();
                }
                DaySchedule daySchedule = buildDaySchedule(schedule);
                // The comma follows any lone days even when no run label comes after them.
                if (appendDays(context, daySchedule, result)) {
                    result.append(", ");
                }
                String dayLabel = formatDayRanges(
                        context, daySchedule);
                // The label is empty when there are no runs, so no extra spaces are added.
                if (!StringUtils.isEmpty(dayLabel)) {
                    result.append(" ");
                    result.append(applyThemeColor(dayLabel, context));
                    result.append(" ");
                }
                // Times go last without a further wrap, since formatTimes tints them itself.
                return result.append(formatTimes(context, entry)).toString();
            }
        } else {
            // — Closed entries —
            if (rangeType == DateRangeType.ALL_YEAR) {
                // Builds the run label, then the times on their own line, then the lone days; the
                // whole is tinted and prefixed with the Closed label and a colon.
                DaySchedule daySchedule = buildDaySchedule(schedule);
                String dayLabel = formatDayRanges(
                        context, daySchedule);
                if (!StringUtils.isEmpty(dayLabel)) {
                    result.append(applyThemeColor(dayLabel, context));
                    result.append(" ");
                }
                String times = formatTimes(context, entry);
                if (!StringUtils.isEmpty(times)) {
                    // The newline separates the times from the lone days appended next.
                    result.append(times).append("\n");
                }
                // appendDays also removes a trailing ", ", checking the end of the whole builder
                // rather than only its own text.
                appendDays(context, daySchedule, result);
                // trim keeps a lone space or newline from counting as content; with nothing set
                // the plain Closed label is returned.
                if (result.toString().trim().length() > 0) {
                    return context.getString(R.string.Closed) + ": " + applyThemeColor(result.toString(), context);
                } else {
                    return context.getString(R.string.Closed);
                }
            } else if (rangeType == DateRangeType.ON_DATE) {
                Calendar dayCal = Calendar.getInstance();
                dayCal.setTime(entry.onDate);
                String times = formatTimes(context, entry);
                if (StringUtils.isEmpty(times)) {
                    // Date, colon and tinted Closed label, followed by the times after a space
                    // when there are any.
                    return shortDate.format(entry.onDate)
                            + ": " + applyThemeColor(context.getString(R.string.Closed), context);
                } else {
                    return shortDate.format(entry.onDate)
                            + ": " + applyThemeColor(context.getString(R.string.Closed), context) + " " + times;
                }
            } else if (rangeType == DateRangeType.FOR_PERIOD) {
                // No open day in the period: period text, the Closed label highlighted through
                // HtmlUtils, a space and the times, which may be empty.
                if (entry.countOpenDays() == 0) {
                    return result.append(formatDateRange(context, entry, false))
                            .append(HtmlUtils.highlight(context.getString(R.string.Closed))).append(" ")
                            .append(formatTimes(context, entry)).toString();
                }
                DaySchedule daySchedule = buildDaySchedule(schedule);
                // With more than one run the period text ends in "<br>", so the run lines that
                // follow start on a new line.
                String dateRange = formatDateRange(context,entry, daySchedule.ranges.size() > 1);
                if(!StringUtils.isEmpty(dateRange)) {
                    result.append(dateRange);
                    result.append(" ");
                }
                appendDays(context, daySchedule, result);
                // Each run adds a tinted Closed label; a full Monday-to-Sunday run gets no day
                // names or newline, and any other run adds its first and last day through
                // STRING_TIRET_STRING and ends with a newline.
                for (int[] range : daySchedule.ranges) {
                    final String startDay = context.getString(range[0]);
                    final String endDay = context.getString(range[1]);
                    if (range[0] == R.string.Mon
                            && range[1] == R.string.Sun) {
                        result.append(applyThemeColor(context.getString(R.string.Closed), context));
                    } else {
                        result.append(applyThemeColor(context.getString(R.string.Closed)
                                + " " + context
                                .getString(R.string.STRING_TIRET_STRING, startDay, endDay), context));
                        result.append("\n");
                    }
                }

                // The space and times are appended even when formatTimes returns an empty string.
                return result.append(" ")
                        .append(formatTimes(context, entry))
                        .toString();
            }
        }

        // Reached only when rangeType matches none of the three handled values; nothing has been
        // appended, so an empty string is returned.
        return result.toString();
    }

    /**
     * Formats the validity period of an entry.
     */
    public static String formatValidity(Context context, OperationHour entry, String language) {
        OpeningHoursFormatter.language = language;
        // Only FOR_PERIOD entries with both dates produce text; any other type, or a missing date,
        // gives an empty string.
        if (entry.rangeType == DateRangeType.FOR_PERIOD) {
            Date start = entry.startDate;
            Date end = entry.endDate;
            if (start == null || end == null) return "";
            // Long date style in the app's locale, unlike the short ErrorLogger format used by
            // format.
            java.text.DateFormat df =
                    DateFormat.getDateInstance(DateFormat.LONG,
                            AppSettings.getLocale(context));
            return context.getString(R.string.Valid_from_STRING_to_STRING,
                    df.format(start), df.format(end));
        }
        return "";
    }

    // ---------------------------------------------------------------
    //  Scheduling internals
    // ---------------------------------------------------------------

    /**
     * Appends isolated days to builder. Returns true if any day was appended.
     */
    private static boolean appendDays(Context context, DaySchedule schedule, StringBuilder out) {
        boolean appended = false;
        // Each lone day name is followed by ", ", so singleDays [Mon, Wed] writes "Mon, Wed, "
        // before trimming.
        for (Integer day : schedule.singleDays) {
            out.append(context.getString(day));
            out.append(", ");
            if (!appended) appended = true;
        }
        int len = out.length();
        // Removes the last two characters when the builder ends in ", "; deleting the final index
        // first keeps len - 2 pointing at the comma for the second deletion.
        if (len > 1 && out.charAt(len - 2) == ',') {
            out.deleteCharAt(len - 1);
            out.deleteCharAt(len - 2);
        }
        // True once any day was written; callers use it to decide whether a separator follows.
        return appended;
    }

    /** Consecutive-day ranges and isolated days, as string resource IDs. */
    static final class DaySchedule {
        /**
         * Each element is {first day ID, last day ID} of a run of two or more consecutive open
         * days, in weekday order.
         */
        final ArrayList<int[]> ranges = new ArrayList<int[]>();
        /**
         * String resource IDs of open days with no open neighbour inside Monday to Sunday; Sunday
         * and Monday are never joined.
         */
        final ArrayList<Integer> singleDays = new ArrayList<Integer>();

        public DaySchedule() {}
    }

    /**
     * Formats open/close time range in HTML-colored text.
     */
    public static String formatTimes(Context context, OperationHour entry) {
        // No time at all yields an empty string, which callers test to fall back to labels such as
        // Open.
        if (!entry.hasAnyTime()) {
        	return "";
        } else {
        	String result;
	        // A minute of -1 with an hour above zero is shown as 0; start 9 with minute -1 passes
	        // 9 and 0 to towDigitPattern before the midnight label.
	        if (entry.endsAtMidnight()) {
	            result = context.getString(R.string.from_STRING_to_STRING,
	                        context.getString(R.string.towDigitPattern, entry.startHour)
	                                + ":" + context.getString(R.string.towDigitPattern, entry.startHour>0 && entry.startMinute==-1?0:entry.startMinute),
	                        context.getString(R.string.midnight)
	                        );
            } else {
	            // When the stored language is "no" the midnight-start wording is skipped and the
	            // entry falls through to the checks below.
	            if (entry.startsAtMidnight() && !language.equalsIgnoreCase("no")) {
		                result = context.getString(R.string.from_STRING_to_STRING,
		                        context.getString(R.string.midnight),
		                        context.getString(R.string.towDigitPattern, entry.endHour)
		                                + ":" + context.getString(R.string.towDigitPattern, entry.endHour > 0 && entry.endMinute == -1 ? 0 : entry.endMinute)
		                );
	            } else {
	            	if(entry.startTimeOnly()){
	            		// A start at 12 with minute 0 or -1 is shown as the noon label instead of
	            		// digits.
	            		if(entry.startHour==12 && (entry.startMinute==0 || entry.startMinute==-1)){
	            			result = context.getString(R.string.from__STRING_,
	                                context.getString(R.string.noon)
	                        );
	            		}else{
	                		result = context.getString(R.string.from__STRING_,                                
	                            context.getString(R.string.towDigitPattern, entry.startHour) 
	                            	+ ":" + context.getString(R.string.towDigitPattern, entry.startHour>0 && entry.startMinute==-1?0:entry.startMinute)
	                            );
	            		}
	            	}
	            	else if(entry.endTimeOnly()){
	            		result = context.getString(R.string.until__STRING_,
	                            context.getString(R.string.towDigitPattern, entry.endHour) 
	                            	+ ":" + context.getString(R.string.towDigitPattern, entry.endHour>0 && entry.endMinute==-1?0:entry.endMinute)
	                    );
	        		} else {
	        			// Both times set: negative minutes are shown as 0, so 8 with minute -1 to
	        			// 17:30 passes 8, 0, 17 and 30 to towDigitPattern.
	        			result = context.getString(R.string.from_STRING_to_STRING,
	                            context.getString(R.string.towDigitPattern, entry.startHour) 
	                            	+ ":" + context.getString(R.string.towDigitPattern, entry.startMinute>0?entry.startMinute:0),
	                            context.getString(R.string.towDigitPattern, entry.endHour) 
	                            	+ ":" + context.getString(R.string.towDigitPattern, entry.endMinute>0?entry.endMinute:0)
	                            );
	        		}
				}
            }
            // Non-empty text is wrapped in the theme colour; empty text is returned as is.
            return StringUtils.isEmpty(result)?result:applyThemeColor(result, context);
        }
    }

    /**
     * Wraps text in HTML color span using the theme's TGMainColor.
     */
    public static String applyThemeColor(String text, Context context) {
    	// The mask drops the alpha byte so the colour prints as six hex digits, e.g. 0xFF1A2B3C
    	// becomes "#1A2B3C".
    	String colorHex = String.format("#%06X", (Integer.valueOf(ErrorLogger.getColor(context,R.color.TGMainColor)) & 0xFFFFFF));
    	return HtmlUtils.colorize(text, colorHex);
    }

    // ---------------------------------------------------------------
    //  Date / day range helpers
    private static String formatDateRange(Context context, OperationHour entry, boolean forceNewLine) {
        // Gives " start to end:" (plus "<br>" when forceNewLine), " from start" or " until end"
        // depending on which dates exist, otherwise an empty string; each non-empty result starts
        // with a space.
        Date start = entry.startDate;
        Date end = entry.endDate;
        String text = "";
        if (start != null && end != null) {
            java.text.DateFormat df = ErrorLogger.getDateFormat(context);
            text = context.getString(R.string.STRING_to_STRING, df.format(start), df.format(end));
            text = " " + (forceNewLine ? text + ":<br>" : text + ":");
        } else if (start != null) {
            text = " " + context.getString(R.string.from__STRING_, ErrorLogger.getDateFormat(context).format(start));
        } else if (end != null) {
            text = " " + context.getString(R.string.until__STRING_, ErrorLogger.getDateFormat(context).format(end));
        }
        return text;
    }

    private static String formatDayRanges(Context context, DaySchedule schedule) {
        StringBuilder label = new StringBuilder();
        int size = schedule.ranges.size();
        // Runs {Mon, Wed} and {Fri, Sat} become two STRING_TIRET_STRING pairs joined by ", ",
        // since each pair gets a comma and each later pair a leading space.
        for (int i = 0; i < size; ++i) {
            int[] range = schedule.ranges.get(i);
            // Mon to Sun, Mon to Fri and Sat to Sun map to the every_day, weekdays and on_weekends
            // labels and end the loop; a Monday-start run is always the first run, and a
            // Saturday-to-Sunday run can only be the last.
            if (range[0] == R.string.Mon
                    && range[1] == R.string.Sun) {
                label.append(context.getString(R.string.every_day));
                break;
            }
            if (range[0] == R.string.Mon
                    && range[1] == R.string.Fri) {
                label.append(context.getString(R.string.weekdays));
                break;
            }
            if (range[0] == R.string.Sat
                    && range[1] == R.string.Sun) {
                label.append(context.getString(R.string.on_weekends));
                break;
            }
            if (i > 0) label.append(" ");
            label.append(context.getString(R.string.STRING_TIRET_STRING,
                    context.getString(range[0]), context.getString(range[1])));
            label.append(",");
        }
        int c = label.length();
        // Only the comma after the last pair is removed; a special label ends the text without
        // one.
        if (c > 0 && label.charAt(c - 1) == ',') {
            label.deleteCharAt(c - 1);
        }
        return label.toString();
    }

    // ---------------------------------------------------------------
    //  Daily-hours helper (used when all 7 days are open)
    // ---------------------------------------------------------------

    private static String formatDailyHours(Context context, OperationHour entry) {
        // Exactly one of the two hours is -1, meaning only a start or only an end time, so the
        // every_day label plus those times is returned.
        if((entry.endHour==-1 || entry.startHour==-1) && !(entry.endHour==-1 && entry.startHour==-1) ){
        	return context.getString(R.string.every_day) + " " + formatTimes(context, entry);
        }
        // 00:00 to 00:00, like both hours unset below, is treated as open all day and gets the
        // plain Open label.
        if(entry.endHour==0 && entry.startHour==0 && entry.endMinute==0 && entry.startMinute==0 ) {
        	return context.getString(R.string.Open);
        }
        if(entry.endHour==-1 && entry.startHour==-1 ) {
        	return context.getString(R.string.Open);
        }
        // All other cases: the every_day label followed by the tinted times.
        return context.getString(R.string.every_day) + " " + formatTimes(context, entry);
    }

    // ---------------------------------------------------------------
    //  Internal helpers
    // ---------------------------------------------------------------

    /**
     * Converts a 7-element day-open-bit array into
     * consecutive-day ranges (string res) and isolated days.
     */
    private static DaySchedule buildDaySchedule(int[] dayOpen) {
        DaySchedule result = new DaySchedule();
        // -1 marks that no run is in progress; stored values are Android resource IDs, which are
        // never -1.
        int rangeStart = -1;
        int rangeEnd = -1;
        for (int i = 0; i < 7; ++i) {
            if (dayOpen[i] == 1) {
                if (rangeStart == -1) {
                    // Starting a run stores the day's resource ID; on Sunday no later day can
                    // extend it, and rangeEnd is still -1 because both markers reset together, so
                    // it is recorded as a lone day.
                    rangeStart = weekdayNames[i];
                    if (i != 6) continue;
                    if (rangeStart != -1 && rangeEnd != -1) {
                        result.ranges.add(new int[]{rangeStart, rangeEnd});
                        continue;
                    }
                    if (rangeStart == -1) continue;
                    result.singleDays.add(rangeStart);
                    continue;
                }
                // Extends the current run; reaching Sunday closes it as a range.
                rangeEnd = weekdayNames[i];
                if (i != 6) continue;
                if (rangeStart != -1 && rangeEnd != -1) {
                    result.ranges.add(new int[]{rangeStart, rangeEnd});
                    continue;
                }
                if (rangeStart == -1) continue;
                result.singleDays.add(rangeStart);
                continue;
            }
            // A closed day ends the pending run: two or more days become a range, a single day
            // goes to singleDays. Example: [1,1,0,1,0,0,0] gives ranges [{Mon, Tue}] and
            // singleDays [Thu].
            if (rangeStart != -1 && rangeEnd != -1) {
                result.ranges.add(new int[]{rangeStart, rangeEnd});
                rangeStart = -1;
                rangeEnd = -1;
                continue;
            }
            if (rangeStart != -1) {
                result.singleDays.add(rangeStart);
            }
            rangeStart = -1;
            rangeEnd = -1;
        }
        return result;
    }
}
