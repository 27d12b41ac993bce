package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisUser;

import java.util.ArrayList;

/**
 * 邮件夹描述。
 */
public abstract class MailFolder {
    /**
     * 描述系统默认邮箱保存具有特殊功能的箱的索引。
     */
    public static class SysFolderType {
        /**
         * 收件箱的索引。
         */
        public final static int INBOX = 0;

        /**
         * 草稿夹的索引。
         */
        public final static int DRAFT = 1;

        /**
         * 发件箱的索引。
         */
        public final static int OUTBOX = 2;

        /**
         * 垃圾箱的索引。
         */
        public final static int TRASH = 3;

        /**
         * 自定义箱的索引。
         */
        public final static int USER = 4;

        /**
         * 保留扩充索引基数。
         */
        public final static int BASE = 10;
    }

    /**
     * 系统默认保存具有某些特殊功能的箱的描述。
     */
    public static class SysFolder {
        /**
         * 箱ID
         */
        final int folderID;

        /**
         * 箱的名称。
         */
        final String FolderName;

        /**
         * 箱的类定义名
         */
        final String ClassName;

        /**
         * @param folderID
         * @param FolderName
         * @param classname
         */
        SysFolder(int folderID, String FolderName, String classname) {
            this.folderID = folderID;
            this.FolderName = FolderName;
            this.ClassName = classname;
        }
    }

    /**
     * 系统默认的箱。
     */
    static SysFolder[] _sysFolder =
            {
                    new SysFolder(SysFolderType.INBOX, "收件箱", "ServerFolder"),
                    new SysFolder(SysFolderType.DRAFT, "草稿箱", "LocalFolder"),
                    new SysFolder(SysFolderType.OUTBOX, "发件箱", "LocalFolder"),
                    new SysFolder(SysFolderType.TRASH, "垃圾箱", "LocalFolder"),
                    new SysFolder(SysFolderType.USER, "自定义", "LocalFolder")
            };

    /**
     * 邮件所有者。
     */
    protected BimisUser user = null;

    /**
     * 邮件夹的大小。
     */
    protected int size = 0;

    /**
     * 该邮件夹内的邮件数。
     */
    protected int messagesCount = 0;

    /**
     * 该邮件夹内的新邮件数。
     */
    protected int newMessageCount = 0;

    /**
     * 邮件夹的名称。
     */
    protected String folderName = null;

    /**
     * 邮件夹ID。
     */
    protected int folderID = 0;

    /**
     * 上级邮件夹ID。
     */
    protected int upFolderID = 0;

    /**
     * 调用者检测该邮件夹是否已经被打开的标识。
     */
    protected boolean isOpened = false;

    /**
     * 邮件的存储类型。
     */
    protected char storeType = '0';

    @Override
    protected void finalize() {

    }

    /**
     * 构造函数，指定邮件夹的主要属性。
     *
     * @param folderName 邮件夹名
     * @param user       邮件所有者
     * @param folderID   邮件夹ID
     * @param upFolderID 上级邮件夹ID
     */
    public MailFolder(String folderName, BimisUser user, int folderID, int upFolderID) {
        // Stores the arguments as given. No check is made on the name or the IDs, and user may be
        // null.
        this.folderName = folderName;
        this.user = user;
        this.folderID = folderID;
        this.upFolderID = upFolderID;
    }

    /**
     * Leaves every field at its default: name and user null, both IDs 0, size and counts 0, not
     * opened.
     */
    public MailFolder() {

    }

    /**
     * 获取文件夹的用户。
     *
     * @return {@link #user}
     */
    public BimisUser getUser() {
        return user;
    }

    /**
     * 设定文件夹的用户。
     *
     * @param newUser
     */
    public void setUser(BimisUser newUser) {
        user = newUser;
    }

    /**
     * 获取文件夹的名称。
     *
     * @return 文件夹名称。
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * 设定文件夹名称。
     *
     * @param newFolderName 文件夹名称。
     */
    public void setFolderName(String newFolderName) {
        folderName = newFolderName;
    }

    /**
     * 获取父节点的ID。
     *
     * @return 父节点的ID。
     */
    public int getUpFolderID() {
        return upFolderID;
    }

    /**
     * 设定父节点的ID。
     *
     * @param newUpFolderID 父节点的ID。
     */
    public void setUpFolderID(int newUpFolderID) {
        upFolderID = newUpFolderID;
    }

    /**
     * 获取该邮件夹的ID。
     *
     * @return 邮件夹的ID
     */
    public int getFolderID() {
        return folderID;
    }

    /**
     * 设定邮件夹的ID
     *
     * @param newFolderID 邮件夹的ID
     */
    public void setFolderID(int newFolderID) {
        folderID = newFolderID;
    }

    /**
     * 获取文件夹的大小。
     *
     * @return 文件夹的大小。
     */
    public int getSize() {
        return size;
    }

    /**
     * 设定文件夹的大小。
     */
    public void setSize(int size) {
        // Stores the value as given; this class does not compute it from the messages.
        this.size = size;
    }

    /**
     * 获取操作权限下邮件夹内的邮件数。
     *
     * @return <code>folder</code>内的邮件数。
     * @exception BimisException
     */
    public abstract int getMessagesCount() throws BimisException;

    /**
     * 设定邮件夹内的邮件数。
     *
     * @param count 邮件夹内的邮件数。
     */
    public void setMessagesCount(int count) {
        // This class never reads messagesCount. getMessagesCount is abstract, so the stored count
        // is only used if a subclass returns it.
        messagesCount = count;
    }

    /**
     * 操作权限下获取邮件夹内的新邮件数。
     *
     * @return <code>folder</code>内的新邮件数。
     * @exception BimisException
     */
    public abstract int getNewMessageCount() throws BimisException;

    /**
     * 设定邮件夹内的新邮件数。
     *
     * @param count 邮件夹内的新邮件数。
     */
    public void setNewMessageCount(int count) {
        // As with setMessagesCount, this class only stores the value and getNewMessageCount is
        // left to subclasses.
        newMessageCount = count;
    }

    /**
     * 判断邮件夹是否存在。
     *
     * @return <code>folder</code>存在则返回true, 否则返回false。
     */
    public abstract boolean exists();

    /**
     * 关闭该邮件夹。同时关闭该邮件夹内的邮件。
     */
    public abstract void close();

    /**
     * 判断邮件夹是否被打开。
     *
     * @return 如果已被打开返回true, 否则返回false。
     */
    public boolean isOpen() {
        // Reports a field that this class only initializes to false. Changing it is left to the
        // subclass implementations of open and close.
        return isOpened;
    }

    /**
     * 打开该邮件夹。
     *
     * @return 返回false, 认为是失败，否则返回true。
     * @exception BimisException
     */
    public abstract boolean open() throws BimisException;

    /**
     * 获取该邮件夹下的子邮件夹列表。<br>
     *
     * @return 该邮件夹下的子邮件夹列表。
     * @exception BimisException
     */
    public abstract MailFolder[] listSubscribed()
            throws BimisException;

    /**
     * 获取该邮件夹的完整路径名。
     *
     * @return 该邮件夹的完整路径名。
     * @exception BimisException
     */
    public abstract String getFullName()
            throws BimisException;

    /**
     * 从邮件夹中获取给定内部ID的邮件。
     *
     * @param messageID 邮件的内部ID。
     * @return 内部ID为<code>messageID</code>的邮件。
     * @exception BimisException
     */
    public abstract MailMessage getMessage(String messageID)
            throws BimisException;

    /**
     * 获取邮件夹中的所有邮件。
     *
     * @return 邮件夹中的所有邮件。
     * @exception BimisException
     */
    public abstract MailMessage[] getMessages()
            throws BimisException;

    /**
     * 获取邮件夹中给定内部ID的邮件。
     *
     * @param messageIDs 邮件的内部ID。
     * @return 给定内部ID的邮件。
     * @exception BimisException
     */
    public abstract MailMessage[] getMessages(String[] messageIDs)
            throws BimisException;

    /**
     * 获取给定索引之间的邮件。
     *
     * @param start 起始的索引号
     * @param end   结束的索引号
     * @return 从start开始，到end结束的邮件对象
     * @exception BimisException
     */
    public abstract MailMessage[] getMessages(int start, int end)
            throws BimisException;

    /**
     * 将一个新邮件增加到该邮件夹中。
     *
     * @param message 新邮件。
     * @exception BimisException
     */
    public abstract boolean addMessage(MailMessage message) throws BimisException;

    /**
     * 为邮件夹中给定内部ID的邮件设定标志。
     *
     * @param messageIDs 待设置标志的邮件内部ID
     * @param flag       标志的位序
     * @param value      要设定的值
     * @exception BimisException
     */
    public abstract void setFlags
            (String[] messageIDs,
             int flag, char value) throws BimisException;

    /**
     * 将邮件移动到目标邮件夹。
     *
     * @param target  目标邮件夹
     * @param message 待移动的邮件
     * @exception BimisException
     */
    public abstract void moveMessageTo(MailFolder target, MailMessage message)
            throws BimisException;

    /**
     * 将邮件移动到目标邮件夹。
     *
     * @param target    目标邮件夹
     * @param messageID 邮件的内部ID
     * @exception BimisException
     */
    public abstract void moveMessageTo(MailFolder target, String messageID)
            throws BimisException;

    /**
     * 将多封邮件移动到目标邮件夹。
     *
     * @param target     目标邮件夹
     * @param messageIDs 邮件的内部ID号
     * @exception BimisException
     */
    public abstract void moveMessageTo(MailFolder target, String[] messageIDs)
            throws BimisException;

    /**
     * 取系统默认的文件夹。
     *
     * @param user 文件夹所有者
     * @return 系统默认的文件夹。
     */
    public static ArrayList getSysFolders(BimisUser user) {
        // Builds a new list on every call, with one folder per _sysFolder entry in table order.
        // Because the entries carry IDs 0 to 4 in that order, the list index equals the
        // SysFolderType value; for example, get(SysFolderType.TRASH) is the trash folder.
        // Reordering the table breaks that.
        ArrayList mfs = new ArrayList();
        MailFolder mf = null;
        for (int i = 0; i < _sysFolder.length; i++) {
            // Only the exact class name "ServerFolder" yields a ServerFolder; any other name falls
            // through to LocalFolder.
            if (_sysFolder[i].ClassName.equals("ServerFolder")) {
                mf = new ServerFolder(_sysFolder[i].FolderName, user, _sysFolder[i].folderID);
                mfs.add(mf);
            } else {
                // Passes the folder ID as the parent ID as well, so each local system folder is
                // recorded as its own parent. For example, the draft folder gets folderID 1 and
                // upFolderID 1.
                mf = new LocalFolder(_sysFolder[i].FolderName, user, _sysFolder[i].folderID, _sysFolder[i].folderID);
                mfs.add(mf);
            }
        }
        return mfs;
    }

    /**
     * 创建子夹。
     *
     * @param folderName 新夹名称
     * @exception BimisException 创建失败或名称重复等原因
     */
    public abstract void createSubFolder(String folderName) throws BimisException;

    /**
     * 删除该文件夹，会将其下级子文件夹也一并删除。
     *
     * @exception BimisException 删除失败的原因。
     */
    public abstract void delete()
            throws BimisException;
}
