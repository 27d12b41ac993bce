/*
 * Describes one section type: its id, name and type attributes, the ordered ids of its fields, and
 * its XML element. The element is kept for SQL lookups. loadStyle reads these from a Sect element,
 * and Sect and HeaderSect build fields from the field ids. getSelectSql and getWhereSql find SQL
 * text under the sql element for a business type. They log a debug message and return null when no
 * element matches, and add a path to a BimisException or wrap other errors in one.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

class SectStyle extends Style
{
   private String name=null;
   private String id= null;
   private String type = null;
   private String[] fieldsID=null;
   private Element node=null;
    
   public SectStyle(PkgConfig conf)
   {
        super(conf);
   }
    
   /* 加载该配置 */
   public void loadStyle(Element node)
   {
        this.node = node;
        this.id = node.getAttributeValue("id");
        this.name = node.getAttributeValue("name");
        this.type = node.getAttributeValue("type");
        // Needs a Fields child, or this line throws; field ids keep their document order, which
        // sets the order of fields in the section text.
        List lfs = node.getChild("Fields").getChildren("Field");
        List afs = new ArrayList();
        for (int i=0; i<lfs.size(); i++)
        {
            Element fnode = (Element)lfs.get(i);
            afs.add(fnode.getAttributeValue("id"));
        }
        this.fieldsID = (String[])afs.toArray(new String[0]);
    }
    
    public String getId() 
    {
        return id;
    }
    
    public String getName() 
    {
        return name;
    }
    
    public String[] getFieldsID() 
    {
        return fieldsID;
    }
    
    /**
     * Throws if index is out of range or loadStyle hasn't run.
     */
    public String getFieldID(int index)
    {
        return fieldsID[index];
    }

    public int getFieldsCount()
    {
        // 0 before loadStyle, so Sect.init then builds an empty field array.
        int size = 0;
        if (fieldsID == null)
            return size;
        else
            return fieldsID.length;
    }

    public String getSelectSql(String busType)
      throws BimisException
    {
        try
        {
        	StringBuffer xpath = new StringBuffer();
        	// busType is trimmed and must be non-null. For example, " X " gives
        	// sql[@busType='X']/select relative to this section's element.
        	xpath.append("sql[@busType='").append(busType.trim()).append("']/select");
        	Element inode = (Element)XPath.selectSingleNode(node,xpath.toString());
        	if ( inode == null )
        	{
        	  // The message joins the element name, the section id and the path that was tried.
        	  Log.debugLog(this.getClass().getName(),"人行报文格式中找不到节点："+node.getName()+getId()+"/"+xpath.toString());
        	  return null;
          }
          else
        	  return inode.getText();
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException)ex).addPath("SectStyle.getSelectSql()");
                throw (BimisException)ex;
            }
            else
                throw new BimisException("SectStyle.getSelectSql()",ex);
        }
    }
       
    public String getWhereSql(String busType, String whereid)
      throws BimisException
    {
        try
        {
            StringBuffer xpath = new StringBuffer();
            // Both filters apply. For example, busType "X" and whereid "w" give
            // sql[@busType='X']/where[@id='w'].
            xpath.append("sql[@busType='").append(busType.trim()).append("']/where[@id='").append(whereid).append("']");
            Element inode = (Element)XPath.selectSingleNode(node,xpath.toString());
            if ( inode == null )
            {
              Log.debugLog(this.getClass().getName(),"人行报文格式中找不到节点:"+node.getName()+getId()+"/"+xpath.toString());
              return null;
            }
            else
              return inode.getText();
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException)ex).addPath("SectStyle.getWhereSql()");
                throw (BimisException)ex;
            }
            else
                throw new BimisException("SectStyle.getWhereSql()",ex);
        }
    }
    
    public String getType()
    {
        return type;
    }
}
