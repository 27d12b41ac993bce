/*
 * Wraps one JDOM Document for XPath reads and writes, with static helpers to parse, serialize and
 * build element paths. Reads return the first match, or its trimmed text, or null. Writes go
 * through createPath, which reuses an existing element or creates the missing ones under the root,
 * so a missing path is not an error as long as it starts at the root's name. The held document
 * must be set before any instance method is used; depending on the overload, the parse helpers
 * either log and return null or throw.
 */
package com.valbetor.jraf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * JDOM文档工具类。<br>
 * 实例持有一个xml文档，按XPath读写其中的节点（写时自动补齐缺少的路径节点）；
 * 静态方法负责xml的解析、输出和路径创建。
 */
public class JDomUtil implements Serializable {

	private static final long serialVersionUID = -3528746219650423177L;

	private static Log log = new Log(JDomUtil.class);

	/**
	 * 持有的xml文档
	 */
	protected Document xmlDoc;

	public JDomUtil() {
	}

	public JDomUtil(Document doc) {
		this.xmlDoc = doc;
	}

	public Document getXmlDoc() {
		return xmlDoc;
	}

	public void setXmlDoc(Document doc) {
		this.xmlDoc = doc;
	}

	/**
	 * 取XPath选中的第一个节点（Element、Attribute、Text等），无则返回null。
	 */
	public Object getSingleNode(String xpath) throws JDOMException {
		// Whatever type the XPath selects is returned as is; an invalid expression throws
		// JDOMException.
		return XPath.selectSingleNode(xmlDoc, xpath);
	}

	/**
	 * 取XPath选中的第一个节点的文本（元素取去掉首尾空白的文本，属性取值），无则返回null。
	 */
	public String getSingleNodeString(String xpath) throws JDOMException {
		Object node = getSingleNode(xpath);
		if (node == null) {
			return null;
		}
		if (node instanceof Element) {
			return ((Element) node).getTextTrim();
		}
		if (node instanceof Attribute) {
			return ((Attribute) node).getValue();
		}
		if (node instanceof Text) {
			return ((Text) node).getTextTrim();
		}
		// Any other result type falls back to toString.
		return node.toString();
	}

	/**
	 * 取XPath选中的全部节点。
	 */
	public List getNodes(String xpath) throws JDOMException {
		return XPath.selectNodes(xmlDoc, xpath);
	}

	/**
	 * 设置路径所指元素的文本，路径不存在时逐级创建。
	 * 
	 * @return 被设置的元素
	 */
	public Element setText(String xpath, String value) throws JDOMException {
		// setText replaces all existing content of the target element with the text.
		return createPath(xmlDoc, xpath).setText(value);
	}

	/**
	 * 设置路径所指元素的属性，路径不存在时逐级创建。
	 * 
	 * @return 被设置的元素
	 */
	public Element setAttr(String xpath, String attr, String value) throws JDOMException {
		return createPath(xmlDoc, xpath).setAttribute(attr, value);
	}

	/**
	 * 取得绝对路径（如 /DataPacket/Response/Data）所指的元素，不存在的各级元素逐级创建。
	 * 
	 * @param doc
	 *            文档
	 * @param xpath
	 *            由元素名组成的绝对路径
	 * @return 路径末端的元素
	 */
	public static Element createPath(Document doc, String xpath) throws JDOMException {
		// Leading slashes are dropped before splitting, so "/DataPacket/Response/Data" gives
		// [DataPacket, Response, Data].
		String[] names = xpath.replaceFirst("^/+", "").split("/");
		if (!doc.hasRootElement()) {
			// A document without a root gets the first path name as its root, which the name check
			// below then matches.
			doc.setRootElement(new Element(names[0]));
		}
		// A direct XPath hit returns at once; otherwise the walk below creates whatever is
		// missing.
		Object node = XPath.selectSingleNode(doc, xpath);
		if (node instanceof Element) {
			return (Element) node;
		}
		Element current = doc.getRootElement();
		// The path must start at the root's name; a different first name throws rather than adding
		// a second root.
		if (!current.getName().equals(names[0])) {
			throw new JDOMException("路径[" + xpath + "]与根节点[" + current.getName() + "]不符");
		}
		for (int i = 1; i < names.length; i++) {
			// Each step is a plain element name, and only the first child with that name is
			// followed; when none exists, a new one is appended.
			Element child = current.getChild(names[i]);
			if (child == null) {
				child = new Element(names[i]);
				current.addContent(child);
			}
			current = child;
		}
		return current;
	}

	/**
	 * 把元素的各子元素转为 名称-文本 的Map，元素为null时返回null。
	 */
	public static Map<String, String> toMap(Element ele) {
		if (ele == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		List children = ele.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Element e = (Element) children.get(i);
			// getText keeps whitespace untrimmed, and a repeated child name keeps only the last
			// value.
			map.put(e.getName(), e.getText());
		}
		return map;
	}

	/**
	 * 解析xml文件，出错时记录日志并返回null。
	 */
	public static Document getDocument(File file) {
		try {
			// Any parse or I/O failure is logged and becomes null.
			return new SAXBuilder().build(file);
		} catch (Exception e) {
			log.logError("解析xml文件出错：" + file, e);
			return null;
		}
	}

	/**
	 * 解析xml输入流，出错时记录日志并返回null。
	 */
	public static Document getDocument(InputStream in) {
		try {
			return new SAXBuilder().build(in);
		} catch (Exception e) {
			log.logError("解析xml输入流出错", e);
			return null;
		}
	}

	/**
	 * 按文件路径解析xml文件，出错时抛出异常。
	 */
	public static Document getDocumentByFile(String path) throws JDOMException, IOException {
		// Unlike getDocument, this overload lets failures reach the caller.
		return new SAXBuilder().build(new File(path));
	}

	/**
	 * 按默认字符集输出带缩进的xml文本。
	 */
	public static String toXML(Document doc) {
		return toXML(doc, Constants.DEFAULT_CHARSET, true);
	}

	/**
	 * 输出xml文本。
	 * 
	 * @param doc
	 *            文档
	 * @param encoding
	 *            xml声明中的字符集
	 * @param pretty
	 *            true时缩进换行输出，false时保持原有格式
	 */
	public static String toXML(Document doc, String encoding, boolean pretty) {
		return getOutputter(encoding, pretty).outputString(doc);
	}

	/**
	 * 输出元素的xml文本。
	 * 
	 * @see #toXML(Document, String, boolean)
	 */
	public static String toXML(Element ele, String encoding, boolean pretty) {
		return getOutputter(encoding, pretty).outputString(ele);
	}

	private static XMLOutputter getOutputter(String encoding, boolean pretty) {
		// Pretty format indents and reflows whitespace, while raw keeps the document's own. The
		// encoding is written into the XML declaration and decides which characters get escaped;
		// the result is still a Java String.
		Format format = pretty ? Format.getPrettyFormat() : Format.getRawFormat();
		format.setEncoding(encoding);
		return new XMLOutputter(format);
	}
}
