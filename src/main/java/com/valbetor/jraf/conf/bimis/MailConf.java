/*
 * Loads mail settings from /config/MailService into static fields: the postmaster and server name,
 * the enabled SMTP server's limits and address, and the enabled mail server's home, config file
 * and POP3 settings. getInstance runs init once, creates the instance and passes it to
 * BimisConf.regist. reload reruns init, overwrites the fields in place and logs any failure.
 * isInit is false while init runs and becomes true only after every read succeeds. The getters
 * return the values as last loaded, so fields from a block that is absent keep their defaults or
 * their earlier values.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;
import com.valbetor.jraf.util.Log;

import java.net.InetAddress;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * 邮件配置类
 */
public class MailConf implements ReloadAble
{
	private static boolean isInit = false;
	private static MailConf _instance = null;
	private final static String myXPath = "/config/MailService";
	private Log log = new Log(MailConf.class);
	private static String mailservername=null;
	private static int maxMessageSize = 0;

	private static int smtpTimeOut = 0;

	private static int smtpConnectionTimeOut = 0;
	private static boolean authRequired = false;

	private static String smtpProtocol = null;

	private static String smtpHost = null;

	private static int smtpPort = 0;

	private static String pop3Protocol = null;

	private static String pop3Host = null;

	private static int pop3ConnectionTimeOut = 0;

	private static int pop3TimeOut = 0;

	private static String mailServerHome = null;

	private static String mailConfigFile = null;

	private static String serverName = null;

	private static Element root = null;

	private static int pop3Port = 0;

	private static String postmaster = null;

	private static void init() throws BimisException
	{
		Element node = null;
		Element activenode = null;
		isInit = false;
		try
		{

			root = BimisConf.getElement(myXPath);
			if (root == null)
				Log.debugLog(MailConf.class.getName(), "root==null------------");

			node = (Element) XPath.selectSingleNode(root, "postmaster");
			postmaster = node.getTextTrim();
			node = (Element) XPath.selectSingleNode(root, "servername");
			serverName = node.getTextTrim();
			// Boolean.valueOf compares the autodetect attribute to true without regard to case.
			// When it is set, the configured text is replaced by the local host name, and a failed
			// lookup comes out as the wrapped exception below.
			if (Boolean.valueOf(node.getAttributeValue("autodetect")).booleanValue())
			{
				serverName = InetAddress.getLocalHost().getHostName();
			}

			// Only the first smtpserver with enabled='true' is read. When none matches, the SMTP
			// fields keep their earlier values, or 0, false and null before any load.
			activenode = (Element) XPath.selectSingleNode(root, "smtpserver[@enabled='true']");

			if (activenode != null)
			{
				node = (Element) XPath.selectSingleNode(activenode, "maxmessagesize");
				// Integer.parseInt rejects blank or non-numeric text with NumberFormatException.
				// That stops init part way, is wrapped as a BimisException and leaves isInit
				// false.
				maxMessageSize = Integer.parseInt(node.getTextTrim());

				node = (Element) XPath.selectSingleNode(activenode, "timeout");
				smtpTimeOut = Integer.parseInt(node.getTextTrim());

				node = (Element) XPath.selectSingleNode(activenode, "connectiontimeout");
				smtpConnectionTimeOut = Integer.parseInt(node.getTextTrim());

				node = (Element) XPath.selectSingleNode(activenode, "authRequired");
				authRequired = Boolean.valueOf(node.getTextTrim()).booleanValue();

				node = (Element) XPath.selectSingleNode(activenode, "protocol");
				smtpProtocol = node.getTextTrim();

				node = (Element) XPath.selectSingleNode(activenode, "host");
				smtpHost = node.getTextTrim();

				node = (Element) XPath.selectSingleNode(activenode, "port");
				smtpPort = Integer.parseInt(node.getTextTrim());

			}
			// This block matches on an enable attribute, while the SMTP block above matches on
			// enabled.
			activenode = (Element) XPath.selectSingleNode(root, "MailServer[@enable='true']");
			if (activenode != null)
			{
				mailservername = activenode.getAttributeValue("name");
				
				node = (Element) XPath.selectSingleNode(activenode, "home");
				mailServerHome = node.getTextTrim();

				node = (Element) XPath.selectSingleNode(activenode, "configfile");
				mailConfigFile = node.getTextTrim();
				// The stored path is plain string concatenation, so home needs its trailing
				// separator: /opt/mail/ plus conf/mail.xml gives /opt/mail/conf/mail.xml.
				mailConfigFile = mailServerHome + mailConfigFile;

				// The POP3 values come from the pop3server child of the same enabled MailServer
				// element.
				node = (Element) XPath.selectSingleNode(activenode, "pop3server/protocol");
				pop3Protocol = node.getTextTrim();

				node = (Element) XPath.selectSingleNode(activenode, "pop3server/host");
				pop3Host = node.getTextTrim();

				node = (Element) XPath.selectSingleNode(activenode, "pop3server/connectiontimeout");
				pop3ConnectionTimeOut = Integer.parseInt(node.getTextTrim());

				node = (Element) XPath.selectSingleNode(activenode, "pop3server/timeout");
				pop3TimeOut = Integer.parseInt(node.getTextTrim());

				node = (Element) XPath.selectSingleNode(activenode, "pop3server/port");
				pop3Port = Integer.parseInt(node.getTextTrim());

			}
			isInit = true;
		} catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("MailConf.init()");
				throw (BimisException) ex;
			} else
			{
				throw new BimisException("MailConf.init()", ex);
			}
		}
	}

	public String getPostmaster()
	{
		return postmaster;
	}

	public String getServername()
	{
		return serverName;
	}

	public int getPop3serverport()
	{
		return pop3Port;
	}

	public String getPop3ServerHost()
	{
		return pop3Host;
	}

	public String getPop3Protocol()
	{
		return pop3Protocol;
	}

	public int getPop3ConnectionTimeOut()
	{
		return pop3ConnectionTimeOut;
	}

	public int getPop3TimeOut()
	{
		return pop3TimeOut;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public String getSmtpProtocol()
	{
		return smtpProtocol;
	}

	public int getSmtpConnectionTimeOut()
	{
		return smtpConnectionTimeOut;
	}

	public int getSmtpTimeOut()
	{
		return smtpTimeOut;
	}

	public int getMaxMessageSize()
	{
		return maxMessageSize;
	}

	public boolean isAuthRequired()
	{
		return authRequired;
	}

	public final static MailConf getInstance() throws BimisException
	{
		try
		{
			if (_instance == null)
			{
				init();
				_instance = new MailConf();
				BimisConf.regist(_instance);
			}
			return _instance;
		} catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("MailConf.getInstance()");
				throw (BimisException) ex;
			} else
			{
				throw new BimisException("MailConf.getInstance()", ex);
			}
		}
	}

	private MailConf()
	{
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
				((BimisException) ex).addPath("MailConf.getElement()");
				throw (BimisException) ex;
			} else
			{
				throw new BimisException("MailConf.getElement()", ex);
			}
		}
	}
	public String getMailservername()
	{
		return mailservername;
	}
	/**
	 * Writes the shared static field, so the value is seen through every reference and lasts until
	 * the next init overwrites it with home plus configfile.
	 */
	public void setMailServerHome(String mailServerHome)
	{
		MailConf.mailServerHome = mailServerHome;
	}

	public void setMailConfigFile(String mailConfigFile)
	{
		MailConf.mailConfigFile = mailConfigFile;
	}

	public String getMailServerHome()
	{
		return mailServerHome;
	}

	public String getMailConfigFile()
	{
		return mailConfigFile;
	}

	/**
	 * Failures are logged, not thrown. Fields assigned before the failing step keep their new
	 * values, and the rest keep their old ones.
	 */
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
