/*
 * Gives one user a POP3 connection for reading mail and sends that user's outgoing messages over
 * SMTP through JavaMail. The SMTP settings are static and shared by every instance. init loads
 * them once from MailConf, and a non-null servername marks them as loaded. sendMsg checks the size
 * limit and puts the SMTP properties into the default session once. It then builds a MimeMessage
 * through genSendMsg, connects the transport and sends. Any failure leaves as a BimisException,
 * either with this method added to its path or wrapping the original exception.
 */
package com.valbetor.jraf.mailclient;

import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPAddressSucceededException;
import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPTransport;
import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.MailConf;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MailService {
    /**
     * When true, the last SMTP server response and send-failure details are written to the debug
     * log.
     */
    private static boolean verbose = true;
    private Log log = new Log(MailService.class);

    /**
     * Set only by a successful connect; a failed attempt leaves the earlier value here.
     */
    private MailServer server;
    private BimisUser user;
    private boolean isConnected = false;

    /*
    **SMTP ATTRS
    **
    */
    private static String smtphost;
    /**
     * The *propname fields hold the JavaMail property keys that init assigns; sendMsg pairs them
     * with the values.
     */
    private static String smtphostpropname;

    private static int smtpport;
    private static String smtpportpropname;

    private static String smtpprotocol;
    private static String smtpprotocolpropname;

    private static int smtpconnectiontimeout;
    private static String smtpconnectiontimeoutpropname;

    private static int smtptimeout;
    private static String smtptimeoutpropname;

    /**
     * A value of 0 turns off the size check in sendMsg.
     */
    private static int maxmessagesize;


    private static boolean authRequired = false;
    private static String postmaster = null;
    private static String servername = null;


    protected MailService(BimisUser user) throws BimisException {
        this.user = user;
        // init runs on every construction but returns at once after the first successful load.
        this.init();
    }

    protected void finalize() {
        server = null;
    }

    /**
     * Connects on demand. If connect returns false, this returns whatever server already holds,
     * which is null if no connection ever succeeded.
     */
    public MailServer getServer() throws BimisException {
        if (!isConnected()) {
            connect();
        }
        return server;
    }

    /**
     * The id is ignored; every caller gets the single POP3 server from getServer().
     */
    public MailServer getServer(int serverid) throws BimisException {
        //此版本不支持多服务器选择
        return this.getServer();
    }

    public static MailService getInstance(BimisUser user) throws BimisException {
      // Every call builds a new instance with its own connection state; only the SMTP settings are
      // shared.
      return new MailService(user);
    }

    public boolean isConnected() {
        // Once the flag drops to false it stays false until connect succeeds again.
        if ((server == null) || (server.getIsConnected() == false)) {
            this.isConnected = false;
        }
        return this.isConnected;
    }

    public boolean connect() throws BimisException {
        MailServer ms = null;
        // The flag is cleared first, so a failed or throwing attempt leaves the service marked
        // disconnected.
        this.isConnected = false;
        int srvid = 0;
        try {
                // Server id 0 is always used.
                POP3Server pop3srv = new POP3Server(srvid, this.user);
                if (pop3srv.connect()) {
                    this.server = (MailServer) pop3srv;
                    this.isConnected = true;
                } else {
                    pop3srv = null;
                }
                return this.isConnected;

        } catch (Exception ex) {
            // A BimisException keeps its code and only gets this method added to its path. Any
            // other exception is wrapped with code "0000".
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("MailService.connect()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("0000", "连接邮件服务出错!", "MailService.connect()", ex);
            }
        }
    }

    public void close() {
        //关闭登陆连接,如果关闭出错,只记录错误日志,不抛弃异常
        this.isConnected = false;
        try {
            if (this.server != null) {
                this.server.close();
            }
        } catch (Exception e) {
            log.logError(e.getMessage());
        }
    }

    public BimisUser getUser() {
        return user;
    }

    public void setUser(BimisUser newUser) {
        user = newUser;
    }


    public String getSmtphost() {
        return smtphost;
    }


    public void setSmtphost(String newSmtphost) {
        // This field is static, so the change applies to every instance. The session properties
        // are written only while the host key is absent, so after the first send a new host
        // reaches only the authenticated connect call.
        smtphost = newSmtphost;
    }


    public int getSmtpport() {
        return smtpport;
    }

    public void setSmtpport(int newSmtpport) {
        smtpport = newSmtpport;
    }


    public void sendMsg(MailMessage msg) throws BimisException {
        try {
            // For example, with a limit of 1000 a 1001-byte message is rejected with code "1000"
            // before any session work starts.
            if ((maxmessagesize != 0) && (msg.getSize() > maxmessagesize)) {
                throw new BimisException("1000", "发送的邮件大小超出限制!");
            }

            Properties props = System.getProperties();
            Session session;

            // The default session is shared across the JVM, and its Properties object is the one
            // written to below. Checking for the host key keeps the properties from being
            // rewritten on every send.
            session = Session.getDefaultInstance(props, null);
            props = session.getProperties();

            //SMTP properties not yet set
            if (props.getProperty(this.smtphostpropname) == null) {
                if (ConfigDocument.isDebug()) {
                    log.logDebug("seting smtp Properties");
                }
                // When authentication is off, "mail.smtp.auth" is not set at all.
                if (authRequired) {
                    props.put("mail.smtp.auth", "true");
                }
                props.put(this.smtphostpropname, this.smtphost);
                props.put(this.smtpportpropname, String.valueOf(this.smtpport));
                props.put(this.smtpprotocolpropname, this.smtpprotocol);
                props.put(this.smtpconnectiontimeoutpropname, String.valueOf(this.smtpconnectiontimeout));
                props.put(this.smtptimeoutpropname, String.valueOf(this.smtptimeout));
                props.put("mail.stmp.sendpartial", "false");
            }

            // The message is built before the transport is obtained, so a bad recipient or a
            // non-local message fails before any network work.
            Message m = genSendMsg(session, msg);
            // The cast to SMTPTransport gives access to getLastServerResponse in the finally
            // block.
            SMTPTransport t =
                    (SMTPTransport) session.getTransport("smtp");
            try {
                if (authRequired) {
                    // Authenticated sends log in with the user's code and plain password at the
                    // configured host.
                    t.connect(smtphost, this.user.getUserCode(), this.user.getPlainPassword());
                } else {
                    t.connect();
                }
                // Uses every recipient set on the message, which includes To, Cc and Bcc.
                t.sendMessage(m, m.getAllRecipients());
            } finally {
                // Runs whether or not the send succeeded, so the server response is logged and the
                // transport is always closed.
                if (verbose) {
                    log.logDebug("Response: " + t.getLastServerResponse());
                }

                t.close();
            }
        } catch (Exception e) {
            StringBuffer ermsg = new StringBuffer();
            if (e instanceof BimisException) {
                ((BimisException) e).addPath("MailService.sendMsg()");
                throw (BimisException) e;
            } else if (e instanceof SendFailedException) {
                MessagingException sfe = (MessagingException) e;
                /*
                **确认有意义的错误信息
                */

                if (sfe instanceof SMTPSendFailedException) {
                    SMTPSendFailedException ssfe =
                            (SMTPSendFailedException) sfe;
                    ermsg.append("SMTP SEND FAILED:");
                    ermsg.append("  Command: " + ssfe.getCommand());
                    ermsg.append("  RetCode: " + ssfe.getReturnCode());
                    ermsg.append("  Response: " + ssfe.getMessage());
                    if (verbose) {
                        log.logDebug(ssfe.toString());
                    }
                } else {
                    if (verbose) {
                        log.logDebug("Send failed: " + sfe.toString());
                    }
                }
                Exception ne;
                // Walks the chain while each link is a MessagingException, adding a failed or
                // succeeded entry per address. A non-MessagingException link ends the walk.
                while ((ne = sfe.getNextException()) != null &&
                       ne instanceof MessagingException) {
                    sfe = (MessagingException) ne;
                    if (sfe instanceof SMTPAddressFailedException) {
                        SMTPAddressFailedException ssfe =
                                (SMTPAddressFailedException) sfe;

                        ermsg.append("ADDRESS FAILED:");

                        if (verbose) {
                            log.logDebug(ssfe.toString());
                        }
                        ermsg.append("  Address: " + ssfe.getAddress());
                        ermsg.append("  Command: " + ssfe.getCommand());
                        ermsg.append("  RetCode: " + ssfe.getReturnCode());
                        ermsg.append("  Response: " + ssfe.getMessage());
                    } else if (sfe instanceof SMTPAddressSucceededException) {
                        ermsg.append("ADDRESS SUCCEEDED:");
                        SMTPAddressSucceededException ssfe =
                                (SMTPAddressSucceededException) sfe;
                        if (verbose) {
                            log.logDebug(ssfe.toString());
                        }
                        ermsg.append("  Address: " + ssfe.getAddress());
                        ermsg.append("  Command: " + ssfe.getCommand());
                        ermsg.append("  RetCode: " + ssfe.getReturnCode());
                        ermsg.append("  Response: " + ssfe.getMessage());
                    }

                }

            } else {
                ermsg.append("发送邮件出错!");
            }
            // Every exception except a BimisException, including a send failure, leaves with code
            // "0000" and the original attached as the cause.
            throw new BimisException("0000", ermsg.toString(), "MailService.sendMsg()", e);

        }
    }

    private static void init() throws BimisException {


        try {
            // The servername field marks the settings as loaded. If the configuration returns a
            // null server name, the settings are read again on each call.
            if (MailService.servername != null) {
                return;
            }
            MailConf mc = MailConf.getInstance();
            MailService.postmaster = mc.getPostmaster();
            MailService.servername = mc.getServername();
            MailService.maxmessagesize = mc.getMaxMessageSize();
            //smpt init
            MailService.smtpport = mc.getSmtpPort();
            MailService.smtpportpropname = "mail.smtp.port";

            MailService.smtphost = mc.getSmtpHost();
            MailService.smtphostpropname = "mail.smtp.host";

            MailService.smtpprotocol = mc.getSmtpProtocol();
            MailService.smtpprotocolpropname = "mail.smtp.protocol";

            MailService.smtpconnectiontimeout = mc.getSmtpConnectionTimeOut();
            MailService.smtpconnectiontimeoutpropname = "mail.smtp.connectiontimeout";

            MailService.smtptimeout = mc.getSmtpTimeOut();
            MailService.smtptimeoutpropname = "mail.smtp.timeout";

            // Read last; if any earlier getter throws, authRequired keeps its old value.
            MailService.authRequired = mc.isAuthRequired();
            //end init
        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("MailService.init()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("0000", "初始化邮件服务出错!", "MailService.init()", ex);
            }
        }
    }

    private Message genSendMsg(Session session, MailMessage msg) throws BimisException {
        try {
            ArrayList errors = new ArrayList();
            // Only a LocalMessage can be sent; its stored MimeMessage receives the headers and
            // recipients below.
            if (!(msg instanceof LocalMessage)) {
                throw new BimisException("0000", "只能发送本地邮件!");
            }
            LocalMessage lm = (LocalMessage) msg;
            MimeMessage m = lm.getContent();


            // A null or blank To list is rejected with code "1000" before any other header is set.
            if (lm.getTo() != null && lm.getTo().trim().length() > 0) {
                m.setRecipients(Message.RecipientType.TO, Helper.encodeAddress(lm.getTo())); //有可能有地址错|无法确认是否找到 要过滤
            } else {
                throw new BimisException("1000", "未设置收件人，不能发邮件!");

            }

            String from = lm.getFrom();
            // A blank From is replaced with the user's own address. In both cases only the first
            // decoded address becomes the sender.
            if (from.trim().length() > 0) {
                m.setFrom(Helper.encodeAddress(from)[0]);
            } else {
                from = this.user.getMailAddress();
                m.setFrom(Helper.encodeAddress(from)[0]);

            }
            // Without an explicit Reply-To, replies go to the sender address chosen above.
            if (lm.getReplyto() != null) {
                m.setReplyTo(Helper.encodeAddress(lm.getReplyto())); //有可能有地址错|法确认是否找到 要过滤
            } else {
                m.setReplyTo(Helper.encodeAddress(from)); //有可能有地址错|无法确认是否找到 要过滤
            }
            // Cc and Bcc are set only when present; an empty string is still passed to
            // encodeAddress.
            if (lm.getCc() != null) {
                m.setRecipients(Message.RecipientType.CC, Helper.encodeAddress(lm.getCc())); //有可能有地址错|无法确认是否找到 要过滤
            }
            if (lm.getBcc() != null) {
                m.setRecipients(Message.RecipientType.BCC, Helper.encodeAddress(lm.getBcc())); //有可能有地址错|无法确认是否找到 要过滤
            }

            m.setSubject(lm.getSubject());
            Date d = new Date();

            m.setSentDate(d);
            m.setHeader("X-Mailer", "valbetor jraf mail");
            MailFlags flags = lm.getFlags();
            if (flags != null) {
                // Priority handling by code: '1' sets X-Priority "1" and X-MSMail-Priority "High".
                // '5' sets "5" and "Low". '3' sets neither header. Any other character, such as
                // '2', sets only X-Priority.
                char pri = flags.getFlagValue(MailFlags.MailFlag.PRI);
                if (pri != '3') {
                    //一般优先级不设置
                    m.setHeader("X-Priority", String.valueOf(pri));
                }
                //相对微软的也设一下
                switch (pri) {
                    case '1': //HIGH
                        m.setHeader("X-MSMail-Priority", MailFlags.MailFlag.MSMailPriority.HIGH_PRIORITY);
                        break;
                    case '5': //LOW
                        m.setHeader("X-MSMail-Priority", MailFlags.MailFlag.MSMailPriority.LOW_PRIORITY);
                        break;
                    default:
                        ;
                }

            }


            /*
                            *暂时不做,留this 待做errors
                            */
            return m;
        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("MailService.genSendMsg()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("0000", "构造发送邮件出错!", "MailService.genSendMsg()", ex);
            }
        }

    }

    public static String getServerName() throws BimisException {

        if (servername == null) {
            // Lets callers read the server name without building an instance; the first such call
            // loads all SMTP settings.
            MailService.init();
        }
        return servername;

    }


}
