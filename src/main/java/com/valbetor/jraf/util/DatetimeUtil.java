/*
 * Date helpers for formatting, parsing, conversion to JDBC types and counting days. All parsing
 * goes through one strict SimpleDateFormat path: convertStrToDate turns a mismatch into
 * IllegalArgumentException, while changeToDate returns null. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between threads.
 */
package com.valbetor.jraf.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类：日期与字符串、数据库日期类型之间的转换。
 */
public class DatetimeUtil {

	/** 缺省的日期格式 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	private static final long MILLIS_OF_DAY = 24L * 60 * 60 * 1000;

	/**
	 * 按格式pattern格式化日期，日期为null时返回null
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null)
			return null;
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按缺省格式yyyy-MM-dd格式化日期
	 */
	public static String formatDate(Date date) {
		return formatDate(date, DEFAULT_DATE_FORMAT);
	}

	/**
	 * 日期转为pattern格式的字符串，日期为null时返回null
	 */
	public static String convertDateToStr(Date date, String pattern) {
		return formatDate(date, pattern);
	}

	/**
	 * 按pattern解析字符串，字符串为空时返回null，格式不符时抛出IllegalArgumentException
	 */
	public static Date convertStrToDate(String str, String pattern) {
		if (StringUtil.isNullOrEmpty(str))
			return null;
		try {
			return parse(str, pattern);
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期[" + str + "]不符合格式"
					+ pattern, e);
		}
	}

	/**
	 * 将字符串按pattern转换成日期，如果不成功，则返回null
	 */
	public static Date changeToDate(String str, String pattern) {
		if (StringUtil.isNullOrEmpty(str))
			return null;
		try {
			return parse(str, pattern);
		} catch (ParseException e) {
			return null;
		}
	}

	private static Date parse(String str, String pattern) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Non-lenient parsing rejects out-of-range fields, so month 13 or day 30 of February fails
		// instead of rolling over. Surrounding whitespace is trimmed first.
		sdf.setLenient(false);
		return sdf.parse(str.trim());
	}

	/**
	 * 转为数据库日期java.sql.Date，null返回null
	 */
	public static java.sql.Date changeToDBDate(Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}

	/**
	 * 转为数据库时间戳，null返回null
	 */
	public static Timestamp changeToTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * 转为数据库时间戳，null返回null
	 */
	public static Timestamp getTimestamp(Date date) {
		return changeToTimestamp(date);
	}

	/**
	 * 当前时间
	 */
	public static Date getNow() {
		return new Date();
	}

	/**
	 * 当前时间，按pattern格式化
	 */
	public static String getNow(String pattern) {
		return formatDate(new Date(), pattern);
	}

	/**
	 * 从begin到end相差的天数（按日历日计，end在后为正）
	 */
	public static int getDayCount(Date begin, Date end) {
		// Both ends are cut to local midnight first, so 23:59 on one day to 00:01 on the next
		// counts as 1.
		long diff = truncate(end) - truncate(begin);
		// Rounding absorbs daylight-saving days whose midnight-to-midnight span is 23 or 25 hours;
		// for example, 23h/24h = 0.96 rounds to 1.
		return (int) Math.round((double) diff / MILLIS_OF_DAY);
	}

	private static long truncate(Date date) {
		// Uses the JVM's default time zone and locale. A null date throws NullPointerException in
		// setTime.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
