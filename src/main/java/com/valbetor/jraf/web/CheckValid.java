/*
 * Validates the Data fields of a JDOM request document against field definitions found through
 * ConfigDocument for the request's SysName, OprID and Action. check chooses the field list,
 * getFieldConfigList resolves it from the action's own Request definition or from the table
 * definitions it names, and checkField tests one value by its configured type and lengths, using
 * isValidDate, isValidTime and numsIsVa for timestamps. The first failing field stops the check:
 * its message is added as a Msg element under Response/Error of the same document and false is
 * returned.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.util.ConfigDocument;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public class CheckValid {
	public CheckValid() {
	}

	/**
	 * Returns true when every checked field passes; the caller's document changes on failure,
	 * where a Msg is added, and for money fields, whose commas are removed.
	 */
	public static boolean check(Document reqXml) {
		String sysName = reqXml.getRootElement().getChildText("SysName");
		String oprID = reqXml.getRootElement().getChildText("OprID");
		String action = reqXml.getRootElement().getChildText("Action");
		reqXml.getRootElement().getChildText("TableName");

		// These actions skip all field checks and pass at once.
		if ("Delete".equals(action) || "Detail".equals(action)
				|| "List".equals(action) || "ListAll".equals(action)
				|| "MDDetail".equals(action) || "MDDelete".equals(action))
			return true;

		List configList = null;
		if (action != null) {
			// An Action such as "Order.Save" splits on dots into operation id "Order" and action
			// "Save", replacing OprID; tokens after the second are ignored. A null Action leaves
			// configList null, so the method returns true.
			StringTokenizer st = new StringTokenizer(action, ".");
			if (st.countTokens() > 1) {
				String tempOprID = st.nextToken();
				String tempAction = st.nextToken();
				configList = getFieldConfigList(sysName, tempOprID, tempAction);
			} else {
                configList = getFieldConfigList(sysName, oprID, action);				
			}
		}

		// Request/Data is read before the field loop, as each configured field is looked up among
		// its children.
		Element dataElement = reqXml.getRootElement().getChild("Request")
				.getChild("Data");

		if (configList != null) {
			for (int i = 0; i < configList.size(); i++) {
				Element fieldConfig = (Element) configList.get(i);
				String fieldName = fieldConfig.getAttributeValue("name");
				// Each occurrence of a repeated field is checked; a field missing from Data gives
				// an empty list and is not checked, so notnull only applies to fields that are
				// present.
				List list = dataElement.getChildren(fieldName);
				for (int j = 0; j < list.size(); j++) {
					Element fieldElement = (Element) list.get(j);
					String errorMsg = checkField(fieldElement, fieldConfig);
					if (!"".equals(errorMsg)) {
						Element msgElement = new Element("Msg");
						msgElement.setText(errorMsg);
						Element respElement = reqXml.getRootElement().getChild(
								"Response");
						// Only the first failure is reported; later fields are not checked.
						respElement.getChild("Error").addContent(msgElement);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Returns an empty list when no action definition exists. Without a "base" attribute the
	 * children of the action's Request element are the field definitions; with one, the Table
	 * child either names a single table, whose fields are used, or lists child tables, whose
	 * fields are joined in order.
	 */
	private static List getFieldConfigList(String sysName, String oprID,
			String action) {
		Element configElement = null;
		List configList = new ArrayList();
		Element eleaction = null;
		configElement = ConfigDocument.getActionElement(sysName, oprID, action);

		if (configElement == null) {
            return configList;
        }
        String base = (String)configElement.getAttributeValue("base");
        if(base==null || base.length()<1) {//不是用表定义来替代的action
		    eleaction = configElement.getChild("Request");
	        if (eleaction == null) {
		        return configList;
	        }

		    configList = eleaction.getChildren();
        } else {
        	Element tableNode = configElement.getChild("Table");
        	if(tableNode.getAttributeValue("name")!=null && tableNode.getAttributeValue("name").length()>=1) {
        		String tableName = tableNode.getAttributeValue("name");
        		configList = ConfigDocument.getTableElement(sysName, tableName).getChildren();
        	} else {//子表列表
        		List tableList = tableNode.getChildren();
        		if(tableList!=null) {
        			for(int i=0; i<tableList.size(); i++) {
        				String tableName = ((Element)tableList.get(i)).getAttributeValue("name");
        				// The table element is cloned so the shared configuration is not changed;
        				// configList starts as an empty list, so each table's fields are cloned
        				// again and appended to it.
        				List tableFieldList = ((Element)ConfigDocument.getTableElement(sysName, tableName).clone()).getChildren();
        				if(configList==null) {
        					configList = tableFieldList;
        				} else if(tableFieldList!=null) {
        					for(int j=0; j<tableFieldList.size(); j++) {
        			            Element field = (Element)tableFieldList.get(j);
        					    configList.add(field.clone());
        				    }
        				}
        			}
        		}
        	}
        }
		return configList;
	}

	/**
	 * checkField
	 * 
	 * @param fieldElement
	 *            Element
	 * @param configElement
	 *            Element
	 * @return String
	 */
	private static String checkField(Element fieldElement, Element configElement) {
		// Returns "" when the value passes, otherwise a message that starts with the field's title
		// in quotation marks; fields marked pk="true" pass without any check.
		String value = fieldElement.getText().trim();

		String pk = configElement.getAttributeValue("pk");
		if ("true".equals(pk)) {
			return "";
		}

		String type = configElement.getAttributeValue("type");
		String title = configElement.getAttributeValue("title");
		String notnull = configElement.getAttributeValue("notnull");
		String minlen = configElement.getAttributeValue("minlen");
		String maxlen = configElement.getAttributeValue("maxlen");
		String param = configElement.getAttributeValue("param");
		String precision = configElement.getAttributeValue("precision");

		double doubleValue = 0;

		StringBuffer err = new StringBuffer();
		err.append("“");
		err.append(title);
		err.append("”");

		int len = 0;

		// 按字节判断长度
		if (null != value) {
			// Length counts bytes in the platform default charset, not characters; e.g. under
			// UTF-8 two Chinese characters give len 6.
			len = value.getBytes().length;
		}

		// An empty or whitespace-only value fails only when notnull is "true"; otherwise it passes
		// with no type check.
		if (len == 0) {
			if ("true".equals(notnull)) {
				err.append("必须输入！");
				return err.toString();
			} else {
				return "";
			}
		} else {
			if ("String".equals(type)) {
				if ((minlen != null) && (maxlen != null)) {
					// Equal minlen and maxlen demand that exact byte length; e.g. minlen=maxlen=8
					// rejects 7 and 9. Otherwise the length must lie in the inclusive range, and
					// the single-bound checks below cover a field with only one bound.
					if (minlen.equals(maxlen)
							&& (len != Integer.parseInt(minlen))) {
						err.append("长度必须等于");
						err.append(minlen);
						err.append("！");
						return err.toString();
					} else if ((len < Integer.parseInt(minlen))
							|| (len > Integer.parseInt(maxlen))) {
						err.append("长度必须大于等于");
						err.append(minlen);
						err.append("且小于等于");
						err.append(maxlen);
						err.append("！");
						return err.toString();
					}
				}

				if (null != minlen) {
					if (len < Integer.parseInt(minlen)) {
						err.append("长度必须大于等于");
						err.append(minlen);
						err.append("！");
						return err.toString();
					}
				}

				if (null != maxlen) {
					if (len > Integer.parseInt(maxlen)) {
						err.append("长度必须小于等于");
						err.append(maxlen);
						err.append("！");
						return err.toString();
					}
				}
			} else if ("long".equalsIgnoreCase(type)) {
				try {
					// The parsed number only rejects non-integer text; maxlen then limits the byte
					// length of the text with its sign, e.g. "-123" with maxlen 3 fails.
					long num = Long.parseLong(value);

					if (null != maxlen) {
						if (len > Integer.parseInt(maxlen)) {
							err.append("长度必须小于");
							err.append(maxlen);
							err.append("！");
							return err.toString();
						}
					}
				} catch (NumberFormatException ex) {
					err.append("是一个非法的整数值！");
					err.append("[");
					err.append(value);
					err.append("]");
					return err.toString();
				}
			} else if ("double".equalsIgnoreCase(type)) {
				try {
					doubleValue = Double.parseDouble(value);
					DecimalFormat df = new DecimalFormat();

					// The limit is 10 to the power of maxlen minus precision, and a value equal to
					// it fails; e.g. maxlen 10 and precision 2 give 100000000, so 99999999.99
					// passes. Both attributes are parsed as integers here.
					if (doubleValue >= createDoubleValue(maxlen, precision)) {

						err.append("的值必须小于");
						err.append(df.format(createDoubleValue(maxlen,
								precision)));
						err.append("！");
						return err.toString();
					} else if (value != null
							&& value.indexOf(".") != -1
							&& (value.indexOf(".") < (value.length() - (Double
									.parseDouble(precision) + 1)))) {

						err.append("的精度必须为");
						err.append(precision);
						err.append("！");
						return err.toString();
					}
				} catch (NumberFormatException ex) {
					err.append("是一个非法的数字！");
					err.append("[");
					err.append(value);
					err.append("]");
					return err.toString();
				}
			} else if ("money".equals(type)) {
				try {
					// 去掉千分位逗号
					if (value != null) {
						// Only thousands separators are removed and written back into the request
						// element, e.g. "1,234.50" becomes "1234.50"; the amount is not parsed.
						value = value.replaceAll(",", "");
					}
					fieldElement.setText(value);
				} catch (NumberFormatException ex) {
					err.append("是一个非法的金额！");
					err.append("[");
					err.append(value);
					err.append("]");
					return err.toString();
				}
			} else if ("Timestamp".equals(type)) {
				// A Timestamp is a date alone or a date and a time split by spaces; three or more
				// parts fail with a format message.
				StringTokenizer strToken = new StringTokenizer(value, " ");
				String serr = "";
				if (strToken.countTokens() == 1) {
					serr = isValidDate(strToken.nextToken());
					if (!"".equals(serr)) {
						err.append(serr);
						return err.toString();
					}
				} else if (strToken.countTokens() == 2) {
					serr = isValidDate(strToken.nextToken());
					if (!"".equals(serr)) {
						err.append(serr);
						return err.toString();
					}

					serr = isValidTime(strToken.nextToken());
					if (!"".equals(serr)) {
						err.append(serr);
						return err.toString();
					}
				} else {
					err.append("格式非法，日期部分的格式应该为“yyyy-MM-dd HH:mm:ss”或者“yyyy-MM-dd”！");
					return err.toString();
				}

			} else if ("file".equals(type)) {
				// 文件上传字段不做校验
			}
		}

		return "";

	}

	/**
	 * create double value according max length and precision
	 * 
	 * @param maxlen
	 *            String
	 * @param precision
	 *            String
	 * @return double
	 */
	private static double createDoubleValue(String maxlen, String precision) {
		// Builds "1" followed by maxlen minus precision zeros; e.g. maxlen 6 and precision 2 give
		// "10000", i.e. 10000.0. A difference of zero or less yields 1.
		int length = Integer.parseInt(maxlen) - Integer.parseInt(precision);
		StringBuffer valueStr = new StringBuffer("1");
		for (int i = 0; i < length; i++) {
			valueStr.append("0");
		}

		return Double.parseDouble(valueStr.toString());
	}

	/**
	 * getConfigField
	 * 
	 * @param configList
	 *            List
	 * @param fieldName
	 *            String
	 * @return Element
	 */
	private static Element getConfigField(List configList, String fieldName) {
		// Linear search comparing fieldName with each trimmed name attribute; returns null when
		// none matches.
		for (int i = 0; i < configList.size(); i++) {
			Element fieldElement = (Element) configList.get(i);
			if (fieldName.equals(fieldElement.getAttributeValue("name").trim())) {
				return fieldElement;
			}
		}

		return null;
	}

	/**
	 * 判断时间字符串的正确性
	 * 
	 * @param onlyTime
	 *            String
	 * @return String
	 */
	private static String isValidTime(String onlyTime) {

		StringBuffer err = new StringBuffer();

		StringTokenizer strToken = new StringTokenizer(onlyTime, ":");
		String[] times = onlyTime.split(":");

		// The split decides the part count, so "12:30" or "12:30:00:00" fails here.
		if (times.length != 3) {
			return "[" + onlyTime
					+ "]格式不正确，时间部分的格式为：HH:mm:ss 形式";
		} else {
			err.append(numsIsVa(times[0], 24));
			err.append(numsIsVa(times[1], 60));
			// Seconds are cut at the first dot, so "08:15:30.5" checks 30; hours must be 0 to 23,
			// minutes and seconds 0 to 59.
			err.append(numsIsVa(times[2].split("\\x2e")[0], 60));

			if (err.length() > 0) {
				// The message of each failing part is appended in turn, then the original time
				// text.
				err.append(onlyTime);
			}

			return err.toString();

		}
	}

	/**
	 * 判断日期字符串的正确性
	 * 
	 * @param onlyDate
	 *            String
	 * @return String
	 */
	private static String isValidDate(String onlyDate) {

		// 8位日期直接视为合法
		if (onlyDate != null && onlyDate.length() == 8) {
			// Only the length is tested here, so eight characters pass without being parsed.
			return "";
		}

		StringBuffer err = new StringBuffer();
		StringTokenizer strToken = new StringTokenizer(onlyDate, "-");
		if (strToken.countTokens() != 3) {
			err.append("格式非法，日期部分的格式应该为“yyyy-MM-dd”！");
			return err.toString();
		} else {
			String inputYear = strToken.nextToken();
			String inputMonth = strToken.nextToken();
			String inputDate = strToken.nextToken();
			try {

			// The month must be 1 to 12; the day is then checked against that month's length in
			// that year, so month 2 allows 29 days only in a leap year.
			if (1 <= Integer.parseInt(inputMonth)
					&& Integer.parseInt(inputMonth) <= 12) {

				// Setting day 1 after clear keeps the current day from pushing the calendar into
				// the next month before getActualMaximum reads the month length.
				Calendar cal = Calendar.getInstance();
				// 清空
				cal.clear();
				// 设置具体的时间
				cal.set(Integer.parseInt(inputYear), Integer
						.parseInt(inputMonth) - 1, 1);
				if (cal.getActualMaximum(Calendar.DATE) >= Integer
						.parseInt(inputDate)
						&& Integer.parseInt(inputDate) > 0) {
					return "";
				} else {
					err.append("日期必须在1至");
					err.append(cal.getActualMaximum(Calendar.DATE));
					err.append("之间！");
				}
			} else {
				err.append("月份必须在1至12之间！");
			}
			} catch (NumberFormatException ex) {
				// A non-numeric year, month or day ends with the general format message.
				err.append("格式非法，日期部分的格式应该为“yyyy-MM-dd”！");
			}

		}

		return err.toString();
	}

	/**
	 * 验证时间中的时间、分和秒的正确性
	 * 
	 * @param nums
	 *            String
	 * @param max
	 *            int
	 * @return String
	 */
	private static String numsIsVa(String nums, int max) {
		try {
			// Allowed range is 0 to max minus 1; non-numeric text, including an empty part as in
			// "12::00", gives the same message.
			if (Integer.parseInt(nums) >= max || Integer.parseInt(nums) < 0) {
				return "格式不正确，时间部分的格式为：HH:mm:ss 形式";
			} else {
				return "";
			}
		} catch (Exception ex) {
            return "格式不正确，时间部分的格式为：HH:mm:ss 形式";
		}

	}
}
