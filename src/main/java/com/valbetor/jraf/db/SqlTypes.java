/*
 * Moves field values between three forms. Text from table definitions becomes typed Java objects
 * through converters looked up by type name, Java classes map to java.sql.Types codes, and those
 * codes choose the PreparedStatement setter or ResultSet getter. A typical path converts text with
 * getConvertor, finds the code with getSQLType on the result's class, then binds it with
 * setObject.
 */
package com.valbetor.jraf.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * 数据类型工具：字段类型名(表定义文件中Field的type属性，如String、Char、long、Integer、double、
 * money、Bigdecimal、Timestamp、Date)的字符串值转换，JDBC绑定变量的设置，以及结果集字段的读取。
 */
public class SqlTypes {

	/**
	 * 字符串值到字段类型对象的转换器
	 */
	public static abstract class TypeConvertor {
		/**
		 * @param value 字符串值
		 * @param format 格式(日期类型为SimpleDateFormat格式)，为null时按缺省格式
		 * @return 转换后的对象，空值返回null(字符串类型原样返回)
		 */
		public abstract Object convert(String value, String format);
	}

	/**
	 * Pairs a Java class with the Types code used when a value of that class, or of a subclass, is
	 * bound.
	 */
	static class TypeInfo {
		final Class javaType;
		final int sqlType;

		TypeInfo(Class javaType, int sqlType) {
			this.javaType = javaType;
			this.sqlType = sqlType;
		}
	}

	/** 未指定格式时日期按顺序尝试的格式 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyyMMdd HH:mm:ss", "yyyyMMdd" };

	/**
	 * Shared converter for the text types; it returns the value untouched, including null and
	 * blank strings.
	 */
	private static final TypeConvertor STRING = new TypeConvertor() {
		public Object convert(String value, String format) {
			return value;
		}
	};

	/**
	 * Keyed by lowercase type name, so lookups must lowercase first; filled once in the static
	 * block and only read afterwards.
	 */
	private static Hashtable convertors = new Hashtable();

	static {
		convertors.put("string", STRING);
		convertors.put("char", STRING);
		convertors.put("file", STRING);
		convertors.put("long", new TypeConvertor() {
			public Object convert(String value, String format) {
				return isEmpty(value) ? null : Long.valueOf(value.trim());
			}
		});
		TypeConvertor integer = new TypeConvertor() {
			public Object convert(String value, String format) {
				return isEmpty(value) ? null : Integer.valueOf(value.trim());
			}
		};
		convertors.put("int", integer);
		convertors.put("integer", integer);
		convertors.put("double", new TypeConvertor() {
			public Object convert(String value, String format) {
				return isEmpty(value) ? null : Double.valueOf(value.trim());
			}
		});
		convertors.put("bigdecimal", new TypeConvertor() {
			public Object convert(String value, String format) {
				return isEmpty(value) ? null : new BigDecimal(value.trim());
			}
		});
		// 金额：去掉千分位逗号
		convertors.put("money", new TypeConvertor() {
			public Object convert(String value, String format) {
				// For example "1,234.50" becomes 1234.50; a blank value gives null rather than
				// zero.
				return isEmpty(value) ? null : new BigDecimal(value.trim().replaceAll(",", ""));
			}
		});
		convertors.put("timestamp", new TypeConvertor() {
			public Object convert(String value, String format) {
				// A blank value gives null, and text that fits no format throws
				// IllegalArgumentException from parseDate.
				java.util.Date d = parseDate(value, format);
				return d == null ? null : new Timestamp(d.getTime());
			}
		});
		convertors.put("date", new TypeConvertor() {
			public Object convert(String value, String format) {
				java.util.Date d = parseDate(value, format);
				return d == null ? null : new java.sql.Date(d.getTime());
			}
		});
	}

	// 顺序有关：子类在前
	static TypeInfo[] typeInfos = { new TypeInfo(String.class, Types.VARCHAR),
			new TypeInfo(Long.class, Types.BIGINT),
			new TypeInfo(Integer.class, Types.INTEGER),
			new TypeInfo(Short.class, Types.SMALLINT),
			new TypeInfo(Double.class, Types.DOUBLE),
			new TypeInfo(Float.class, Types.REAL),
			new TypeInfo(BigDecimal.class, Types.DECIMAL),
			new TypeInfo(Timestamp.class, Types.TIMESTAMP),
			new TypeInfo(java.sql.Date.class, Types.DATE),
			new TypeInfo(Time.class, Types.TIME),
			new TypeInfo(java.util.Date.class, Types.TIMESTAMP),
			new TypeInfo(Boolean.class, Types.BOOLEAN),
			new TypeInfo(byte[].class, Types.VARBINARY),
			new TypeInfo(InputStream.class, Types.LONGVARBINARY),
			new TypeInfo(Blob.class, Types.BLOB),
			new TypeInfo(Reader.class, Types.LONGVARCHAR),
			new TypeInfo(Clob.class, Types.CLOB) };

	/**
	 * 取类型名(不区分大小写)对应的转换器，未知类型按字符串处理
	 */
	public static TypeConvertor getConvertor(String typeName) {
		TypeConvertor c = null;
		if (typeName != null) {
			// The name is trimmed and lowercased, so " Money " finds the money converter; unknown
			// names and null fall back to the text converter.
			c = (TypeConvertor) convertors.get(typeName.trim().toLowerCase());
		}
		return c == null ? STRING : c;
	}

	/**
	 * 取Java类对应的java.sql.Types类型，未知类返回Types.OTHER
	 */
	public static int getSQLType(Class javaType) {
		for (int i = 0; i < typeInfos.length; i++) {
			// The first entry whose class is a supertype wins, so Timestamp and java.sql.Date are
			// caught before the java.util.Date entry. Primitive classes such as int.class match no
			// wrapper and give OTHER.
			if (typeInfos[i].javaType.isAssignableFrom(javaType)) {
				return typeInfos[i].sqlType;
			}
		}
		return Types.OTHER;
	}

	/**
	 * 按sqlType设置绑定变量，value为null时设为SQL NULL
	 */
	public static void setObject(PreparedStatement ps, int index, Object value, int sqlType) throws SQLException {
		if (value == null) {
			ps.setNull(index, sqlType);
			return;
		}
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			if (value instanceof Reader) {
				ps.setCharacterStream(index, (Reader) value);
			} else if (value instanceof Clob) {
				ps.setClob(index, (Clob) value);
			} else {
				ps.setString(index, value.toString());
			}
			break;
		case Types.BIGINT:
			// toNumber parses text as BigDecimal, so "12.7" binds here as 12 after truncation.
			ps.setLong(index, toNumber(value).longValue());
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			ps.setInt(index, toNumber(value).intValue());
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			ps.setDouble(index, toNumber(value).doubleValue());
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			ps.setBigDecimal(index, value instanceof BigDecimal ? (BigDecimal) value
					: new BigDecimal(value.toString().trim()));
			break;
		case Types.TIMESTAMP:
			// Any java.util.Date is copied into a Timestamp. Other values go through their text
			// and the Timestamp converter, so blank text passes null to setTimestamp.
			ps.setTimestamp(index, value instanceof java.util.Date ? new Timestamp(
					((java.util.Date) value).getTime()) : (Timestamp) getConvertor("Timestamp")
					.convert(value.toString(), null));
			break;
		case Types.DATE:
			ps.setDate(index, value instanceof java.util.Date ? new java.sql.Date(
					((java.util.Date) value).getTime()) : (java.sql.Date) getConvertor("Date")
					.convert(value.toString(), null));
			break;
		case Types.TIME:
			ps.setTime(index, value instanceof java.util.Date ? new Time(
					((java.util.Date) value).getTime()) : Time.valueOf(value.toString().trim()));
			break;
		case Types.BOOLEAN:
		case Types.BIT:
			// Text is true only for "true" in any case; "1" or "Y" bind as false.
			ps.setBoolean(index, value instanceof Boolean ? ((Boolean) value).booleanValue()
					: Boolean.valueOf(value.toString().trim()).booleanValue());
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			if (value instanceof InputStream) {
				ps.setBinaryStream(index, (InputStream) value);
			} else if (value instanceof Blob) {
				ps.setBlob(index, (Blob) value);
			} else {
				// Any other value must be a byte array, or the cast throws ClassCastException.
				ps.setBytes(index, (byte[]) value);
			}
			break;
		default:
			ps.setObject(index, value);
		}
	}

	/**
	 * 按列的java.sql.Types类型读取字段值，SQL NULL返回null。
	 * 字符及CLOB列返回String，二进制及BLOB列返回byte[]，日期时间列返回java.sql的日期类型，其余由驱动决定。
	 */
	public static Object getObject(ResultSet rs, int index, int sqlType) throws SQLException {
		// Character and CLOB columns are read with getString, and binary and BLOB columns with
		// getBytes, so large objects come back whole in memory rather than as locators.
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return rs.getString(index);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return rs.getBytes(index);
		case Types.TIMESTAMP:
			return rs.getTimestamp(index);
		case Types.DATE:
			return rs.getDate(index);
		case Types.TIME:
			return rs.getTime(index);
		default:
			return rs.getObject(index);
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		return new BigDecimal(value.toString().trim());
	}

	/**
	 * 解析日期字符串，空值返回null，无法解析时抛出IllegalArgumentException
	 */
	private static java.util.Date parseDate(String value, String format) {
		if (isEmpty(value)) {
			return null;
		}
		String v = value.trim();
		// An explicit format is tried alone; otherwise the default formats are tried in their
		// listed order and the first full match wins.
		String[] formats = format != null ? new String[] { format } : DATE_FORMATS;
		for (int i = 0; i < formats.length; i++) {
			// A new non-lenient formatter is made for each attempt, since SimpleDateFormat is not
			// thread-safe. Non-lenient parsing rejects month 13 instead of rolling it into the
			// next year.
			SimpleDateFormat sdf = new SimpleDateFormat(formats[i]);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			java.util.Date d = sdf.parse(v, pos);
			// The position check demands that the whole text be consumed; otherwise a date-only
			// format would accept a value with a trailing time and drop the time.
			if (d != null && pos.getIndex() == v.length()) {
				return d;
			}
		}
		throw new IllegalArgumentException("日期格式不正确:" + value);
	}
}
