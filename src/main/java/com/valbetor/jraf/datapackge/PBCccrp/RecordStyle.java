/*
 * Describes one record type read from configuration: its id, the ordered ids of its sections, and
 * the XML element it came from. The element is kept so SQL text can be looked up on demand.
 * getSelectSql reads sql/select under that element and returns null when it is absent. getWhereSql
 * picks the sql/where element with a given id. Both add a path to a BimisException or wrap other
 * errors in one.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

class RecordStyle extends Style
{
    private String id= null;
    private String[] sectsID=null;
    /**
     * Set by loadStyle; the SQL lookups read from it, so loadStyle must run first.
     */
    private Element node=null;
    
    public RecordStyle(PkgConfig conf)
    {
        super(conf);
    }
    
    /* 加载该配置 */
    public void loadStyle(Element node)
    {
        this.node = node;
        this.id = node.getAttributeValue("id");
        // Needs a Sects child, or getChild returns null and this line throws; section ids keep
        // their document order.
        List lss = node.getChild("Sects").getChildren("Sect");
        List ass = new ArrayList();
        for(int i=0; i<lss.size(); i++)
        {
            Element snode = (Element)lss.get(i);
            ass.add(snode.getAttributeValue("id"));
        }
        sectsID = (String[])ass.toArray(new String[0]);
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public void setSects(String[] sects)
    {
        this.sectsID=sects;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String[] getSects()
    {
        return sectsID;
    }
    
    public String getSelectSql()
    throws BimisException
    {
        try
        {
            // The path is relative to this record's element, so only its own sql/select is found.
            StringBuffer xpath = new StringBuffer();
            xpath.append("sql/select");
            Element inode = (Element)XPath.selectSingleNode(node,xpath.toString());
            if (inode == null)
                return null;
            else
                return inode.getText();
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException)ex).addPath("RecordStyle.getSelectSql()");
                throw (BimisException)ex;
            }
            else
                throw new BimisException("PRecordStyle.getSelectSql()",ex);
        }
    }
    
    public String getWhereSql(String whereid)
    throws BimisException
    {
        try
        {
            StringBuffer xpath = new StringBuffer();
            // whereid is placed inside single quotes; for example, "A" gives sql/where[@id='A'].
            xpath.append("sql/where[@id='").append(whereid).append("']");
            Element inode = (Element)XPath.selectSingleNode(node,xpath.toString());
            // With no matching element, inode is null and the NullPointerException is wrapped with
            // a message that includes the where id and the record id.
            return inode.getText();
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException)ex).addPath("RecordStyle.getWhereSql()");
                throw (BimisException)ex;
            }
            else
                throw new BimisException("RecordStyle.getWhereSql()|"+whereid+"|"+getId(),ex);
        }
    }
}
