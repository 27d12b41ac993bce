/*
 * Turns an XML file into a flat table of string keys. Element text is stored under the names of
 * the elements below the root, joined by dots; attributes use that path plus [@name]. The String
 * and File constructors set the file name and load immediately. The no-argument constructor needs
 * setFileName or setFile before load. Lookups read only the table, never the document.
 */
package com.valbetor.jraf.conf;

import com.valbetor.jraf.util.JDomUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class XMLConfiguration implements Configuration {

    //parsed properties
    private Hashtable properties = new Hashtable();
    
    private final static char ATTRIB_MARKER = '@';
    private final static String NODE_DELIMITER = ".";
    
    private String fileName;
    private Document document;
    
    public XMLConfiguration() {
        super();
    }

    public XMLConfiguration(String fileName) throws Exception {
        this();
        setFileName(fileName);
        load();
    }
    
    public XMLConfiguration(File file) throws Exception {
        this();
        setFile(file);
        load();
    }
    
    public void load() throws Exception{
        // The table is not cleared, so loading again overwrites matching keys and keeps keys that
        // are no longer in the file.
        document = JDomUtil.getDocumentByFile(getFileName());
    
        //extract parameters from document and add to properties
        initProperties(document.getRootElement(), new StringBuffer());
    }
    
    private void initProperties(Element element, StringBuffer hierarchy)
        {
        //walk the child nodes recursively
        List children = element.getChildren();
        for(int i=0; i < children.size(); i++) {
            // A fresh copy per child keeps one sibling's name out of the next sibling's key.
            StringBuffer subhierarchy = new StringBuffer(hierarchy.toString());
            Element child = (Element)children.get(i);
            String nodeName = child.getName();
            String nodeValue = child.getTextTrim();
							
            subhierarchy.append(nodeName);

            //add property only if the node text is not empty
            if(nodeValue.length()>0) {
                // Only non-empty trimmed text is stored. Repeated sibling names share one key, and
                // the last one wins.
                addProperty(subhierarchy.toString(), nodeValue);
            }
					
            //handle the attributes of the current node if exist
            List attributes = child.getAttributes();
            for(int j=0, k = attributes.size(); j<k; j++) {
											
                Attribute attribute = (Attribute)attributes.get(j);
                String attName = subhierarchy.toString() + '[' + ATTRIB_MARKER +
                    attribute.getName() + ']';
																
                String attValue = attribute.getValue();
									
                // Attributes are stored even when empty, unlike element text.
                addProperty(attName, attValue);
                        }
										
            StringBuffer buf = new StringBuffer(subhierarchy.toString());
            // The child's key prefix ends with ".", ready for the next level of names.
            initProperties(child, buf.append(NODE_DELIMITER));				
        }
				
        }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }
    
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public String getString(String key) {
        // The cast fails for a non-String value added through addProperty.
        return (String)properties.get(key);
    }
    
    public String getString(String key, String defaultVal) {
        Object obj = properties.get(key);
        // An empty string is also replaced by the default.
        if(null == obj || "".equals(obj))
            return defaultVal;
        else 
            return (String)obj;
    }
    
    public void setFile(File file) {
        fileName = file.getAbsolutePath();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getFileName() {
        return this.fileName;
    }
    
}
