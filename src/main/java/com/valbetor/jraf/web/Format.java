/*
 * Converts dates, date strings and numeric strings into display strings, and rounds numbers to two
 * decimals. Every method that returns a string turns null input, or any parse or format failure,
 * into an empty string instead of throwing. Each call builds its own SimpleDateFormat,
 * DecimalFormat or NumberFormat, so no formatter instance is shared between calls or threads.
 */
package com.valbetor.jraf.web;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Format {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DECIMAL_FORMAT = "###,###.00";

	/**
	 * datetime
	 * 
	 * @param value
	 * @return
	 */
	public static String datetimeFormat(Date value) {
		return datetimeFormat(value, DATETIME_FORMAT);
	}

	public static String datetimeFormat(Date value,String pattern) {
		if (value == null) {
			return "";
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.format(value);
		} catch (Exception e) {
			return "";
		}
	}

	public static String datetimeFormat(String value,String format) {
		if (value == null) {
			return "";
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Parses and formats with the same pattern, which normalises the value.
			// SimpleDateFormat is lenient by default, so a month of 13 rolls into January of the
			// next year, and any text after a matching prefix is ignored.
			return sdf.format(sdf.parse(value));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * datetime
	 * 
	 * @param value
	 * @return
	 */
	public static String datetimeFormat(String value) {
		return datetimeFormat(value, DATETIME_FORMAT);
	}

	/**
	 * date
	 * 
	 * @param value
	 * @return
	 */
	public static String dateFormat(String value) {
		if (value == null) {
			return "";
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			return sdf.format(sdf.parse(value));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parses the value as yyyy-MM-dd, then switches the same formatter to yyyyMMdd, so the dashes
	 * are dropped. shortDate2LongDate does the reverse.
	 */
	public static String dateFormatYYYYMMDD(String value) {
		if (value == null) {
			return "";
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Date date = sdf.parse(value);
			sdf.applyPattern("yyyyMMdd");
			return sdf.format(date);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * @param value String yyyyMMdd type
	 * @return String yyyy-MM-dd type
	 */
	public static String shortDate2LongDate(String value) {
		if (value == null) {
			return "";
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = sdf.parse(value);
			sdf.applyPattern(DATE_FORMAT);
			return sdf.format(date);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * decimal
	 * 
	 * @param value
	 * @return
	 */
	public static String decimalFormat(String value) {
		if (value == null) {
			return "";
		}
		try {
			// With this pattern 1234.5 becomes "1,234.50", and 0.5 becomes ".50" because no
			// integer digit is required. The separators follow the default locale.
			DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT);
			return df.format(Double.parseDouble(value));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * number
	 * 
	 * @param value
	 * @return
	 */
	public static String numberFormat(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Parses a leading number in the default locale and returns it without grouping:
			// "1,234.50" gives "1234.5", and "1,234" gives "1234".
			NumberFormat nf = NumberFormat.getInstance();
			return nf.parse(value).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * double
	 * @param value
	 * @return
	 */
	public static double numberFormat(double value){
		// valueOf works from the double's decimal string, so 2.345 rounds half-up to 2.35.
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	/**
	 * int
	 * @param value
	 * @return
	 */
	public static double numberFormat(int value){
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static String formatTitle(int len, String value) {
		if (value == null)
			return "";
		// Cuts the value to len characters, including the three dots. With len 10 and a
		// 12-character value, the result is its first 7 characters plus "...". When len is 3 or
		// less, the value is returned whole.
		if (value.length() > len) {
			if (len - 3 > 0)
				return value.substring(0, len - 3) + "...";
		}
		return value;
	}
}
