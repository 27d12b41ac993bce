/*
 * Serializes an object graph to JSON text by recursive descent into one shared buffer. write picks
 * the form by runtime type in a fixed order. Maps become objects with keys from String.valueOf,
 * collections and arrays become arrays, and anything unmatched is read as a JavaBean through its
 * getters. All text goes through one escaping routine.
 */
package com.valbetor.jraf.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * 简单的JSON生成工具：支持Map、Collection、数组、字符串、数值、布尔、日期以及带getter的JavaBean。
 */
public class JsonUtil {

	/**
	 * 把对象转换为JSON串
	 */
	public static String convertObject2Json(Object obj) throws Exception {
		StringBuffer sb = new StringBuffer();
		write(sb, obj);
		return sb.toString();
	}

	private static void write(StringBuffer sb, Object obj) throws Exception {
		if (obj == null) {
			sb.append("null");
		} else if (obj instanceof CharSequence || obj instanceof Character
				|| obj instanceof Enum) {
			// Enums and characters are written as their toString text in quotes.
			writeString(sb, obj.toString());
		} else if (obj instanceof Number) {
			double d = ((Number) obj).doubleValue();
			// JSON has no NaN or infinity, so those become null. Other numbers use toString, so a
			// BigDecimal 1E+3 prints as 1E+3.
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				sb.append(obj.toString());
		} else if (obj instanceof Boolean) {
			sb.append(obj.toString());
		} else if (obj instanceof Date) {
			// Dates are formatted to the second in the default time zone, dropping milliseconds.
			// java.sql dates and timestamps are Date subclasses, so they are formatted here too.
			writeString(sb, DatetimeUtil.formatDate((Date) obj,
					"yyyy-MM-dd HH:mm:ss"));
		} else if (obj instanceof Map) {
			sb.append('{');
			Iterator<?> it = ((Map<?, ?>) obj).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				// Keys are stringified, so a null key becomes "null". Entry order follows the
				// map's iterator.
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append('}');
		} else if (obj instanceof Collection) {
			sb.append('[');
			Iterator<?> it = ((Collection<?>) obj).iterator();
			while (it.hasNext()) {
				write(sb, it.next());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append(']');
		} else if (obj.getClass().isArray()) {
			sb.append('[');
			int len = Array.getLength(obj);
			for (int i = 0; i < len; i++) {
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(obj, i));
			}
			sb.append(']');
		} else {
			writeBean(sb, obj);
		}
	}

	private static void writeBean(StringBuffer sb, Object bean)
			throws Exception {
		// Stopping at Object.class leaves out getClass, so no "class" property appears.
		BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
		PropertyDescriptor[] props = info.getPropertyDescriptors();
		sb.append('{');
		boolean first = true;
		for (int i = 0; i < props.length; i++) {
			Method getter = props[i].getReadMethod();
			// Write-only properties are skipped, and the first flag keeps the commas right when
			// leading descriptors are skipped.
			if (getter == null)
				continue;
			if (!first)
				sb.append(',');
			first = false;
			writeString(sb, props[i].getName());
			sb.append(':');
			// An exception thrown by a getter surfaces wrapped in InvocationTargetException.
			write(sb, getter.invoke(bean));
		}
		sb.append('}');
	}

	private static void writeString(StringBuffer sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
