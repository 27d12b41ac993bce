/*
 * Contract for objects that render themselves as a JDOM element, singly or as a list.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;

import org.jdom.Element;

public interface XmlAble {

	public Element toXmlList() throws BimisException;

	public Element toXml() throws BimisException;

}
