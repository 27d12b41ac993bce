/*
 * Gives static access to the parameter definitions under
 * /config/bimisconfig/datacenterparam/Valbetor and renders them as HTML fragments. getParamIndex
 * loads the base element lazily on first use and keeps it for later calls. getElement resolves
 * caller XPath relative to that element and feeds paramOption, which turns each child into an
 * option tag. paramDesc reads a single attribute value instead. Both renderers log failures and
 * return a red HTML marker rather than throwing. genXPath fills question-mark placeholders in a
 * template with values taken from a list.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.util.Log;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/*
 * 参数类
 */
public class BimisParam {

	private static Element paramIndex = null;

	private static Log log = new Log(BimisParam.class);

	private final static String absolutXPath = "/config/bimisconfig/datacenterparam/Valbetor";

	/*
	 * 参数类初始化
	 */
	private static void init() throws Exception {
		try {
			log.logDebug("com.valbetor.jraf.conf.bimis.BimisParam()参数初始化");
			paramIndex = BimisConf.getElement(absolutXPath);
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisParam.init()");
				throw (BimisException) ex;
			} else {
				throw new BimisException(
						"0000",
						"确保配置文件路径解析正确：xPath="
								+ absolutXPath,
						"BimisParam.init()", ex);
			}
		}
	}

	/*
	 * 参数类拼装正确xpath
	 */
	protected static String genXPath(String sourceStr, List valueList) {
		StringBuffer xPath = new StringBuffer();
		// Example: a[@x='?']/b[@y='?'] splits into three parts, so exactly two values are needed,
		// and the result is a[@x='v1']/b[@y='v2'].
		String[] parts = sourceStr.split("\\?");
		// A count mismatch returns HTML text, not an XPath, so a caller that passes the result on
		// gets that text as its query.
		if ((parts.length - 1) != valueList.size())
			return "<font color=red>参数设置不正确</font>";
		for (int i = 0; i < parts.length; i++) {
			xPath.append(parts[i]);
			if (i < parts.length - 1)
				xPath.append(valueList.get(i));
		}
		return xPath.toString();
	}

	/*
	 * 参数类返回paramindex
	 */
	protected static Element getParamIndex() throws Exception {
		// Only the first call runs init; later calls reuse the cached element until the class is
		// unloaded.
		if (paramIndex == null)
			init();
		return paramIndex;
	}

	/*
	 * 显示参数类目录
	 */
	public static String getParamOption(String xPath) {
		return getParamOption(xPath, null);
	}

	/*
	 * 参数类内部构造目录
	 */
	protected static String paramOption(String xPath, String selectFieldCode) {
		StringBuffer option = new StringBuffer("");
		Element fieldEle = null;
		Element node = null;
		try {
			node = getElement(xPath);
		} catch (Exception ex) {
			log.logError("该节点不存在：xpath=" + xPath);
			Log log = new Log("com.valbetor.jraf.conf.BimisParam.class");
			log.logError(ex.getMessage());
			log.logInfo("读取节点出错,确保存在节点：" + xPath);
		}
		// A missing node, including one whose lookup threw and was only logged above, yields a
		// single option with value -1.
		if (node == null)
			return "<option value=\"-1\"><font color=\"red\">未知参数！！</font></option>";// 未知参数

		List fieldList = node.getChildren();

		if (fieldList == null || fieldList.size() == 0)
			return "<option value=\"-1\"><font color=\"red\">未知参数！！</font></option>";// 未知参数

		for (int i = 0; i < fieldList.size(); i++) {
			fieldEle = (Element) fieldList.get(i);
			// equals is called on the code attribute, so a null selectFieldCode matches nothing,
			// and getParamOption(xPath) renders every option unselected.
			if (fieldEle.getAttributeValue("code").equals(selectFieldCode)) {
				option.append("<option value=\""
						+ fieldEle.getAttributeValue("code") + "\" selected>"
						+ fieldEle.getAttributeValue("name") + "</option>");
			} else
				option.append("<option value=\""
						+ fieldEle.getAttributeValue("code") + "\" >"
						+ fieldEle.getAttributeValue("name") + "</option>");
		}
		return option.toString();
	}

	/*
	 * 参数类描述内容
	 */
	public static String getParamOption(String xPath, String selectFieldCode) {

		return paramOption(xPath, selectFieldCode);
	}

	/*
	 * 参数类描述
	 */
	public static String getParamDesc(String xPath) {

		return paramDesc(xPath);
	}

	/*
	 * 参数类内部构造描述
	 */
	protected static String paramDesc(String xPath, String defaultVal) {
		try {
			// The cast needs xPath to select an attribute, for example field[@code='01']/@name. An
			// element result throws ClassCastException, and the catch turns that into defaultVal.
			Attribute descArr = (Attribute) XPath.selectSingleNode(
					getParamIndex(), xPath.toString());
			return descArr.getValue();
		} catch (Exception ex) {
			log.logError("该节点不存在：xpath=" + xPath);
			log.logError(ex.getMessage());
			Log log = new Log("com.valbetor.jraf.conf.BimisParam..class");
			log.logError(ex.getMessage());
			log.logInfo("读取节点出错,确保存在节点："
					+ xPath.toString());
			return defaultVal;
		}
	}

	/*
	 * 参数类内部构造描述
	 */
	protected static String paramDesc(String xPath) {
		return paramDesc(xPath, "<font color=red>无该节点</font>");
	}

	/*
	 * 根据xpath 来得到节点
	 */
	public static Element getElement(String xPath) throws Exception {
		try {
			return (Element) XPath.selectSingleNode(getParamIndex(), xPath);
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisParam.getElement()");
				throw (BimisException) ex;
			} else {
				throw new BimisException(
						"0000",
						"确保配置文件路径解析正确：xPath="
								+ xPath, "BimisParam.getElement()", ex);
			}
		}
	}

}
