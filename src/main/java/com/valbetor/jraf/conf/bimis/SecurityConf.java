/*
 * Holds the path of the security section and static slots for an instance and its element.
 */
package com.valbetor.jraf.conf.bimis;

import org.jdom.Element;

public class SecurityConf
{
    private static SecurityConf _instance = null;
    
    private static Element root=null;
    
    private static final String myXPath = "/config/security";
}
