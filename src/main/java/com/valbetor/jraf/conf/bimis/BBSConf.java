/*
 * Reads the enabled bbsserver entry under /config/bbsService and keeps its name and path
 * attributes in static fields, which the getters return. getInstance runs init once, creates the
 * instance and passes it to BimisConf.regist. reload reruns init to refresh root, name and path,
 * and logs a failure instead of throwing it. getElement evaluates other XPath expressions against
 * the same cached root.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;
import com.valbetor.jraf.util.Log;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * BBS服务配置类
 */
public class BBSConf implements ReloadAble
{
	private static BBSConf _instance = null;
	private Log log = new Log(BBSConf.class);
	private static Element root = null;
	private final static String myXPath = "/config/bbsService";
	private static String name = null;
	private static String path=null;

	private BBSConf()
	{
	}

	private static void init() throws BimisException
	{
		Element node = null;
		// When init runs from reload, this also clears the singleton, so the next getInstance call
		// runs init again and registers a new instance.
		_instance = null;
		try
		{
			root = BimisConf.getElement(myXPath);

			// Picks the first bbsserver child whose enabled attribute is exactly the string true;
			// elements without that attribute are not matched.
			node = (Element) XPath.selectSingleNode(root, "bbsserver[@enabled='true']");
			name = node.getAttributeValue("name");
			path = node.getAttributeValue("path");
		} catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("BBSConf.init()");
				throw (BimisException) ex;
			} else
			{
				throw new BimisException("BBSConf.init()", ex);
			}
		}
	}

	public final static BBSConf getInstance() throws BimisException
	{
		try
		{
			if (_instance == null)
			{
				init();
				_instance = new BBSConf();
				BimisConf.regist(_instance);
			}
			return _instance;
		} catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("BBSConf.getInstance()");
				throw (BimisException) ex;
			} else
			{
				throw new BimisException("BBSConf.getInstance()", ex);
			}
		}
	}

	public Element getElement(String xPath) throws BimisException
	{
		try
		{
			return (Element) XPath.selectSingleNode(root, xPath);
		} catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("BBSConf.getElement()");
				throw (BimisException) ex;
			} else
			{
				throw new BimisException("BBSConf.getElement()", ex);
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public void reload()
	{
		try
		{
			init();
		} catch (BimisException e)
		{
			log.logError(e.getMessage());
		}

	}
}
