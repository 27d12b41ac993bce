/*
 * Stores and reads a user's local mail folders and their messages in two database tables:
 * oams_mal_folder holds folders and oams_mal_loclmsg holds messages, and both are filtered by user
 * id. Folder ids below 10 are preset folders whose names come from MailFolder._sysFolder, while
 * other ids are read from oams_mal_folder. getInfo routes to one of these lookups, and both
 * lookups then fill the message count, total size and new-message count through getAllFolderInfo.
 * Each database method takes a connection from ConnectionDispenser. On failure it tags a
 * BimisException with a method label and rethrows it, or wraps any other exception in a new
 * BimisException, and it releases the statement and result set in finally. Moving messages records
 * the source folder id in prefolder.
 */
package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.services.BimisUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * <p>
 * Title: 本地邮件夹
 * </p>
 *
 */
public class LocalFolder extends MailFolder {

    /**
     * Used only by getInfo(BimisUser, int), which sets the id and user before loading the folder.
     */
    protected LocalFolder() {
	super();
    }

    /**
     * 接收 给定用户上的指定folder的信息
     * @param user BimisUser
     * @param folderID int
     * @throws BimisException
     * @return LocalFolder
     */
    public static LocalFolder getInfo(BimisUser user, int folderID) throws
	    BimisException {
	LocalFolder lf = new LocalFolder();
	// Both the id and the user must be set before getInfo(lf), because the lookups read the folder
	// id to choose system or user folder and read the user id in every query.
	lf.setFolderID(folderID);
	lf.setUser(user);
	getInfo(lf);
	return lf;

    }

    protected void finalize() {

    }

    public LocalFolder(String folderName, BimisUser user, int folderID,
	    int upFolderID) {
	super(folderName, user, folderID, upFolderID);
    }

    public int getNewMessageCount() throws BimisException {
	// A nonzero count is served from the field, which getAllFolderInfo also fills. A zero count is
	// never cached, so an empty folder queries the table on every call.
	if (newMessageCount != 0)
	    return newMessageCount;
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    StringBuffer sql = new StringBuffer();
	    // Counts the rows of this user and folder whose unread column is '0'; this class treats
	    // those rows as new messages throughout.
	    sql = sql.append("select ").append(" count(*) ")
		    .append(
		    " from oams_mal_loclmsg where unread='0' and userid =").
		    append(user.getUserID()).
		    append(
		    " and folder=").append(getFolderID());
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();
	    // When there is no row, 0 is returned and the field stays 0.
	    if (rs == null || !rs.next())
		return 0;
	    newMessageCount = rs.getInt(1);
	    rs.close();
	    return newMessageCount;
	}

	catch (Exception ex) {
	    // A BimisException raised inside the try gets this method's label added and is rethrown
	    // unchanged; any other exception, such as an SQLException, is wrapped with code "0000".
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).
			addPath("LocalFolder.getNewMessageCount()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "取新邮件数出错!",
		    "LocalFolder.getNewMessageCount()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}
    }

     public int getMessagesCount() throws BimisException {
	// Uses the same caching rule as getNewMessageCount, but counts every message in the folder
	// regardless of its unread value.
	if (messagesCount != 0)
	    return messagesCount;
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	 try {
	     StringBuffer sql = new StringBuffer();
	     sql = sql.append("select ").append(" count(*) ")
		     .append(" from oams_mal_loclmsg where userid =")
		     .append(user.getUserID()).append(" and folder= ").append(
		     getFolderID());
	     ps = conn.prepareStatement(sql.toString());
	     rs = ps.executeQuery();
	     if (rs == null || !rs.next())
		 return 0;
	     messagesCount = rs.getInt(1);
	     rs.close();
	     return messagesCount;
	 }

	 catch (Exception ex) {
	     if (ex instanceof BimisException) {
		 (( (BimisException) ex)).
			 addPath("LocalFolder.getMessagesCount()");
		 throw ( (BimisException) ex);
	     }
	     throw new BimisException("0000", "取邮件数出错!",
				      "LocalFolder.getMessagesCount()", ex);
	 }
	 finally {
	     DBConnection.releaseConnection(null, ps, rs);
	 }

     }

     /**
      * <P>Description: 接收文件夹信息. 如该文件夹为自定义文件夹,则注意调用时已
      * 包含folderID和user的信息。</P>
     * @param folder LocalFolder
     * @throws BimisException
     */
    public static void getInfo(LocalFolder folder) throws BimisException {
	int folderid;
	// Precondition: the folder already carries its id and, for ids of 10 or more, its user, since
	// getUserFolderInfo reads both.
	folderid = folder.getFolderID();
	//取系统预置文件夹信息
	if (folderid < 10)
	    getSystemFolderInfo(folder);
	//取用户自定义文件夹信息
	else
	    getUserFolderInfo(folder);
    }

    /**
     * <P>Description: 取下级文件夹列表.</P>
     * @return MailFolder[] 返回下级夹的列表
     * @throws BimisException
     */
    public MailFolder[] listSubscribed() throws BimisException {
	// Children are the rows of this user whose folderup equals this folder's id. Each child is
	// built with this folder as its parent, and the result is an empty array when there are no
	// children.
	ArrayList ar = new ArrayList();
	MailFolder mf = null;
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    StringBuffer sql = new StringBuffer();
	    sql = sql.append("select * from oams_mal_folder ")
		    .append("where userid=").append(user.getUserID())
		    .
		    append(" and folderup=").append(folderID);
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();
	    while (rs.next()) {
		int folderid = rs.getInt("folderid");
		String foldername = rs.getString("foldername");
		// Only the name and id are filled here; the counts of each child stay unloaded until
		// getInfo is called on it.
		mf = new LocalFolder(foldername, user, folderid, folderID);
		ar.add(mf);
	    }
	    rs.close();
	    return (MailFolder[]) ( (MailFolder[]) ar.toArray(new MailFolder[0]));
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.listSubscribed()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "取子文件夹出错!",
				     "LocalFolder.listSubscribed()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}
    }
    /**
     * <P>Description: 建立子文件夹</P>
     * @param folderName String
     * @throws BimisException
     */
    public void createSubFolder(String folderName) throws BimisException {
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    StringBuffer sql = new StringBuffer();
	    // 获得userid 下的folders 中的最大id  +1 为用户新文件夹的id
	    sql = sql.append("select isnull(max(folderid)+1,0) from oams_mal_folder").
		    append(" where userid=").append(user.getUserID());
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();
	    // max over no rows is null, so isnull turns it into 0; the query therefore always returns
	    // one row.
	    rs.next();
	    int newFolderID = rs.getInt(1);
	    //预置文件夹占用  文件夹编号  < 10 ； 最小的用户自定义文件夹编号为 11
	    rs.close();
	    // Example: a user with no folders gets 0, which becomes 11; a user whose highest id is 15
	    // gets 16.
	    if (newFolderID < 10)
		newFolderID = 11;
	    sql = new StringBuffer();
	    sql = sql.append(
		    "insert into oams_mal_folder(userid,folderid,foldername,folderup)").
		    append(" values(?,?,?,?)");
	    ps = conn.prepareStatement(sql.toString());
	    ps.setInt(1, user.getUserID());
	    ps.setInt(2, newFolderID);

	    ps.setString(3, folderName);
	    // The new folder's parent is this folder, so listSubscribed on this folder will include
	    // it.
	    ps.setInt(4, getFolderID());

	    ps.execute();
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.create()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "建文件夹出错!",
				     "LocalFolder.createSubFolder()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}
    }



    /**
     * <P>Description: 删除指定的文件夹</P>.
     * @param folderID int
     * @param user BimisUser
     * @throws BimisException
     */
    public static void deleteFolder(int folderID, BimisUser user) throws
	    BimisException {
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    StringBuffer sql = new StringBuffer();
	    // Deletion goes in three steps: refuse if any folder of this user has this one as parent,
	    // refuse if it still holds messages, and only then delete the folder row.
	    sql = sql.append("select count(1) from oams_mal_folder ").
		    append("where userid=").append(user.getUserID()).
		    append(" and folderup=").append(folderID);
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();
	    rs.next();
	    // This exception is thrown inside the try, so the catch below adds the label
	    // "LocalFolder.delete()" and rethrows it with code "1000" kept.
	    if (rs.getInt(1) > 0)
		throw new BimisException("1000", "有子文件夹，不能删除!");
	    rs.close();
	    sql = new StringBuffer();
	    // Example: a folder with no subfolders but 2 messages passes the first check and is
	    // refused here, and its row stays.
	    sql = sql.append("select count(1) from oams_mal_loclmsg").
		    append(" where userid=")
		    .append(user.getUserID()).append(" and folder=")
		    .append(folderID);
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();
	    rs.next();
	    if (rs.getInt(1) > 0)
		throw new BimisException("1000", "文件夹内有邮件，不能删除!");
	    rs.close();
	    //ok,删除
	    sql = new StringBuffer();
	    // Only the folder row is removed; both checks above guarantee that no child folders or
	    // messages point at it at this moment.
	    sql = sql.append("delete from oams_mal_folder").append(" where userid=")
		    .append(user.getUserID()).append(" and folderid=")
		    .append(folderID);
	    ps = conn.prepareStatement(sql.toString());
	    ps.execute();
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.delete()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "删文件夹出错!", "LocalFolder.delete()",
				     ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}
    }

    /**
     * <P>Description: 更改文件夹名称</P>
     * @param folderID int 文件夹编号
     * @param folderName String 新文件夹名称
     * @param user BimisUser 文件夹所有者
     * @throws BimisException
     */
    public static void update(int folderID, String folderName, BimisUser user) throws
	    BimisException {
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {

	    StringBuffer sql = new StringBuffer();
	    sql = new StringBuffer();
	    // The row is matched by both user id and folder id, so a user can only rename folders
	    // recorded under their own id; an id with no row updates nothing and raises no error.
	    sql = sql.append(
		    "update oams_mal_folder set foldername=?")
		    .append(" where userid=")
		    .append(user.getUserID())
		    .append(" and folderid=").append(folderID);
	    ps = conn.prepareStatement(sql.toString());
	    ps.setString(1, folderName);
	    ps.execute();

	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.update()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "文件夹重命名出错!",
				     "LocalFolder.update()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}
    }

    /**
     * <P>Description: 判断文件夹是否存在 </P>
     * @return boolean true|false
     */
    public boolean exists() {
	// Preset ids are reported as existing without a query.
	if (getFolderID() < 10)
	    return true;
	try {
	    // Besides testing existence, this reloads this object's name, parent id and counts from
	    // the database. Any BimisException, including the "no such folder" one, becomes false.
	    getUserFolderInfo(this);
	    return true;
	}
	catch (BimisException ex) {
	    return false;
	}
    }

    public void close() {

    }

    public boolean open() {
	return true;
    }

    /**
     * <P>Description: 取当前文件夹全部路径名</P>
     * @return String
     */
    public String getFullName() {
	// Folders are not given a path through their parents, so the full name is only this folder's
	// own name.
	return folderName; //全部路径名为当前文件夹名称
    }

    /**
     * <P>Description: 取邮件信息</P>
     * @param msgID String 邮件编号
     * @return MailMessage
     * @throws BimisException
     */
    public MailMessage getMessage(String msgID) throws BimisException {

	// The lookup is delegated to LocalMessage with this folder as context.
	MailMessage msg = LocalMessage.getInfo(msgID, this);
	return msg;
    }

    /**
     * <P>Description: 取邮件组信息</P>
     * @return MailMessage[] 返回本文件夹内所有邮件
     * @throws BimisException
     */
    public MailMessage[] getMessages() throws BimisException {
	ResultSet rs = null;
	PreparedStatement ps = null;
	int rcdcnt = 0;
	MailFlags mfs = null;
	ArrayList msgs = new ArrayList();
	LocalMessage msg = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    StringBuffer sql = new StringBuffer();
	    // Rows are ordered by unread first, then newest send date first.
	    sql = sql.append("select ")
		    .append(" msgid,userid,mail_from,mail_to, cc, bcc, replyto, subject").
		    append(", attach, unread, flag, size, senddt, state, folder, prefolder ").
		    append(" from oams_mal_loclmsg where userid=")
		    .append(user.getUserID()).append(" and folder = ").append(
		    getFolderID()).append(" order by unread,senddt desc");
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();
	    if (rs == null)
		return null;
	    while (rs.next()) {
		msg = new LocalMessage();
		// The integer message id is turned into a string to match the String ids used by
		// getMessage and the move methods.
		msg.setMsgID(rs.getInt("msgid") + "");
		msg.setUserID(rs.getInt("userid"));
		msg.setFrom(rs.getString("mail_from"));
		msg.setTo(rs.getString("mail_to"));
		msg.setCc(rs.getString("cc"));
		msg.setBcc(rs.getString("bcc"));
		msg.setReplyto(rs.getString("replyto"));
		msg.setSubject(rs.getString("subject"));
		msg.setAttachCount(rs.getInt("attach"));
		msg.setFlags(new MailFlags(rs.getString("flag")));
		msg.setSize(rs.getInt("size"));
		msg.setDDate(rs.getTimestamp("senddt"));
		// Only the first character of state is kept. An empty or null state throws here, and the
		// catch wraps that exception.
		msg.setState(rs.getString("state").charAt(0));
		msg.setFolderid(rs.getInt("folder"));
		msg.setPrefolder(rs.getInt("prefolder"));
		msgs.add(msg);
		rcdcnt++;
	    }
	    rs.close();
	    // An empty folder gives null, not an empty array, and leaves messagesCount untouched.
	    // Otherwise the cached count is replaced by the number of rows read.
	    if (msgs.size() < 1)
		return null;
	    messagesCount = rcdcnt;
	    return (LocalMessage[]) ( (LocalMessage[]) msgs.toArray(new LocalMessage[0]));
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.getMessages()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "取邮件信息出错!",
				     "LocalFolder.getMessages()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}

    }

    public MailMessage[] getMessages(String[] msgnums) {
	return null;
    }

    public MailMessage[] getMessages(int start, int end) {
	return null;
    }

    /**
     * <P>Description: 增加邮件信息</P>
     * @param msg MailMessage
     * @throws BimisException
     * @return boolean 添加成功,返回true; 否则,返回false.
     */
    public boolean addMessage(MailMessage msg) throws BimisException {
	LocalMessage lm = null;

	// A LocalMessage is first rebound to this folder's id and then stored.
	if (msg instanceof LocalMessage) {
	    lm = (LocalMessage) msg;
	    lm.setFolderid(getFolderID());
	    LocalMessage.add(this, lm);
	}
	else if (msg instanceof ServerMessage) {
	    // A ServerMessage is converted through the LocalMessage copy constructor and stored under
	    // this folder. Any other message type stores nothing and returns false.
	    ServerMessage sm = (ServerMessage) msg;
	    lm = new LocalMessage(sm);
	    LocalMessage.add(this, lm);
	}
	else {
	    return false;
	}

	return true;
    }

    /**
     * <P>Description: 设置邮件标志.</P>
     * @param msgsid String[] 邮件编号
     * @param flag int     标志位
     * @param value char    更新的值
     * @throws BimisException
     */
    public void setFlags(String[] msgsid, int flag, char value) throws
	    BimisException {
	LocalMessage msg = null;

	// Each id is loaded and updated on its own. If one fails, the ids before it remain updated and
	// the exception ends the loop.
	for (int i = 0; i < msgsid.length; i++) {
	    msg = LocalMessage.getInfo(msgsid[i], this);
	    setFlags(msg, flag, value);
	}
    }

    /**
     * <P>Description: 设置邮件标志</P>
     * @param msg LocalMessage
     * @param flag int
     * @param value char
     * @throws BimisException
     */
    public void setFlags(LocalMessage msg, int flag, char value) throws
	    BimisException {
	MailFlags mf = null;
	// The flag is changed on the message's own MailFlags object and then persisted through
	// LocalMessage.update.
	mf = msg.getFlags();
	mf.setFlagValue(flag, value);
	LocalMessage.update(msg);
    }

    ///////////////////non-public method/////////////////////////////////////
    /**
     * <P>Description: 非公共方法</P>
     * @param fd LocalFolder
     * @throws BimisException
     */
    private static void getSystemFolderInfo(LocalFolder fd) throws
	    BimisException {
	int folderID = fd.getFolderID();
	// User folder ids are ignored here; a negative id reaches the array index below and throws.
	if (folderID >= 10)
	    return;

	fd.setFolderName(MailFolder._sysFolder[folderID].FolderName);
	// A preset folder is recorded as its own parent.
	fd.setUpFolderID(folderID);

	// 根据该folder的 folderID 读取此folder 里有多少邮件，包括新邮件,邮件字节总和
	getAllFolderInfo(fd);
    }

    /**
     * <P>Description:非公共方法 </P>
     * @param fd LocalFolder
     * @throws BimisException
     */
    private static void getUserFolderInfo(LocalFolder fd) throws
	    BimisException {

	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    BimisUser user = fd.getUser();
	    StringBuffer sql = new StringBuffer();
	    sql = sql.append(
		    "select foldername,folderup from oams_mal_folder where userid="
		    ).append(user.getUserID()).append(" and folderid= ").append(
		    fd.getFolderID());

	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();

	    // A missing row raises code "1000" inside the try; the catch adds the label and rethrows
	    // it, and exists relies on this to return false.
	    if (rs == null || !rs.next())
		throw new BimisException("1000", "无此文件夹! ",
					 "LocalFolder.getUserFolderInfo()");

	    String folderName = rs.getString("foldername");
	    int upfolderID = rs.getInt("folderup");
	    rs.close();

	    fd.setFolderName(folderName);
	    fd.setUpFolderID(upfolderID);

	    //根据本folder的folderID 读取此folder 里有多少邮件，包括新邮件,邮件字节总和
	    getAllFolderInfo(fd);
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).
			addPath("LocalFolder.getUserFolderInfo()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "取文件夹信息出错!",
				     "LocalFolder.getUserFolderInfo()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}

    }

    /**
     * <P>Description:非公开方法 </P>
     * @param fd LocalFolder
     * @throws BimisException
     */

    private static void getAllFolderInfo(LocalFolder fd) throws
	    BimisException {
	ResultSet rs = null;
	PreparedStatement ps = null;
	// getAllFolderInfo runs two queries on one connection: count plus total size, then the count
	// of unread='0' rows.
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {
	    BimisUser user = fd.getUser();
	    StringBuffer sql = new StringBuffer();
	    // isnull makes the size 0 for an empty folder. Example: three messages of 100, 200 and 50
	    // bytes give f_count 3 and size 350.
	    sql = sql.append(
		    "select count(*) as f_count,isnull(sum(size),0) as size from oams_mal_loclmsg").
		    append(" where userid=")
		    .append(user.getUserID()).append(" and folder= ").append(
		    fd.getFolderID());
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();

	    // Without a row the method returns early and the fields keep their earlier values.
	    if (rs == null || !rs.next())
		return;

	    fd.setMessagesCount(rs.getInt("f_count"));
	    fd.setSize(rs.getInt("size"));

	    rs.close();
	    sql = new StringBuffer();
	    sql = sql.append("select count(*) as newcount from oams_mal_loclmsg where userid=").
		    append(user.getUserID()).
		    append(" and folder= ").append(fd.getFolderID()).
		    append(" and unread='0'");
	    ps = conn.prepareStatement(sql.toString());
	    rs = ps.executeQuery();

	    if (rs == null || !rs.next())
		return;

	    // The new-message count is written straight to the field, while the other two values go
	    // through setters.
	    fd.newMessageCount = rs.getInt("newcount");
	    rs.close();
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).
			addPath("LocalFolder.getAllFolderInfo()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "取文件夹信息出错!",
				     "LocalFolder.getAllFolderInfo()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}

    }

    /**
     * <p>方法说明 将该邮件移动到给定的目的文件夹、当前文件夹为给定文件夹保留在prefolder</p>
     *
     * @param fd the fd
     * @param msg the msg
     *
     * @throws BimisException the bimis exception
     */
    public void moveMessageTo(MailFolder fd, MailMessage msg) throws
	    BimisException {
	// Only local folders can be targets; anything else is refused before any change.
	if (! (fd instanceof LocalFolder)) {
	    throw new BimisException("1000", "不能向非本地邮箱移动邮件",
				     "LocalFolder.moveMessageTo()");
	}
	if (msg instanceof LocalMessage) {
	    LocalMessage lm = (LocalMessage) msg;
	    // The source folder id is saved in prefolder before the message is rebound to the target,
	    // and the change is then persisted.
	    int prefd = this.getFolderID();
	    lm.setPrefolder(prefd);
	    msg.setFolder(fd);
	    LocalMessage.update(lm);
	}
	else if (msg instanceof ServerMessage) {
	    // A server message is copied into the local table under the target folder, and its
	    // prefolder becomes its server folder's id. The server copy is deleted only after the add,
	    // so a failed add leaves the server message in place.
	    LocalMessage lm = new LocalMessage( (ServerMessage) msg);
	    lm.setFolder(fd);
	    lm.setPrefolder(msg.getFolder().getFolderID());
	    LocalMessage.add( (LocalFolder) fd, lm);
	    ServerMessage.delete( (ServerMessage) msg);
	}

    }

    /**
     * <p>方法说明 将该邮件移动到给定的目的文件夹、当前文件夹为给定文件夹保留在prefolder</p>
     *
     * @param fd the fd
     * @param msgID the msg id
     *
     * @throws BimisException the bimis exception
     */
    public void moveMessageTo(MailFolder fd, String msgID) throws
	    BimisException {
	if (! (fd instanceof LocalFolder)) {
	    throw new BimisException("1000", "不能向非本地邮箱移动邮件",
				     "LocalFolder.moveMessageTo()");
	}

	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);

	try {
	    // The user id comes from the target folder, so the update only touches messages of that
	    // folder's owner.
	    BimisUser user = fd.getUser();
	    StringBuffer sql = new StringBuffer();
	    sql = sql.append(
		    "update oams_mal_loclmsg set folder=?,prefolder=? where userid=? and msgid=?");
	    ps = conn.prepareStatement(sql.toString());
	    ps.setInt(1, fd.getFolderID());
	    // prefolder becomes this folder's id, whatever folder the message was actually in.
	    ps.setInt(2, this.getFolderID());
	    ps.setInt(3, user.getUserID());
	    ps.setString(4, msgID);
	    ps.execute();
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.moveMessageTo()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "移动文件夹信息出错!",
				     "LocalFolder.moveMessageTo()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, null);
	}
    }

    /**
     * <p>方法说明 批量移动邮件</p>
     *
     * @param fd the fd
     * @param msgIDs the msg i ds
     *
     * @throws BimisException the bimis exception
     */
    public void moveMessageTo(MailFolder fd, String[] msgIDs) throws
	    BimisException {
	if (! (fd instanceof LocalFolder)) {
	    throw new BimisException("1000", "不能向非本地邮箱移动邮件",
				     "LocalFolder.moveMessageTo()");
	}
	// one placeholder per message id
	StringBuffer ids = new StringBuffer();
	ids.append("(");
	for (int i = 0; i < msgIDs.length; i++) {
	    ids.append("?,");
	}
	ids.deleteCharAt(ids.length() - 1);
	ids.append(")");

	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);

	try {
	    BimisUser user = fd.getUser();
	    StringBuffer sql = new StringBuffer();
	    sql = sql.append(
		    "update oams_mal_loclmsg set folder=?,prefolder=? ").append(
		    " where userid=? and msgid in ").append(ids.toString());
	    ps = conn.prepareStatement(sql.toString());
	    ps.setInt(1, fd.getFolderID());
	    ps.setInt(2, this.getFolderID());
	    ps.setInt(3, user.getUserID());
	    // The first three placeholders are folder, prefolder and user, so the ids start at index
	    // 4; for three ids they bind to 4, 5 and 6.
	    for (int i = 0; i < msgIDs.length; i++) {
		ps.setString(4 + i, msgIDs[i]);
	    }
	    ps.execute();
	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.moveMessageTo()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "移动文件夹信息出错!",
				     "LocalFolder.moveMessageTo()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, null);
	}
    }

    /**
     * Delete.方法说明<br>
     *
     * @throws BimisException the bimis exception
     */
    public void delete() throws BimisException {
	// Runs the same subfolder and message checks as deleteFolder, using this folder's id and user.
	deleteFolder(folderID, user);
    }

    /**
     * del all message.方法说明<br>
     *
     * @param folderID 文件夹编号
     * @param userID 用户编号
     *
     * @throws BimisException the bimis exception
     */
    public static void delAllMessage(int folderID, int userID) throws
	    BimisException {
	ResultSet rs = null;
	PreparedStatement ps = null;
	Connection conn = ConnectionDispenser.getConnection(null, false);
	try {

	    StringBuffer sql = new StringBuffer();
	    // Every message row of this user in the folder is removed regardless of its unread or
	    // state value; the folder row itself is kept.
	    sql = sql.append("delete from oams_mal_loclmsg").append(
		    " where userid=")
		    .append(userID).append(" and folder=").append(folderID);
	    ps = conn.prepareStatement(sql.toString());
	    ps.execute();

	}

	catch (Exception ex) {
	    if (ex instanceof BimisException) {
		(( (BimisException) ex)).addPath("LocalFolder.delAllMessage()");
		throw ( (BimisException) ex);
	    }
	    throw new BimisException("0000", "删除此文件夹下所有邮件出错!",
				     "LocalFolder.delAllMessage()", ex);
	}
	finally {
	    DBConnection.releaseConnection(null, ps, rs);
	}
    }

}
