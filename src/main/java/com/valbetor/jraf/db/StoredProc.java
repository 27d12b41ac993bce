/*
 * Builds a JDOM "StoredProc" element that describes a stored procedure call. It holds a name
 * attribute and InParam, OutParam and Result containers, created in the constructor. Parameters
 * are appended as "Param" elements whose type, value and id are stored as string attributes.
 * getSelfElement returns the live element, so changes made through it and through these methods
 * share one tree.
 */
package com.valbetor.jraf.db;

import org.jdom.Element;

public class StoredProc {
    private Element selfElement  = new Element("StoredProc");

    public StoredProc() {
        selfElement.addContent(new Element("InParam"));
        selfElement.addContent(new Element("OutParam"));
        selfElement.addContent(new Element("Result"));
    }

    public void addInParam(int type, String value, int id) {
        Element paramElement = new Element("Param");
        paramElement.setAttribute("type",String.valueOf(type));
        paramElement.setAttribute("value",value);
        paramElement.setAttribute("id",String.valueOf(id));
        selfElement.getChild("InParam").addContent(paramElement);
    }

    public void addOutParam(int type, int id) {
        Element paramElement=new Element("Param");
        paramElement.setAttribute("type",String.valueOf(type));
        paramElement.setAttribute("id",String.valueOf(id));
        selfElement.getChild("OutParam").addContent(paramElement);
    }
    
   
    /**
     * Blanks the name and empties the three containers but keeps the containers themselves, so the
     * add methods still work afterwards.
     */
    public void Clear() {
        selfElement.getAttribute("name").setValue("");
        selfElement.getChild("InParam").getChildren().clear();
        selfElement.getChild("OutParam").getChildren().clear();
        selfElement.getChild("Result").getChildren().clear();
    }
    
    public String getName() {
        return selfElement.getAttributeValue("name");
    }

    public void setName(String name) {
        selfElement.setAttribute("name", name);
    }
    
    public Element getSelfElement() {
        return selfElement;
    }
}
