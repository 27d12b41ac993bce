/*
 * Loads one version of the report format from the shared configuration XML and indexes its styles.
 * The constructor runs init. init selects the version node by its ver attribute, steps into its
 * root child, and fills four lookup tables: body styles keyed by business type, and record,
 * section and field styles keyed by ID. Each loader also stores the separator for its own level.
 * Each style is given this config so it can later reach separators and other styles, and lookups
 * of unknown keys return null.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;

import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class PkgConfig extends BimisConf
{
    private static String myXPath = "/config/DataPackage/CCRP/PBC/versions/version";
	  private String version = null;
    private Element root = null;
    private String separator=null;
   
    /**
     * Keyed by style ID. bodyStyles is keyed by business type instead, so two bodies with the same
     * type leave only the later one.
     */
    private Hashtable sectStyles = new Hashtable();
    private Hashtable bodyStyles = new Hashtable();
    private Hashtable recordStyles = new Hashtable();

    private String bodySeparator=null;
    private String recdSeparator=null;
    private String sectSeparator=null;
    private String fieldSeparator=null;
    private Hashtable fieldStyles = new Hashtable();
    
    public PkgConfig(String ver)
  	throws BimisException
    {
  	    version = ver;
        try
        {
            init();
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException)ex).addPath("PkgStyle()");
                throw (BimisException)ex;
            }
            else
                throw new BimisException("PkgStyle()",ex);
        }
    }
    
    public SectStyle getSectStyle(String sectID) 
    throws BimisException
    {
        return (SectStyle)this.sectStyles.get(sectID);
    }
    
    private void init()
  	throws BimisException
    {
        try
       	{
            // If no version node matches, root is null and the next line throws a
            // NullPointerException, which the catch turns into a BimisException.
            root = (Element)XPath.selectSingleNode(getBIMISConf(),myXPath+"[@ver="+version+"]");
       		root = root.getChild("root");

            // This separator is placed between the header and the body in PBCPackage.getPkgText.
            separator = root.getChildText("separator");
            loadBodyStyles(root.getChild("DataBodys"));
            loadRecordStyles(root.getChild("Records"));
            loadSectStyles(root.getChild("Sects"));
            loadFieldStyles(root.getChild("DataCells"));
        }
       	catch (Exception ex)
       	{
       		if (ex instanceof BimisException)
       		{
       			((BimisException)ex).addPath("PkgStyle.init()");
       			throw (BimisException)ex;
       		}
       		else
       			throw new BimisException("PkgStyle.init()",ex);
       	}
    }
    
    private void loadBodyStyles(Element node)
    throws BimisException
    {
      	bodySeparator = node.getChildText("separator");
        List lfs = node.getChildren("DataBody");
        // Tables are cleared before loading, so reloading doesn't keep entries from an earlier
        // configuration.
        bodyStyles.clear();
        for (int i=0; i<lfs.size(); i++)
        {
            Element fnode = (Element)lfs.get(i);
            BodyStyle fs = new BodyStyle(this);
            fs.loadStyle(fnode);
            // Hashtable rejects null keys, so a body style without a business type makes put
            // throw. A repeated type overwrites the earlier entry.
            bodyStyles.put(fs.getBusType(),fs);
        }
    }
    
    private void loadFieldStyles(Element node)
    {
      	fieldSeparator = node.getChildText("separator");
        List lfs = node.getChildren("Field");
        fieldStyles.clear();
        for (int i=0; i<lfs.size(); i++)
        {
            Element fnode = (Element)lfs.get(i);
            FieldStyle fs = new FieldStyle(this);
            fs.loadStyle(fnode);
            // Field styles are keyed by the ID that SectStyle lists in its field IDs; Sect and
            // HeaderSect resolve fields through this table.
            fieldStyles.put(fs.getID(),fs);
        }
    }
    
    private void loadSectStyles(Element node)
    {
      	sectSeparator=node.getChildText("separator");
        List lfs = node.getChildren("Sect");
        sectStyles.clear();
        for (int i=0; i<lfs.size(); i++)
        {
            Element fnode = (Element)lfs.get(i);
            SectStyle fs = new SectStyle(this);
            fs.loadStyle(fnode);
            sectStyles.put(fs.getId(),fs);
        }
    }
    
    private void loadRecordStyles(Element node)
    {
        recdSeparator = node.getChildText("separator");
        List lfs = node.getChildren("Record");
        recordStyles.clear();
        for (int i=0; i<lfs.size(); i++)
        {
            Element fnode = (Element)lfs.get(i);
            RecordStyle fs = new RecordStyle(this);
            fs.loadStyle(fnode);
            recordStyles.put(fs.getId(),fs);
        }
    }
    
    /**
    * RecordStyle的唯一标识就是它的ID
    * @param recordid RecordStyle的唯一标识
    */
    public RecordStyle getRecordStyle(String recordid)
    {
        return (RecordStyle)recordStyles.get(recordid);
    }
    
    public String getSeparator()
    {
        return separator;
    }
    
    public BodyStyle[] getBodyStyles()
    {
      // Returns a new array in Hashtable iteration order, which is not the document order.
      return (BodyStyle[]) bodyStyles.values().toArray(new BodyStyle[0]);
    }
    
    public BodyStyle getBodyStyle(String busType)
    {
        return (BodyStyle)bodyStyles.get(busType);
    }
    
    public String getFieldSeparator()
    {
  		return fieldSeparator;
    }

    public String getBodySeparator()
    {
  		return bodySeparator;
    }

    public String getRecdSeparator()
    {
  		return recdSeparator;
    }

    public String getSectSeparator()
    {
  		return sectSeparator;
    }
    
    public FieldStyle getFieldStyle(String id)
    {
        return (FieldStyle)fieldStyles.get(id);
    }
    
    public String getVersion()
    {
  		return version;
    }
}
