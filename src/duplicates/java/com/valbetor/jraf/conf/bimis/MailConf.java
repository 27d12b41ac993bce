/*
 * Loads mail settings from the MailService section of the shared configuration into static fields
 * and hands them out through a single instance. getInstance runs init once, then creates the
 * instance and registers it with BimisConf so that reload can rerun init later. Every getter reads
 * the static fields, so all callers see one shared set of values. init reads postmaster and
 * servername, then the first smtpserver marked enabled and the first MailServer marked enable. A
 * section that is absent leaves its fields at their earlier values. Failures reach the caller as a
 * BimisException tagged with the method path.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;

import java.net.InetAddress;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class MailConf implements ReloadAble
{
    /**
     * Cleared at the start of init and set only after every read succeeds, so it is true only when
     * the last init ran to the end.
     */
    private static boolean isInit = false;

    /**
     * Created by getInstance only after init succeeds, so if the first load throws it stays null
     * and the next call tries again.
     */
    private static MailConf _instance = null;

    private static final String myXPath = "/config/MailService";

    private static String mailservername = null;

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

    /**
     * The MailService element from the last init; getElement evaluates relative paths against it.
     */
    private static Element root = null;

    private static int pop3Port = 0;

    private static String postmaster = null;

    /**
     * Rereads every setting. getTextTrim is called straight on each lookup result, so a missing
     * child element or a non-numeric value throws and ends the run. Fields assigned before the
     * failure keep their new values and later ones keep their old values.
     */
    private static void init() throws BimisException
    {
        Element node = null;
        Element activenode = null;
        // Reset first so that a run that fails partway leaves the flag false.
        isInit = false;

        try
        {
            root = BimisConf.getElement(myXPath);
            if (root == null)
                System.out.println("root==null------------");

            node = (Element) XPath.selectSingleNode(root, "postmaster");
            postmaster = node.getTextTrim();

            node = (Element) XPath.selectSingleNode(root, "servername");
            serverName = node.getTextTrim();

            // Boolean.parseBoolean is true only for "true" in any case, and a missing attribute
            // gives false. In that case the configured text stays; otherwise it is replaced by the
            // local host name.
            if (Boolean.parseBoolean(node.getAttributeValue("autodetect")))//取本机主机名
            {
                serverName = InetAddress.getLocalHost().getHostName();
            }

            // The predicate matches only smtpserver children whose enabled attribute is exactly
            // 'true'. With none, every SMTP field keeps its previous value, which is 0 or null on
            // the first load.
            activenode = (Element) XPath.selectSingleNode(root,
                    "smtpserver[@enabled='true']");

            if (activenode != null)
            {
                node = (Element) XPath.selectSingleNode(activenode,
                        "maxmessagesize");
                maxMessageSize = Integer.parseInt(node.getTextTrim());

                node = (Element) XPath.selectSingleNode(activenode, "timeout");
                smtpTimeOut = Integer.parseInt(node.getTextTrim());

                node = (Element) XPath.selectSingleNode(activenode,
                        "connectiontimeout");
                smtpConnectionTimeOut = Integer
                        .parseInt(node.getTextTrim());

                node = (Element) XPath.selectSingleNode(activenode,
                        "authRequired");
                // Boolean.valueOf yields true only for "true" ignoring case; text such as "yes" or
                // "1" gives false.
                authRequired = Boolean.valueOf(node.getTextTrim())
                        .booleanValue();

                node = (Element) XPath.selectSingleNode(activenode,
                        "protocol");
                smtpProtocol = node.getTextTrim();

                node = (Element) XPath.selectSingleNode(activenode, "host");
                smtpHost = node.getTextTrim();

                node = (Element) XPath.selectSingleNode(activenode, "port");
                smtpPort= Integer.parseInt(node.getTextTrim());
            }

            // This predicate tests the attribute enable, while the SMTP lookup tests enabled, so
            // the configuration must use the matching spelling for each element.
            activenode = (Element) XPath.selectSingleNode(root,
                    "MailServer[@enable='true']");

            if (activenode != null)
            {
                mailservername = activenode.getAttributeValue("name");

                node = (Element) XPath.selectSingleNode(activenode, "home");
                mailServerHome = node.getTextTrim();

                node = (Element) XPath.selectSingleNode(activenode,
                        "configfile");
                mailConfigFile = node.getTextTrim();
                // Joined by plain concatenation with no separator added: home "/opt/mail/" and
                // configfile "mail.xml" give "/opt/mail/mail.xml", but home "/opt/mail" gives
                // "/opt/mailmail.xml".
                mailConfigFile = mailServerHome + mailConfigFile;

                // The POP3 values come from the pop3server child of the enabled MailServer, not
                // from a top-level element.
                node = (Element) XPath.selectSingleNode(activenode,
                        "pop3server/protocol");
                pop3Protocol = node.getTextTrim();

                node = (Element) XPath.selectSingleNode(activenode,
                        "pop3server/host");
                pop3Host = node.getTextTrim();

                node = (Element) XPath.selectSingleNode(activenode,
                        "pop3server/connectiontimeout");
                pop3ConnectionTimeOut = Integer.parseInt(node.getTextTrim());

                node = (Element) XPath.selectSingleNode(activenode,
                        "pop3server/timeout");
                pop3TimeOut = Integer.parseInt(node.getTextTrim());
                
                node = (Element) XPath.selectSingleNode(activenode,
                "pop3server/port");
                pop3Port = Integer.parseInt(node.getTextTrim());
            }

            isInit = true;
        }
        catch (Exception ex)
        {
            // A BimisException is rethrown with this method appended to its path, so the path
            // grows as it passes up through callers; any other exception is wrapped in a new one.
            if (ex instanceof BimisException)
            {
                ((BimisException) ex).addPath("MailConf.init()");
                throw (BimisException) ex;
            }
            throw new BimisException("MailConf.init()", ex);

        }
    }

    /**
     * 取得管理收件人
     * 
     * @return
     */
    public String getPostmaster()
    {

        return postmaster;
    }

    /**
     * 获取服务器名
     * 
     * @return 服务器名
     */
    public String getServername()
    {
        return serverName;
    }

    /**
     * 取得pop3服务器端口
     * 
     * @return
     */
    public int getPop3serverport()
    {
        return pop3Port;
    }

    /**
     * 取得pop3服务器
     * 
     * @return 返回字符串
     */
    public String getPop3ServerHost()
    {

        return pop3Host;
    }

    /**
     * 获取 pop3 协议
     * 
     * @return
     */
    public String getPop3Protocol()
    {
        return pop3Protocol;
    }

    /**
     * 获取 pop3 连接超时
     * 
     * @return 返回 int型
     */
    public int getPop3ConnectionTimeOut()
    {

        return pop3ConnectionTimeOut;
    }

    /**
     * 获取 pop3 读取超时
     * 
     * @return 返回 int型
     */
    public int getPop3TimeOut()
    {

        return pop3TimeOut;
    }

    /**
     * 获取 smtp 端口
     * 
     * @return
     */
    public int getSmtpPort()
    {
        return smtpPort;
    }

    /**
     * 获取smtp 服务器
     * 
     * @return smtp 服务器
     */
    public String getSmtpHost()
    {
        return smtpHost;
    }

    /**
     * 获取 smtp 协议
     * 
     * @return
     */
    public String getSmtpProtocol()
    {
        return smtpProtocol;
    }

    /**
     * 获取 smtp 连接超时
     * 
     * @return
     */
    public int getSmtpConnectionTimeOut()
    {
        return smtpConnectionTimeOut;
    }

    /**
     * 获取 smtp 读取超时
     * 
     * @return
     */
    public int getSmtpTimeOut()
    {
        return smtpTimeOut;
    }

    /**
     * 获取 最大消息长度
     * 
     * @return
     */
    public int getMaxMessageSize()
    {
        return maxMessageSize;
    }

    /**
     * 取得是否要认证
     * 
     * @return boolean
     */
    public boolean isAuthRequired()
    {
        return authRequired;
    }

    /**
     * 取得实例
     * 
     * @return MailConf实例直接引用
     * @throws BimisException
     */
    public static final MailConf getInstance() throws BimisException
    {
        try
        {
            // The order matters: init runs first, so the instance is stored and registered for
            // reload only after a successful load.
            if (_instance == null)
            {
                init();
                _instance = new MailConf();
                // Registration lets BimisConf call reload on this instance when the configuration
                // is reloaded.
                BimisConf.regist(_instance);
            }
            return _instance;
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException) ex).addPath("MailConf.getInstance()");
                throw (BimisException) ex;
            }
            throw new BimisException("MailConf.getInstance()", ex);
        }
    }

    private MailConf()
    {
    }

    /**
     * 根据xPath获取对应的节点对象（Element）
     * 
     * @param xPath
     *            xpath
     * @return 节点对象
     * @throws BimisException
     */
    public Element getElement(String xPath) throws BimisException
    {
        // Evaluates the path relative to the MailService root from the last init, e.g.
        // "smtpserver/host". A match that is not an element fails the cast and is wrapped like any
        // other error.
        try
        {
            return (Element) XPath.selectSingleNode(root, xPath);
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException) ex).addPath("MailConf.getElement()");
                throw (BimisException) ex;
            }
            throw new BimisException("MailConf.getElement()", ex);

        }
    }

    /**
     * 获取邮件服务器名
     * 
     * @return String
     */
    public String getMailservername()
    {
        return mailservername;
    }

    /**
     * 设置邮件服务器home
     * 
     * @param s
     *            String
     */
    public void setMailServerHome(String s)
    {
        // Writes the shared static field, so the change is seen by every caller until the next
        // init overwrites it with the configured value.
        MailConf.mailServerHome = s;
    }

    /**
     * 设置邮件服务器配置文件
     * 
     * @param s
     *            String
     */
    public void setMailConfigFile(String s)
    {
        MailConf.mailConfigFile = s;
    }

    /**
     * 获取邮件服务器home
     * 
     * @return String
     */
    public String getMailServerHome()
    {
        return mailServerHome;
    }

    /**
     * 获取邮件服务器配置文件
     * 
     * @return String
     */
    public String getMailConfigFile()
    {
        return mailConfigFile;
    }

    /**
     * 重新加载邮件配置
     * 
     * @see ReloadAble#reload()
     */
    public void reload()
    {
        try
        {
            // Errors are printed, not thrown, so the settings stay as they were left when the
            // failed run stopped.
            init();
        }
        catch (BimisException e)
        {
            e.printStackTrace();
        }
    }
}
