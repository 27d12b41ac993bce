/*
 * Turns an HTTP request into a JDOM packet rooted at DataPacket. The packet holds SysName, OprID
 * and Action, a Session node of configured session attributes, a Request node with PageInfo and
 * Data, and a Response node with empty Hint and Error. process decodes the target from encoded
 * parameters, finds its action configuration through ConfigDocument, and passes it to buildXml,
 * which builds Data either from tables or from plain parameters. For multipart requests, uploaded
 * files are checked against BimisConf limits and stored through BimisFile, and each file becomes a
 * Data child. createRequestPackage builds a similar skeleton without any configuration lookup.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.exception.JrafException;
import com.valbetor.jraf.services.BimisFile;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Crypto;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.RandomGUID;
import com.valbetor.jraf.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalNameException;
import org.jdom.JDOMException;

public class HttpProcesser {
	private static Log log = new Log(HttpProcesser.class.getName());

	public static Document process(HttpServletRequest request) {
		String oprID = null;
		String action = null;
		String sysName = null;
		try {
			// Any decoding failure ends the request with null. After that, only sysName and action
			// must be non-blank; oprID goes to the lookup even when it is null.
			oprID = Crypto.decode(request, request.getParameter("oprID"));
			action = Crypto.decode(request, request.getParameter("actions"));
			sysName = Crypto.decode(request, request.getParameter("sysName"));
		} catch (Exception e) {
			return null;
		}
		if (sysName == null || "".equals(sysName.trim())) {
			return null;
		}
		if (action == null || "".equals(action.trim())) {
			return null;
		}
		Element configElement = null;
		String oldAction = null;
		configElement = ConfigDocument.getActionElement(sysName, oprID, action);
		if (null == configElement) {
			log.logError("系统交易配置未找到，请检查：sysName=" + sysName + "; oprID="
					+ oprID + "; action=" + action);
			return null;
		}
		// An old attribute of the form "opr.act" redirects to the configuration of oprID "opr" and
		// action "act". Only the first two dot-separated tokens count, and a value without a dot
		// keeps the original element. If the redirect target is missing, process returns null. The
		// packet still records the requested oprID and action, with the old value attached to
		// Action.
		oldAction = configElement.getAttributeValue("old");
		if (null != oldAction) {
			StringTokenizer st = new StringTokenizer(oldAction, ".");
			if (st.countTokens() > 1) {
				String tempOprID = st.nextToken();
				String tempAction = st.nextToken();
				configElement = ConfigDocument.getActionElement(sysName,
						tempOprID, tempAction);
			}
		}
		if (configElement == null) {
			return null;

		} else {
			Document ret = null;
			// A JDOMException is only logged, so the caller gets null, as with the other failures.
			try {
				ret = buildXml(request, configElement, sysName, oprID, action,
						oldAction);
			} catch (JDOMException e) {
				log.logError(e);
			}
			return ret;
		}

	}

	private static Document buildXml(HttpServletRequest request,
			Element configElement, String sysName, String oprID, String action,
			String oldAction) throws JDOMException {

		String tmpstr = null;
		String base = configElement.getAttributeValue("base");
		PkgUtil pkg = PkgUtil.buildPlainPkg();
		Element rootElement = pkg.getPkg().getRootElement();

		pkg.setText("/DataPacket/SysName", sysName);
		pkg.setText("/DataPacket/OprID", oprID);
		Element actionEle = pkg.setText("/DataPacket/Action", action);

		if (null != oldAction) {
			actionEle.setAttribute("old", oldAction);
		}

		rootElement.addContent(buildSessionNode(request.getSession(), sysName));

		Element dataElement = null;
		// A non-empty base attribute means the Data node is built from the action's Table
		// definitions. Otherwise Data holds all request parameters.
		if (base != null && base.length() >= 1) {
			dataElement = buildTableElement(sysName, configElement, request);
		} else {
			dataElement = buildConfigElement(configElement, request);
		}
		Element requestElement = new Element("Request");
		requestElement.addContent(buildPageInfoNode(request));
		requestElement.addContent(dataElement);
		rootElement.addContent(requestElement);
		// Here the IP comes from the remote address only, whereas createRequestPackage prefers the
		// X-Forwarded-For header.
		pkg.setIP(request.getRemoteAddr());
		tmpstr = request.getHeader("Accept-Language");
		// A missing Accept-Language header falls back to "ZH-cn".
		if (tmpstr == null)
			tmpstr = "ZH-cn";
		pkg.setLanguage(tmpstr);
		// response节点构建
		Element responseElement = new Element("Response");
		responseElement.addContent(new Element("Hint"));
		responseElement.addContent(new Element("Error"));
		rootElement.addContent(responseElement);
		pkg.setResult("-1");

		return pkg.getPkg();
	}

	// 构造pageinfo节点
	private static Element buildPageInfoNode(HttpServletRequest request) {
		Element pageInfoElement = new Element("PageInfo");
		// The defaults are page 1 and page size -1. A null request, as createRequestPackage passes
		// when it has no request, gets exactly these values.
		String pageNo = "1";
		String pageSize = "-1";
		if (request == null) {
			pageInfoElement.addContent(new Element("PageNo").setText(pageNo));
			pageInfoElement.addContent(new Element("PageSize")
					.setText(pageSize));
			return pageInfoElement;
		}
		pageNo = request.getParameter("PageNo");
		// A blank PageNo becomes 1. A PageSize parameter is used as sent, even when blank; without
		// that parameter the session's PageSize attribute applies, and failing that -1.
		if (pageNo == null || "".equals(pageNo.trim()))
			pageNo = "1";
		pageInfoElement.addContent(new Element("PageNo").setText(pageNo));
		if (request.getParameter("PageSize") != null)
			pageSize = request.getParameter("PageSize");
		else {
			if (request.getSession().getAttribute("PageSize") != null)
				pageSize = (String) request.getSession().getAttribute(
						"PageSize");
			else
				pageSize = "-1";
		}
		pageInfoElement.addContent(new Element("PageSize").setText(pageSize));
		return pageInfoElement;
	}

	private static Element buildSessionNode(HttpSession session, String sysName) {
		Element sessionElement = new Element("Session");
		// Global fields are written first, then the system's own, so a field named in both lists
		// appears twice. Only attributes present in the session are added, each as its toString
		// text under an element named after the field.
		Element globalSessionDef = ConfigDocument.getGlobalSessionNode();
		Element sessionDef = ConfigDocument.getSessionNode(sysName);
		List fieldList = null;
		if (globalSessionDef != null) {
			fieldList = globalSessionDef.getChildren("Field");
		}
		if (fieldList != null) {
			for (int i = 0; i < fieldList.size(); i++) {
				Element fieldElement = (Element) fieldList.get(i);
				String fieldName = fieldElement.getAttribute("name").getValue();
				if (session.getAttribute(fieldName) != null) {
					String fieldValue = session.getAttribute(fieldName)
							.toString();
					Element child = new Element(fieldName);
					child.setText(fieldValue);
					sessionElement.addContent(child);
				}
			}
		}

		if (sessionDef != null) {
			fieldList = sessionDef.getChildren("Field");
			if (fieldList == null)
				return sessionElement;
			for (int i = 0; i < fieldList.size(); i++) {
				Element fieldElement = (Element) fieldList.get(i);
				String fieldName = fieldElement.getAttribute("name").getValue();
				if (session.getAttribute(fieldName) != null) {
					String fieldValue = session.getAttribute(fieldName)
							.toString();
					Element child = new Element(fieldName);
					child.setText(fieldValue);
					sessionElement.addContent(child);
				}
			}
		}

		return sessionElement;
	}

	private static Element buildTableElement(String sysName,
			Element configElement, HttpServletRequest request) {
		Element tableNode = configElement.getChild("Table");
		Element dataElement = null;

		// A Table element with a name attribute selects one table; otherwise each of its children
		// names a table. The first table's Data element is kept, and the children of each later
		// one are cloned into it. Every table's element comes from a fresh buildDataElement call,
		// so with two tables each request parameter appears twice.
		if (tableNode.getAttributeValue("name") != null
				&& tableNode.getAttributeValue("name").length() >= 1) {
			String tableName = tableNode.getAttributeValue("name");
			Element tableConfig = ConfigDocument.getTableElement(sysName,
					tableName);
			dataElement = buildSingleTableElement(tableConfig, request);
		} else {
			List tableList = tableNode.getChildren();
			if (tableList != null) {
				for (int i = 0; i < tableList.size(); i++) {
					String tableName = ((Element) tableList.get(i))
							.getAttributeValue("name");
					Element tableConfig = ConfigDocument.getTableElement(
							sysName, tableName);
					Element tableElement = buildSingleTableElement(tableConfig,
							request);
					if (dataElement == null)
						dataElement = tableElement;
					else {
						List fieldList = tableElement.getChildren();
						if (fieldList != null) {
							for (int j = 0; j < fieldList.size(); j++) {
								Element field = (Element) fieldList.get(j);
								dataElement.addContent((Element) field.clone());
							}
						}
					}
				}
			}
		}

		return dataElement;
	}

	private static Element buildSingleTableElement(Element tableConfig,
			HttpServletRequest request) {
		Element dataElement = buildDataElement(request);
		// Without a pk attribute, only the request parameters are returned. With pk "id" and a
		// request carrying id=5, Data gets two id elements holding 5: one from buildDataElement
		// and one from the loop below.
		String pkName = tableConfig.getAttributeValue("pk");
		if (null == pkName)
			return dataElement;
		String[] pkValues = request.getParameterValues(pkName);
		if (pkValues != null) {
			for (int j = 0; j < pkValues.length; j++) {
				Element child = new Element(pkName);
				child.setText(pkValues[j]);
				dataElement.addContent(child);
			}
		}
		return dataElement;
	}

	private static Element buildConfigElement(Element configElement,
			HttpServletRequest request) {
		Element dataElement = buildDataElement(request);
		return dataElement;
	}

	/**
	 * Builds the Data node from the request parameters and, for multipart
	 * requests, stores the uploaded files and adds one node per file.
	 */
	private static Element buildDataElement(HttpServletRequest request) {
		Element dataElement = new Element("Data");
		Enumeration fieldList = request.getParameterNames();
		while (fieldList.hasMoreElements()) {
			String fieldName = (String) fieldList.nextElement();
			String[] fields = request.getParameterValues(fieldName);
			if (fields != null) {
				for (int j = 0; j < fields.length; j++) {
					Element child;
					try {
						// A parameter name that is not a legal XML element name, such as one
						// containing a space, makes JDOM throw IllegalNameException, and that
						// value is skipped. Each value of a multi-valued parameter becomes its own
						// element.
						child = new Element(fieldName);
						child.setText(fields[j]);
						dataElement.addContent(child);
					} catch (IllegalNameException e) {
						continue;
					}
				}
			}
		}
		// Only the package's Request wrapper exposes uploads. For any other request type, or for a
		// Request that is not multipart, Data holds just the parameters.
		if (request instanceof Request) {
			Request req = (Request) request;
			if (!req.isMultipleForm()) { // 不是文件上传
				return dataElement;
			}
			JrafSession jrafsession = null;
			try {
				// A single JrafSession from the "bimis" factory serves every file of the request.
				// It is closed in finally whether storage succeeds or fails.
				jrafsession = JrafSessionFactory.getInstance("bimis")
						.openSession();
				Iterator fields = req.getUploadFileFields();
				while (fields.hasNext()) {
					String fieldName = (String) fields.next();
					List files = req.getUploadFiles(fieldName);
					for (int i = 0; i < files.size(); i++) {
						FileItem item = (FileItem) files.get(i);
						String filename = FileUtil.getFileName(item.getName());
						String fileExt = BimisFile.getFileExt(filename);
						long fid = 0L;
						// 校验文件大小和文件格式
						if (!validateFile(item.getSize(), fileExt)) {
							// A file that is too large, or whose extension is outside the accepted
							// list, stops the loop. The caller receives this as the
							// IllegalStateException thrown below.
							throw new JrafException(
									"上传文件错误，请检查文件大小、格式是否正确！");
						}
						InputStream in = null;

						in = item.getInputStream();
						// 存到数据库
						BimisFile bf = new BimisFile(jrafsession);
						bf.setName(filename);
						bf.setSize(item.getSize());
						bf.setFileData(in);
						in.close();
						BimisFile.addFile(bf); // id在插入以后才有值
						fid = bf.getId();

						// A field that carries several files yields several elements. Each one has
						// the file name, extension, size and stored file id as attributes.
						Element child = new Element(fieldName); // 每个文件需要建立一个根元素
						child.setAttribute("name", filename);
						child.setAttribute("ext", bf.getFileExt());
						child.setAttribute("size", item.getSize() + "");
						child.setAttribute("fileid", String.valueOf(fid));
						dataElement.addContent(child);
						item.delete(); // 删除临时缓存，结束fileupload中文件保存在临时文件的过程
					}

				}
			} catch (Exception ex) {
				// Any failure, including a rejected file, is logged and rethrown unchecked with
				// the same message, so process propagates it instead of returning null.
				log.logError(ex);
				throw new IllegalStateException(ex.getMessage(), ex);
			} finally {
				if (jrafsession != null)
					jrafsession.close();
				jrafsession = null;
			}
		}
		return dataElement;

	}

	public static Document createRequestPackage() {
		return createRequestPackage("", "", "");
	}

	public static Document createRequestPackage(HttpServletRequest request) {
		return createRequestPackage("", "", "", request);
	}

	public static Document createRequestPackage(String sysName, String oprID,
			String action) {
		return createRequestPackage(sysName, oprID, action, null);
	}

	public static Document createRequestPackage(String sysName, String oprID,
			String action, HttpServletRequest request) {
		// Builds the packet directly: Request holds Data before PageInfo, and the result is
		// written as a result attribute on Response.
		Element rootElement = new Element("DataPacket");
		Document reqXml = new Document(rootElement);
		rootElement.addContent(new Element("SysName").setText(sysName));
		rootElement.addContent(new Element("OprID").setText(oprID));
		rootElement.addContent(new Element("Action").setText(action));

		// Session fields and the IP are added only when a request is given; without a request the
		// packet has no Session node.
		if (request != null) {
			rootElement.addContent(buildSessionNode(request.getSession(),
					sysName));
		}
		rootElement.addContent(new Element("Request").addContent(
				new Element("Data")).addContent(buildPageInfoNode(request)));
		if (request != null) {
			String ip = "";
			// X-Forwarded-For is preferred over the remote address and is copied as sent, which
			// may be a comma-separated list of addresses.
			ip = request.getHeader("X-Forwarded-For");
			if (StringUtil.isNullOrEmpty(ip)) {
				ip = request.getRemoteAddr();
			}
			rootElement.getChild("Request").setAttribute("ip", ip);
		}

		rootElement.addContent(new Element("Response").setAttribute("result",
				"-1").addContent(new Element("Hint")).addContent(
				new Element("Error")));
		return reqXml;
	}

	private static boolean validateFile(long size, String ext)
			throws NumberFormatException, BimisException {
		// Both settings are read on every call. A non-numeric maxsize throws NumberFormatException
		// to the caller. A size equal to maxsize still passes, and an empty accept setting rejects
		// every file.
		long maxsize = Long.valueOf(
				BimisConf.getElement("/config/FileService/maxsize").getTextTrim()).longValue();
		String accepts = BimisConf.getElement("/config/FileService/accept").getTextTrim();
		if (size > maxsize) {
			return false;
		}
		if (StringUtil.isNullOrEmpty(accepts)) {
			return false;
		}
		// The match is exact and case-sensitive, with no trimming. With accept set to "jpg, png",
		// the extension "png" fails because the second entry is " png".
		String[] accept_arr = accepts.split(",");
		for (String accept : accept_arr) {
			if (accept.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the stream into a new file named "bimis" plus a random GUID. The file goes in the
	 * Repository destination directory or, when that is empty, in uploadFile under the web
	 * context's real path, and directories are created as needed. Only the file name is returned,
	 * not the path, and the input stream is left open.
	 */
	private static String saveToDisk(InputStream in, boolean overlay)
			throws BimisException, IOException {
		String default_path = FileUtil.getContextRealPath() + "/uploadFile";
		Element ele = BimisConf.getElement("/config/FileService/Repository");
		String destination = ele.getAttributeValue("destination");
		String storeFileName = "bimis" + new RandomGUID().toString();
		String storePath = StringUtil.isNullOrEmpty(destination) ? default_path
				: destination;
		File temp = new File(storePath);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		OutputStream os = new FileOutputStream(new File(storePath,
				storeFileName));
		byte[] buffer = new byte[1024];
		int bytes;
		// When read returns 0, a single-byte read takes over, and a -1 from it ends the copy.
		// Otherwise each chunk is written and flushed.
		while ((bytes = in.read(buffer)) != -1) {
			if (bytes != 0) {
				os.write(buffer, 0, bytes);
				os.flush();
			} else {
				bytes = in.read();
				if (bytes < 0) {
					break;
				}
				os.write(bytes);
				os.flush();
			}
		}
		os.close();
		return storeFileName;
	}
}
