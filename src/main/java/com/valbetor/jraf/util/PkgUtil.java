/*
 * Reads and writes an XML message packet held as a JDOM document rooted at DataPacket. The packet
 * has SysName, OprID, Action and Session header nodes, a Request branch with attributes, paging
 * info and a Data node, and a Response branch with a result attribute, Hint and Error messages,
 * paging totals and a Data node. Each instance works on one document through the inherited xmlDoc
 * field and the JDomUtil helpers (createPath, getSingleNode, getSingleNodeString, setText,
 * setAttr), and the path constants fix where each value lives. Static helpers turn Record children
 * into lists of maps, and instance getters feed them the Request or Response Data element. Message
 * methods append Msg and Code children under Error or Hint, and addCodeAndMsg resolves the text
 * through I18nUtil using the packet's own i18nCode value.
 */
package com.valbetor.jraf.util;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.exception.JrafException;
import com.valbetor.jraf.lang.I18nUtil;
import com.valbetor.jraf.services.BimisFile;
import com.valbetor.jraf.services.JrafSession;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Verifier;
import org.jdom.xpath.XPath;

/**
 * 报文格式
 * 
 */
public class PkgUtil extends JDomUtil {
	/**
	 * 日志
	 */
	public Log log = new Log (PkgUtil.class);

	/**
	 * Child element name that the record helpers treat as one row; getRcdMapStrings also uses it
	 * to spot nested rows inside a row.
	 */
	public static final String RECORDNAME = "Record";

	/**
	 * Absolute XPath of the root that every other path constant builds on. getPkgStr, getPkgStrs,
	 * getPkgVals and getRkgVal put it in front of the caller's path, so those paths must start
	 * with "/", as in "/Request/Data".
	 */
	public static final String ROOT_PATH = "/DataPacket";

	public static final String SYSNAME_PATH = ROOT_PATH + "/SysName";

	public static final String OPRID_PATH = ROOT_PATH + "/OprID";

	public static final String ACTION_PATH = ROOT_PATH + "/Action";

	public static final String SESSION_PATH = ROOT_PATH + "/Session";

	public static final String USERID_PATH = SESSION_PATH + "/userid";

	public static final String USERCD_PATH = SESSION_PATH + "/usercode";
	
	public static final String CORPCODE_PATH = SESSION_PATH + "/corpcode";	

	public static final String REQ_Name = "Request";

	public static final String REQ_PATH = ROOT_PATH + "/" + REQ_Name;

	public static final String RSP_Name = "Response";

	public static final String RSP_PATH = ROOT_PATH + "/" + RSP_Name;

	/**
	 * The ip, language and time values are attributes of the Request element rather than child
	 * elements; setIP and setLanguage write the attributes that these paths read.
	 */
	public static final String IP_PATH = REQ_PATH + "/@ip";

	/**
	 * 应用支持的语言
	 */
	public static final String Language_ATT = "language";

	/**
	 * 请求时按照该语言返回文字。
	 */
	public static final String Language_PATH = REQ_PATH + "/@" + Language_ATT;

	public static final String TIME_PATH = REQ_PATH + "/@time";

	public static final String PAGEINFO_PATH = REQ_PATH + "/PageInfo";

	public static final String PAGENO_PATH = PAGEINFO_PATH + "/PageNo";

	public static final String PAGESIZE_PATH = PAGEINFO_PATH + "/PageSize";

	public static final String REQDATA_PATH = REQ_PATH + "/Data";

	public static final String REQPWD_PATH = REQDATA_PATH + "/$jraf_password";

	/**
	 * The result attribute of Response, written by setResult and read by getResult.
	 */
	public static final String RESULT_PATH = RSP_PATH + "/@result";

	public static final String HINT_PATH = RSP_PATH + "/Hint";

	public static final String ERROR_PATH = RSP_PATH + "/Error";

	public static final String RSPDATA_PATH = RSP_PATH + "/Data";

	/**
	 * Response paging totals sit under Response/Data/PageInfo, while the request paging info sits
	 * directly under Request/PageInfo.
	 */
	public static final String RSPPAGEINFO_PATH = RSPDATA_PATH + "/PageInfo";

	public static final String RSPPAGENO_PATH = RSPPAGEINFO_PATH + "/PageNo";

	public static final String RSPPAGESIZE_PATH = RSPPAGEINFO_PATH + "/PageSize";

	public static final String RSPPAGECOUNT_PATH = RSPPAGEINFO_PATH + "/PageCount";

	public static final String RSPRECORDCOUNT_PATH = RSPPAGEINFO_PATH + "/RecordCount";
	
	// 权限值数据节点
	public static final String RSPPRIVILEGE = RSPDATA_PATH + "/Privilege";
	
	// 权限值节点
	public static final String RSPPRIVILEGEFORM = RSPPRIVILEGE + "/Form";

	private static final long serialVersionUID = 1022468689962176424L;

	/**
	 * Relative child names, not absolute paths. They are joined under Error or Hint, so
	 * setErrorMsg writes to /DataPacket/Response/Error/Msg.
	 */
	private static final String MSG_PATH = "Msg";

	private static final String CODE_PATH = "Code";

	/**
	 * 
	 * 功能描述：构造空的PlainPkg<br>
	 * 
	 * @return
	 */
	public static PkgUtil buildPlainPkg() {
		// The new document holds only the DataPacket root, with no Request or Response branch
		// until later calls write into it.
		Document newxml = new Document ();
		newxml.addContent (new Element ("DataPacket"));
		return new PkgUtil (newxml);
	}

	/**
	 * A null element gives null here, while getChildStrings gives an empty list. Keys are child
	 * names, and a later child replaces an earlier one with the same name, so <a>1</a><a>2</a>
	 * gives {a=2}. Texts are not trimmed.
	 */
	public static Map<String, String> getChildMapStrings (final Element ele) {
		if (ele == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String> ();
		List msgs = ele.getChildren ();
		for (int i = 0; i < msgs.size (); i++) {
			Element e = (Element) msgs.get (i);
			String name = e.getName ();
			String value = e.getText ();
			map.put (name, value);
		}

		return map;
	}

	/**
	 * @param ele
	 * @return
	 */
	public static List<String> getChildStrings (final Element ele) {
		// Collects the untrimmed text of every direct child in document order, whatever its name;
		// a null element gives an empty list.
		List<String> ret = new ArrayList<String> ();
		if (ele == null) {
			return ret;
		}
		List msgs = ele.getChildren ();
		for (int i = 0; i < msgs.size (); i++) {
			String str = ( (Element) msgs.get (i)).getText ();
			ret.add (str);
		}

		return ret;
	}

	/**
	 * 功能描述：
	 * 
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public static List<Map<String, Object>> getRcdDataMaps (final Element data) throws JDOMException {
		List<Map<String, Object>> rets = new ArrayList<Map<String, Object>> ();
		if (data == null) {
			return rets;
		}
		// Only direct children named Record become rows, so other children of data, such as a
		// PageInfo under Response/Data, are left out.
		List msgs = data.getChildren (RECORDNAME);
		for (int i = 0; i < msgs.size (); i++) {
			Element e = (Element) msgs.get (i);
			Map<String, Object> m = getRcdMapStrings (e);
			rets.add (m);
		}
		return rets;
	}

	/**
	 * 功能描述：
	 * 
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public static List<Map<String, Object>> getDeepRcdDataMaps (final Element data) throws JDOMException {
		List<Map<String, Object>> rets = new ArrayList<Map<String, Object>> ();
		if (data == null) {
			return rets;
		}
		// Same row selection as getRcdDataMaps, but each row is built by getDeepRcdMapStrings, so
		// nested elements become nested maps.
		List msgs = data.getChildren (RECORDNAME);
		for (int i = 0; i < msgs.size (); i++) {
			Element e = (Element) msgs.get (i);
			Map<String, Object> m = getDeepRcdMapStrings (e);
			rets.add (m);
		}

		return rets;
	}

	/**
	 * Flattens one Record into a map of trimmed child texts. Nested Record children are not stored
	 * under their own name; getRcdDataMaps on the same element gathers them into a list under the
	 * key sublist, and that call recurses for deeper levels.
	 */
	public static Map<String, Object> getRcdMapStrings (final Element ele) throws JDOMException {
		boolean isHasChild = false;

		Map<String, Object> map = new HashMap<String, Object> ();
		if (ele == null) {
			return map;
		}
		List msgs = ele.getChildren ();
		for (int i = 0; i < msgs.size (); i++) {
			Element e = (Element) msgs.get (i);
			String name = e.getName ();
			Object value = null;
			// Example: <Record><id> 7 </id><Record><id>8</id></Record></Record> gives {id=7,
			// sublist=[{id=8}]}. A field that is itself named sublist is replaced by the list.
			if (name.equals (RECORDNAME)) {
				isHasChild = true;
			} else {
				value = e.getText ().trim ();
				map.put (name, value);
			}
		}

		// 含有子Record时，子记录列表以sublist放入
		if (isHasChild) {
			// Called once after the loop, not once per nested Record, because getRcdDataMaps walks
			// all the Record children of ele by itself.
			List<Map<String, Object>> value = getRcdDataMaps (ele);
			map.put ("sublist", value);
		}

		return map;
	}

	/**
	 * 功能描述：
	 * 
	 * @param ele
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings ("unchecked")
	public static Map<String, Object> getDeepRcdMapStrings (final Element ele) throws JDOMException {
		// Unlike getRcdMapStrings, any child that has child elements becomes a nested map under
		// its own name, whether or not it is a Record, and leaf text stays untrimmed. Repeated
		// names overwrite, so of two nested Record children only the last is kept.
		Map<String, Object> map = new HashMap<String, Object> ();
		if (ele == null) {
			return map;
		}
		List msgs = ele.getChildren ();
		for (int i = 0; i < msgs.size (); i++) {
			Element e = (Element) msgs.get (i);
			String name = e.getName ();
			Object value = null;
			// The size test decides leaf or branch. An element that has both text and child
			// elements keeps only its children here, and its own text is dropped.
			if ( (e.getChildren () != null) && (e.getChildren ().size () > 0)) {
				value = getDeepRcdMapStrings (e);
			} else {
				value = e.getText ();
			}
			map.put (name, value);
		}
		return map;
	}

	/**
	 * 
	 * @param pkg
	 *            Document
	 */
	public PkgUtil (Document pkg) {
		// Wraps the given document; every path-based method below works on it through the
		// inherited xmlDoc.
		super (pkg);
	}

	/**
	 * 功能描述：
	 * 
	 * @param msg
	 * @throws JDOMException
	 */
	public Element addErrorMsg (String msg) throws JDOMException {
		// Each call appends a new Msg child, so repeated calls build up several messages under the
		// one Error node instead of replacing the old one.
		Element node = JDomUtil.createPath (xmlDoc, ERROR_PATH);
		return node.addContent (new Element (MSG_PATH).setText (msg));
	}

	/**
	 * 功能描述：
	 * 
	 * @param msg
	 * @param code
	 * @return
	 * @throws JDOMException
	 */
	public Element addErrorMsg (String msg, String code) throws JDOMException {
		// Element.addContent returns the element it was called on, so both Msg and Code go under
		// the Error node and that node is returned. A null or empty code is written as an empty
		// Code element, which keeps every message as a Msg and Code pair.
		Element node = JDomUtil.createPath (xmlDoc, ERROR_PATH);
		return node
		.addContent (new Element (MSG_PATH).setText (msg))
		.addContent (
				new Element (CODE_PATH)
				.setText (StringUtil.isNullOrEmpty (code) ? "" : code));
	}

	/**
	 * 功能描述：
	 * 
	 * @param te
	 * @return
	 * @throws JDOMException
	 */
	public Element addErrorMsg (Throwable te) throws JDOMException {
		// The cause chain is written first through recursion, so the innermost cause's message
		// comes first and the outer throwable's message last. A wrapper around an IOException
		// yields the IOException's Msg, then the wrapper's.
		Throwable src = te.getCause ();
		if (src != null) {
			addErrorMsg (src);
		}

		String msg = te.getLocalizedMessage ();
		// A null or blank localized message falls back to toString, which gives at least the class
		// name.
		if ( (msg == null) || (msg.trim ().length () == 0)) {
			msg = te.toString ();
		}

		// The null code becomes an empty Code element through the two-argument overload.
		return addErrorMsg (msg, null);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param code
	 * @param params
	 * @return
	 * @throws JDOMException
	 */
	public Element addErrorMessage (String code, String... params) throws JDOMException {
		// Resolves the text for code and files both under Error; params fill the placeholders of
		// the resolved message.
		return addCodeAndMsg (code, ERROR_PATH, params);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param code
	 * @param params
	 * @return
	 * @throws JDOMException
	 */
	public Element addHintMessage (String code, String... params) throws JDOMException {
		return addCodeAndMsg (code, HINT_PATH, params);
	}

	/**
	 * 功能描述：添加提示信息到DataPacket的对应reponse节点下. <br>
	 * 
	 * @param code
	 *            提示信息编号
	 * @param spath
	 * @param params
	 *            提示信息参数
	 * @return
	 */
	public Element addCodeAndMsg (String code, String spath, String... params) throws JDOMException {
		// The i18n code is read from this same packet's Request/Data and set on I18nUtil before
		// the lookup; a packet without an i18nCode child passes null.
		String i18nCode = getReqDataStr ("i18nCode");
		I18nUtil.setI18nCode (i18nCode);		
		Element node = JDomUtil.createPath (xmlDoc, spath);
		// A null or empty code throws JrafException, so no Code or Msg is appended in that case.
		if (StringUtil.isNullOrEmpty (code)) {
			throw new JrafException ("JRAF000007");
		}
		node.addContent (new Element (CODE_PATH).setText (code));
		// params is null only when a caller passes an explicit null array; a call with no trailing
		// arguments passes an empty array and takes the parameterized lookup.
		String msg = params == null ? I18nUtil.getMessage (code) : I18nUtil.getMessage (code,
				params);
		node.addContent (new Element (MSG_PATH).setText (msg));
		return node;
	}

	/**
	 * 功能描述：
	 * 
	 * @param msg
	 * @throws JDOMException
	 */
	public Element addHintMsg (String msg) throws JDOMException {
		// Hint counterpart of addErrorMsg(String): each call appends one more Msg under Hint.
		Element node = JDomUtil.createPath (xmlDoc, HINT_PATH);
		return node.addContent (new Element (MSG_PATH).setText (msg));
	}

	/**
	 * 功能描述：
	 * 
	 * @param msg
	 * @param code
	 * @return
	 * @throws JDOMException
	 */
	public Element addHintMsg (String msg, String code) throws JDOMException {
		// Hint counterpart of addErrorMsg(String, String), with the same empty-Code rule for a
		// null or empty code.
		Element node = JDomUtil.createPath (xmlDoc, HINT_PATH);
		return node
		.addContent (new Element (MSG_PATH).setText (msg))
		.addContent (
				new Element (CODE_PATH)
				.setText (StringUtil.isNullOrEmpty (code) ? "" : code));
	}

	/**
	 * 向请求节点（Request/Data）中添加前置处理结果等。 应在前台的XMLData中定义好。
	 * 
	 * @param data
	 *            用于添加在Request/Data下面。
	 */
	public Element addReqData (Element data) throws JDOMException {
		// Returns the Data element, not data. JDOM refuses content that already has a parent, so
		// data must be detached before this call.
		Element e = createPath (xmlDoc, REQDATA_PATH);
		if (e == null) {
			return null;
		}
		e.addContent (data);
		return e;
	}

	/**
	 * 向请求节点（Request/Data）中添加前置处理结果等。 应在前台的XMLData中定义好。
	 * 
	 * @param data
	 *            用于添加在Request/Data下面。
	 */
	public Element addReqData (List data) throws JDOMException {
		// List variant: items are added under Request/Data in list order, and each item must have
		// no parent.
		Element e = createPath (xmlDoc, REQDATA_PATH);
		if (e == null) {
			return null;
		}
		e.addContent (data);
		return e;
	}

	/**
	 * 
	 * 功能描述：向请求节点（Request/Data）中添加前置处理结果等。 应在前台的XMLData中定义好。<br>
	 * 
	 * @param name
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public Element addReqData (String name, String data) throws JDOMException {
		// checkElementName returns a reason string for an invalid name, so a name such as "1abc"
		// or one with a space makes this return null without changing the packet.
		if (Verifier.checkElementName (name) != null) {
			return null;
		}
		Element e = new Element (name).setText (data);
		return addReqData (e);

	}

	/**
	 * 功能描述：把Obj转换成Json，放到Response/Data下的jsonDataStr节点中。<br>
	 * 
	 * @param obj
	 *            json对象，目前主要支持Map，List
	 */
	@SuppressWarnings ("rawtypes")
	public void addRspJsonData (Object obj) {
		try {			
			// The JSON text is stored as a jsonDataStr child of Response/Data. Any failure in the
			// conversion or the insertion is logged and swallowed, so the caller gets no signal.
			this.addRspData("jsonDataStr", JsonUtil.convertObject2Json (obj));
		} catch (Exception e) {
			log.logError (e);
		}
	}

	/**
	 * 向返回节点（Response/Data）中添加返回信息。 应在前台的XMLData中定义好，以方便客户端识别。
	 * 
	 * @param filepath
	 * @param filename
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspFilePathName (String filepath, String filename) throws JDOMException {
		// Appends filepath and filename as two sibling children of Response/Data; a second call
		// adds a second pair instead of replacing the first.
		Element e = createPath (xmlDoc, RSPDATA_PATH);
		if (e == null) {
			return null;
		}
		Element data = new Element ("filepath").setText (filepath);
		e.addContent (data);
		data = new Element ("filename").setText (filename);
		e.addContent (data);
		return e;
	}

	/**
	 * 向返回节点（Response/Data）中添加返回信息。 应在前台的XMLData中定义好，以方便客户端识别。
	 * 
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspData (Element data) throws JDOMException {
		// Response counterpart of addReqData(Element), with the same single-parent rule for data.
		Element e = createPath (xmlDoc, RSPDATA_PATH);
		if (e == null) {
			return null;
		}
		e.addContent (data);
		return e;
	}

	/**
	 * 存入客户的权限信息
	 * @param privList
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspPrivilegeData(List<Map<String, Object>> privList) throws JDOMException {
		// Each map adds one Form child whose element name is privId and whose text is privValue,
		// so {privId=save, privValue=1} gives <save>1</save>. A missing privId becomes "", and the
		// JDOM Element constructor throws on an empty or otherwise invalid name. privList must not
		// be null, and the Privilege element, Form's parent, is returned.
		Element formElm = createPath (xmlDoc, RSPPRIVILEGEFORM);
		if (formElm == null) {
			return null;
		}
		for(Map<String, Object> tmpMap : privList) {
			String tmpPrivId = tmpMap.get("privId") == null ? "" : tmpMap.get("privId").toString();
			String privValue = tmpMap.get("privValue") == null ? "" : tmpMap.get("privValue").toString();
			formElm.addContent(new Element(tmpPrivId).setText(privValue));
		}
		return formElm.getParentElement();
	}
	/**
	 * 获得客户权限权限信息
	 * @return
	 * @throws JDOMException
	 */
	public Element getRspPrivilegeData() throws JDOMException {
		// Returns the Privilege wrapper, so callers reach the values through its Form child.
		Element e = (Element) getSingleNode (RSPPRIVILEGE);
		return e;
	}
	/**
	 * 向返回节点（Response/Data）中添加返回信息。 应在前台的XMLData中定义好，以方便客户端识别。
	 * 
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspData (List data) throws JDOMException {
		Element e = createPath (xmlDoc, RSPDATA_PATH);
		if (e == null) {
			return null;
		}
		e.addContent (data);
		return e;
	}

	/**
	 * 
	 * 功能描述：向返回节点（Response/Data）中添加返回信息。 应在前台的XMLData中定义好，以方便客户端识别。<br>
	 * 
	 * @param name
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspData (String name, String data) throws JDOMException {
		if (Verifier.checkElementName (name) != null) {
			return null;
		}
		Element e = new Element (name).setText (data);
		return addRspData (e);
	}	

	/**
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspData (String name, List data) throws JDOMException {
		// Wraps the list in a new element called name. The name is not checked here, unlike
		// addRspData(String, String), so an invalid name makes the Element constructor throw.
		Element e = createPath (xmlDoc, RSPDATA_PATH);
		Element sub_e = new Element (name);
		if (e == null) {
			return null;
		}
		sub_e.addContent (data);
		e.addContent (sub_e);
		return e;
	}

	/**
	 * 
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @param data
	 * @return
	 * @throws JDOMException
	 */
	public Element addRspData (String name, Element data) throws JDOMException {
		Element e = createPath (xmlDoc, RSPDATA_PATH);
		Element sub_e = new Element (name);
		if (e == null) {
			return null;
		}
		sub_e.addContent (data);
		e.addContent (sub_e);
		return e;
	}

	/**
	 * 向返回节点（Response/Data）中添加返回信息。 应在前台的XMLData中定义好，以方便客户端识别。
	 * 
	 * @param data
	 *            其下层节点被复制到Response/Data下
	 */
	public Element addRspDataChld (Element data) throws JDOMException {
		// Each child is cloned because JDOM content can have only one parent; adding the originals
		// would fail, while the clones leave data unchanged. data must not be null.
		Element e = createPath (xmlDoc, RSPDATA_PATH);
		if (e == null) {
			return null;
		}

		for (@SuppressWarnings ("rawtypes") Iterator childs = data.getChildren ().iterator (); childs
		.hasNext ();) {
			Element child = (Element) childs.next ();
			e.addContent ( (Element) child.clone ());
		}

		return e;
	}

	/**
	 * 功能描述：获取action<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public String getAction () throws JDOMException {
		// Text of the Action header, which setAction writes.
		return getSingleNodeString (ACTION_PATH);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public Element getError () throws JDOMException {
		// Uses createPath like the add methods, while most other getters use getSingleNode.
		return JDomUtil.createPath (xmlDoc, ERROR_PATH);
	}

	/**
	 * 功能描述：
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<String> getErrorMsg () throws JDOMException {
		// Collects the text of every child of Error, Msg and Code alike, in order. After
		// addErrorMsg("bad", "E1") the list is ["bad", "E1"]; after addErrorMsg("bad") alone it is
		// ["bad"].
		return getChildStrings (getError ());
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public Element getHint () throws JDOMException {
		return JDomUtil.createPath (xmlDoc, HINT_PATH);
	}

	/**
	 * 功能描述：
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<String> getHintMsg () throws JDOMException {
		return getChildStrings (getHint ());
	}

	/**
	 * 获取IP地址
	 * 
	 * @return 客户端IP地址
	 * @throws JDOMException
	 */
	public String getIP () throws JDOMException {
		return getSingleNodeString (IP_PATH);
	}

	/**
	 * 功能描述：获取language<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public String getLanguage () throws JDOMException {
		return getSingleNodeString (Language_PATH);
	}

	/**
	 * 功能描述：获取oprid<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public String getOprid () throws JDOMException {
		return getSingleNodeString (OPRID_PATH);
	}

	/**
	 * 获取需要查询的页码。
	 * 
	 * @return
	 */
	public int getPageNo () {
		// -1 marks a missing or unparsable value. Integer.parseInt(null) throws
		// NumberFormatException, which the catch-all takes, so a missing PageNo and a text like
		// "x" both give -1.
		int ret = -1;

		try {
			String str = getSingleNodeString (PAGENO_PATH);
			ret = Integer.parseInt (str);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	public void setReqPageNo (int pageno) throws JDOMException {
		// Writes the node that getPageNo reads, so a value set here is read back unchanged.
		setText (PAGENO_PATH, String.valueOf (pageno));
	}

	/**
	 * 获取需要查询的每页记录数。
	 * 
	 * @return
	 */
	public int getPageSize () {
		int ret = -1;

		try {
			String str = getSingleNodeString (PAGESIZE_PATH);
			ret = Integer.parseInt (str);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	public void setReqPageSize (int pageSize) throws JDOMException {
		setText (PAGESIZE_PATH, String.valueOf (pageSize));
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @return
	 */
	public Document getPkg () {
		return getXmlDoc ();
	}

	/**
	 * 
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @param path
	 * @return
	 * @throws JDOMException
	 */
	public String getPkgStr (String name, String path) throws JDOMException {
		// getChildTextTrim returns null when no child has that name and trimmed text otherwise.
		// With path "/Request/Data" and name "id", this reads /DataPacket/Request/Data/id.
		Element e = (Element) getSingleNode (ROOT_PATH + path);
		if (e == null) {
			return null;
		}

		String str = e.getChildTextTrim (name);
		return str;

	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @param path
	 * @return
	 * @throws JDOMException
	 */
	public String[] getPkgStrs (String name, String path) throws JDOMException {
		Element e = (Element) getSingleNode (ROOT_PATH + path);
		if (e == null) {
			return null;
		}

		// Takes every direct child with that name, untrimmed; when none match, the array is empty
		// rather than null.
		List values = e.getChildren (name);
		if (values == null) {
			return null;
		}

		List<String> ret = new ArrayList<String> ();
		for (int i = 0; i < values.size (); i++) {
			ret.add ( ( (Element) values.get (i)).getText ());
		}

		return ret.toArray (new String[0]);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param index
	 * @param name
	 * @param path
	 * @return
	 * @throws JDOMException
	 */
	public String[] getPkgVals (int index, String name, String path) throws JDOMException {
		Element de = getPkg ().getRootElement ();
		if (de == null) {
			return null;
		}
		// XPath positions start at 1. Index 2, path "/Response/Data/Record" and name "amt" select
		// /DataPacket/Response/Data/Record[2]/amt; index 0 matches nothing and gives an empty
		// array.
		List values = XPath.selectNodes (de, ROOT_PATH + path + "[" + index + "]/" + name);
		if (values == null) {
			return null;
		}
		List<String> ret = new ArrayList<String> ();
		for (int i = 0; i < values.size (); i++) {
			ret.add ( ( (Element) values.get (i)).getText ());
		}

		return ret.toArray (new String[0]);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @param path
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings ("unchecked")
	public List<String> getPkgVals (String name, String path) throws JDOMException {
		List<String> ret = new ArrayList<String> ();
		Element de = getPkg ().getRootElement ();
		if (de == null) {
			return null;
		}

		// "//" finds name at any depth below the path, so "/Response/Data" with "amt" also finds
		// amt inside nested Records, in document order.
		List nodes = XPath.selectNodes (de, ROOT_PATH + path + "//" + name);

		for (int i = 0; i < nodes.size (); i++) {
			Element dc = (Element) nodes.get (i);
			if (dc != null) {
				ret.add (dc.getText ());
			}
		}

		return ret;
	}

	/**
	 * 功能描述：
	 * 
	 * @param rcdParentNode
	 * @param index
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public String[] getRcdVals (Element rcdParentNode, int index, String name)
	throws JDOMException {
		if (rcdParentNode == null) {
			return null;
		}

		// The XPath is relative to rcdParentNode, so index 3 and name "qty" select Record[3]/qty
		// among its children.
		List values = XPath.selectNodes (rcdParentNode, "Record" + "[" + index
				+ "]/" + name);
		if (values == null) {
			return null;
		}

		List<String> ret = new ArrayList<String> ();
		for (int i = 0; i < values.size (); i++) {
			ret.add ( ( (Element) values.get (i)).getText ());
		}

		return ret.toArray (new String[0]);
	}

	/**
	 * 功能描述：
	 * 
	 * @param rcdParentNode
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings ("unchecked")
	public List<String> getRcdVals (Element rcdParentNode, String name)
	throws JDOMException {
		List<String> ret = new ArrayList<String> ();
		if (rcdParentNode == null) {
			return ret;

		}
		// One entry per Record child, with "" for a missing field, so the list stays aligned with
		// the records. Three Records where only the second has qty give ["", "5", ""].
		List nodes123 = rcdParentNode.getChildren ("Record");
		for (int i = 0; i < nodes123.size (); i++) {
			Element dc = (Element) nodes123.get (i);
			if (dc != null) {
				Element dc_name = dc.getChild (name);
				if (dc_name == null) {
					ret.add ("");
				}else {
				ret.add (dc_name.getText ());
				}
			}
		}

		return ret;
	}

	/**
	 * 功能描述：实体的reqPacket(Request/)<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public Element getReq () throws JDOMException {
		Element e = (Element) getSingleNode (REQ_PATH);
		return e;
	}

	/**
	 * 功能描述：实体的request Data(Request/Data)<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public Element getReqData () throws JDOMException {
		Element e = (Element) getSingleNode (REQDATA_PATH);
		return e;
	}

	/**
	 * 功能描述：实体的pageinfo(Request/PageInfo)<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public Element getReqPageInfo () throws JDOMException {
		Element e = (Element) getSingleNode (PAGEINFO_PATH);
		return e;
	}

	/**
	 * 功能描述：返回请求节点下的数据为Map<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings ("unchecked")
	public Map getReqDataMap () throws JDOMException {
		return JDomUtil.toMap (getReqData ());
	}

	/**
	 * 功能描述：返回请求节点下的数据为Map<br>
	 * 
	 * @return List<Map> 每个元素是一个map，key是字段名，value是字段值
	 * @throws JDOMException
	 */
	@SuppressWarnings ("unchecked")
	public List<Map> getReqDataMaps () throws JDOMException {

		// 请求报文
		Element ele = getReqData ();
		if (ele == null) {
			return null;
		}

		// 结果缓存
		List<Map> rets = new ArrayList<Map> ();

		// map的key为field名称，值是出现的次数，以确定要写到哪条记录。
		Map<String, Integer> mField = new HashMap<String, Integer> ();
		Integer fieldcount = null;

		// 每条记录
		Element eField = null;
		Map<String, String> m = null;
		List fields = ele.getChildren ();
		// The n-th occurrence of a field name goes into the n-th map, which turns repeated flat
		// fields into rows. Children a=1, b=2, a=3, b=4, c=5 give [{a=1, b=2, c=5}, {a=3, b=4}].
		for (int ii = 0; ii < fields.size (); ii++) {
			// 记录的字段
			eField = (Element) fields.get (ii);

			// 确定要写到哪个map中
			fieldcount = mField.get (eField.getName ());
			if (fieldcount == null) {
				fieldcount = new Integer (1);
			} else {
				fieldcount = new Integer (fieldcount.intValue () + 1);
			}
			// 更新
			mField.put (eField.getName (), fieldcount);

			// 获得map，如果新增则创建。
			m = null;
			// Each name's count rises by one at a time, so fieldcount is at most rets.size()+1 and
			// adding a single new map is always enough.
			if (rets.size () < fieldcount.intValue ()) {
				// 新增
				m = new HashMap<String, String> ();
				rets.add (m);
			} else {
				// 获得已经存在的
				m = rets.get (fieldcount.intValue () - 1);
			}

			// 将字段和值放入结果中
			m.put (eField.getName (), eField.getText ());
		}

		return rets;
	}

	/**
	 * 功能描述：获取请求对象的某个值(/DataPacket/Request/Data)<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public String getReqDataStr (String name) throws JDOMException {
		Element e = (Element) getSingleNode (REQDATA_PATH);
		if (e == null) {
			return null;
		}

		// getChildText gives the first matching child's raw, untrimmed text, or null when there is
		// none. The typed getters below all build on this, so " 5" reaches their parsers with the
		// space still in it.
		String str = e.getChildText (name);
		return str;

	}

	/**
	 * 根据nameStart截取数据值
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public List<String> getReqDataStrStartWith (String name) throws JDOMException {
		// name is placed inside single quotes in the XPath, so it must not contain a quote. This
		// returns the text of every Request/Data child whose name starts with name; "item" matches
		// item1 and itemName.
		List<String> values = getNodes (REQDATA_PATH + "/*[starts-with(name(), '" + name + "')]/" + "text()");
		return values;
	}

	/**
	 * 功能描述过去一个Date类型的Request Data(/DataPacket/Request/Data)<br>
	 * 
	 * @param name
	 * @return
	 */
	public Date getReqDataDate (String name) {
		String val = null;
		try {
			// A JDOMException is logged and the value treated as absent, so this returns null
			// instead of throwing.
			val = getReqDataStr (name);
		} catch (JDOMException e) {
			log.logError ("XML解析出错!", e);
		}
		if (val == null) {
			return null;
		}
		// Fixed pattern yyyy-MM-dd; the two-argument overload takes other formats.
		Date ret = DatetimeUtil.changeToDate (val.toString (), "yyyy-MM-dd");
		return ret;
	}

	/**
	 * 功能描述：将字符串转换成日期，如果不成功，则返回null<br>
	 * 
	 * @param name
	 * @param pattern
	 * @return
	 */
	public Date getReqDataDate (String name, String pattern) {
		String val = null;
		try {
			// Same lookup and error handling as the one-argument form; only the pattern differs.
			val = getReqDataStr (name);
		} catch (JDOMException e) {
			log.logError ("XML解析出错!", e);
		}
		if (val == null) {
			return null;
		}
		Date ret = DatetimeUtil.changeToDate (val.toString (), pattern);
		return ret;
	}

	/**
	 * 功能描述获取一个Double类型的Request Data(/DataPacket/Request/Data)<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public Double getReqDataDouble (String name) throws JDOMException {
		String val = getReqDataStr (name);
		if (val == null) {
			return null;
		}
		Double ret = null;
		try {
			// null when the value is absent or unparsable: "12.5" gives 12.5, "abc" gives null.
			ret = Double.valueOf (val.toString ());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * 功能描述：获得一个BigDecimal类型<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public BigDecimal getReqDataBigDecimal (String name) throws JDOMException {
		String val = getReqDataStr (name);
		if (val == null) {
			return null;
		}
		BigDecimal ret = null;
		try {
			// BigDecimal keeps the exact decimal text, so "0.10" keeps scale 2; invalid text gives
			// null.
			ret = new BigDecimal (val.toString ());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * 获取一个Integer类型的Request Data(/DataPacket/Request/Data)
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public Integer getReqDataInteger (String name) throws JDOMException {
		String val = getReqDataStr (name);
		if (val == null) {
			return null;
		}
		Integer ret = null;
		try {
			// The text is not trimmed, so " 42" fails and gives null, as do values outside the int
			// range.
			ret = Integer.valueOf (val.toString ());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * 功能描述获取一个Long类型的Request Data(/DataPacket/Request/Data)<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public Long getReqDataLong (String name) throws JDOMException {
		String val = getReqDataStr (name);
		if (val == null) {
			return null;
		}
		Long ret = null;
		try {
			// Same rules as getReqDataInteger over the long range.
			ret = Long.valueOf (val.toString ());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Request/data/name节点下的所有string值
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public List<String> getReqDataTexts (String name) throws JDOMException {
		// 请求报文
		Element ele = getReqData ();
		if (ele == null) {
			return null;
		}

		// 结果缓存
		List<String> rets = new ArrayList<String> ();

		Element e = null;
		// Only direct children with exactly this name count. A missing Request/Data gives null,
		// while no matching children give an empty list.
		List msgs = ele.getChildren (name);
		for (int i = 0; i < msgs.size (); i++) {
			e = (Element) msgs.get (i);
			rets.add (e.getText ());
		}

		return rets;
	}

	/**
	 * 从Request/data下面获取fileid，然后根据fileid获取文件
	 * 
	 * @throws JDOMException
	 * @throws BimisException
	 */
	public List<BimisFile> getReqDataFiles (String name) throws JDOMException, BimisException {
		// 请求报文
		Element ele = getReqData ();
		if (ele == null) {
			return null;
		}
		List<Element> filenamelist = null;
		List<BimisFile> files = new ArrayList<BimisFile> ();
		filenamelist = ele.getChildren (name);
		String fileid = "";
		for (Element e : filenamelist) {
			// Each matching child needs a fileid attribute holding an int. A missing or
			// non-numeric one makes Integer.valueOf throw NumberFormatException, which is not
			// caught here, so one bad entry fails the whole call. Each id is looked up with the
			// current root session.
			fileid = e.getAttributeValue ("fileid");
			BimisFile bf = BimisFile.getInfo (JrafSession.getCurrentRootSession (),
					Integer.valueOf (fileid).intValue ());
			files.add (bf);
		}

		return files;
	}

	/**
	 * 从Request/data下面获取fileid，然后根据fileid获取文件
	 * 
	 * @throws JDOMException
	 * @throws BimisException
	 */
	public BimisFile getReqDataFile (String name) throws JDOMException, BimisException {
		// 请求报文
		Element ele = getReqData ();
		if (ele == null) {
			return null;
		}
		// getChild takes only the first child with this name; when there is none, null is returned
		// without a lookup.
		Element fileEle = ele.getChild (name);
		String fileid = "";
		if (null != fileEle) {
			fileid = fileEle.getAttributeValue ("fileid");
			BimisFile bf = BimisFile.getInfo (JrafSession.getCurrentRootSession (),
					Integer.valueOf (fileid).intValue ());
			return bf;
		}else{
		return null;
		}
	}

	public List<String> getRspDataTexts (String name) throws JDOMException {
		// 响应报文
		Element ele = getRspData ();
		if (ele == null) {
			return null;
		}

		// 结果缓存
		List<String> rets = new ArrayList<String> ();

		Element e = null;
		// Response counterpart of getReqDataTexts: a missing Response/Data gives null, and no
		// matches give an empty list.
		List msgs = ele.getChildren (name);
		for (int i = 0; i < msgs.size (); i++) {
			e = (Element) msgs.get (i);
			rets.add (e.getText ());
		}

		return rets;
	}

	/**
	 * 功能描述：获取Request数据中的记录内容(/DataPacket/Request/Data/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getReqRcdDataMaps () throws JDOMException {
		Element ele = getReqData ();

		// Rows come from the Record children of Request/Data; a null Data node gives an empty list
		// through getRcdDataMaps.
		return getRcdDataMaps (ele);
	}

	public String getResult () throws JDOMException {
		// Reads the result attribute that setResult writes.
		return getSingleNodeString (RESULT_PATH);
	}

	public String getRkgVal (int index, String name, String path) throws JDOMException {
		String ret = null;
		Element de = getPkg ().getRootElement ();
		if (de == null) {
			return null;
		}
		// 1-based XPath position as in getPkgVals; returns the trimmed text of the first match, or
		// null when nothing matches.
		Element dc = (Element) XPath.selectSingleNode (de, ROOT_PATH + path + "["
				+ index + "]/" + name);
		if (dc == null) {
			return null;
		}
		ret = dc.getTextTrim ();

		return ret;
	}

	public Element getRsp () throws JDOMException {
		Element e = (Element) getSingleNode (RSP_PATH);
		return e;
	}

	public Element getRspData () throws JDOMException {
		// Most Response readers start from this node and return null or an empty result when it is
		// missing.
		Element e = (Element) getSingleNode (RSPDATA_PATH);
		return e;
	}


	/**
	 * 获取返回的data数据
	 * @param nodename
	 * @return
	 * @throws JDOMException
	 */
	public Element getRspData (String nodename) throws JDOMException {
		// nodename is joined into the path as given, so it may be a deeper sub-path such as
		// "Results1/Record".
		Element e = (Element) getSingleNode (RSPDATA_PATH+"/"+nodename);
		return e;
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public String getRspDataStr (String name) throws JDOMException {
		Element e = (Element) getSingleNode (RSPDATA_PATH);
		if (e == null) {
			return null;
		}

		// Response counterpart of getReqDataStr: raw text of the first matching child, or null.
		String str = e.getChildText (name);
		return str;

	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public String[] getRspDataStrs (String name) throws JDOMException {
		Element e = (Element) getSingleNode (RSPDATA_PATH);
		if (e == null) {
			return null;
		}

		// Same collection rules as getPkgStrs, fixed to Response/Data.
		List values = e.getChildren (name);
		if (values == null) {
			return null;
		}

		List<String> ret = new ArrayList<String> ();
		for (int i = 0; i < values.size (); i++) {
			ret.add ( ( (Element) values.get (i)).getText ());
		}

		return ret.toArray (new String[0]);
	}

	public int getRspPageCount () {
		int ret = -1;

		try {
			// Same -1 fallback as getPageNo, reading the totals under Response/Data/PageInfo.
			String str = getSingleNodeString (RSPPAGECOUNT_PATH);
			ret = Integer.parseInt (str);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	public int getRspPageNo () {
		int ret = -1;

		try {
			String str = getSingleNodeString (RSPPAGENO_PATH);
			ret = Integer.parseInt (str);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	public int getRspPageSize () {
		int ret = -1;

		try {
			String str = getSingleNodeString (RSPPAGESIZE_PATH);
			ret = Integer.parseInt (str);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	/**
	 * 功能描述：获取返回报文中的记录内容(/DataPacket/Response/Data/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getRspRcdDataMaps () throws JDOMException {
		Element ele = getRspData ();

		return getRcdDataMaps (ele);
	}
	/**
	 * 功能描述：获取返回报文中的记录内容(/DataPacket/Response/Data/Results1/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getRspRcdDataMapsResults1 () throws JDOMException {
		// Rows are the Record children of the Results1 child of Response/Data; if that lookup
		// gives null, getRcdDataMaps returns an empty list. The Results2 to Results5 variants
		// differ only in the child name.
		Element ele = getRspData ("Results1");
		return getRcdDataMaps (ele);
	}
	/**
	 * 功能描述：获取返回报文中的记录内容(/DataPacket/Response/Data/Results2/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getRspRcdDataMapsResults2 () throws JDOMException {
		Element ele = getRspData ("Results2");
		return getRcdDataMaps (ele);
	}
	/**
	 * 功能描述：获取返回报文中的记录内容(/DataPacket/Response/Data/Results3/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getRspRcdDataMapsResults3 () throws JDOMException {
		Element ele = getRspData ("Results3");
		return getRcdDataMaps (ele);
	}
	/**
	 * 功能描述：获取返回报文中的记录内容(/DataPacket/Response/Data/Results4/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getRspRcdDataMapsResults4 () throws JDOMException {
		Element ele = getRspData ("Results4");
		return getRcdDataMaps (ele);
	}
	/**
	 * 功能描述：获取返回报文中的记录内容(/DataPacket/Response/Data/Results5/record，定义为[name,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getRspRcdDataMapsResults5 () throws JDOMException {
		Element ele = getRspData ("Results5");
		return getRcdDataMaps (ele);
	}
	/**
	 * 功能描述：获取返回报文中的深层嵌套记录内容(<br>
	 * /DataPacket/Response/Data/record，<br>
	 * 定义为[name,Map,value])。<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public List<Map<String, Object>> getDeepRspRcdDataMaps () throws JDOMException {
		Element ele = getRspData ();
		// Nested elements inside each Record become nested maps, as in getDeepRcdMapStrings.
		return getDeepRcdDataMaps (ele);
	}

	/**
	 * 功能描述：返回响应节点下的值为Map<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings ("unchecked")
	public Map getRspDataMap () throws JDOMException {
		return JDomUtil.toMap (getRspData ());
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param index
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public String getRspRcdVal (int index, String name) throws JDOMException {
		String ret = null;
		Element de = getRspData ();
		if (de == null) {
			return null;
		}
		// Untrimmed text of Record[index]/name under Response/Data, with index counting from 1.
		Element dc = (Element) XPath.selectSingleNode (de, RECORDNAME + "[" + index
				+ "]/" + name);
		if (dc == null) {
			return null;
		}
		ret = dc.getText ();

		return ret;
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param index
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public String[] getRspRcdVals (int index, String name) throws JDOMException {
		// Passes Response/Data as the record parent to the indexed getRcdVals.
		return getRcdVals (getRspData (), index, name);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param name
	 * @return
	 * @throws JDOMException
	 */
	public List<String> getRspRcdVals (String name) throws JDOMException {
		// Result stays aligned with the Response records, with "" for a record that lacks the
		// field.
		return getRcdVals (getRspData (), name);
	}

	/**
	 * 返回查询的记录总数。
	 * 
	 * @return
	 */
	public int getRspRecordCount () {
		int ret = -1;

		try {
			// -1 when RecordCount is missing or not an int.
			String str = getSingleNodeString (RSPRECORDCOUNT_PATH);
			ret = Integer.parseInt (str);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	/**
	 * 功能描述：返回系统名称<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public String getSysName () throws JDOMException {
		return getSingleNodeString (SYSNAME_PATH);
	}

	/**
	 * 返回Request时间。
	 * 
	 * @return del_time 应在Request时一起记录
	 * @throws JDOMException
	 */
	public Date getTime () throws JDOMException, ParseException {
		String str = getSingleNodeString (TIME_PATH);
		if (str == null) {
			return null;
		} else {
			// After trimming, the time attribute must match this pattern. Text that does not match
			// raises ParseException to the caller, while a missing attribute gives null.
			String parsePattern = "yyyy-MM-dd HH:mm:ss.SSS";
			SimpleDateFormat parser = new SimpleDateFormat (parsePattern);
			Date del_time = parser.parse (str.trim ());
			return del_time;
		}
	}

	/**
	 * 功能描述：获取请求的user code (/DataPacket/Session/usercode)<br>
	 * 
	 * @return
	 */
	public String getUserCD () {
		String usercd = null;
		try {
			// Any failure, including a missing Session node, gives null instead of an exception.
			usercd = getSingleNodeString (USERCD_PATH);
		} catch (Exception e) {
			;
		}
		return usercd;
	}

	/**
	 * 功能描述：设置请求的user code (/DataPacket/Session/usercode)<br>
	 * 
	 * @param usercode
	 * @throws JDOMException
	 */
	public void setUserCD (String usercode) throws JDOMException {
		// A null or empty code is ignored, so an existing usercode stays in place.
		if (StringUtil.isNullOrEmpty (usercode)) {
			return;
		}
		setText (USERCD_PATH, usercode);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @return
	 * @throws JDOMException
	 */
	public Long getUserID () throws JDOMException {
		Long userid = new Long (-1);
		try {
			// -1 when userid is absent or not a valid long; the catch-all also covers the parse
			// failure.
			String str = getSingleNodeString (USERID_PATH);
			if (str != null) {
				userid = Long.valueOf (str);
			}
		} catch (Exception e) {
			;
		}
		return userid;
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param userid
	 * @throws JDOMException
	 */
	public void setUserID (Long userid) throws JDOMException {
		// A null id is ignored, so an existing userid stays in place.
		if (userid == null) {
			return;
		}
		setText (USERID_PATH, userid.toString ());
	}

	/**
	 * 功能描述：获取登录信息中的客户代码<br>
	 * 
	 * @return
	 */
	public String getCorpcode () {
		String corpcode = null;
		try {
			corpcode = getSingleNodeString (CORPCODE_PATH);
		} catch (Exception e) {
			;
		}
		return corpcode;
	}

	/**
	 * 功能描述：设置登录信息中的客户代码<br>
	 * 
	 * @param corpcode
	 * @throws JDOMException
	 */
	public void setCorpcode (String corpcode) throws JDOMException {
		// A null or empty value is ignored, so an existing corpcode stays in place.
		if (StringUtil.isNullOrEmpty (corpcode)) {
			return;
		}
		setText (CORPCODE_PATH, corpcode);
	}

	public void setAction (String action) throws JDOMException {
		setText (ACTION_PATH, action);
	}

	public void setErrorMsg (String msg) throws JDOMException {
		// Goes through setText on the Error/Msg path instead of appending a new Msg element as
		// addErrorMsg does.
		setText (ERROR_PATH + "/" + MSG_PATH, msg);
	}

	public void setHintMsg (String msg) throws JDOMException {
		setText (HINT_PATH + "/" + MSG_PATH, msg);
	}

	public void setErrorMsg (String msg, String code) throws JDOMException {
		// Msg and Code are written by two separate setText calls on their own paths under Error.
		setText (ERROR_PATH + "/" + MSG_PATH, msg);
		setText (ERROR_PATH + "/" + CODE_PATH, code);
	}

	public void setHintMsg (String msg, String code) throws JDOMException {
		setText (HINT_PATH + "/" + MSG_PATH, msg);
		setText (HINT_PATH + "/" + CODE_PATH, code);
	}

	public void setIP (String ip) throws JDOMException {
		// Sets the ip attribute on the Request element, which is the value IP_PATH and getIP read.
		setAttr (REQ_PATH, "ip", ip);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param language
	 * @throws JDOMException
	 */
	public void setLanguage (String language) throws JDOMException {
		// Sets the language attribute that getLanguage reads through Language_PATH.
		setAttr (REQ_PATH, Language_ATT, language);
	}

	/**
	 * 功能描述：<br>
	 * 
	 * @param oprid
	 * @throws JDOMException
	 */
	public void setOprid (String oprid) throws JDOMException {
		setText (OPRID_PATH, oprid);
	}

	public void setPkg (Document pkg) {
		// Switches this instance to another document; later calls act on the new one.
		setXmlDoc (pkg);
	}

	public Element setReqData (String name, String data) throws JDOMException {
		// An invalid name returns null with no change; a valid one goes through setText at
		// Request/Data/name.
		if (Verifier.checkElementName (name) != null) {
			return null;
		}
		return setText (REQDATA_PATH + "/" + name, data);
	}

	@SuppressWarnings ("unchecked")
	public void setReqDatas (Map datas) throws JDOMException {
		if (datas == null) {
			return;

		}
		// Keys and values must be Strings, or the casts throw ClassCastException. Entries are
		// visited in the map's own order, and keys that are not valid element names are skipped.
		for (Iterator iter = datas.keySet ().iterator (); iter.hasNext ();) {
			String name = (String) iter.next ();
			if (Verifier.checkElementName (name) != null) {
				continue;
			}
			String data = (String) datas.get (name);
			setReqData (name, data);
		}
	}
	/**
	 * 设置响应结果.
	 * 
	 * @param no
	 *            0,1
	 */
	public void setResult (String no) {
		Element node = null;
		try {
			// The result attribute goes on the Response element. A JDOMException from the lookup
			// is logged, not thrown, so callers cannot tell that the write failed.
			node = JDomUtil.createPath (xmlDoc, RSP_PATH);

			node.setAttribute ("result", no);
		} catch (JDOMException e) {
			log.logError (e);
		}

	}

	public void setSysName (String sysname) throws JDOMException {
		setText (SYSNAME_PATH, sysname);
	}

}
