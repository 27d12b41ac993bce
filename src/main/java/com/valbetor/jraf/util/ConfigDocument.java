/*
 * Loads the framework's XML configuration into static state and answers lookups against it.
 * initConfigDoc reads a main document, from a servlet resource when a context is given and
 * otherwise from index.xml in the config directory. It moves the database, handlers and implements
 * sections of every *-sysconfig.xml file into that document. It then fills three maps: table
 * documents keyed by name, merged transaction documents keyed by lowercase subsystem directory,
 * and global session fields. Handlers and implementation classes are passed to their factories
 * during the same pass. The getters load the configuration on first use when jrafConfig is still
 * null, then run XPath queries against the cached documents.
 */
package com.valbetor.jraf.util;

import com.valbetor.jraf.framework.factory.InstanceFactory;
import com.valbetor.jraf.handler.HandlerFactory;
import com.valbetor.jraf.services.Initializer;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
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
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * 项目属性文件
 */
public class ConfigDocument implements Initializer {
	/**
	 * Single logger shared by every static method here; most load and lookup failures are reported
	 * through it rather than thrown.
	 */
	private static Log log = new Log(ConfigDocument.class.getName());

	/**
	 * mergeSubsysConfigDocs picks up config-directory files whose names end with this suffix, e.g.
	 * a file named loan-sysconfig.xml.
	 */
	public static final String CONFIG_FILE_SUFFIX = "-sysconfig.xml";
	public static final String CONFIG_DATABASE_NODE = "database";
	public static final String CONFIG_HANDLERS_NODE = "handlers";
	public static final String CONFIG_IMPLEMENTS_NODE = "implements";
	public static final String CONFIG_GLOBAL_SESSION = "global-session";

	/**
	 * Cached by getSystemStatus; null means the status has not been read yet, which is how isDebug
	 * decides whether to read it.
	 */
	private static String systemStatus;
	private static boolean isDebug;
	/**
	 * Cached by getLogXml; it stays null when the attribute is absent, so isLogXml then reads the
	 * root again on every call.
	 */
	private static String logXml;
	private static boolean isLogXml;
	private static String systemDesc;
	/**
	 * Table configuration documents keyed by the database file element's name attribute; each
	 * value may combine several files.
	 */
	private static HashMap tableConfig;
	/**
	 * Merged transaction documents keyed by lowercased operation subdirectory name.
	 */
	private static HashMap oprConfig;
	/**
	 * Global session Field elements keyed by their name attribute; a repeated name keeps the last
	 * element.
	 */
	private static HashMap<String, Object> sessionConfig;
	/**
	 * Main configuration document; null means nothing is loaded yet, and every getter then calls
	 * initConfigDoc(null, null).
	 */
	private static Document jrafConfig;

	/**
	 * 初始化配置.
	 */
	public static void initConfigDoc(ServletContext context, String config) {
		log.logInfo("ConfigDocument重新初始化...");
		// The maps are replaced rather than cleared, so each call rebuilds them from scratch and
		// maps returned earlier by getOprConfig keep their old contents.
		tableConfig = new HashMap();
		oprConfig = new HashMap();
		sessionConfig = new HashMap<String, Object>();
		try {
			// The config argument is only read in this branch; without a context, index.xml under
			// the config directory is always the main file.
			if (null != context) {
				jrafConfig = JDomUtil.getDocument(context
						.getResourceAsStream(config));
			} else {
				jrafConfig = JDomUtil.getDocumentByFile(Constants.JRAF_OPR_CONFIG_PATH
						+ File.separator + "index.xml");
			}
			
			//收集各个子系统的主配置节点到一个文档中
			mergeSubsysConfigDocs();
			
			// Runs after mergeSubsysConfigDocs so the database section already holds entries moved
			// in from every subsystem file; a failure on one file entry is logged and the loop
			// continues with the next.
			List tableFileList = jrafConfig.getRootElement().getChild(
					CONFIG_DATABASE_NODE).getChildren("file");
			if (tableFileList != null) {
				for (int i = 0; i < tableFileList.size(); i++) {
					Element currentFile = (Element) tableFileList.get(i);
					String name = currentFile.getAttributeValue("name");
					String path = currentFile.getAttributeValue("path");
					try {
						Document configDoc = mergeConfigDocs(context, path);
						if (configDoc != null) {
							// A repeated name attribute overwrites the earlier document.
							tableConfig.put(name, configDoc);
						}
					} catch (Exception ex) {
						log.logError(ex);
					}
				}
			}
			List sessionFieldList = jrafConfig.getRootElement().getChild(
					CONFIG_GLOBAL_SESSION).getChildren("Field");
			if (sessionFieldList != null) {
				for (int i = 0; i < sessionFieldList.size(); i++) {
					Element field = (Element) sessionFieldList.get(i);
					String name = field.getAttributeValue("name");
					sessionConfig.put(name, field);
				}
			}

			// Handlers and implementations are loaded from the merged sections, so entries
			// contributed by subsystem files take part too.
			loadHandler(jrafConfig.getRootElement().getChild(
					CONFIG_HANDLERS_NODE));
			
			loadImpls(jrafConfig.getRootElement().getChild(
					CONFIG_IMPLEMENTS_NODE));

			// Each subdirectory of operation holds one subsystem's transaction files and becomes
			// one oprConfig entry; plain files at this level are ignored.
			File oprDir = new File(Constants.JRAF_OPR_CONFIG_PATH
					+ File.separator + "operation");
			if (!oprDir.exists() || !oprDir.isDirectory()) {
				log.logError("交易配置目录不存在！"
						+ Constants.JRAF_OPR_CONFIG_PATH + File.separator
						+ "operation");
			}
			File[] oprDirs = oprDir.listFiles();
			for (int i = 0; i < oprDirs.length; i++) {
				if (oprDirs[i].isDirectory()) {
					String name = FileUtil.getFileName(oprDirs[i]
							.getAbsolutePath());
					// Lookups must use the lowercase form: a directory named Loan is stored under
					// the key loan.
					name = name.toLowerCase();
					Document configDoc;
					try {
						configDoc = mergeExistConfigDocs(oprDirs[i]);

						if (configDoc != null) {
							oprConfig.put(name, configDoc);
						}
					} catch (Exception ex) {
						log.logError(ex);
					}
					oprDirs[i] = null;
				}
			}
			oprDir = null;
		} catch (Exception e) {
			log.logError(e);
		}

	}

	/**
	 * A null section or one without handler children returns early; each handler element is passed
	 * to the singleton HandlerFactory, and the value it returns is not kept here.
	 */
	private static void loadHandler(Element handlers) {
		if (handlers == null) {
			return;
		}
		try {
			HandlerFactory hf = HandlerFactory.getInstance();
			List handlerList = handlers.getChildren("handler");
			if (handlerList == null || handlerList.size() <= 0) {
				return;
			}
			log.logDebug("正在进行：加载处理器...");
			for (Iterator iter = handlerList.iterator(); iter.hasNext(); ) {
				Element handlel = (Element) iter.next();
				hf.getHandler(handlel);
			}

		} catch (Exception e) {
			// An exception skips the remaining handlers, and the completion message below is still
			// logged.
			log.logError("加载处理器异常！", e);
		}
		log.logDebug("已经完成：加载处理器");
	}
	
	/**
	 * The implements element, which may be null, goes to a new InstanceFactory's init; failures
	 * are logged, not rethrown.
	 */
	private static void loadImpls(Element impls){
		try{
			InstanceFactory.newInstance().init(impls);
		} catch (Exception e) {
			log.logError("加载实例化配置类异常！", e);
		}		
	}
	/**
	 * 合并交易配置文档。
	 * 
	 * @param dir
	 *            系统交易配置目录。
	 * @return 交易配置文档。
	 * @throws JDOMException
	 */
	private static Document mergeExistConfigDocs(File dir) throws JDOMException {
		// Merging runs in two passes, plain .xml files first and .ext.xml files second, so
		// extension files can replace actions that the plain files defined; null is returned when
		// no file parses.
		Document result = null;
		Document configDoc = null;

		// The filter keeps .ext.xml files out of this pass so they are only applied by the
		// override logic below.
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.isFile() && pathname.getName().endsWith(".xml") && !pathname
						.getName().endsWith(".ext.xml"));
			}
		});
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(".xml")) {
				log.logDebug("正在加载交易配置文件："
						+ (dir.getName() + "/" + files[i].getName()));
				configDoc = JDomUtil.getDocument(files[i]);
				if (configDoc == null) {
					log.logError(" 配置文件:["
									+ files[i].getName()
									+ "]非合法的xml文件,请检查配置是否正确！");
				} else {
					// The first parsed document becomes the base and later ones have their root
					// content moved into its root; two Operation elements with the same id from
					// different files are both kept here.
					if (result == null) {
						result = configDoc;
					} else {
						result.getRootElement().addContent(
								configDoc.getRootElement().removeContent());
					}
					configDoc = null;
					files[i] = null;
				}
			}
		}

		// 处理*.ext.xml扩展配置。
		File[] extFiles = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.isFile() && pathname.getName().endsWith(
						".ext.xml"));
			}
		});

		// Each Operation in an extension file is matched by id against the merged result; an
		// unknown id is copied in whole.
		if (extFiles.length > 0) {
			for (int i = 0; i < extFiles.length; i++) {
				log.logDebug("正在加载交易配置文件："
						+ (dir.getName() + "/" + extFiles[i].getName()));

				Document extDoc = JDomUtil.getDocument(extFiles[i]);
				if (extDoc == null) {
					log.logError(" 配置文件:["
									+ extFiles[i].getName()
									+ "]非合法的xml文件,请检查配置是否正确！");
				} else {
					// With no parsed plain file, the first extension document is taken as the base
					// without any matching.
					if (result == null) {
						result = extDoc;
					} else {
						List operEles = extDoc.getRootElement().getChildren(
								"Operation");
						for (int j = 0; j < operEles.size(); j++) {
							Element operEle = (Element) operEles.get(j);
							String operId = operEle.getAttributeValue("id");
							String operBean = operEle
									.getAttributeValue("bean");
							// The query assumes the merged root element is named Valbetor; the id
							// is inserted into the XPath text as it stands.
							String operPath = "/Valbetor/Operation[@id='"
									+ operId + "']";
							Element resultOper = (Element) XPath
									.selectSingleNode(result, operPath);

							if (resultOper == null) {
								result.getRootElement().addContent(
										(Element) operEle.clone());
							} else {
								// Each child replaces the same-named Action of the matched
								// operation or is appended. Example: base operation A has actions
								// List and Detail, extension A has List, so the old List is
								// removed and the new one is added after Detail.
								List actEles = operEle.getChildren();
								for (int k = 0; k < actEles.size(); k++) {
									Element actEle = (Element) actEles.get(k);
									String action = actEle
											.getAttributeValue("name");
									String actPath = "/Valbetor/Operation[@id='"
											+ operId + "']/Action[@name='"
											+ action + "']";
									Element relAct = (Element) XPath
											.selectSingleNode(result, actPath);
									if (relAct != null) {
										resultOper.removeContent(relAct);
									}
									String actBean = actEle
											.getAttributeValue("bean");
									// A child without its own bean inherits the extension
									// Operation's bean; this is set on the extension element
									// before it is cloned.
									if (StringUtil.isNullOrEmpty(actBean)) {
										actEle.setAttribute("bean", operBean);
									}

									resultOper.addContent((Element) actEle
											.clone());
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 合并数据库配置文档。
	 * 
	 * @param path
	 *            数据库配置列表。
	 * @return 数据库配置文档。
	 * @throws MalformedURLException
	 */
	private static Document mergeConfigDocs(ServletContext context, String path) throws MalformedURLException {
		// Path is split on commas; each piece is read as a servlet resource when a context is
		// given, otherwise as a file under the context real path; missing pieces are logged and
		// skipped, and null is returned when none loads.
		Document result = null;
		StringTokenizer paths = new StringTokenizer(path, ",");
		// An empty string or one made only of commas yields zero tokens and therefore a null
		// result.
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
					File cf = new File(FileUtil.getContextRealPath() + currentPath);
					if (cf.exists()) {
						configDoc = JDomUtil.getDocument(cf);						
					}
				}
				
				if (configDoc == null) {
					log.logError(" 配置文件:[" + currentPath + "]不存在,请检查配置是否正确！");
					continue;
				}
				if (result == null) {
					// The first document is cloned, so the merge never alters the parsed source;
					// later documents contribute clones of their root children. Example:
					// a.xml,b.xml gives a copy of a.xml followed by b.xml's top-level elements.
					result = (Document) configDoc.clone();
				} else {
					List oprList = configDoc.getRootElement().getChildren();
					if (oprList != null) {
						for (int j = 0; j < oprList.size(); j++) {
							Element oprElement = (Element) ((Element) oprList
									.get(j)).clone();
							result.getRootElement().addContent(oprElement);
						}
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * 合并各个子系统的主配置文档的节点到jrafConfig。
	 */
	private static void mergeSubsysConfigDocs() {
		// Requires jrafConfig to be loaded and to already contain database, handlers and
		// implements sections. Files are visited in listFiles order, and those without a
		// jraf-config child under the root are skipped.
		File configDir = new File(Constants.JRAF_OPR_CONFIG_PATH);

		Document configDoc = null;
		Element jrafconfigEle = null;
		Element databaseEle = null;
		Element operationEle = null;
		Element implementsEle = null;

		for (File configFile : configDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(CONFIG_FILE_SUFFIX)) {
					return true;
				} else {
					return false;
				}
			}
		})) {
			configDoc = JDomUtil.getDocument(configFile);
			if (configDoc == null) {
				log.logError(" 配置文件:[" + configFile.getName()
						+ "]非合法的xml文件,请检查配置是否正确！");
				continue;
			}

			jrafconfigEle = configDoc.getRootElement()
					.getChild("jraf-config");
			if (jrafconfigEle == null) {
				continue;
			}

			// 合并数据表配置
			databaseEle = jrafconfigEle.getChild(CONFIG_DATABASE_NODE);
			if (databaseEle != null) {
				// removeContent detaches the children from the subsystem document first, since
				// JDOM only accepts content that has no parent.
				jrafConfig.getRootElement().getChild(CONFIG_DATABASE_NODE)
						.addContent(databaseEle.removeContent());
			}

			// 合并处理器
			operationEle = jrafconfigEle.getChild(CONFIG_HANDLERS_NODE);
			if (operationEle != null) {
				jrafConfig.getRootElement().getChild(CONFIG_HANDLERS_NODE)
						.addContent(operationEle.removeContent());
			}

			// 合并实例化配置类
			implementsEle = jrafconfigEle.getChild(CONFIG_IMPLEMENTS_NODE);
			if (implementsEle != null) {
				jrafConfig.getRootElement().getChild(CONFIG_IMPLEMENTS_NODE)
						.addContent(implementsEle.removeContent());
			}

			configDoc = null;
			jrafconfigEle = null;
			databaseEle = null;
			operationEle = null;
			implementsEle = null;
		}
	}
	
	/**
	 * The name must be an oprConfig key, i.e. a lowercased operation directory; returns that
	 * document's Session child.
	 */
	public static Element getSessionNode(String sysName) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		Document sysDoc = (Document) oprConfig.get(sysName);
		Element rootElement = sysDoc.getRootElement();
		return rootElement.getChild("Session");
	}

	public static Element getGlobalSessionNode() {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		Element rootElement = jrafConfig.getRootElement();
		return rootElement.getChild(CONFIG_GLOBAL_SESSION);
	}

	/**
	 * 获取子系统描述。
	 * 
	 * @param sysName
	 *            子系统名称
	 * @return 子系统描述，未配置时为空串
	 */
	public static String getSystemDesc(String sysName) {
		// The query runs against the merged main document; when no file has that name, or it lacks
		// a desc attribute, the resulting exception is swallowed and the empty string is returned.
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		String descName = null;
		StringBuffer pathStr = new StringBuffer(
				"/jraf-config/operation/file[@name='");
		pathStr.append(sysName);
		pathStr.append("']/@desc");
		try {
			Attribute descArr = (Attribute) XPath.selectSingleNode(jrafConfig,
					pathStr.toString());
			descName = descArr.getValue();
		} catch (Exception e) {
		}
		if (null == descName) {
			return "";
		}
		return descName;
	}

	public static String getLogXml() {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		// The attribute is read again on each call and also refreshes isLogXml, so a reload takes
		// effect here.
		try {
			Element rootElement = jrafConfig.getRootElement();
			logXml = rootElement.getAttributeValue("logxml");
			isLogXml = "true".equals(logXml);
		} catch (Exception e) {
			logXml = "";
		}
		return logXml;
	}

	/**
	 * The cached flag is trusted only once logXml is non-null.
	 */
	public static boolean isLogXml() {
		if (logXml == null) {
			return "true".equals(getLogXml());
		} else
			return isLogXml;
	}

	public static String getSystemStatus() {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		try {
			Element rootElement = jrafConfig.getRootElement();
			// A missing status attribute throws, which is caught and stored as the empty string;
			// isDebug is left as it was, false on the first read.
			systemStatus = rootElement.getAttribute("status").getValue();
			isDebug = "debug".equals(systemStatus);
		} catch (Exception e) {
			systemStatus = "";
		}
		return systemStatus;
	}

	/**
	 * 系统是否处于调试模式.
	 * 
	 * @return true:处于调试模式; false:不是处于调试模式
	 */
	public static boolean isDebug() {
		if (systemStatus == null) {
			return "debug".equals(getSystemStatus());
		} else
			return isDebug;
	}

	/**
	 * 根据指定的表名获得数据库表的配置节点
	 * 
	 * @param tableName
	 * @return jdom的Element对象
	 */
	public static Element getTableElement(String sysName, String tableName) {
		// The table document is chosen by sysName, the database file name, and the query expects a
		// Database root; any query failure returns null.
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		Document tableConfigDoc = (Document) tableConfig.get(sysName);
		StringBuffer pathStr = new StringBuffer("/Database/Table[@name='");
		pathStr.append(tableName).append("']");
		try {
			return (Element) XPath.selectSingleNode(tableConfigDoc, pathStr
					.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 根据表名和字段名获得字段的配置节点
	 */
	public static Element getFieldElement(String sysName, String tableName,
			String fieldName) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		Document tableConfigDoc = (Document) tableConfig.get(sysName);

		// Field lookup works like getTableElement, one level deeper under the named Table.
		StringBuffer pathStr = new StringBuffer("/Database/Table[@name='")
				.append(tableName).append("']/Field[@name='").append(fieldName)
				.append("']");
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
		// oprID is placed into the XPath as given; sysName must be the lowercase directory key.
		Document currentDoc = (Document) oprConfig.get(sysName);
		StringBuffer pathStr = new StringBuffer(
				"/Valbetor/Operation[@id='").append(oprID)
				.append("']");
		try {
			return (Element) XPath.selectSingleNode(currentDoc, pathStr
					.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 根据指定的系统名，操作ID和功能号获取操作节点.
	 * 
	 * @param sysName
	 *            系统名
	 * @param oprID
	 *            操作ID
	 * @param action
	 *            功能号
	 * @return jdom的Element对象
	 */
	public static Element getActionElement(String sysName, String oprID,
			String action) {
		if (null == jrafConfig) {
			initConfigDoc(null, null);
		}
		// Blank or null ids return null only after the lazy load has run.
		if ((oprID == null) || (oprID.trim().length() < 1)
				|| (action == null) || (action.trim().length() < 1))
			return null;
		// An unknown subsystem is logged with a hint to the main configuration file and returns
		// null.
		Document currentDoc = (Document) oprConfig.get(sysName);
		if (currentDoc == null) {
			log.logError(sysName
					+ "系统的交易配置未找到,请检查主配置文件:WEB-INF/config/index.xml");
			return null;
		}

		StringBuffer pathStr = new StringBuffer(
				"/Valbetor/Operation[@id='").append(oprID)
				.append("']/Action[@name='").append(action).append("']");
		// No match returns null from the query; an XPath error is logged with the three keys and
		// also returns null.
		try {
			return (Element) XPath.selectSingleNode(currentDoc, pathStr
					.toString());
		} catch (Exception e) {
			log.logError("交易配置节点未找到, 请检查是否配置正确: sysName=" + sysName
					+ "oprID=" + oprID + "action=" + action);
			log.logError(e.getMessage());
			return null;
		}
	}

	/**
	 * 根据指定的系统名，操作ID和功能号获取操作请求节点.
	 * 
	 * @param sysName
	 *            系统名
	 * @param oprID
	 *            操作ID
	 * @param action
	 *            功能号 return jdom的Element对象
	 */
	public static Element getRequestElement(String sysName, String oprID,
			String action) {
		// Precondition: the action must exist, since getActionElement's result is dereferenced
		// directly.
		Element actionElement = getActionElement(sysName, oprID, action);
		return actionElement.getChild("Request");
	}

	/**
	 * 根据指定的系统名，操作ID和功能号获取操作响应节点.
	 * 
	 * @param sysName
	 *            系统名
	 * @param oprID
	 *            操作ID
	 * @param action
	 *            功能号 return jdom的Element对象
	 */
	public static Element getResponseElement(String sysName, String oprID,
			String action) {
		Element actionElement = getActionElement(sysName, oprID, action);
		return actionElement.getChild("Response");
	}

	/**
	 * The request document's root must carry OprID, Action and SysName children; the result is the
	 * trimmed name of the action's Table child.
	 */
	public static String getSingleTableName(Document xmlDoc) {
		String oprID = xmlDoc.getRootElement().getChild("OprID").getText();
		String action = xmlDoc.getRootElement().getChild("Action").getText();
		String sysName = xmlDoc.getRootElement().getChild("SysName").getText();
		Element actionElement = ConfigDocument.getActionElement(sysName, oprID,
				action);
		return actionElement.getChild("Table").getAttributeValue("name").trim();
	}

	/**
	 * 从配置文件中获取主表定义（可能为空）
	 * 
	 * @return Element 主表配置节点
	 */
	public static Element getSingleTableElement(Document xmlDoc) {
		// Same lookup as getSingleTableName, but returns the Table element itself, or null when
		// the action has none.
		String oprID = xmlDoc.getRootElement().getChild("OprID").getText();
		String action = xmlDoc.getRootElement().getChild("Action").getText();
		String sysName = xmlDoc.getRootElement().getChild("SysName").getText();
		Element actionElement = ConfigDocument.getActionElement(sysName, oprID,
				action);
		return actionElement.getChild("Table");
	}

	/**
	 * 取空的交易Data数据节点.
	 * 
	 * @return
	 */
	public static Element getDataElement(String sysName, String tableName) {
		return createRecordElement(sysName, tableName);
	}

	/**
	 * 根据表名创建一条记录.
	 * 
	 * @param tableName
	 *            表名
	 * @return 数据记录
	 */
	public static Element createRecordElement(String sysName, String tableName) {
		// Returns null when the table is undefined. Otherwise, for a table with pk ID and fields
		// NAME and AGE the result is a Data element holding empty children ID (with pk set to
		// true), NAME and AGE, in that order.
		Element dataElement = new Element("Data");
		dataElement.setAttribute("sysName", sysName);
		dataElement.setAttribute("name", tableName);
		Element tableElement = getTableElement(sysName, tableName);
		if (tableElement == null) {
			log
					.logError("数据表未定义，请检查数据库配置文件。sysName=" + sysName
							+ ",tableName" + tableName);
			return null;
		}
		String pkName = tableElement.getAttributeValue("pk");
		// A blank pk adds no key child.
		if (null != pkName && !"".equals(pkName.trim())) {
			Element pkElement = new Element(pkName);
			pkElement.setAttribute("pk", "true");
			dataElement.addContent(pkElement);
		}
		List fieldList = tableElement.getChildren("Field");
		for (int i = 0; i < fieldList.size(); i++) {
			Element field = (Element) fieldList.get(i);
			Element cField = new Element(field.getAttributeValue("name").trim());

			dataElement.addContent(cField);
		}
		return dataElement;
	}

	public static String getActionDesc(String sysName, String oprid,
			String actions) {
		// The empty string means the action was not found; a found action without desc yields
		// null.
		Element element = getActionElement(sysName, oprid, actions);
		if (null == element)
			return "";
		return element.getAttributeValue("desc");
	}

	public static String getOprDesc(String sysName, String oprid) {
		// An empty id stands for the basic transactions and gets a fixed label without any lookup.
		if (oprid.length() == 0) {
			return "[基本交易]";
		}
		Element element = getOprElement(sysName, oprid);
		if (null == element)
			return "";
		return element.getAttributeValue("desc");
	}

	/**
	 * 根据指定的表名获得数据库表的中文名称.
	 * 
	 * @param tablename
	 *            表名字
	 * @return 中文名称
	 */
	public static String getTableDesc(String sysName, String tablename) {
		Element element = getTableElement(sysName, tablename);
		if (null == element)
			return "";
		return element.getAttributeValue("desc");
	}

	/**
	 * 数据复制
	 * 
	 * @param sourceElement
	 *            复制数据的源IO域节点
	 * @param targetElement
	 *            目的数据节点
	 * @param index
	 *            复制索引位置，0为主表数据，1为第1条子表数据，其余序列
	 */
	public static void copyValues(Element sourceElement,
			Element targetElement, int index) throws Exception {
		// Unmatched fields are kept with empty text.
		copyValues(sourceElement, targetElement, index, false);
	}

	@SuppressWarnings("unchecked")
	public static void copyValues(Element sourceElement,
			Element targetElement, int index, boolean removeNull)
			throws Exception {
		try {
			// For each target child, the index-th source child of the same name supplies the text;
			// index 0 is the first. Example: the source has NAME children a and b, so index 1 sets
			// NAME to b. Walking backwards keeps positions valid while children are removed.
			List fieldList = targetElement.getChildren();
			for (int i = fieldList.size() - 1; i >= 0; i--) {
				Element fieldElement = (Element) fieldList.get(i);
				String fieldName = fieldElement.getName().trim();
				String fieldValue = null;
				List valueList = sourceElement.getChildren(fieldName);
				if (valueList.size() >= index + 1) {
					fieldValue = ((Element) valueList.get(index))
							.getTextTrim();
				}
				if (null != fieldValue)
					fieldElement.setText(fieldValue);
				else if (removeNull) {
					// Missing values drop the field when removeNull is set, otherwise they clear
					// its text.
					targetElement.removeChild(fieldName);
				} else
					fieldElement.setText("");
			}
		} catch (Exception e) {
			// Logged at debug level and rethrown unchanged to the caller.
			log.logDebug("Copy数据失败：" + e.getMessage());
			throw e;
		}
	}

	/**
	 * 判断是否是基本交易.
	 * 
	 * @param base
	 *            功能号
	 * 
	 */
	public static boolean isBasicTrans(String base) {

		if ("Insert".equals(base) || "Update".equals(base)
				|| "Delete".equals(base) || "MDInsert".equals(base)
				|| "MDUpdate".equals(base) || "MDDelete".equals(base)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是基本查询.
	 * 
	 * @param base
	 *            功能号
	 * 
	 */
	public static boolean isBasicQuery(String base) {

		if ("Detail".equals(base) || "ListAll".equals(base)
				|| "List".equals(base) || "MDList".equals(base)
				|| "MDDetail".equals(base)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断功能号是否为基本交易（Insert/Update/Delete及其MD形式）.
	 * 
	 * @param base
	 *            功能号
	 * 
	 */
	public static boolean isLogBasicAction(String base) {

		// Accepts exactly the same six names as isBasicTrans.
		if ("Insert".equals(base) || "Update".equals(base)
				|| "Delete".equals(base) || "MDInsert".equals(base)
				|| "MDUpdate".equals(base) || "MDDelete".equals(base)) {
			return true;
		}
		return false;
	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	public void onDestroy(Element stepConf) {

	}

	/**
	 * A null step configuration is ignored; initConfigDoc gets a null context, so index.xml on
	 * disk is loaded whatever configFile holds.
	 */
	public void onInit(Element stepConf) {
		if (stepConf == null)
			return;
		String configFile = stepConf.getChildText("configFile");
		initConfigDoc(null, configFile);
	}

	/**
	 * Returns the live map, which the next initConfigDoc call replaces.
	 */
	public static HashMap getOprConfig() {
		return oprConfig;
	}
	
	public static HashMap getSessionConfig(){
		return sessionConfig;
	}	
}
