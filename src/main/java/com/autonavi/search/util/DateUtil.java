/*
 * Formats times for display: the current time by pattern, epoch milliseconds as fixed text, and
 * epoch seconds as "n units ago" labels. The string entry points trim and parse a decimal number
 * first and return null for null or empty input; a non-numeric string makes Long.parseLong throw
 * NumberFormatException. getDateFromString treats its number as milliseconds, while
 * getCompareDateTime treats it as seconds.
 */
package com.autonavi.search.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private static final String YYYY_MM_DD = "yyyy-MM-dd";
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String HH_MM_SS = "HH:mm:ss";
	/**
	 * Selectors for getStringDate(long, int); any other value falls back to the full date and
	 * time.
	 */
	public static final int FORMAT_DEFAULT = 0;
	public static final int FORMAT_YYYY_MM_DD = 1;
	public static final int FORMAT_HH_MM_SS = 2;

	public static String getStringDate(String format) {
		// A new SimpleDateFormat per call, using the default locale and time zone.
		SimpleDateFormat sf = new SimpleDateFormat(format);
		return sf.format(new Date());
	}

	public static String getStringDate() {
		return getStringDate(DEFAULT_FORMAT);
	}
	
	public static String getDateFromString(String dateStr)
	{
		String result = null;
		if (dateStr != null && dateStr.length() > 0)
		{
			// Parsed as epoch milliseconds, then formatted by getStringDate(long).
			long ld = Long.parseLong(dateStr.trim());
			result = getStringDate(ld);
		}
		return result;
	}
	
	/**
	 * 获取时间显示格式.
	 *
	 * @param context the context
	 * @param when the time in milliseconds
	 * @param fullFormat whether to always show date and time
	 * @return the string
	 */
	public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
		Time then = new Time();
		then.set(when);
		Time now = new Time();
		now.setToNow();

		// Basic settings for formatDateTime() we want for all cases.
		int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT
				|DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_ALL;

		// If the time is from a different year, show the date and year.
		if (then.year != now.year) {
			format_flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			// If it is from a different day than today, show only the date.
			format_flags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			// Otherwise, if the time is from today, show the time.
			format_flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		// fullFormat adds date and time on top of the choice above, so a time from another year
		// then shows year, date and time together.
		if (fullFormat) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR;
		}
		// Finally, format the date/time and strip all whitespace.
		String ret = DateUtils.formatDateTime(context, when, format_flags);
		// Removing all whitespace runs words and numbers together in the formatted text.
		ret = ret.replaceAll("\\s+", "");
		return ret;
	}

	public static String getStringDate(long data) {
		StringBuffer sb = new StringBuffer();
		Calendar cal = null;
		try {
			cal = Calendar.getInstance();
			cal.setTime(new Date(data));
		} catch (Exception e) {
			Log.e("DateUtil: ", e.getMessage());
			cal.setTime(new Date());
		}
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		sb.append(year);
		sb.append("-");
		sb.append(month);
		sb.append("-");
		sb.append(date);
		sb.append(" ");
		// Hours, minutes and seconds are padded to two digits but month and day are not: month 3,
		// day 7 at 9:05:02 yields year-3-7 09:05:02.
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		sb.append(":");

		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);

		sb.append(":");
		if (sec < 10) {
			sb.append('0');
		}
		sb.append(sec);
		return sb.toString();
	}

	/**
	 * Unlike getStringDate(long), no field is padded, so 9:05:02 prints as 9:5:2.
	 */
	public static String getStringDate(long data, int format) {
		StringBuffer sb = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(data));
		switch (format) {
		case FORMAT_YYYY_MM_DD:
			sb.append(cal.get(Calendar.YEAR));
			sb.append("-");
			sb.append(cal.get(Calendar.MONTH) + 1);
			sb.append("-");
			sb.append(cal.get(Calendar.DATE));
			break;
		case FORMAT_HH_MM_SS:
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(cal.get(Calendar.MINUTE));
			sb.append(":");
			sb.append(cal.get(Calendar.SECOND));
			break;
		default:
			sb.append(cal.get(Calendar.YEAR));
			sb.append("-");
			sb.append(cal.get(Calendar.MONTH) + 1);
			sb.append("-");
			sb.append(cal.get(Calendar.DATE));
			sb.append(" ");
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(cal.get(Calendar.MINUTE));
			sb.append(":");
			sb.append(cal.get(Calendar.SECOND));
			break;
		}

		return sb.toString();
	}

	public static String getStringCompareTime(long data) {
		// Now is taken in seconds, so data must be epoch seconds and span is the elapsed seconds.
		long nowtime = System.currentTimeMillis() / 1000;
		long span = nowtime - data;
		// 1440 * 60 is seconds per day. Only the largest non-zero unit is printed: span 90000
		// gives 1 day, "1天前"; 3700 gives 1 hour; 59 seconds or a future time, whose negative span
		// makes every unit non-positive, gives an empty string.
		int day = (int)(span / (1440 * 60));
		int hour = (int)((span % (1440 * 60)) / 3600);
		int minute = (int)((span % 3600) / 60);
		String str = "";
		if( day > 0 )
		{
			str = str + day + "天前";
		}
		else if( hour > 0 )
		{
			str = str + hour + "小时前";
		}
		else if(  minute > 0 )
		{
			str = str + minute + "分钟前";
		}
		return str;
	}
	
	public static String getCompareDateTime(String dateStr)
	{
		String result = null;
		if (dateStr != null && dateStr.length() > 0)
		{
			long ld = Long.parseLong(dateStr.trim());
			result = getStringCompareTime(ld);
		}
		return result;
	}
}
