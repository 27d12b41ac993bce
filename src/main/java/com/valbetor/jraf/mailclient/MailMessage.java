package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.jdom.Element;

/**
 * 邮件的抽象描述。
 */
public abstract class MailMessage {
    /**
     * 邮件的优先级。 <br>
     */
    public static class PRIORITY {
        /**
         * 低优先级代码。
         */
        public final static transient char LOW_PRIORITY = '5';
        /**
         * 一般低优先级代码。
         */
        public final static transient char NORMAL_PRIORITY = '3';
        /**
         * 高优先级代码。
         */
        public final static transient char HIGH_PRIORITY = '1';
    }

    /**
     * 包含邮件的信箱。
     */
    protected MailFolder folder = null;

    /**
     * 邮件所有者。
     */
    protected int userID = 0;

    /**
     * 邮件内部ID,为用户分配的唯一标识。
     */
    protected String msgID = null;

    /**
     * 发件人地址，格式为uid@domname。
     */
    protected String from = null;

    /**
     * 邮件实际发送者。
     */
    protected String sender = null;

    /**
     * 收件人列表。
     */
    protected String to = null;

    /**
     * 回复地址列表。
     */
    protected String replyto = null;

    /**
     * 抄送人列表。
     */
    protected String cc = null;

    /**
     * 盲送人列表。
     */
    protected String bcc = null;

    /**
     * 邮件发送时间的字符串形式。
     */
    protected String sDate = null;

    /**
     * 邮件发送时间。
     */
    protected Date dDate = null;

    /**
     * 邮件主题。
     */
    protected String subject = "";

    /**
     * 邮件大小。
     */
    protected int size = 0;

    /**
     * 邮件的标志数组。
     */
    protected MailFlags flags = null;

    /**
     * 邮件附件的名字列表。
     */
    protected ArrayList attchNames = null;

    /**
     * 邮件的文本内容。
     */
    protected String plainText = null;

    /**
     * 邮件内容的类型。
     */
    protected String contentType = null;

    /**
     * 附件列表数组。
     */
    protected ArrayList attchMents = null;

    /**
     * 附件数目。
     */
    protected int attachCount = -1;

    /**
     * 析构函数。
     */
    @Override
    protected void finalize() {

    }

    /**
     * 得到该邮件所在的信箱。
     *
     * @return 邮件所在信箱
     */
    public MailFolder getFolder() {
        return folder;
    }

    /**
     * 设定邮件所在的信箱。
     *
     * @param fd 新的信箱<br>
     */
    public void setFolder(MailFolder fd) {
        folder = fd;
    }


    /**
     * 获取邮件内部唯一标识。
     *
     * @return 邮件消息ID
     */
    public String getMsgID() {
        return msgID;
    }

    /**
     * 获取发送地址。
     *
     * @return 邮件发送地址。
     */
    public String getFrom() {
        // Replaces a null or empty address with a single space and keeps it in the field, so after
        // the first call from is never null or empty. getTo, getReplyto, getCc, getBcc and
        // getSubject follow the same pattern.
        if (from == null || from.length() == 0) {
            from = " ";
        }
        return from;
    }

    /**
     * 设定邮件发送地址，未设回复地址时同时作为回复地址。
     *
     * @param newFrom 新的邮件发送地址。
     */
    public void setFrom(String newFrom) {
        // Copies the address into replyto only while replyto is still null. Once getReplyto has
        // run, replyto holds " ", so a later setFrom no longer fills it. Call setFrom before
        // reading the reply address.
        from = newFrom;
        if (replyto == null) {
            replyto = from;
        }
    }

    /**
     * 获取邮件实际发送者。
     *
     * @return 邮件实际发送者的用户名。
     */
    public String getSender() {
        // Unlike getFrom, returns null when no sender was set.
        return sender;
    }

    /**
     * 设定邮件发送者。
     *
     * @param newSender 邮件新的发送者。
     */
    public void setSender(String newSender) {
        sender = newSender;
    }

    /**
     * 获取邮件的收件地址列表。
     *
     * @return 邮件的收件地址列表。
     */
    public String getTo() {
        if (to == null || to.length() == 0)
            to = " ";
        return to;
    }

    /**
     * 设定邮件收件地址表。
     *
     * @param newTo 邮件新的收件地址表。
     */
    public void setTo(String newTo) {
        to = newTo;
    }

    /**
     * 获取邮件的回复地址。
     *
     * @return 邮件的回复地址。
     */
    public String getReplyto() {
        if (replyto == null || replyto.length() == 0) {
            replyto = " ";
        }
        return replyto;
    }

    /**
     * 设定邮件回复地址。
     *
     * @param newReplyto 邮件新的回复地址。
     */
    public void setReplyto(String newReplyto) {
        replyto = newReplyto;
    }

    /**
     * 获取邮件的抄送地址列表。
     *
     * @return 邮件的抄送地址列表。
     */
    public String getCc() {
        if (cc == null || cc.length() == 0) {
            cc = " ";
        }
        return cc;
    }

    /**
     * 设定邮件的抄送地址列表。
     *
     * @param newCc 邮件的新的抄送地址列表。
     */
    public void setCc(String newCc) {
        cc = newCc;
    }

    /**
     * 获取邮件的隐私地址列表。
     *
     * @return 邮件的隐私地址列表。
     */
    public String getBcc() {
        if (bcc == null || bcc.length() == 0) {
            bcc = " ";
        }
        return bcc;
    }

    /**
     * 设定邮件的隐私地址列表。
     *
     * @param newBcc 邮件的新隐私地址列表。
     */
    public void setBcc(String newBcc) {
        bcc = newBcc;
    }

    /**
     * 获得邮件的发送时间。
     *
     * @return 发送时间
     */
    public String getSDate() {
        // May be null. This class has no setter for sDate and does not derive it from dDate.
        return sDate;
    }

    /**
     * 获得邮件的发送时间。
     *
     * @return 邮件的发送时间
     */
    public Date getDDate() {
        return dDate;
    }

    /**
     * 设定邮件的发送时间。
     *
     * @param newDDate 新的发送时间
     */
    public void setDDate(Date newDDate) {
        dDate = newDDate;
    }

    /**
     * 获取邮件的主题。
     *
     * @return 邮件的主题。
     */
    public String getSubject() {
        // subject starts as "", so the first call turns it into " ".
        if (subject == null || subject.length() == 0)
            subject = " ";
        return subject;
    }

    /**
     * 设定邮件的主题。
     *
     * @param newSubject 邮件的新主题。
     */
    public void setSubject(String newSubject) {
        subject = newSubject;
    }

    /**
     * 获取邮件的大小。
     *
     * @return 邮件的大小。
     */
    public int getSize() {
        return size;
    }

    /**
     * 设定邮件的大小。
     *
     * @param newSize 邮件占用的大小。
     */
    public void setSize(int newSize) {
        size = newSize;
    }

    /**
     * 获取邮件的标志数组。
     *
     * @return 邮件的标志数组。
     */
    public MailFlags getFlags() {
        // May be null: the field starts null and nothing in this class fills it except setFlags.
        return flags;
    }

    /**
     * 设定邮件的标志数组。
     *
     * @param newFlags 邮件的新的标志数组。
     */
    public void setFlags(MailFlags newFlags) {
        // Keeps the reference, so later changes made through the same MailFlags object, such as
        // setFlagValue, show up in this message.
        flags = newFlags;
    }

    /**
     * 获取附件名称列表数组。
     *
     * @return 邮件附件名称列表数组。
     * @throws BimisException
     */
    public ArrayList getAttchNames() throws BimisException {
        // Returns the list itself, not a copy, so changes made by the caller alter this message's
        // list. Null until set.
        return attchNames;
    }

    /**
     * 设定邮件的附件名称列表。
     *
     * @param newAttchNames 新的邮件附件名称列表。
     * @throws BimisException
     */
    public void setAttchNames(ArrayList newAttchNames)
            throws BimisException {
        attchNames = newAttchNames;
    }

    /**
     * 附件内容列表数组。
     *
     * @return 附件内容列表数组。
     * @throws BimisException
     */
    public ArrayList getAttchMents() throws BimisException {
        // Returns the list itself, not a copy, so changes made by the caller alter this message's
        // list. Null until set.
        return attchMents;
    }

    /**
     * 设定邮件的附件内容列表。
     *
     * @param newAttchMents 邮件新的附件内容列表。
     * @throws BimisException
     */
    public void setAttchMents(ArrayList newAttchMents)
            throws BimisException {
        attchMents = newAttchMents;
    }

    /**
     * 获取邮件正文。
     *
     * @return 邮件的正文。
     * @throws BimisException
     */
    public String getPlainText() throws BimisException {
        return plainText;
    }

    /**
     * 设定邮件的正文。
     *
     * @param newPlainText 邮件的新正文。
     */
    public void setPlainText(String newPlainText) {
        plainText = newPlainText;
    }

    /**
     * 获取邮件内容的类型。
     *
     * @return 邮件内容的类型。
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 设定邮件正文的类型。
     *
     * @param newContentType 邮件正文新的类型。
     */
    public void setContentType(String newContentType) {
        contentType = newContentType;
    }

    /**
     * 获取邮件附件的内容
     *
     * @param attachIndex 附件的Index
     * @return 邮件附件的内容
     * @throws BimisException
     */
    abstract InputStream getFile(int attachIndex) throws BimisException;

    /**
     * 将邮件格式化为xml格式.
     *
     * @return 格式化后的邮件xml数据
     * @throws BimisException
     */
    public abstract Element toXml() throws BimisException;

    /**
     * 将邮件摘要格式化为xml格式跳过附件信息.
     *
     * @return 格式化后的邮件摘要xml数据
     * @throws BimisException
     */
    public abstract Element toXmlList() throws BimisException;

    /**
     * 设定邮件内部唯一标识。
     *
     * @param newMsgID 新的邮件内部唯一标识。
     */
    public void setMsgID(String newMsgID) {
        msgID = newMsgID;
    }

    /**
     * 获取邮件所属用户的ID。
     *
     * @return 邮件所属用户的ID。
     */
    public int getUserID() {
        return userID;
    }

    /**
     * 设定邮件所属用户的ID。
     *
     * @param newUserID 邮件的新所属用户ID。
     */
    public void setUserID(int newUserID) {
        userID = newUserID;
    }

    /**
     * @param newAttachCount The AttachCount to set.
     */
    public void setAttachCount(int newAttachCount) {
        // The field starts at -1 before any count is set. getAttachCount is abstract, so whether
        // it returns this stored value is up to the subclass.
        attachCount = newAttachCount;
    }

    /**
     * 获取邮件的附件个数。
     *
     * @return 邮件的附件个数。
     * @throws BimisException 得不到邮件附件个数。
     */
    public abstract int getAttachCount() throws BimisException;

}
