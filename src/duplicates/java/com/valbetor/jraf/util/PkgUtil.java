/*
 * Wraps a JDOM document laid out as a DataPacket tree: a root with SysName, OprID, Action and
 * Session, a Request holding ip, language and time attributes plus PageInfo and Data, and a
 * Response holding a result attribute plus Hint, Error and Data with its own PageInfo and Record
 * children. Getters read through the XPath constants below using inherited helpers, and setters
 * write through inherited setText, setAttr and createPath, so paired getters and setters share one
 * constant. Static helpers turn Record elements into lists of maps. A separate group of static
 * methods pulls name=value fields out of a flat '|'-separated string with regular expressions,
 * where repeated groups are separated by the marker "1:=|2:".
 */
package com.valbetor.jraf.util;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Verifier;
import org.jdom.xpath.XPath;

public class PkgUtil extends JDomUtil {

    /**
     * Child element name that marks one row; used both in getChildren lookups and as an XPath step
     * in the record-value methods.
     */
    public static final String RECORDNAME = "Record";

    /**
     * Root of every path below; buildPlainPkg strips the leading slash to get the root element
     * name.
     */
    public static final String ROOT_PATH = "/DataPacket";

    public static final String SYSNAME_PATH ="/DataPacket/SysName";
    public static final String OPRID_PATH ="/DataPacket/OprID";

    public static final String ACTION_PATH = "/DataPacket/Action";

    public static final String SESSION_PATH  = "/DataPacket/Session";
    public static final String USERID_PATH  = "/DataPacket/Session/userid";
    public static final String USERCD_PATH  = "/DataPacket/Session/usercd";

    public static final String REQ_Name = "Request";
    public static final String REQ_PATH  = "/DataPacket/Request";
    public static final String RSP_Name = "Response";
    public static final String RSP_PATH = "/DataPacket/Response";

    /**
     * Attribute paths: setIP and setLanguage write these attributes onto the Request element, and
     * getIP, getLanguage and getTime read them back.
     */
    public static final String IP_PATH  = "/DataPacket/Request/@ip";
    public static final String Language_ATT = "language";
    public static final String Language_PATH  = "/DataPacket/Request/@language";
    public static final String TIME_PATH  = "/DataPacket/Request/@time";

    public static final String PAGEINFO_PATH  = "/DataPacket/Request/PageInfo";
  public static final String PAGENO_PATH          ="/DataPacket/Request/PageInfo/PageNo";
  public static final String PAGESIZE_PATH          ="/DataPacket/Request/PageInfo/PageSize";

    public static final String REQDATA_PATH = "/DataPacket/Request/Data";

    public static final String  RESULT_PATH =  "/DataPacket/Response/@result";
    public static final String  HINT_PATH  =  "/DataPacket/Response/Hint";
    public static final String ERROR_PATH = "/DataPacket/Response/Error";
    public static final String  RSPDATA_PATH = "/DataPacket/Response/Data";


  public static final String  RSPPAGEINFO_PATH = "/DataPacket/Response/Data/PageInfo";
  public static final String  RSPPAGENO_PATH = "/DataPacket/Response/Data/PageInfo/PageNo";
  public static final String  RSPPAGESIZE_PATH = "/DataPacket/Response/Data/PageInfo/PageSize";
  public static final String  RSPPAGECOUNT_PATH ="/DataPacket/Response/Data/PageInfo/PageCount";
  public static final String RSPRECORDCOUNT_PATH = "/DataPacket/Response/Data/PageInfo/RecordCount";

  private static final long serialVersionUID = 1022468689962176424L;



  /**
   * substring(1) on "/DataPacket" gives "DataPacket", so the new document holds only an empty root
   * element, ready for the setters to fill.
   */
  public static PkgUtil buildPlainPkg(){

    Document newxml = new Document();

    newxml.addContent(new Element(PkgUtil.ROOT_PATH.substring(1)));

    return new PkgUtil(newxml);
  }

  /**
   * Returns null for a null element, unlike getChildStrings, which returns an empty list; each
   * child's name maps to its raw text, so with two children named X the later one's text wins in
   * the HashMap.
   */
  static public java.util.Map getChildMapStrings(org.jdom.Element ele)
      {
          if (ele == null)
              return null;

          java.util.Map map = new java.util.HashMap();
          java.util.List msgs = ele.getChildren();

          for (int i=0; i< msgs.size();i++)
          {
              org.jdom.Element e = (Element) msgs.get(i);
              String name = e.getName();
              String value= e.getText();

              map.put(name, value);
          }

          return map;
      }

  /**
   * Collects the untrimmed text of every direct child in document order, whatever the child names
   * are.
   */
  static public List getChildStrings(org.jdom.Element ele){

        java.util.List ret= new java.util.ArrayList();

        if (ele == null)
            return ret;

        java.util.List msgs = ele.getChildren();

        for (int i=0; i< msgs.size();i++)
        {
            org.jdom.Element e = (Element) msgs.get(i);

            String str = e.getText();

            ret.add(str);
        }
        return ret;
    }

  /**
   * Only direct children named Record are read; each becomes one map from getRcdMapStrings, which
   * can call back here for nested Records, so the two methods recurse together down the tree.
   */
  public static java.util.List getRcdDataMaps(org.jdom.Element data)
                                              throws JDOMException{
    java.util.List rets = new java.util.ArrayList();

    if (data == null)
        return rets;

    java.util.List msgs = data.getChildren(RECORDNAME);


        for (int i=0; i< msgs.size();i++){

            org.jdom.Element e = (Element) msgs.get(i);

            java.util.Map m = getRcdMapStrings(e);

            rets.add(m);
        }

    return rets;
  }


  /**
   * For a Record with children a=1, b=2 and two nested Records, the result is {a=1, b=2,
   * sublist=[map, map]}, each nested map built the same way; plain fields with the same name
   * overwrite one another, and a field literally named sublist is replaced when nested Records
   * exist.
   */
  static public java.util.Map getRcdMapStrings(org.jdom.Element ele)
                                               throws JDOMException{


   boolean isHasChild = false;

   java.util.Map map = new java.util.HashMap();

   if (ele == null)
       return map;

   java.util.List msgs = ele.getChildren();

   for (int i = 0; i < msgs.size(); i++){
     org.jdom.Element e = (Element) msgs.get(i);
     String name = e.getName();

     Object value = null;

     if (name.equals(RECORDNAME)){
       isHasChild = true;
     }
     else{
       value = e.getText();

       map.put(name, value);
     }
   }
   // Nested Records are gathered only after the loop, in one pass over all Record children, rather
   // than one by one as they are met.
   if (isHasChild){
     java.util.List value = getRcdDataMaps(ele);
     map.put("sublist", value);
   }
   return map;
  }


    public PkgUtil(Document pkg){
        super(pkg);
    }


/**
 * Each call appends a new Msg child under Error, so repeated calls pile up messages instead of
 * replacing them; the return value is the Error element, since addContent returns its receiver.
 */
public org.jdom.Element addErrorMsg(String msg)
    throws org.jdom.JDOMException
{
    org.jdom.Element node = JDomUtil.createPath(this.xmlDoc, ERROR_PATH);

    return node.addContent( new Element("Msg").setText(msg));
}

    public org.jdom.Element addErrorMsg(Throwable te) throws
        JDOMException {
      // The cause is handled first, so for a wrapper W around cause C the Error element ends up as
      // Msg(C) followed by Msg(W), innermost first.
      Throwable src = te.getCause();
      if (src != null) {
        addErrorMsg(src);
           }

      String msg = te.getLocalizedMessage ();
      // A null or blank message falls back to toString(), which at least carries the exception
      // class name.
      if (msg ==null || msg.trim().length() == 0)
        msg = te.toString();
      return addErrorMsg(msg);
    }

public org.jdom.Element addHintMsg(String msg) throws org.jdom.JDOMException
{
    org.jdom.Element node = JDomUtil.createPath(this.xmlDoc, HINT_PATH);

    return node.addContent( new Element("Msg").setText(msg));
}

/**
 * JDOM refuses to add an element that already has a parent, so the caller must pass a detached
 * element; addRspDataChld clones for this reason.
 */
public org.jdom.Element addReqData(org.jdom.Element data) throws org.jdom.JDOMException
{
    org.jdom.Element e =  createPath(xmlDoc, REQDATA_PATH);

    if (e == null)
        return null;

    e.addContent(data);

    return e;
}

public org.jdom.Element addReqData(java.util.List data) throws org.jdom.JDOMException
{
    org.jdom.Element e =  createPath(xmlDoc, REQDATA_PATH);

    if (e == null)
        return null;

    e.addContent(data);

    return e;
}

/**
 * Verifier.checkElementName returns null for a legal XML name and a reason string otherwise, so an
 * illegal name returns null and leaves the document unchanged.
 */
public org.jdom.Element addReqData(String name, String data) throws org.jdom.JDOMException
{
    if (Verifier.checkElementName(name)!=null)
        return null;

    org.jdom.Element e =  new Element(name).setText(data);

    return addReqData( e);
}

public org.jdom.Element addRspData(org.jdom.Element data) throws org.jdom.JDOMException
{
    org.jdom.Element e =  createPath(xmlDoc, RSPDATA_PATH);

    if (e == null)
        return null;

    e.addContent(data);

    return e;
}

public org.jdom.Element addRspData(java.util.List data) throws org.jdom.JDOMException
{
    org.jdom.Element e =  createPath(xmlDoc, RSPDATA_PATH);

    if (e == null)
        return null;

    e.addContent(data);

    return e;
}

public org.jdom.Element addRspData(String name, String data) throws org.jdom.JDOMException
{
    if (Verifier.checkElementName(name)!=null)
        return null;

    org.jdom.Element e =  new Element(name).setText(data);

    return addRspData( e);
}

    /**
     * Copies the children of data, not data itself, into Response/Data; cloning leaves the source
     * element and its children where they were.
     */
    public org.jdom.Element addRspDataChld(org.jdom.Element data) throws org.jdom.JDOMException
  {
    org.jdom.Element e =  createPath(xmlDoc, RSPDATA_PATH);

    if (e == null)
        return null;

    Iterator childs = data.getChildren().iterator();

    while (childs.hasNext()){
      org.jdom.Element child = (org.jdom.Element)childs.next();

      e.addContent((org.jdom.Element)child.clone());
    }

    return e;
  }
public String getAction() throws org.jdom.JDOMException
{
    return getSingleNodeString(ACTION_PATH);
}

/**
 * Uses the same createPath call as addErrorMsg; getErrorMsg passes the result to getChildStrings,
 * which returns an empty list when it gets null.
 */
public org.jdom.Element getError() throws org.jdom.JDOMException
{
    return JDomUtil.createPath(this.xmlDoc, ERROR_PATH);
}

public java.util.List getErrorMsg() throws org.jdom.JDOMException
{
    return getChildStrings(getError());
}

public org.jdom.Element getHint() throws org.jdom.JDOMException
{
    return JDomUtil.createPath(this.xmlDoc, HINT_PATH);
}

public java.util.List getHintMsg() throws org.jdom.JDOMException
{
    return getChildStrings(getHint());
}

public String getIP() throws org.jdom.JDOMException
{
    return  getSingleNodeString(IP_PATH);
}


    public String getLanguage() throws JDOMException
    {
        return getSingleNodeString(Language_PATH);
    }

    public String getOprid() throws org.jdom.JDOMException
{
    return getSingleNodeString(PkgUtil.OPRID_PATH);
}

  /**
   * Any failure, including a missing node (parseInt(null) throws NumberFormatException) or
   * non-numeric text, is swallowed and reported as -1.
   */
  public int getPageNo()
  {
    int ret =-1;

    try
    {
       String str = getSingleNodeString(PAGENO_PATH);
       ret = Integer.parseInt(str);
    }
    catch(Exception e)
    {
    }
    return ret;
  }

  /**
   * Writes the same PageNo path that getPageNo reads.
   */
  public void setReqPageNo(int pageno) throws org.jdom.JDOMException
  {
    setText(PAGENO_PATH,String.valueOf(pageno));
  }


  public int getPageSize()
  {
    int ret =-1;

    try
    {
       String str = getSingleNodeString(PAGESIZE_PATH);
       ret = Integer.parseInt(str);
    }
    catch(Exception e)
    {
    }
    return ret;
  }

  public void setReqPageSize(int pageSize) throws org.jdom.JDOMException
  {
    setText(PAGESIZE_PATH,String.valueOf(pageSize));
  }

public Document getPkg(){

    return (Document)getXmlDoc();
}

/**
 * path is appended straight onto "/DataPacket", so it must start with a slash, such as
 * "/Request/Data"; the child text is trimmed here but not in getPkgStrs.
 */
public String getPkgStr(String name, String path) throws org.jdom.JDOMException
{
    org.jdom.Element e  = (org.jdom.Element)getSingleNode(ROOT_PATH+path);

    if (e == null)
        return null;

    String str = e.getChildTextTrim(name);

    return str;
}

public String[] getPkgStrs(String name,String path) throws org.jdom.JDOMException
{
    org.jdom.Element e  = (org.jdom.Element)getSingleNode(ROOT_PATH+path);

    if (e ==null)
        return null;

    java.util.List values = e.getChildren(name);

    if (values==null)
        return null;

    java.util.List ret = new java.util.ArrayList();

    for (int i=0; i< values.size();i++)
    {
        String dc = ((org.jdom.Element)values.get(i)).getText();

        ret.add(dc);
    }

    // An empty match gives an empty array, not null.
    return (String[])((String[])ret.toArray(new String[0]));
}

/**
 * XPath positions start at 1: index 2, name "X", path "/Request/Data" select
 * "/DataPacket/Request/Data[2]/X", every X child of the second Data element.
 */
public String[] getPkgVals(int index,String name,String path)
    throws org.jdom.JDOMException
{
    org.jdom.Element de =  (org.jdom.Element)getPkg().getRootElement();

    if (de ==null)
        return null;

    java.util.List values =  XPath.selectNodes(de,
        ROOT_PATH +path+"["+index + "]/"+name);

    if (values==null)
        return null;

    java.util.List ret = new java.util.ArrayList();

    for (int i=0; i< values.size();i++)
    {
        String dc = ((Element)values.get(i)).getText();

        ret.add(dc);
    }

    return (String[])((String[])ret.toArray(new String[0]));
}

/**
 * The "//" step matches name at any depth below the element at path, not only direct children, in
 * document order.
 */
public java.util.List getPkgVals(String name,String path)
    throws org.jdom.JDOMException
{
 java.util.List ret = new java.util.ArrayList();

 org.jdom.Element de =  (org.jdom.Element)getPkg().getRootElement();

 if (de ==null)
     return null;

 java.util.List nodes =  XPath.selectNodes(de, ROOT_PATH +path+"//"+name);

 for (int i=0; i < nodes.size();i++)
 {
     org.jdom.Element  dc =  (org.jdom.Element)nodes.get(i);

     if (dc != null)
     ret.add(dc.getText());
 }
 return ret;
}

/**
 * Selects every element named name under the index-th Record child of rcdParentNode, counting from
 * 1; returns null only when the parent is null.
 */
public String[] getRcdVals(org.jdom.Element rcdParentNode,int index, String name)
    throws org.jdom.JDOMException
{
    if (rcdParentNode==null)
        return null;

    java.util.List values =  XPath.selectNodes(rcdParentNode,
        RECORDNAME + "["+index + "]/"+name);

    if (values==null)
        return null;

    java.util.List ret = new java.util.ArrayList();

    for (int i=0; i< values.size();i++)
    {
        String dc = ((Element)values.get(i)).getText();

        ret.add(dc);
    }

    return (String[])((String[])ret.toArray(new String[0]));
}


/**
 * "Record//name" gathers matching descendants from all Record children together, so values from
 * every row come back in one flat list.
 */
public java.util.List getRcdVals(org.jdom.Element rcdParentNode,String name)
    throws org.jdom.JDOMException
{
    java.util.List ret = new java.util.ArrayList();

    if (rcdParentNode==null)
    {
        return ret;
    }
    java.util.List nodes =  XPath.selectNodes(rcdParentNode,
                                       RECORDNAME + "//"+name);

    for (int i=0; i < nodes.size();i++)
    {
        org.jdom.Element  dc =  (org.jdom.Element)nodes.get(i);

        if (dc != null)
        ret.add(dc.getText());
    }
    return ret;
}

public Element getReq() throws org.jdom.JDOMException
{
    return (org.jdom.Element)getSingleNode(REQ_PATH);
}

public Element getReqData() throws org.jdom.JDOMException
{
    Element e = (Element)getSingleNode(REQDATA_PATH);

    return e;
}

public Element getReqPageInfo() throws org.jdom.JDOMException
{
    return (Element)getSingleNode(PAGEINFO_PATH);
}

/**
 * Builds the map through the inherited toMap with whatever getReqData returns, null included.
 */
public java.util.Map getReqDataMap() throws org.jdom.JDOMException
{
    return JDomUtil.toMap(getReqData());
}

/**
 * Groups the request data children by occurrence: the n-th element of each
 * name goes into the n-th map of the returned list.
 */
public java.util.List getReqDataMaps() throws org.jdom.JDOMException
{
  org.jdom.Element ele = getReqData();
  if (ele == null)
    return null;

  java.util.List rets = new java.util.ArrayList();
  java.util.Map mField = new java.util.HashMap();

  Integer fieldcount = null;
  java.util.List fields = ele.getChildren();

  // Example: children a, b, a. The first a gets count 1 and opens map 0; b gets count 1 and joins
  // map 0; the second a gets count 2, which exceeds the list size of 1, so it opens map 1, giving
  // [{a, b}, {a}].
  for (int ii = 0; ii < fields.size(); ii++) {
    org.jdom.Element eField = (Element) fields.get(ii);

    fieldcount = (Integer) mField.get(eField.getName());

    if (fieldcount == null) {
      fieldcount = new Integer(1);
    }
    else {
      fieldcount = new Integer(fieldcount.intValue() + 1);

    }
    mField.put(eField.getName(), fieldcount);

    java.util.Map m = null;

    // A new map is needed only when this name's count runs past the maps built so far; otherwise
    // the count, less one, indexes the existing map.
    if (rets.size() < fieldcount.intValue()) {
      m = new java.util.HashMap();

      rets.add(m);
    }
    else {
      m = (java.util.Map) rets.get(fieldcount.intValue() - 1);

    }
    m.put(eField.getName(), eField.getText());
  }

  return rets;
}

/**
 * getChildText returns the first matching child's untrimmed text, or null if there is none.
 */
public String getReqDataStr(String name)
    throws org.jdom.JDOMException
{
    org.jdom.Element e  = (org.jdom.Element)getSingleNode(REQDATA_PATH);

    if (e == null)
        return null;

    String str = e.getChildText(name);

    return str;
}

/**
 * Returns null when there is no Data element, but an empty list when Data exists and holds no
 * child with that name.
 */
public java.util.List getReqDataTexts(String name) throws org.jdom.JDOMException
{
    org.jdom.Element ele = getReqData();
    if (ele == null)
        return null;

java.util.List rets = new java.util.ArrayList();

    java.util.List msgs = ele.getChildren(name);

    for (int i=0; i < msgs.size();i++)
    {
        org.jdom.Element e =(Element) msgs.get(i);

        rets.add( e.getText());
    }
    return rets;
}

public java.util.List getReqRcdDataMaps() throws org.jdom.JDOMException
{
    org.jdom.Element ele = getReqData();
    return getRcdDataMaps(ele);
}

public String getResult() throws org.jdom.JDOMException
{
    return getSingleNodeString(RESULT_PATH);
}

/**
 * Same path shape as getPkgVals(int, ...), but returns only the first match, trimmed, or null.
 */
public String getRkgVal(int index,String name,String path) throws org.jdom.JDOMException
{
    String ret =null;

    org.jdom.Element de =  (org.jdom.Element)getPkg().getRootElement();
    if (de ==null)
        return null;

    org.jdom.Element dc =  (org.jdom.Element)
        org.jdom.xpath.XPath.selectSingleNode(de,
            ROOT_PATH+path+"["+index + "]/"+name);

    if (dc == null)
        return null;

    ret = dc.getTextTrim();

    return ret;
}
public Element getRsp() throws org.jdom.JDOMException
{
    return (org.jdom.Element)getSingleNode(RSP_PATH);
}

public Element getRspData() throws org.jdom.JDOMException
{
    return (org.jdom.Element)getSingleNode(RSPDATA_PATH);
}

public String getRspDataStr(String name)
    throws org.jdom.JDOMException
{
    org.jdom.Element e  = (org.jdom.Element)getSingleNode(RSPDATA_PATH);

    if (e == null)
        return null;

    String str = e.getChildText(name);

    return str;
}

public String[] getRspDataStrs(String name) throws org.jdom.JDOMException
{
    org.jdom.Element e  = (org.jdom.Element)getSingleNode(RSPDATA_PATH);

    if (e == null)
        return null;

    java.util.List values = e.getChildren(name);

    if (values == null)
        return null;

    java.util.List ret = new java.util.ArrayList();

    for (int i=0; i< values.size();i++)
    {
        String dc = ((org.jdom.Element)values.get(i)).getText();

        ret.add(dc);
    }

    return (String[])((String[])ret.toArray(new String[0]));
}

  /**
   * Like the request page getters, any missing or non-numeric value comes back as -1.
   */
  public int getRspPageCount()
  {
    int ret =-1;

    try
    {
       String str = getSingleNodeString(RSPPAGECOUNT_PATH);
       ret = Integer.parseInt(str);
    }catch(Exception e)
    {
    }
    return ret;
  }

  public int getRspPageNo() {
    int ret = -1;

    try {
      String str = getSingleNodeString(RSPPAGENO_PATH);
      ret = Integer.parseInt(str);
    }
    catch (Exception e) {
    }
    return ret;
  }

  public int getRspPageSize() {
    int ret = -1;

    try {
      String str = getSingleNodeString(RSPPAGESIZE_PATH);
      ret = Integer.parseInt(str);
    }
    catch (Exception e) {
    }
    return ret;
  }

  public java.util.List getRspRcdDataMaps() throws org.jdom.JDOMException
{
    org.jdom.Element ele = getRspData();
    return getRcdDataMaps(ele);
}

  public java.util.Map getRspDataMap() throws org.jdom.JDOMException
{
    return JDomUtil.toMap(getRspData());
}

/**
 * index counts Record children from 1; the text is returned untrimmed, unlike getRkgVal.
 */
public String getRspRcdVal(int index, String name)
    throws org.jdom.JDOMException
{
    String ret =null;

    org.jdom.Element de =  (org.jdom.Element)getRspData();
    if (de ==null)
        return null;

    org.jdom.Element dc =  (org.jdom.Element)
        org.jdom.xpath.XPath.selectSingleNode(de,
            RECORDNAME + "["+index + "]/"+name);

    if (dc == null)
        return null;

    ret = dc.getText();

    return ret;
}

public String[] getRspRcdVals(int index, String name)
    throws org.jdom.JDOMException
{
    return getRcdVals(getRspData(), index, name);
}

public java.util.List getRspRcdVals(String name)
    throws org.jdom.JDOMException
{
    return getRcdVals(getRspData(), name);
}

    /**
     * -1 means the RecordCount node was absent or unparsable, not a count of zero.
     */
    public int getRspRecordCount()
    {
     int ret=-1;

     try
     {
       String str = getSingleNodeString(RSPRECORDCOUNT_PATH);
       ret = Integer.parseInt(str);
     }
    catch(Exception e)
    {}
       return ret;
    }

public String getSysName() throws org.jdom.JDOMException
{
    return (String)getSingleNodeString(SYSNAME_PATH);
}

/**
 * A missing attribute yields null, but text that does not fit the pattern makes parse throw
 * ParseException to the caller; a new formatter is built on each call, so no formatter state
 * carries over between calls.
 */
public Date getTime() throws org.jdom.JDOMException, java.text.ParseException
{
    String str = getSingleNodeString(TIME_PATH);

    if (str == null)
        return null;

    String  parsePattern =  "yyyy-MM-dd HH:mm:ss.SSS";

    java.text.SimpleDateFormat parser =   new java.text.SimpleDateFormat(parsePattern);

    Date d = parser.parse(str.trim());

    return d;
}

/**
 * Every exception is swallowed, so a failed lookup and an absent usercd both come back as null.
 */
public String getUserCD() {
      String usercd = null;

      try{
        usercd = (String)getSingleNodeString(USERCD_PATH);
      }
      catch (Exception e)
      {
      }
    return usercd;
  }

/**
 * Defaults to -1 when the node is absent or its text is not a valid long; the declared
 * JDOMException is never thrown out, because the catch takes every exception.
 */
public Long getUserID() throws org.jdom.JDOMException
{
    Long userid = new Long(-1);

    try
    {
        String str = getSingleNodeString(USERID_PATH);

        if (str !=null)
            userid = Long.valueOf(str);
    }catch(Exception e)
    {
    }
    return userid;
}

/**
 * A null id is ignored rather than clearing the existing value.
 */
public void setUserID(Long userid)
    throws org.jdom.JDOMException
{
    if (userid == null)
        return;

    setText(USERID_PATH,userid.toString());
}

public void setAction(String action)
    throws org.jdom.JDOMException
{
   setText(ACTION_PATH,action);
}

/**
 * Writes through setText on the Error/Msg path, unlike addErrorMsg, which appends a new Msg on
 * each call.
 */
public void setErrorMsg(String msg)
    throws org.jdom.JDOMException
{
    setText(ERROR_PATH + "/Msg",msg);
}

public void setHintMsg(String msg)
    throws org.jdom.JDOMException
{
    setText(HINT_PATH+"/Msg",msg);
}

public void setIP(String ip)
    throws org.jdom.JDOMException
{
    setAttr(REQ_PATH,"ip",ip);
}

    public void setLanguage(String language) throws JDOMException
    {
        setAttr(REQ_PATH,Language_ATT,language);
    }

public void setOprid(String oprid)
    throws org.jdom.JDOMException
{
    setText(OPRID_PATH,oprid);
}

public void setPkg(org.jdom.Document pkg)
{
    setXmlDoc(pkg);
}

/**
 * Name checking works as in addReqData; the element is written through setText on Data/name.
 */
public Element setReqData(String name, String data)
  throws org.jdom.JDOMException {
  if (Verifier.checkElementName(name) != null)
    return null;

  return setText(REQDATA_PATH + "/" + name, data);
}

/**
 * Entries with illegal element names are skipped silently; values are cast to String, so a
 * non-String value throws ClassCastException partway through the map.
 */
public void setReqDatas(java.util.Map datas)
    throws org.jdom.JDOMException
{
    if (datas == null)
        return;

    java.util.Iterator iter = datas.keySet().iterator();

    while (iter.hasNext())
    {
        String name = (String)iter.next();

        if (Verifier.checkElementName(name)!=null)
         continue;

        String data = (String)datas.get(name);

        setReqData(name,data);
    }
}

/**
 * Sets the result attribute on the Response element, which getResult reads back through
 * RESULT_PATH.
 */
public void setResult(String no)
    throws org.jdom.JDOMException
{
    Element node = JDomUtil.createPath(xmlDoc, RSP_PATH);;

    node.setAttribute("result",no);
}

  public void setSysName(String sysname)  throws org.jdom.JDOMException
  {
    setText(SYSNAME_PATH,sysname);
  }

  /**
   * Looks up field fildna outside any repeated group; the cyclpo overload picks the cyclpo-th
   * group instead.
   */
  public static String getPkgstr(String pkgstr, String fildna) {
        return getPkgstr(pkgstr, fildna, 0 ,0);
    }

    public static String getPkgstr(String pkgstr, String fildna, int cyclpo) {
        return getPkgstr(pkgstr, fildna, cyclpo, 0);
         }

  /**
   * Example: fildna "Z" on "X=1|1:=|2:Y=2|0:Z=3" becomes "...Z=3|", the group section
   * "1:=|2:Y=2|0:" is removed to leave "X=1|Z=3|", and the field pattern then gives "3"; listnm is
   * not read.
   */
  public static String getPkgstr(String pkgstr, String fildna, int cyclpo, int listnm) {
        String subPkg = "";
        // The trailing '|' lets the last field end with the same delimiter as every other field.
        pkgstr = pkgstr + "|";
        if (cyclpo == 0) {
            // The greedy .* reaches the last "0:" after the first marker, so every group between
            // them is cut out at once.
            subPkg = pkgstr.replaceAll("(1\\:\\=\\|2\\:.*)0\\:", "");
            if (pkgstr.contains("1:=|2:"))
            {
                // The check runs on pkgstr, not subPkg; it also covers groups with no "0:" ending,
                // by cutting up to the last word boundary.
                subPkg = subPkg.replaceAll("(1\\:\\=\\|2\\:.*)\\b", "");
            }

        } else {
            // Example: "1:=|2:Y=2|1:=|2:Y=5|0:" with cyclpo 2 gives group text
            // "1:=|2:Y=2|1:=|2:Y=5|"; the marker appended below closes the last group, and the
            // lazy pattern then takes "Y=2|" first and "Y=5|" second.
            subPkg = getPkgstrByExp(pkgstr, "(1\\:\\=\\|2\\:.*)0\\:", 1);
            // "".endsWith(subPkg) is true only when subPkg is empty, so the fallback runs only
            // when no "0:" ending was found.
            if ("".endsWith(subPkg))
            {
                subPkg = getPkgstrByExp(pkgstr, "(1\\:\\=\\|2\\:.*)\\b", 1);
            }
            subPkg = subPkg + "1:=|2:";
            subPkg = getPkgstrByExp(subPkg, "1\\:\\=\\|2\\:(.*?)1\\:\\=\\|2\\:", cyclpo);
        }
        // The field pattern allows backslashes before '=' and before the closing '|', and captures
        // the lazy text between them, so "B=2|" gives "2".
        return getPkgstrByExp(subPkg, fildna + "\\\\*=(.*?)(\\\\)*\\|", 1);

    }
    /**
     * 根据正则表达式，由报文中提取所需的域内容
     * @param pkgstr 报文
     * @param expres 正则表达式，需使用()来保留所需截取的内容
     * @param octime 第几个匹配的表达式
     * @return String
     */
    public static String getPkgstrByExp(String pkgstr, String expres, int octime) {
        Pattern pn;
        Matcher m;
        pn = Pattern.compile(expres);
        m = pn.matcher(pkgstr);
        // When octime is 0 or less, find still runs once, but the loop exits and "" is returned;
        // "" is also returned when there are fewer matches than octime.
        while (m.find() && octime > 0) {
            octime--;
            if (octime == 0) {
                return m.group(1);
            } else {
                // Rematching from the end of group 1, not the end of the whole match, keeps a
                // closing marker so it can open the next group, which is why the lazy group
                // pattern reaches the second "Y=5|" in the example above.
                pkgstr = pkgstr.substring(m.end(1));
                m = pn.matcher(pkgstr);
            }
        }
        return "";
    }

  public static boolean pkgContainsKey(String pkgstr, String fildna) {
        return pkgContainsKey(pkgstr, fildna, 0 ,0);
    }

    public static boolean pkgContainsKey(String pkgstr, String fildna, int cyclpo) {
        return pkgContainsKey(pkgstr, fildna, cyclpo, 0);
         }

  /**
   * Uses the same group selection as getPkgstr, so the two methods always agree on which part of
   * the string they search.
   */
  public static boolean pkgContainsKey(String pkgstr, String fildna, int cyclpo, int listnm) {
        String subPkg = "";
        pkgstr = pkgstr + "|";
        if (cyclpo == 0) {
            subPkg = pkgstr.replaceAll("(1\\:\\=\\|2\\:.*)0\\:", "");
            if (pkgstr.contains("1:=|2:"))
            {
                subPkg = subPkg.replaceAll("(1\\:\\=\\|2\\:.*)\\b", "");
            }

        } else {
            subPkg = getPkgstrByExp(pkgstr, "(1\\:\\=\\|2\\:.*)0\\:", 1);
            if ("".endsWith(subPkg))
            {
                subPkg = getPkgstrByExp(pkgstr, "(1\\:\\=\\|2\\:.*)\\b", 1);
            }
            subPkg = subPkg + "1:=|2:";
            subPkg = getPkgstrByExp(subPkg, "1\\:\\=\\|2\\:(.*?)1\\:\\=\\|2\\:", cyclpo);
        }
        // Here the field pattern only has to match: a field present with an empty value, such as
        // "B=|", still counts as present.
        return pkgContainsKeyByExp(subPkg, fildna + "\\\\*=(.*?)(\\\\)*\\|", 1);

    }
    /**
     * 根据正则表达式，由报文中判断所需的域是否存在
     * @param pkgstr 报文
     * @param expres 正则表达式，需使用()来保留所需截取的内容
     * @param octime 第几个匹配的表达式
     * @return boolean
     */
    public static boolean pkgContainsKeyByExp(String pkgstr, String expres, int octime) {
        Pattern pn;
        Matcher m;
        pn = Pattern.compile(expres);
       m = pn.matcher(pkgstr);
        while (m.find() && octime > 0) {
            octime--;
            if (octime == 0) {
                return true;
            } else {
                pkgstr = pkgstr.substring(m.end(1));
                m = pn.matcher(pkgstr);
            }
        }
        return false;
    }
}
