/*
 * Holds one field definition of the data package layout, filled from a Field element's id, type,
 * value, func and length attributes by loadStyle and read back through plain getters.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import org.jdom.Element;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 人行SynPro格式数据包</p>
 */
  //字段格式，对应配置 DataCells/Field 节点：
  //&lt;Field id="" type="N|AN|ANC" length="" value="缺省值" func="处理函数"/&gt;
class FieldStyle extends Style
{
    //字段标识
    private String id = null;
    //字段类型：N 数值，AN/ANC 字符
    private String type = null;
    //字段长度
    private int length = 0;
    //缺省值
    private String value = null;
    //处理函数名
    private String func = null;

    public FieldStyle(PkgConfig conf)
    {
        super(conf);
    }

    //载入字段格式的方法
    public void loadStyle(Element node)
    {
        id = node.getAttributeValue("id");
        type = node.getAttributeValue("type");
        value = node.getAttributeValue("value");
        func = node.getAttributeValue("func");
        // Absent attributes leave id, type, value and func null. A missing or blank length keeps
        // the previous value (0 on the first load), and non-numeric text throws
        // NumberFormatException.
        String len = node.getAttributeValue("length");
        if (len != null && len.trim().length() > 0)
            length = Integer.parseInt(len.trim());
    }

    public String getID()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public int getLength()
    {
        return length;
    }

    public String getValue()
    {
        return value;
    }

    public String getFunc()
    {
        return func;
    }
}
