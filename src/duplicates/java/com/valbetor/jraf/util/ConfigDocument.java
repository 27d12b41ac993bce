/*
 * Loads the web application's XML configuration into static state and answers lookups against it.
 * initConfigDoc reads a main index document and builds tableConfig from the comma-separated file
 * lists under its database element. It builds oprConfig from each subdirectory of
 * WEB-INF/config/operation by merging that folder's XML files, and it registers handler elements
 * with HandlerFactory along the way. Lookup methods load the configuration on first use when
 * jrafConfig is still null, then query the cached documents by system name with XPath. onInit is
 * the entry point when the class runs as an Initializer step.
 */
package com.valbetor.jraf.util;

import com.valbetor.jraf.handler.HandlerFactory;
import com.valbetor.jraf.services.Initializer;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class ConfigDocument implements Initializer {

	private static Log log = new Log(ConfigDocument.class.getName());

	/**
	 * Cached root "status" attribute. It stays null until getSystemStatus runs, and isDebug uses
	 * that null to decide whether to read it.
	 */
	public static String systemStatus;

	// 记录trace开关
	public static boolean isDebug;

	// 记录交易上送报文
	public static String logXml;

	/**
	 * Set together with logXml by getLogXml; it is consulted only once logXml is non-null.
	 */
	public static boolean isLogXml;

	public static String systemDesc;

	// 以系统分类表格相关配置
	public static HashMap tableConfig;

	// 以系统分类交易相关配置
	public static HashMap oprConfig;

	/**
	 * Main index document. While it is null, the lookup methods trigger a load from disk.
	 */
	public static Document jrafConfig;

	// 初始化config下的所有目录
	public static void initConfigDoc(ServletContext context, String config) {
		// Built from the context's real path on disk. It is used for index.xml when no servlet
		// context is given, and always for the operation folder.
		String configPath = FileUtil.getContextRealPath() + File.separator
				+ "WEB-INF" + File.separator + "config";
		log.logInfo("ConfigDocument重新初始化...");

		// Both maps are replaced rather than cleared, so a reload starts empty; entries that fail
		// to load are simply absent.
		tableConfig = new HashMap();
		oprConfig = new HashMap();
		try {
			// 通过ServletContext获取config下的文件
			if (null != context) {
				// With a context, config names a resource inside the web application. Without one,
				// index.xml under WEB-INF/config is read from disk and config plays no part.
				jrafConfig = JDomUtil.getDocument(context
						.getResourceAsStream(config));
			} else {
				jrafConfig = JDomUtil.getDocumentByFile(configPath
						+ File.separator + "index.xml");
			}
			// 取数据库表配置
			List tableFileList = jrafConfig.getRootElement().getChild(
					"database").getChildren("file");
			// Each file element gives a name key and a comma-separated path list. A failure on one
			// entry is logged and the remaining entries still load.
			if (tableFileList != null) {
				Element currentFile;
				for (int i = 0; i < tableFileList.size(); i++) {
					// 以相对路径读取配置文件
					currentFile = (Element) tableFileList.get(i);
					String name = currentFile.getAttributeValue("name");
					String path = currentFile.getAttributeValue("path");
					try {
						Document configDoc = mergeConfigDocs(context, path);
						if (configDoc != null) {
							tableConfig.put(name, configDoc);
						}
					} catch (Exception ex) {
						log.logError(ex);
					}
				}
			}

			// 取交易配置
			// 加载operation文件夹下的文件
			File oprDir = new File(configPath + File.separator + "operation");
			// A missing or non-directory path is only logged here.
			if (!oprDir.exists() || !oprDir.isDirectory()) {
				log
						.logError("交易配置目录不存在！" + configPath + File.separator
								+ "operation");
			}
			File[] oprDirs = oprDir.listFiles();
			for (int i = 0; i < oprDirs.length; i++) {
				if (oprDirs[i].isDirectory()) {
					// The key is lowercased, so oprConfig lookups find a system only when sysName
					// is passed in lower case.
					String name = FileUtil.getFileName(oprDirs[i]
							.getAbsolutePath());
					name = name.toLowerCase();
					try {
						Document configDoc = mergeExistConfigDocs(oprDirs[i]);
						if (configDoc != null) {
							oprConfig.put(name, configDoc);
						}
					} catch (Exception ex) {
						log.logError(ex);
					}
					oprDirs[i] = null;
				}
			}
			oprDirs = null;
			oprDir = null;
			// 加载handlers的配置
			loadHandler((Element) jrafConfig.getRootElement().getChild(
					"operation"));
		} catch (Exception e) {
			log.logError(e);
		}
	}

	/**
	 * 加载处理类：对每个handler节点调用HandlerFactory的getHandler()方法
	 */
	@SuppressWarnings("unchecked")
	private static void loadHandler(Element handlers) {
		// A null element is ignored. Each handler child is passed to HandlerFactory.getHandler,
		// and the returned value is not kept.
		if (handlers == null)
			return;
		HandlerFactory hf = HandlerFactory.getInstance();

		List handlerList = handlers.getChildren("handler");
		Iterator iter = handlerList.iterator();
		while (iter.hasNext()) {
			Element handlel = (Element) iter.next();
			hf.getHandler(handlel);
		}
	}

	// 合并文件夹下面所有的配置文件
	private static Document mergeExistConfigDocs(File dir)
			throws MalformedURLException {
		// Reads only .xml files directly inside dir, in listFiles order. The first valid document
		// becomes the result, and each later document's root content is moved into its root. Each
		// file's handlers element is registered before the merge. Returns null when no valid XML
		// file is found.
		Document result = null;
		Document configDoc = null;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(".xml")) {
				log.logDebug("正在加载交易配置文件：" + files[i].getName());
				// A file that yields no document is logged and skipped without stopping the loop.
				configDoc = JDomUtil.getDocument(files[i]);
				if (configDoc == null) {
					log.logError(" 配置文件:[" + files[i].getName()
							+ "]非合法的xml文件,请检查配置是否正确！");
					continue;
				}
				loadHandler((Element) configDoc.getRootElement().getChild(
						"handlers"));
				if (result == null) {
					result = configDoc;
				} else {
					// removeContent detaches the children from their old root first, because JDOM
					// refuses to add nodes that still have a parent.
					result.getRootElement().addContent(
							configDoc.getRootElement().removeContent());
				}
				configDoc = null;
				files[i] = null;
			}
		}
		return result;
	}

	// 按逗号分隔的路径依次加载并合并配置文件
	private static Document mergeConfigDocs(ServletContext context, String path)
			throws MalformedURLException {
		// Splits path on commas, so "a.xml,b.xml" loads a.xml and then b.xml. The first found
		// document is cloned as the result, and each later document's root children are cloned and
		// appended to it. Paths not found are logged and skipped, and null is returned if none
		// load. Tokens are not trimmed, so a space after a comma becomes part of the path.
		Document result = null;
		StringTokenizer paths = new StringTokenizer(path, ",");
		if (paths.countTokens() > 0) {
			while (paths.hasMoreTokens()) {
				String currentPath = paths.nextToken();
				Document configDoc = null;
				if (null != context) {
					InputStream is = context.getResourceAsStream(currentPath);
					if (is != null) {
						configDoc = JDomUtil.getDocument(is);
					}
				} else {
					// The token is joined directly to the context real path with no separator
					// added between them.
					File cf = new File(FileUtil.getContextRealPath()
							+ currentPath);
					if (cf.exists()) {
						configDoc = JDomUtil.getDocument(cf);
					}
				}
				if (configDoc == null) {
					log.logError(" 配置文件:[" + currentPath
							+ "]不存在,请检查配置是否正确！");
					continue;
				}
				if (result == null) {
					result = (Document) configDoc.clone();
				} else {
					List oprList = configDoc.getRootElement().getChildren();
					if (oprList != null) {
						Element oprElement;
						for (int j = 0; j < oprList.size(); j++) {
							oprElement = (Element) ((Element) oprList.get(j))
									.clone();
							result.getRootElement().addContent(oprElement);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 得到session节点的配置
	 * 
	 * @param sysName
	 */
	public static Element getSessionNode(String sysName) {
		// Loads the configuration from disk, without a servlet context, when nothing is loaded
		// yet; the same guard opens the other lookups below.
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		// An unregistered sysName gives a null sysDoc, and the next line then throws
		// NullPointerException.
		Document sysDoc = (Document) oprConfig.get(sysName);
		Element rootElement = sysDoc.getRootElement();
		return rootElement.getChild("Session");
	}

	// 获取全局session变量
	public static Element getGlobalSessionNode() {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		Element rootElement = jrafConfig.getRootElement();
		return rootElement.getChild("global-session");
	}

	/**
	 * 获取系统描述
	 * 
	 * @param sysName
	 */
	public static String getSystemDesc(String sysName) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		String descName = null;
		// Selects the desc attribute of the operation file entry whose name equals sysName in the
		// index document.
		StringBuffer pathStr = new StringBuffer(
				"/jraf-config/operation/file[@name='").append(sysName).append(
				"']/@desc");

		try {
			Attribute descArr = (Attribute) XPath.selectSingleNode(jrafConfig,
					pathStr.toString());
			// When nothing matches, descArr is null and the resulting exception is swallowed, so
			// the method returns "".
			descName = descArr.getValue();
		} catch (Exception e) {
		}

		if (null == descName) {
			return "";
		} else {
			return descName;
		}

	}

	// 读取log dump的开关
	public static String getLogXml() {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		// Rereads the root logxml attribute on every call and refreshes both cached fields. logXml
		// is null when the attribute is absent, and isLogXml is true only for exactly "true".
		try {
			Element rootElement = jrafConfig.getRootElement();
			logXml = rootElement.getAttributeValue("logxml");
			isLogXml = "true".equals(logXml);
		} catch (Exception e) {
			// Reached when the index document is still unavailable; the empty string then marks
			// the value as read.
			logXml = "";
		}
		return logXml;
	}

	public static boolean isLogXml() {
		// Uses the cached flag once logXml is non-null. If the attribute is missing, logXml stays
		// null and every call rereads the document.
		if (logXml == null)
			return "true".equals(getLogXml());
		else
			return isLogXml;
	}

	/**
	 * 判断当前系统状态
	 */
	public static String getSystemStatus() {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		try {
			Element rootElement = jrafConfig.getRootElement();
			// An absent status attribute makes getAttribute return null. The resulting exception
			// lands in the catch, which sets systemStatus to "" so isDebug afterwards returns the
			// cached false.
			systemStatus = rootElement.getAttribute("status").getValue();
			isDebug = "debug".equals(systemStatus);
		} catch (Exception e) {
			systemStatus = "";
		}
		return systemStatus;
	}

	public static boolean isDebug() {
		// Same caching rule as isLogXml, keyed on systemStatus being non-null.
		if (systemStatus == null)
			return "debug".equals(getSystemStatus());
		else
			return isDebug;
	}

	public static Element getTableElement(String sysName, String tableName) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		// Keyed by the name attribute from the index file. For tableName "ACCT" the query is
		// /Database/Table[@name='ACCT']; any exception from the query yields null.
		Document tableConfigDoc = (Document) tableConfig.get(sysName);
		StringBuffer pathStr = new StringBuffer(
				"/Database/Table[@name='").append(tableName).append("']");
		try {
			return (Element) XPath.selectSingleNode(tableConfigDoc, pathStr
					.toString());
		} catch (Exception e) {
			return null;
		}
	}

	public static Element getFieldElement(String sysName, String tableName,
			String fieldName) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}

		Document tableConfigDoc = (Document) tableConfig.get(sysName);
		// Narrows the table query to the Field child whose name equals fieldName, matched
		// case-sensitively.
		StringBuffer pathStr = new StringBuffer(
				"/Database/Table[@name='").append(tableName)
				.append("']/Field[@name='").append(fieldName).append("']");
		try {
			return (Element) XPath.selectSingleNode(tableConfigDoc, pathStr
					.toString());
		} catch (Exception e) {
			return null;
		}
	}

	public static Element getOprElement(String sysName, String oprID) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		Document currentDoc = (Document) oprConfig.get(sysName);
		// Finds the Operation element whose id equals oprID under the merged operation root; an
		// exception yields null.
		StringBuffer pathStr = new StringBuffer(
				"/Valbetor/Operation[@id='").append(oprID).append("']");
		try {
			return (Element) XPath.selectSingleNode(currentDoc, pathStr
					.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 得到交易节点
	 * 
	 * @param sysName
	 * @param oprID
	 * @param action
	 */
	public static Element getActionElement(String sysName, String oprID,
			String action) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		// A null or blank oprID or action returns null before any lookup, and an unregistered
		// sysName is logged and also returns null.
		if (oprID == null || oprID.trim().length() < 1 || action == null
				|| action.trim().length() < 1) {
			return null;
		}
		Document currentDoc = (Document) oprConfig.get(sysName);
		if (currentDoc == null) {
			log.logError(sysName
					+ "系统的交易配置未找到,请检查主配置文件:WEB-INF/config/index.xml");
			return null;
		}
		StringBuffer pathStr = new StringBuffer(
				"/Valbetor/Operation[@id='").append(oprID).append(
				"']/Action[@name='").append(action).append("']");
		try {
			return (Element) XPath.selectSingleNode(currentDoc, pathStr
					.toString());
		} catch (Exception e) {
			log.logError("交易配置节点未找到:sysName=" + sysName + "oprID=" + oprID
					+ "action=" + action);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 得到交易的请求节点
	 * 
	 * @param sysName
	 * @param oprID
	 * @param action
	 */
	public static Element getRequestElement(String sysName, String oprID,
			String action) {
		Element actionElement = getActionElement(sysName, oprID, action);
		// getActionElement can return null, and then this call throws NullPointerException, so
		// callers need a valid system, operation and action; getResponseElement behaves the same.
		return actionElement.getChild("Request");
	}

	/**
	 * 得到交易的应答节点
	 * 
	 * @param sysName
	 * @param oprID
	 * @param action
	 */
	public static Element getResponseElement(String sysName, String oprID,
			String action) {
		Element actionElement = getActionElement(sysName, oprID, action);
		return actionElement.getChild("Response");
	}

	/**
	 * 得到查询交易或详细信息查询需要操作的表名
	 * 
	 * @param xmlDoc
	 */
	public static String getSingleTableName(Document xmlDoc) {
		// Reads the OprID, Action and SysName text from the request root. Each of these, the
		// action's Table child and its name attribute must exist, or a NullPointerException
		// follows.
		String oprID = (String) xmlDoc.getRootElement().getChild("OprID")
				.getText();
		String action = (String) xmlDoc.getRootElement().getChild("Action")
				.getText();
		String sysName = (String) xmlDoc.getRootElement().getChild("SysName")
				.getText();
		Element actionElement = getActionElement(sysName, oprID, action);
		return actionElement.getChild("Table").getAttributeValue("name").trim();
	}

	// RequestXml Get Table Element
	public static Element getSingleTableElement(Document xmlDoc) {
		String oprID = (String) xmlDoc.getRootElement().getChild("OprID")
				.getText();
		String action = (String) xmlDoc.getRootElement().getChild("Action")
				.getText();
		String sysName = (String) xmlDoc.getRootElement().getChild("SysName")
				.getText();
		Element actionElement = getActionElement(sysName, oprID, action);
		return actionElement.getChild("Table");
	}

	// Get Current table's Data Element
	public static Element getDataElement(String sysName, String tableName) {
		return createRecordElement(sysName, tableName);
	}

	// 根据tableName创建Data节点中的子节点
	public static Element createRecordElement(String sysName, String tableName) {
		// Builds a new, unattached Data element. For a table with pk "ID" and fields A and B, it
		// yields Data with children ID (pk="true"), A and B, all empty and in declared order.
		// Returns null when the table is not configured.
		Element dataElement = new Element("Data");
		dataElement.setAttribute("sysName", sysName);
		dataElement.setAttribute("name", tableName);

		Element tableElement = getTableElement(sysName, tableName);
		if (tableElement == null) {
			log.logError("数据表未定义，请检查数据库配置文件。sysName=" + sysName + ",tableName"
					+ tableName);
			return null;
		}
		String pkName = tableElement.getAttributeValue("pk");
		if (null != pkName && !"".equals(pkName.trim())) {
			Element pkElement = new Element(pkName);
			pkElement.setAttribute("pk", "true");
			dataElement.addContent(pkElement);
		}
		List fieldList = tableElement.getChildren("Field");
		for (int i = 0; i < fieldList.size(); i++) {
			Element field = (Element) fieldList.get(i);
			// Field names are trimmed; a Field without a name attribute throws
			// NullPointerException.
			Element cField = new Element(field.getAttributeValue("name").trim());
			dataElement.addContent(cField);
		}
		return dataElement;
	}

	/**
	 * 获取动态交易的各个子交易描述
	 * 
	 * @param sysName
	 * @param oprid
	 * @param actions
	 */
	public static String getActionDesc(String sysName, String oprid,
			String actions) {
		Element element = getActionElement(sysName, oprid, actions);
		if (null == element) {
			return "";
		} else {
			return element.getAttributeValue("desc");
		}
	}

	/**
	 * 获取当前交易的描述
	 * 
	 * @param sysName
	 * @param oprid
	 */
	public static String getOprDesc(String sysName, String oprid) {
		// An empty oprid returns the basic label without any lookup; a null oprid throws.
		if (oprid.length() == 0) {
			return "[基本交易]";
		} else {
			Element element = getOprElement(sysName, oprid);
			if (null == element) {
				return "";
			} else {
				return element.getAttributeValue("desc");
			}
		}
	}

	/**
	 * 获取当前表的描述
	 * 
	 * @param sysName
	 * @param tablename
	 */
	public static String getTableDesc(String sysName, String tablename) {
		Element element = getTableElement(sysName, tablename);
		if (null == element) {
			return "";
		} else {
			return element.getAttributeValue("desc");
		}
	}

	/**
	 * 拷贝数据
	 * 
	 * @param sourceElement
	 *            ，源结点，包含filedname子结点，大小写敏感
	 * @param targetElement
	 *            ，目标记录结点，filedname子结点和source结点共享
	 * @param index
	 *            源数据的索引位置
	 * @throws Exception
	 */
	public static void copyValues(Element sourceElement, Element targetElement,
			int index) throws Exception {
		// Keeps target fields whose source value is missing and sets their text to "".
		copyValues(sourceElement, targetElement, index, false);
	}

	/**
	 * 拷子数据
	 * 
	 * @param sourceElement
	 *            ，源结点
	 * @param targetElement
	 *            ，目标结点，为了效率不允许大小写混用
	 * @param index
	 * @param removeNull
	 * @throws Exception
	 */
	public static void copyValues(Element sourceElement, Element targetElement,
			int index, boolean removeNull) throws Exception {
		// For each child of targetElement, takes the zero-based index-th child of sourceElement
		// with the same name, trims it and sets it as the child's text. With index 1 and two
		// source NAME children, the second one is copied; with only one, the target field is
		// blanked or removed.
		try {
			Element fieldElement;
			String fieldName;
			String fieldValue;
			List fieldList = targetElement.getChildren();
			List valueList;
			// Walks backwards because getChildren is a live list, so removing a child does not
			// shift the entries still to be visited.
			for (int i = fieldList.size() - 1; i >= 0; i--) {
				fieldElement = ((Element) fieldList.get(i));

				fieldName = fieldElement.getName().trim();
				fieldValue = null;
				valueList = sourceElement.getChildren(fieldName);
				if (valueList.size() >= index + 1) {
					fieldValue = ((Element) valueList.get(index)).getTextTrim();
				}
				if (null != fieldValue) {
					fieldElement.setText(fieldValue);
				} else {
					if (removeNull) {
						// Removes the first target child with this name, so target field names are
						// expected to be unique.
						targetElement.removeChild(fieldName);
					} else {
						fieldElement.setText("");
					}
				}
			}
		} catch (Exception e) {
			// Prints the message, then rethrows the same exception to the caller.
			System.out.println("Copy数据失败：" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Exact, case-sensitive match against six write action names; null gives false.
	 */
	public static boolean isBasicTrans(String base) {
		if ("Insert".equals(base) || "Update".equals(base)
				|| "Delete".equals(base) || "MDInsert".equals(base)
				|| "MDUpdate".equals(base) || "MDDelete".equals(base))
			return true;
		else
			return false;
	}

	/**
	 * Exact, case-sensitive match against five read action names; null gives false.
	 */
	public static boolean isBasicQuery(String base) {
		if ("Detail".equals(base) || "ListAll".equals(base)
				|| "List".equals(base) || "MDList".equals(base)
				|| "MDDetail".equals(base)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是基本操作才记录日志 用户查询类日志不记录
	 * 
	 * @param base
	 */
	public static boolean isLogBasicAction(String base) {
		// Accepts exactly the same six names as isBasicTrans.
		if ("Insert".equals(base) || "Update".equals(base)
				|| "Delete".equals(base) || "MDInsert".equals(base)
				|| "MDUpdate".equals(base) || "MDDelete".equals(base)) {
			return true;
		} else {
			return false;
		}
	}

	/*----------------- 消息接口 ---------------- */
	@Override
	public void onDestroy(Element stepConf) {
		// No state is released on shutdown.
		return;
	}

	@Override
	public void onInit(Element stepConf) {
		// A null step is ignored. initConfigDoc runs with a null context, so index.xml is read
		// from disk, and the configFile value does not change which file is loaded.
		if (stepConf == null)
			return;
		String desc = stepConf.getAttributeValue("desc");
		String configFile = stepConf.getChildText("configFile");
		// 加载operation中的各个xml配置文件
		initConfigDoc(null, configFile);
	}

}
