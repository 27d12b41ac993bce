package com.valbetor.jraf.util;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * 交易日志配置（WEB-INF/config/logConfig.xml）。<br>
 * 按 子系统/操作/功能号 配置交易是否记日志及日志内容：
 * 
 * <pre>
 * &lt;LogConfig&gt;
 *   &lt;System name="子系统"&gt;
 *     &lt;Operation id="操作ID"&gt;
 *       &lt;Action name="功能号" log="true" base="" restim="响应时间(秒)" writexml="0"/&gt;
 *     &lt;/Operation&gt;
 *   &lt;/System&gt;
 * &lt;/LogConfig&gt;
 * </pre>
 * 
 * log="true" 记日志（base 为 Insert/Update/Delete 等基本交易时总记日志）；
 * restim 超过该秒数的交易标记为超时；writexml="0" 时日志中保存请求xml原文。
 */
public class LogConfigDocument {

	private static Log log = new Log(LogConfigDocument.class);

	public static final String LOG_CONFIG_FILE = Constants.JRAF_OPR_CONFIG_PATH
			+ File.separator + "logConfig.xml";

	private static Document logConfig;

	private static boolean isInit = false;

	/**
	 * The file is loaded once on first use. The method is synchronized so concurrent first callers
	 * parse it only once.
	 */
	private static synchronized Document getLogConfig() {
		if (!isInit) {
			File file = new File(LOG_CONFIG_FILE);
			if (file.exists()) {
				logConfig = JDomUtil.getDocument(file);
			} else {
				log.logWarn("日志配置文件不存在：" + LOG_CONFIG_FILE);
			}
			// The flag is set even when the file is missing or unparsable, so the null result is
			// cached. Later edits to the file are not reread.
			isInit = true;
		}
		return logConfig;
	}

	/**
	 * 取交易的日志配置节点，未配置时返回null。
	 * 
	 * @param sysName
	 *            子系统名
	 * @param oprID
	 *            操作ID
	 * @param action
	 *            功能号
	 */
	public static Element getActionElement(String sysName, String oprID, String action) {
		Document doc = getLogConfig();
		if (doc == null) {
			return null;
		}
		// The names are spliced in as quoted XPath literals. A value containing an apostrophe
		// breaks the expression, and the error below logs it and returns null.
		String path = "/LogConfig/System[@name='" + sysName + "']/Operation[@id='" + oprID
				+ "']/Action[@name='" + action + "']";
		try {
			return (Element) XPath.selectSingleNode(doc, path);
		} catch (Exception e) {
			log.logError("日志配置节点查找出错：" + path, e);
			return null;
		}
	}

	/**
	 * 交易日志是否保存请求xml原文。
	 * 
	 * @return "0" 保存；"1" 不保存（未配置时）
	 */
	public static String isWriteXml(String sysName, String oprID, String action) {
		Element actionElement = getActionElement(sysName, oprID, action);
		if (actionElement == null) {
			return "1";
		}
		String writeXml = actionElement.getAttributeValue("writexml");
		// Only an exact "0" means the xml is saved; a missing attribute or any other value gives
		// "1".
		return "0".equals(writeXml) ? "0" : "1";
	}
}
