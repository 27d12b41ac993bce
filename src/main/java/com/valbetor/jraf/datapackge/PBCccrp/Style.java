/*
 * Common base for configuration styles. It keeps the PkgConfig that created the style, so
 * subclasses can reach separators and other styles, and each subclass reads itself from an XML
 * element in loadStyle.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

import org.jdom.Element;

abstract class Style
{
    private PkgConfig conf = null;
    
    public Style(PkgConfig conf)
    {
		this.conf = conf;
    }
    
    public void setConf(PkgConfig conf)
    {
		this.conf = conf;
    }
    
    public PkgConfig getConf()
    {
		return conf;
    }
    
    abstract void loadStyle(Element node) 
    throws BimisException;
}
