package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisUser;

import java.util.ArrayList;

import javax.mail.Folder;
import javax.mail.Message;

/**
 * 邮件服务器的抽象描述。
 */
public abstract class MailServer {
    /**
     * 邮件服务器类型的ID
     */
    protected int ID = 0;
    /**
     * 邮件服务器连接状态
     */
    protected boolean isConnected = false;
    /**
     * 邮件服务器域名
     */
    protected String host = null;
    /**
     * 邮件服务器端口
     */
    protected int port = 110;
    /**
     * 邮件服务器协议
     */
    protected String protocol = "pop3";
    /**
     * 邮件服务器端口的属性名
     */
    protected static String portpropname;
    /**
     * 邮件服务器域名的属性名
     */
    protected static String hostpropname;
    /**
     * 邮件服务器协议的属性名
     */
    protected static String protocolpropname;
    /**
     * 邮件服务器连接超时的属性名
     */
    protected static String connectiontimeoutpropname;
    /**
     * 邮件服务器会话超时的属性名
     */
    protected static String timeoutpropname;
    /**
     * 邮件服务器连接超时
     */
    protected static int connectiontimeout;
    /**
     * 邮件服务器会话超时
     */
    protected static int timeout;

    /**
     * 邮件服务器使用者的用户实例
     */
    protected BimisUser user = null;

    /**
     * 邮件服务器的收件箱
     */
    protected Folder inbox = null;

    /**
     * The finalizer deliberately does nothing.
     */
    @Override
    protected void finalize() {

    }

    /**
     * 构造函数
     */
    public MailServer(int id, String protocol, BimisUser user) {
        // Only ID, protocol and user are set here. The port stays 110 and the host stays null
        // until set separately.
        this.ID = id;
        this.protocol = protocol;
        this.user = user;
    }

    /**
     * 建立对邮件服务器的连接.
     *
     * @return 建立结果.
     * @throws BimisException 建立过程中的异常
     */
    abstract boolean connect() throws BimisException;

    /**
     * 关闭邮件服务器连接,释放被占有的资源.
     *
     * @throws BimisException 关闭过程中的异常
     */
    abstract void close() throws BimisException;

    /**
     * 从邮件服务器获取邮件的UID列表.
     *
     * @return 邮件服务器邮箱内邮件的ID集合.
     * @throws BimisException
     */
    abstract ArrayList getUIDs() throws BimisException;

    /**
     * 从邮件服务器获取给定ID的邮件.
     *
     * @param uid 邮件ID.
     * @return 给定uid的邮件.
     * @throws BimisException
     */
    abstract Message getMessage(String uid) throws BimisException;

    /**
     * 从邮件服务器获取所有邮件.
     *
     * @return 所有邮件.
     * @throws BimisException
     */
    abstract Message[] getMessages() throws BimisException;

    /**
     * 从邮件服务器获取指定段的邮件.
     *
     * @param start 起始段.
     * @param end   结束段.
     * @return 指定段的邮件.
     * @throws BimisException
     */
    abstract Message[] getMessages(int start, int end) throws BimisException;

    /**
     * 从邮件服务器获所有的指定UID集合的邮件.
     *
     * @param uids 指定的ID集.
     * @return 指定的ID集的所有邮件列表.
     * @throws BimisException
     */
    abstract Message[] getMessages(String[] uids) throws BimisException;

    /**
     * 取得邮件服务器中的邮件数量.
     *
     * @return 邮件服务器中的邮件数量.
     * @throws BimisException
     */
    abstract int getMessageCount() throws BimisException;

    /**
     * 取得邮件服务器中的邮件总大小.
     *
     * @return 邮件服务器中的邮件总大小.
     * @throws BimisException
     */
    abstract int getSize() throws BimisException;

    /**
     * 取得邮件服务器的URL地址.
     *
     * @return 邮件服务器的URL地址.
     * @throws BimisException
     */
    abstract String getURLName() throws BimisException;

    /**
     * 获取邮件服务器的标识
     *
     * @return ID
     */
    public int getID() {
        return ID;
    }

    /**
     * 设定邮件服务器的标识
     */
    public void setID(int newID) {
        ID = newID;
    }

    /**
     * 获取邮件服务器的地址
     *
     * @return 地址
     */
    public String getHost() {
        return host;
    }

    /**
     * 设定邮件服务器的地址
     */
    public void setHost(String newIP) {
        host = newIP;
    }

    /**
     * 获取邮件服务器的端口
     *
     * @return 端口号
     */
    public int getPort() {
        return port;
    }

    /**
     * 设定邮件服务器的端口
     */
    public void setPort(int newPort) {
        port = newPort;
    }

    /**
     * 获取邮件服务器使用者
     *
     * @return user
     */
    public BimisUser getUser() {
        return user;
    }

    /**
     * 设定邮件服务器的使用者.
     */
    public void setUser(BimisUser newUser) {
        user = newUser;
    }

    /**
     * 获取邮件服务器的收件箱.
     *
     * @return 收件箱
     * @throws BimisException
     */
    public Folder getInbox() throws BimisException {
        // This returns null until setInbox() is called; this class never opens a folder itself.
        return inbox;
    }

    /**
     * 设定邮件服务器的收件箱.
     */
    public void setInbox(Folder newInbox) {
        inbox = newInbox;
    }

    /**
     * 获取邮件服务器的协议定义.
     *
     * @return 邮件服务器的协议
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * 返回邮件服务器的连接状态
     *
     * @return 如果连接返回true, 否则返回false.
     */
    public boolean getIsConnected() {
        // This class never changes the flag itself; it stays false unless a subclass sets it.
        return isConnected;
    }
}
