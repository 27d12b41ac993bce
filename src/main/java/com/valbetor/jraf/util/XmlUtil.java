/*
 * Converts between plain beans and JDOM elements using reflection. toXmlList turns an object's
 * declared fields into a Record element with one child per field. toElement wraps each item of a
 * result list in a Record under a Data element, choosing a path by XmlAble, HashMap, Object[] or
 * reflection. The createDataObjectElement variants and createPageElement build Data elements and
 * can append a PageInfo block. setDatasFromXml goes the other way, matching child names to field
 * names and calling set-plus-capitalized-name setters. Dates are written as yyyy-MM-dd (Timestamps
 * with time of day) and read back as yyyy-MM-dd or yyyyMMdd.
 */
package com.valbetor.jraf.util;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.XmlAble;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * 用于生成返回值和数据列表的Element
 */
public final class XmlUtil {

	private static Log log = new Log(XmlUtil.class);

	/** 私有构造函数 */
	private XmlUtil() {
	}

	/**
	 * 把一个任意类型的对象(属性皆为基本数据类型和String和Timestamp和Date)转换为一个包含根节点为"Record"的element
	 * 
	 * @param obj
	 *            -- 待转换的目标对象--属性皆为基本数据类型和String和Timestamp
	 * 
	 * @throws BimisException
	 */
	public static Element toXmlList(Object obj) throws BimisException {
		// With null dirtyFields, every value is taken from the field itself.
		return toXmlList(obj, null);
	}

	/**
	 * 把一个任意类型的对象(属性皆为基本数据类型和String和Timestamp和Date)转换为一个包含根节点为"Record"的element
	 * 
	 * @param obj
	 *            待转换的目标对象--属性皆为基本数据类型和String和Timestamp
	 * @param dirtyFields
	 *            key值为属性名，value值转换后的该属性的值。
	 * 
	 * @throws BimisException
	 */
	public static Element toXmlList(Object obj, Map<String, ? extends Object> dirtyFields)
			throws BimisException {
		Element result = new Element("Record");

		// Only fields declared on the object's own class are read; inherited fields are left out.
		// setAccessible lets get() read private fields.
		try {
			// 获取对象的class
			Class<? extends Object> clz = obj.getClass();
			// 获取对象的属性列表
			Field[] fields = clz.getDeclaredFields();
			// 设置属性是可访问的
			Field.setAccessible(fields, true);
			Element filedElement = null;
			// 遍历所有的属性
			for (int j = 0; j < fields.length; j++) {
				// A failure on one field is logged and that field's element is dropped, while the
				// loop goes on with the rest.
				try {
					// 得到属性
					String key = fields[j].getName();
					String value = "";
					// 若果属性不为空，得到属性值

					if (null != fields[j].get(obj)) {
						// An override in dirtyFields wins over type formatting, but only when the
						// field's own value is non-null; a null field still yields an empty
						// element.
						if (null != dirtyFields
								&& dirtyFields.containsKey(fields[j].getName())) {
							value = dirtyFields.get(fields[j].getName())
									.toString();
						} else if ("java.sql.Timestamp".equals(fields[j]
								.getType().getName())) {
							// Types are matched by exact declared type name. A Timestamp field
							// gets date plus time of day, a Date field gets the date only, and
							// anything else uses toString.
							value = DatetimeUtil.convertDateToStr(
									(java.util.Date) fields[j].get(obj),
									"yyyy-MM-dd HH:mm:ss");
						} else if ("java.util.Date".equals(fields[j].getType()
								.getName())) {
							value = DatetimeUtil.convertDateToStr(
									(java.util.Date) fields[j].get(obj),
									"yyyy-MM-dd");
						} else {
							value = (fields[j].get(obj)) == null ? null
									: fields[j].get(obj).toString();
						}
					}
					// An element is added for every field, null or not; the element has no text
					// when StringUtil.isObjNullOrEmpty reports the value empty.
					filedElement = new Element(key);
					if (!StringUtil.isObjNullOrEmpty(value)) {
						filedElement.setText(value);
					}

					result.addContent(filedElement);// 放入element"Record"
				} catch (Exception ex) {
					log.logError(ex.getMessage());
				}
			}
			fields = null;// 垃圾回收
		} catch (Exception ex) {
			// A BimisException gets this class and method appended to its path and is rethrown;
			// any other exception is wrapped in a new BimisException.
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath(obj.getClass() + ".toXmlList()");
				throw (BimisException) ex;
			} else {
				throw new BimisException(obj.getClass() + "toXmlList()", ex);
			}
		}
		return result;
	}

	/**
	 * 从XML中将数据置到对应的bean对象里
	 * 
	 * @param beanObj
	 *            数据传入、传出参数 数据装填容器对象
	 * @param dataElement
	 *            根元素
	 */
	public static void setDatasFromXml(Object beanObj, Element dataElement) {

		// 没有输入的参数元素 直接退出
		if (dataElement == null)
			return;

		// 获得容器对象的属性列表
		Field[] fields = beanObj.getClass().getDeclaredFields();
		Method method = null;
		for (Field field : fields) {
			// The setter name comes from the field name, for example field userName gives
			// setUserName. It is looked up on the bean's own class with the field's exact type as
			// parameter.
			String setterName = "set" + StringUtils.capitalize(field.getName());
			if (field.getName().equalsIgnoreCase("serialVersionUID")) {
				continue;
			}
			// A child missing from the XML leaves the field untouched; an empty child still gets
			// through to the type handling below.
			if (dataElement.getChildText(field.getName()) == null) {
				continue;
			}
			// Any reflection failure for one field is logged by the catches below, and the loop
			// moves to the next field.
			try {
				// 获得容器对象的设置对应属性函数
				method = beanObj
						.getClass()
						.getDeclaredMethod(setterName, field.getType());
				// 对对应的属性赋值
				if ("java.lang.String".equals(field.getType().getName())) {
					// Strings are passed as-is, so an empty element sets an empty string.
					String value = dataElement.getChildText(field.getName());
					method.invoke(beanObj, value);
				} else if ("java.util.Date".equals(field.getType().getName())) {
					// 记录执行函数参数值
					Date value = null;
					// yyyy-MM-dd is tried first; if that parse throws, the text is parsed again as
					// yyyyMMdd.
					try {
						value = DatetimeUtil.convertStrToDate(dataElement
								.getChildText(field.getName()), "yyyy-MM-dd");
					} catch (Exception e) {
						value = DatetimeUtil.convertStrToDate(dataElement
								.getChildText(field.getName()), "yyyyMMdd");
					}
					method.invoke(beanObj, value);
				} else if ("java.lang.Integer".equals(field.getType().getName())) {
					// Empty text is skipped, so the field keeps its prior value. Non-numeric text
					// makes valueOf throw NumberFormatException, which as an
					// IllegalArgumentException is logged by the catch below.
					if (!"".equals(dataElement.getChildText(field.getName()))
							&& dataElement.getChildText(field.getName()) != null) {
						Integer value = Integer.valueOf(dataElement
								.getChildText(field.getName()));
						method.invoke(beanObj, value);
					}
				} else if ("java.lang.Long".equals(field.getType().getName())) {
					if (!"".equals(dataElement.getChildText(field.getName()))
							&& dataElement.getChildText(field.getName()) != null) {
						Long value = Long.valueOf(dataElement
								.getChildText(field.getName()));
						method.invoke(beanObj, value);
					}
				} else if ("java.lang.Float".equals(field.getType().getName())) {
					if (!"".equals(dataElement.getChildText(field.getName()))
							&& dataElement.getChildText(field.getName()) != null) {
						Float value = Float.valueOf(dataElement
								.getChildText(field.getName()));
						method.invoke(beanObj, value);
					}
				} else if ("java.math.BigDecimal".equals(field.getType()
						.getName())) {
					if (!"".equals(dataElement.getChildText(field.getName()))
							&& dataElement.getChildText(field.getName()) != null) {
						String bigDecimal = dataElement.getChildText(field
								.getName());
						// Commas are stripped before parsing, so "1,234.50" becomes 1234.50.
						bigDecimal = bigDecimal.replace(",", "");
						BigDecimal value = new BigDecimal(bigDecimal);
						method.invoke(beanObj, value);
					}
				} else {
					// 关联对象：新建实例，只为其以"id"结尾的属性赋值
					Class<?> clazz = Class.forName(field.getType().getName());
					Object target = null;
					try {
						target = clazz.newInstance();
					} catch (Exception e) {
						continue;
					}
					Field[] innerFields = target.getClass()
							.getDeclaredFields();
					for (Field innerField : innerFields) {

						// Only inner fields whose names end in lower-case "id" are set, so
						// "deptid" matches but "deptId" does not. Each of them gets the same text
						// from the outer field's element.
						if (!innerField.getName().endsWith("id")) {
							continue;
						}
						String setName = "set"
								+ StringUtils.capitalize(innerField.getName());
						Method setterMethod = target
								.getClass()
								.getDeclaredMethod(setName,
										innerField.getType());
						if ("java.lang.Integer".equals(innerField.getType()
								.getName())) {
							Integer value = Integer.valueOf(dataElement
									.getChildText(field.getName()));
							setterMethod.invoke(target, value);
							// The outer setter runs after each matched inner field, so the bean
							// ends up holding the new instance with its id set.
							method.invoke(beanObj, target);
						} else if ("java.lang.String".equals(innerField.getType().getName())) {
							String value = dataElement.getChildText(field.getName());
							setterMethod.invoke(target, value);
							method.invoke(beanObj, target);
						}  else if ("java.util.Date".equals(innerField.getType().getName())) {
							Date value = null;
							try {
								value = DatetimeUtil.convertStrToDate(dataElement
										.getChildText(field.getName()), "yyyy-MM-dd");
							} catch (Exception e) {
								value = DatetimeUtil.convertStrToDate(dataElement
										.getChildText(field.getName()), "yyyyMMdd");
							}
							setterMethod.invoke(target, value);
							method.invoke(beanObj, target);
						} else if ("java.lang.Long".equals(field.getType().getName())) {
							if (!"".equals(dataElement.getChildText(field.getName()))
									&& dataElement.getChildText(field.getName()) != null) {
								Long value = Long.valueOf(dataElement
										.getChildText(field.getName()));
								method.invoke(beanObj, value);
							}
						} else if ("java.lang.Float".equals(field.getType().getName())) {
							if (!"".equals(dataElement.getChildText(field.getName()))
									&& dataElement.getChildText(field.getName()) != null) {
								Float value = Float.valueOf(dataElement
										.getChildText(field.getName()));
								method.invoke(beanObj, value);
							}
						} else if ("java.math.BigDecimal".equals(field.getType()
								.getName())) {
							if (!"".equals(dataElement.getChildText(field.getName()))
									&& dataElement.getChildText(field.getName()) != null) {
								String bigDecimal = dataElement.getChildText(field
										.getName());
								bigDecimal = bigDecimal.replace(",", "");
								BigDecimal value = new BigDecimal(bigDecimal);
								method.invoke(beanObj, value);
							}
						} 
					}
				}
			} catch (SecurityException ex) {

				// Every checked reflection failure is only logged, and processing moves on to the
				// next field.
				log.logError("XmlUtil.setDatasFromXml()", ex);
			} catch (NoSuchMethodException ex) {
				log.logError("XmlUtil.setDatasFromXml()", ex);
			} catch (InvocationTargetException ex) {
				log.logError("XmlUtil.setDatasFromXml()", ex);
			} catch (IllegalArgumentException ex) {
				log.logError("XmlUtil.setDatasFromXml()", ex);
			} catch (IllegalAccessException ex) {
				log.logError("XmlUtil.setDatasFromXml()", ex);
			} catch (ClassNotFoundException e) {
				log.logError("XmlUtil.setDatasFromXml()", e);
			}

		}
	}
	
	/**
	 * 生成只含一个键值元素的Record元素
	 * 
	 * @param key
	 *            子元素名
	 * @param value
	 *            子元素文本
	 */
	public static Element getChekElement(String key, String value) {
		// 记录元素
		Element record = new Element("Record");
		// JDOM rejects a key that is not a legal XML element name by throwing, so key must be
		// usable as an element name.
		Element ekey = new Element(key);
		ekey.setText(value);
		record.addContent(ekey);

		return record;
	}

	/**
	 * 创建Data元素
	 */
	public static Element createDataObjectElement(List<?> resultData) {
		// 数据元素
		Element dataElement = new Element("Data");
		toElement(dataElement, resultData);
		return dataElement;
	}

	/**
	 * 创建Data元素
	 */
	public static Element createDataObjectElement(Object resultData) {
		// 数据元素
		Element dataElement = new Element("Data");

		// The single object is wrapped in a one-item list so it goes through the same dispatch as
		// list items.
		List<Object> objList = new ArrayList<Object>();
		objList.add(resultData);
		toElement(dataElement, objList);
		return dataElement;
	}

	/**
	 * 创建带页码信息的Data元素
	 */
	public static Element createDataObjectElementWithPage(List<?> resultData,
			int recordCount, int pageSize, int pageNo) {
		// 数据元素
		Element dataElement = createDataObjectElement(resultData);

		// 页面元素
		Element pageElement = createPageElement(recordCount, pageSize, pageNo);
		// PageInfo is appended after the Record children, so it is the last child of Data.
		dataElement.addContent(pageElement);
		return dataElement;
	}

	/**
	 * 创建带页码信息的Data元素
	 */
	public static Element createDataObjectElementWithPage(Element resultEle,
			int recordCount, int pageSize, int pageNo) {
		// 页面元素
		Element pageElement = createPageElement(recordCount, pageSize, pageNo);
		// The passed element itself is changed and returned; no copy is made.
		resultEle.addContent(pageElement);
		return resultEle;
	}

	/**
	 * 创建PageInfo元素
	 * 
	 * @param recordCount
	 *            总记录数
	 * @param pageSize
	 *            每页的记录数
	 * @param pageNo
	 *            要查看的页码
	 * 
	 * @return PageInfo元素
	 */
	public static Element createPageElement(int recordCount, int pageSize,
			int pageNo) {

		// PageInfo数据元素
		Element pageElement = new Element("PageInfo");
		// The four children are created first in a fixed order and filled with text below.
		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));

		// 页码从1开始
		if (pageNo < 1) {
			pageNo = 1;
		}
		int pageCount = 0;
		if (pageSize > 0) {
			// This is ceiling division: 21 records with pageSize 10 gives (21+9)/10 = 3 pages. A
			// pageSize of zero or less counts as one page.
			pageCount = (recordCount + pageSize - 1) / pageSize;
		} else {
			pageCount = 1;
		}
		// 如果指定页码超过了最大页码，就提取最大页码
		if (pageNo > pageCount) {
			// pageNo is capped at the last page. With recordCount 0 and pageSize 10, pageCount is
			// 0, so pageNo becomes 0 even after the earlier raise to 1.
			pageNo = pageCount;
		}
		// 生成PageInfo数据元素
		pageElement.getChild("RecordCount").setText(String.valueOf(recordCount));
		pageElement.getChild("PageCount").setText(String.valueOf(pageCount));
		// PageSize is written as given, even when it is zero or negative.
		pageElement.getChild("PageSize").setText(String.valueOf(pageSize));
		pageElement.getChild("PageNo").setText(String.valueOf(pageNo));

		return pageElement;
	}

	/**
	 * 把查询到的结果集装入Xml元素的内部
	 * 
	 * @param dataElement
	 *            数据元素对象
	 * @param resultData
	 *            查询到的结果集
	 */
	public static void toElement(Element dataElement, List<?> resultData) {
		// A null list or null target leaves the target unchanged.
		if (resultData == null || dataElement == null) {
			return;
		}

		// 生成数据部分的XML文档
		Element oneRecordElement = null;
		Object oneRecord = null;
		Iterator<String> it = null;
		String value = null;
		String key = null;
		Element filedElement = null;
		int len = resultData.size();
		for (int i = 0; i < len; i++) {
			oneRecord = resultData.get(i);
			// XmlAble is checked first, and its whole element is added. The Object[] branch below
			// moves only the children.
			if (oneRecord instanceof XmlAble) {
				try {
					dataElement.addContent(((XmlAble) oneRecord).toXml());
				} catch (Exception ex) {
					log.logError("XmlUtil.toElement", ex);
				}
			}
			// 1.如果该对象是HashMap类型的，通过遍历HashMap的key来生成XmlElement。
			else if (oneRecord instanceof HashMap<?, ?>) {
				// Map keys become element names, and null values give empty text. Only HashMap and
				// its subclasses take this path, so child order follows the map's iteration order;
				// another Map type falls through to reflection.
				oneRecordElement = new Element("Record");
				it = ((HashMap<String, ?>) oneRecord).keySet().iterator();
				Object valueObj = null;
				while (it.hasNext()) {
					key = it.next();
					valueObj = ((HashMap<String, ?>) oneRecord).get(key);
					if (valueObj != null) {
						// Timestamp is tested before Date because a Timestamp is also a Date and
						// would otherwise lose its time of day.
						if (valueObj instanceof Timestamp) {
							value = DatetimeUtil.convertDateToStr(
									(Date) valueObj, "yyyy-MM-dd HH:mm:ss");
						} else if (valueObj instanceof Date) {
							value = DatetimeUtil.convertDateToStr(
									(Date) valueObj, "yyyy-MM-dd");
						} else {
							value = valueObj.toString();
						}
					} else {
						value = "";
					}
					filedElement = new Element(key);
					filedElement.setText(value);
					oneRecordElement.addContent(filedElement);
				}

				dataElement.addContent(oneRecordElement);
			}
			// 2.如果该对象是一个Object[]，则依次取出对象数组中的对象，解析XmlElement添加到数据元素
			else if (oneRecord instanceof Object[]) {
				oneRecordElement = new Element("Record");
				try {
					// The array is merged into one Record: children of each XmlAble item, and each
					// String as an "undefine" element. Items of other types are ignored.
					Object[] objs = (Object[]) oneRecord;
					if (objs != null && objs.length > 0) {
						for (int j = 0; j < objs.length; j++) {
							Object obj = objs[j];
							if (obj instanceof XmlAble) {
								// removeContent detaches the children, since JDOM lets a node have
								// only one parent.
								oneRecordElement.addContent(((XmlAble) obj)
										.toXml().removeContent());
							} else if (obj instanceof String) {
								Element strEle = new Element("undefine");
								strEle.setText(obj.toString());
								oneRecordElement.addContent(strEle);
							}
						}
					}
				} catch (Exception ex) {
					log.logError(ex);
				}
				dataElement.addContent(oneRecordElement);
			} else {
				oneRecordElement = new Element("Record");
				try {
					// Reflection is the fallback. toXmlList's children are moved into this fresh
					// Record.
					oneRecordElement
							.addContent(XmlUtil.toXmlList(oneRecord)
									.removeContent());
				} catch (BimisException ex) {
					// On failure the Record stays empty but is still added below, so this branch
					// adds one Record for each item.
					log.logError("XmlUtil.toElement", ex);
				}
				dataElement.addContent(oneRecordElement);
			}
			oneRecordElement = null;
			oneRecord = null;
		}
	}
}
