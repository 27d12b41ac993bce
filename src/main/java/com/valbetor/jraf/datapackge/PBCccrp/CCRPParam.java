/*
 * Reads credit-report front-end parameters from the configuration element at
 * /config/DataPackage/CCRP/PBC/param, loaded on first use and cached in a static field. Each
 * lookup finds a node child by its code attribute, and optionally a flag attribute, through a
 * relative XPath. It then reads that node's children: their code attributes as a value list or
 * default, or their code and name attributes as HTML option tags or a description. The list
 * lookups rethrow failures as BimisException, while the option and description lookups return
 * error text instead.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * <p>Title: Bimis</p>
 * <p>Description: 提取个人征信系统前台参数</p>
 */
public class CCRPParam
{
    /**
     * Shared by all callers and null until init loads it.
     */
    private static Element paramDoc = null;
    private static final String absolutXPath = "/config/DataPackage/CCRP/PBC/param";

    public CCRPParam()
    {
    }

    /**
     * 根据节点编码取该节点节点的value总数组
     * @param nodeCode String
     * @throws BimisException
     * @return List
     */
    public static List getNodeValues(String nodeCode)
        throws BimisException
    {
      // Without a flag the node is matched by its code alone.
      return getNodeValues(nodeCode,null);
    }

    /**
     * 根据节点编码取该节点节点的第一个value
     * @param nodeCode String
     * @throws BimisException
     * @return String
     */
    public static String getNodeDefaultValue(String nodeCode)
        throws BimisException
    {
      try
      {
        List l = getNodeValues(nodeCode);
        // A node with no Field children gives an empty string, while a code with no matching node
        // makes getNodeValues throw.
        if (l.size() == 0)
            return "";
        else
          return (String) l.get(0);
      }
      catch (Exception ex)
      {
          if (ex instanceof BimisException)
          {
              ( (BimisException) ex).addPath("CCRPParam.getNodeDefaultValue()");
              throw (BimisException) ex;
          }
          else
              throw new BimisException("CCRPParam.getNodeDefaultValue()", ex);
      }
    }
    /**
     * 根据节点编码和Flag取该节点节点的value总数组
     * @param nodeCode String
     * @param flag String
     * @throws BimisException
     * @return List
     */
    public static List getNodeValues(String nodeCode,String flag)
            throws BimisException
    {
        try
        {
            // A code with no matching node leaves node null, and the getChildren call then fails
            // and surfaces as a BimisException from this method.
            Element node = getElement(nodeCode,flag);
            List values = new ArrayList();
            List fields = node.getChildren("Field");
            if (fields == null)
            {
              return values;
            }
            for (int i = 0; i < fields.size(); i++)
            {
                Element eval = (Element) fields.get(i);
                String val = eval.getAttributeValue("code");
                // Values keep document order, so index 0 is the default that getNodeDefaultValue
                // returns.
                values.add(val);
            }
            return values;
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ( (BimisException) ex).addPath("CCRPParam.getNodeValues()");
                throw (BimisException) ex;
            }
            else
                throw new BimisException("CCRPParam.getNodeValues()", ex);
        }
    }

    /**
   * 取参数配置根节点，未初始化时先初始化
   */
  private static Element getParmaDoc() throws BimisException
  {
    // The first call to any lookup triggers init.
    if (paramDoc == null)
      init();
    return paramDoc;
  }

  private static void init() throws BimisException
  {
    try
    {
      // Checked again so a direct call to init never reloads an element that is already cached.
      if (paramDoc == null)
        paramDoc = BimisConf.getElement(absolutXPath);
    }
    catch (Exception ex)
    {
      if (ex instanceof BimisException)
      {
        ( (BimisException) ex).addPath("CCRPParam.init()");
        throw (BimisException) ex;
      }
      // Failures other than BimisException are wrapped with error code "0000" and the init method
      // on the path.
      throw new BimisException("0000","个人征信参数初始化出错","CCRPParam.init()",ex);
    }
  }
  /**
   * 根据节点编码返回该节点下第一个Field节点的code
   * @param nodeCode String
   * @throws BimisException
   * @return String
   */
  public static String getFieldCodeByNodeCode(String nodeCode) throws
      BimisException
  {
    try
    {
      Element node = getElement(nodeCode,null);
      // A missing node yields an empty string, while a node without a Field child fails and is
      // rethrown as a BimisException.
      if(node==null){return "";}
      else
        return node.getChild("Field").getAttributeValue("code");
    }
    catch (Exception ex)
    {
      if (ex instanceof BimisException)
      {
        ( (BimisException) ex).addPath("CCRPParam.getFieldCodeByNodeCode()");
        throw (BimisException) ex;
      }
      else
        throw new BimisException("CCRPParam.getFieldCodeByNodeCode()", ex);
    }
  }

  /**
   * 得到某个节点的选项
   * @throws BimisException
   * @return String
   */
  public static String getParamOption(String nodeCode) throws BimisException
  {
    return getParamOption(nodeCode,null);
  }
  /**
   * 得到某个节点的选项，并指定选中的值
   * @param nodeCode String
   * @param selectFieldCode String
   * @throws BimisException
   * @return String
   */
  public static String getParamOption(String nodeCode,
                                      String selectFieldCode)throws BimisException
  {
      return getParamOption(nodeCode,selectFieldCode,null);
  }
    /**
   * 得到某个节点的选项，并指定选中的值
   * @param nodeCode String
   * @param selectFieldCode String
   * @param flag String
   * @throws BimisException
   * @return String
   */
  public static String getParamOption(String nodeCode,
                                      String selectFieldCode,
                                      String flag)throws BimisException
  {
    try
    {
      StringBuffer option = new StringBuffer("");
      Element fieldEle = null;
      Element node = getElement(nodeCode,flag);
      // A missing node, or one with no children, yields a single option with value -1, so the
      // caller still gets markup it can render.
      if(node==null)
        return "<option value=\"-1\"><font color=\"red\">未知参数！！</font></option>";
      // All children are taken, not only Field elements, so every child needs code and name
      // attributes.
      List fieldList = node.getChildren();
      if(fieldList==null||fieldList.size()==0)
      {
        return "<option value=\"-1\"><font color=\"red\">未知参数！！</font></option>";
      }
      for(int i=0;i<fieldList.size();i++)
      {
        fieldEle = (Element)fieldList.get(i);
        // Example: children with codes 1 and 2 and selectFieldCode "2" give two option tags with
        // the second marked selected, while a null selectFieldCode selects none.
        if(fieldEle.getAttributeValue("code").equals(selectFieldCode))
        {
          option.append("<option value=\""+fieldEle.getAttributeValue("code")+"\" selected>"
                        +fieldEle.getAttributeValue("name")+"</option>");
        }else
        {
          option.append("<option value=\""+fieldEle.getAttributeValue("code")+"\" >"
                        +fieldEle.getAttributeValue("name")+"</option>");
        }
      }
      return option.toString();
    }
    catch (Exception ex)
    {
      // Errors are returned as text rather than thrown: a BimisException yields its message, and
      // any other exception falls through to the fixed error text below.
      if (ex instanceof BimisException)
      {
        ( (BimisException) ex).addPath("CCRPParam.getParamDesc()");
        return ( (BimisException) ex).getErrmsg();
      }
    }
    return "读取节点出错";
  }

  /**
   * 获得一个Element节点参数的描述
   * @param nodeCode String
   * @param fieldCode String
   * @return String
   */
  public static String getParamDesc(String nodeCode, String fieldCode) throws
      BimisException
  {
      return getParamDesc(nodeCode,fieldCode,null);
  }
   /**
   * 获得一个Element节点参数的描述
   * @param nodeCode String
   * @param fieldCode String
   * @param flag String
   * @return String
   */
  public static String getParamDesc(String nodeCode, String fieldCode,String flag)
  {
    try
    {
      // For nodeCode "A", fieldCode "x" and flag "f" the path is node[@code='A' and
      // @flag='f']/Field[@code='x']/@name, evaluated relative to the cached parameter element.
      StringBuffer pathStr = new StringBuffer("node[@code='");
      if(flag==null)
        pathStr.append(nodeCode).append("']");
      else
        pathStr.append(nodeCode).append("' and @flag='").append(flag).append("']");
      pathStr.append("/Field[@code='");
      pathStr.append(fieldCode).append("']/@name");
      Attribute descArr = (Attribute) XPath.selectSingleNode(getParmaDoc(),
          pathStr.toString());
      // If nothing matches, descArr is null, and the resulting exception is not a BimisException,
      // so it ends in the fixed error text.
      return descArr.getValue();
    }
    catch (Exception ex)
    {
      if (ex instanceof BimisException)
      {
        ( (BimisException) ex).addPath("CCRPParam.getParamDesc()");
        return ( (BimisException) ex).getErrmsg();
      }
    }
    return "读取节点出错";
  }

  /**
   * 根据节点code（及flag）取人行报文参数中的node节点
   * @param nodeName String 节点code
   * @param flag String
   * @throws BimisException
   * @return Element
   */
  private static Element getElement(String nodeName,String flag) throws BimisException
  {
    try
    {
        // The relative path selects the first node child whose code matches, and whose flag
        // matches as well when one is given.
        StringBuffer pathStr = new StringBuffer("node[@code='");
        if(flag==null)
            pathStr.append(nodeName).append("']");
        else
            pathStr.append(nodeName).append("' and @flag='").append(flag).append("']");
        // selectSingleNode returns null when nothing matches, which callers treat as an unknown
        // node.
        return (Element)XPath.selectSingleNode(getParmaDoc(),pathStr.toString());
    }
    catch (Exception ex)
    {
      if (ex instanceof BimisException)
      {
        ( (BimisException) ex).addPath("CCRPParam.getElement()");
        throw (BimisException) ex;
      }
      throw new BimisException("0000","读取人行报文参数节点出错",
                               "CCRPParam.getElement()",ex);
    }
  }
}
