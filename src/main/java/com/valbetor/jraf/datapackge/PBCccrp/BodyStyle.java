/*
 * Holds the body format read from one configuration element: loadStyle keeps the element, its
 * busType attribute and the id of its Record child, and every getter returns null until loadStyle
 * has run.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

import org.jdom.Element;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 人行SynPro格式数据包</p>
 */ 
  //体格式
class BodyStyle extends Style
{
    //每条体数据的标识
    private String recdid = null;
    //业务类型
    private String busType = null;
    //配置文件节点
    private Element node = null;

    public BodyStyle(PkgConfig conf)
    {
        super(conf);
    }

    //载入记录格式的方法
    public void loadStyle(Element node) throws BimisException
    {
      this.node = node;
      busType = node.getAttributeValue("busType");
      //读取记录类型标识
      recdid = node.getChild("Record").getAttributeValue("id");
    }

    public String getBusType()
    {
      return busType;
    }

    public String getRecdid()
    {
      return recdid;
    }

    public Element getNode()
    {
      return node;
    }
}
