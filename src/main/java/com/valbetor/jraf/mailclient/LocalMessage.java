/*
 * Keeps a user's local mail messages in the table oams_mal_loclmsg and builds or takes apart their
 * MIME bodies. The static methods add, delete, update, updateContent and getInfo each take a
 * connection from ConnectionDispenser, run one statement and release the statement and result set
 * in finally. Any error that is not already a BimisException is wrapped in one; a BimisException
 * gets the method name added to its path. An instance loads its MIME body lazily: getContent calls
 * getDbContent, and parseMIMEContent walks that body to fill the inherited plainText, attchNames
 * and attchMents fields. A new message is composed by calling setText first, because it clears the
 * attachment state, and then addAttachMent or addFile, which append parts through addPart.
 */
package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.db.SqlTypes;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.web.Format;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jdom.Element;

/**
 * 用户本地邮件，
 * 可从服务器邮件复制到本地。
 */
public class LocalMessage extends MailMessage {
  protected char state = '0'; /** 邮件状态 */
  protected int folderid = 1;  /** 在本地系统中邮件所在文件夹 */
  protected int prefolder = 1; /** 在本地系统中邮件原所在文件夹 */
  /**
   * Cached MIME body. Null means it has not been loaded or built yet; getContent then reads it
   * from the database, and setText or addPart create it.
   */
  protected MimeMessage content = null;

  /**
   * This empty override replaces any finalize inherited from MailMessage, so nothing runs when the
   * object is collected.
   */
  @Override
  protected void finalize() {}

  /**缺省的无参数构造方法*/
  public LocalMessage() {
    // Defaults the send date to now; getInfo overwrites it with the stored senddt.
    setDDate(new Date());
  }

  /**
   * 将服务器信息复制到本地，
   * 对复制后的信息不做修改
   */
  public LocalMessage(ServerMessage msg)
      throws BimisException {
    // Copies only header data from the server message; state, folderid and prefolder keep their
    // defaults of '0', 1 and 1.
    setMsgID(msg.getMsgID());
    MailFolder mf = msg.getFolder();
    BimisUser user = mf.getUser();
    int userid = user.getUserID();
    setUserID(userid);
    setFrom(msg.getFrom());
    setTo(msg.getTo());
    setCc(msg.getCc());
    setBcc(msg.getBcc());
    setReplyto(msg.getReplyto());
    setSubject(msg.getSubject());
    setAttachCount(msg.getAttachCount());
    setFlags(msg.getFlags());
    setSize(msg.getSize());
    setDDate(msg.getDDate());

    MimeMessage mmsg = msg.getMsg();
    try {
      // Holds a reference to the server message's own MimeMessage object, so later changes made
      // through addPart alter that same object.
      content = mmsg;
    }
    catch (Exception ex) {
      throw new BimisException("LocalMessage()", ex);
    }
  }

  /**
   * 新增新建邮件
   */
  public static LocalMessage add(LocalFolder folder, LocalMessage msg)
      throws BimisException {
    String rcdcnt = null;
    int newMsgID = 1;
    MailFlags mfs = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);
    try {
      BimisUser user = folder.getUser();
      //获得新邮件的msgid值
      StringBuffer sql = new StringBuffer();
      // The new id is scoped to the user. For example, a user whose rows have msgid 3 and 7 gets
      // 8, and a user with no rows gets 1 through isnull. Rows are therefore told apart by
      // (userid, msgid).
      sql = sql.append("select isnull(max(msgid)+1,1) as msgid").
          append(" from oams_mal_loclmsg").
          append(" where userid=").append(user.getUserID());
      ps = conn.prepareStatement(sql.toString());
      rs = ps.executeQuery();
      // An aggregate query returns one row even when no row matches, so the unchecked next()
      // always lands on a value.
      if (rs != null) {
        rs.next();
        newMsgID = rs.getInt(1);
        rs.close();
      }
      //保存主记录
      sql = new StringBuffer();
      // The 17 placeholders follow the column list in order, and the binds below number them 1 to
      // 17 the same way. [size] is bracket-quoted in SQL Server style.
      sql = sql.append("insert into oams_mal_loclmsg(msgid, userid,").
          append(" mail_from, mail_to, cc, bcc, replyto, subject,").
          append(" attach, unread, flag, [size], senddt,content, state,").
          append(" folder, prefolder)").
          append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      ps = conn.prepareStatement(sql.toString());
      ps.setInt(1, newMsgID);
      ps.setInt(2, user.getUserID());
      ps.setString(3, msg.getFrom());
      ps.setString(4, msg.getTo());
      ps.setString(5, msg.getCc());
      ps.setString(6, msg.getBcc());
      ps.setString(7, msg.getReplyto());
      ps.setString(8, msg.getSubject());
      ps.setInt(9, msg.getAttachCount());
      mfs = msg.getFlags();
      // The unread column stores only flag position 0 as a single character, and flag stores the
      // whole flag string. getInfo reads back only flag.
      ps.setString(10, String.valueOf(mfs.getFlagValue(0)));
      ps.setString(11, mfs.getFlagsString());
      ps.setInt(12, msg.getSize());
      ps.setTimestamp(13, DatetimeUtil.getTimestamp(msg.getDDate()));
      // Serializes the MIME body into a stream through Helper. If the body is not cached,
      // getContent first tries to load it from the database using the message's current id.
      InputStream is = Helper.getContentStoreObj(msg.getContent());
      // The caller's object receives the new id and is itself returned, so the caller can reuse
      // its reference.
      msg.setMsgID(String.valueOf(newMsgID));
      // Uses available() as the byte length to store, so the stream from Helper must report its
      // whole remaining size there.
      ps.setBinaryStream(14, is, is.available());

      ps.setString(15, String.valueOf(msg.getState()));
      // The folder comes from the folder argument, not from msg.getFolderid(), while prefolder
      // comes from the message.
      ps.setInt(16, folder.getFolderID());
      ps.setInt(17, msg.getPrefolder());
      ps.execute();
      is.close();
    }
    catch (Exception ex) {
      // Shared error rule in this class: a BimisException is passed on with this method added to
      // its path, and any other exception becomes a code "0000" BimisException with the cause
      // attached.
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.add()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "新增信息出错!", "LocalMessage.add()",
                                 ex);
      }
    }
    finally {
      DBConnection.releaseConnection(null, ps, rs);
    }
    return msg;
  }

  /**
   * 删除信息
   */
  public static boolean delete(String msgID, int userID)
      throws BimisException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);
    try {
      StringBuffer sql = new StringBuffer();
      // userID is concatenated into the SQL text, while msgID is bound as a string parameter.
      sql = sql.append("delete from oams_mal_loclmsg").
          append(" where userid=").append(userID).
          append(" and msgid=?");
      ps = conn.prepareStatement(sql.toString());
      ps.setString(1, msgID);
      ps.execute();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.delete()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "删除信息出错!", "LocalMessage.delete()",
                                 ex);
      }
    }
    finally {
      DBConnection.releaseConnection(null, ps, rs);
    }
    // Returns true whenever no exception occurs, including when no row matched.
    return true;
  }

  /**
   * Rewrites only the content column for the row keyed by the message's msgid and userid, leaving
   * header columns to update(). A null serialized stream is rejected with code "1000". The JDBC
   * type for the bind is chosen by SqlTypes from the stream's runtime class.
   */
  public static void updateContent(LocalMessage msg)
      throws BimisException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);
    try {
      StringBuffer sql = new StringBuffer();
      sql = sql.append("update oams_mal_loclmsg set ").
          append(" content=? ").
          append(" where msgid = ? and userid = ?");
      ps = conn.prepareStatement(sql.toString());
      MimeMessage mimeMsg = msg.getContent();
      InputStream store = Helper.getContentStoreObj(mimeMsg);
      if (null == store) {
        throw new BimisException("1000", "更新邮件信息内容为空",
                                 "LocalMessage.updateContent()");
      }
      int type = SqlTypes.getSQLType(store.getClass());
      SqlTypes.setObject(ps, 1, store, type);
      ps.setString(2, msg.getMsgID());
      ps.setInt(3, msg.getUserID());
      ps.execute();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.updateContent()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "更新邮件信息内容出错!",
                                 "LocalMessage.updateContent()",
                                 ex);
      }
    }
    finally {
      DBConnection.releaseConnection(null, ps, rs);
    }
  }

  /**
   * 更新发件箱相关信息
   */
  public static boolean update(LocalMessage msg)
      throws BimisException {
    MailFlags mfs = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);
    try {
      StringBuffer sql = new StringBuffer();
      // Writes every header column but not content. userid appears both as a new value and as a
      // key, and both are bound from the same getter, so it never changes.
      sql = sql.append("update oams_mal_loclmsg set ").
          append(" userid=?, mail_from=?, mail_to=?, cc=?, bcc=?, replyto=?, subject=?,").
          append(" attach=?, unread=?, flag=?, size=?, senddt=?, state=?,").
          append(" folder=?, prefolder=?").
          append(" where msgid=? and userid= ? ");
      ps = conn.prepareStatement(sql.toString());
      //1.bind value
      ArrayList params = new ArrayList();
      ps.setInt(1, msg.getUserID());
      ps.setString(2, msg.getFrom());
      ps.setString(3, msg.getTo());
      ps.setString(4, msg.getCc());
      ps.setString(5, msg.getBcc());
      ps.setString(6, msg.getReplyto());
      ps.setString(7, msg.getSubject());
      ps.setInt(8, msg.getAttachCount());

      mfs = msg.getFlags();
      ps.setString(9, String.valueOf(mfs.getFlagValue(0)));
      ps.setString(10, mfs.getFlagsString());

      ps.setInt(11, msg.getSize());
      ps.setTimestamp(12, DatetimeUtil.getTimestamp(msg.getDDate()));
      ps.setString(13, String.valueOf(msg.getState()));
      ps.setInt(14, msg.getFolderid());
      ps.setInt(15, msg.getPrefolder());
      // msgid is parsed as an int here. A non-numeric id throws NumberFormatException, which the
      // catch turns into a "0000" BimisException.
      ps.setInt(16, Integer.parseInt(msg.getMsgID()));
      ps.setInt(17, msg.getUserID());
      ps.execute();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.update()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "修改信息出错!", "LocalMessage.update()",
                                 ex);
      }
    }
    finally {
      DBConnection.releaseConnection(null, ps, rs);
    }
    return true;
  }

  /**
   * 取已存在的邮件信息
   */
  public static LocalMessage getInfo(String msgID, LocalFolder localFD)
      throws BimisException {
    int rcdcnt = 0;
    MailFlags mfs = null;
    // Builds a fresh message. Its content stays null and is loaded only when getContent is first
    // called.
    LocalMessage msg = new LocalMessage();
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);
    try {
      BimisUser bu = localFD.getUser();
      StringBuffer sql = new StringBuffer();
      sql = sql.append("select ").
          append(" userid,mail_from,mail_to, cc, bcc, replyto, subject,").
          append(" attach, unread, flag, size, senddt, state,").
          append(" folder, prefolder ").
          append(" from oams_mal_loclmsg").
          append(" where msgid = ?").
          append(" and userid =").append(bu.getUserID());
      ps = conn.prepareStatement(sql.toString());
      ps.setString(1, msgID);
      rs = ps.executeQuery();
      if (null == rs) {
        throw new BimisException("1000", "找不到邮件", "LocalMessage.getInfo()");
      }
      // If several rows match, each one overwrites the fields and the last one wins; rcdcnt counts
      // the rows so that zero matches can be reported after the loop.
      while (rs.next()) {
        msg.setMsgID(msgID);
        msg.setUserID(rs.getInt("userid"));
        msg.setFrom(rs.getString("mail_from"));
        msg.setTo(rs.getString("mail_to"));
        msg.setCc(rs.getString("cc"));
        msg.setBcc(rs.getString("bcc"));
        msg.setReplyto(rs.getString("replyto"));
        msg.setSubject(rs.getString("subject"));
        msg.setAttachCount(rs.getInt("attach"));
        // Flags are rebuilt from the full flag string only; the unread column is not read.
        msg.setFlags(new MailFlags(rs.getString("flag")));
        msg.setSize(rs.getInt("size"));
        msg.setDDate(rs.getTimestamp("senddt"));
        // Takes the first character of state. A null or empty value throws, and the catch wraps it
        // as "0000".
        msg.setState(rs.getString("state").charAt(0));
        msg.setFolderid(rs.getInt("folder"));
        msg.setPrefolder(rs.getInt("prefolder"));
        rcdcnt++;
      }
      rs.close();
      if (rcdcnt < 1) {
        throw new BimisException("1000", "找不到邮件! ", "LocalMessage.getInfo()");
      }
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.getInfo()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "取邮件信息出错!", "LocalMessage.getInfo()",
                                 ex);
      }
    }
    finally {
      DBConnection.releaseConnection(null, ps, rs);
    }
    return msg;
  }

  /**
   * 取附件的文件名
   */
  @Override
  public ArrayList getAttchNames() throws BimisException {
    // Parses only while the list is null. A body with no named attachment leaves the list null, so
    // every call parses again.
    if (attchNames == null) {
      parseMIMEContent(getContent());
    }
    return attchNames;
  }

  /**
   * 文件信息
   */
  @Override
  public ArrayList getAttchMents() throws BimisException {
    if (attchMents == null) {
      parseMIMEContent(getContent());
    }
    return attchMents;
  }

  /**
   * 邮件正文取MIMEContent中的text部分
   */
  @Override
  public String getPlainText() throws BimisException {
    // Parses only when all three fields are null. Once addAttachMent has created the lists, the
    // text is not re-read from the body.
    if (plainText == null && attchNames == null && attchMents == null) {
      parseMIMEContent(getContent());
    }
    return plainText;
  }

  /**
   * 单个附件 attachNo 从0开始
   * @param attachNo int
   * @throws BimisException
   * @return InputStream
   */
  @Override
  public InputStream getFile(int attachNo) throws BimisException {
    Attachment at = null;
    InputStream is = null;
    // A second null check after parsing covers bodies with no named attachment; in that case the
    // method returns null instead of throwing.
    if (attchMents == null) {
      parseMIMEContent(getContent());
      if (attchMents == null) {
        return null;
      }
    }
    try {
      // attachNo counts from 0 in the order the parts were parsed or added. An index out of range
      // throws and is wrapped as "0000".
      at = (Attachment) attchMents.get(attachNo);
      return at.getInputStream();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.getFile()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "取邮件信息文件出错!", "LocalMessage.getFile()",
                                 ex);
      }
    }
  }

  public void send() {
  }

  /**
   * getter for state
   */
  public char getState() {
    return state;
  }

  /**
   * setter for state
   */
  public void setState(char newState) {
    state = newState;
  }

  /**
   * getter for folderid
   */
  public int getFolderid() {
    return folderid;
  }

  /**
   * setter for folderid
   */
  public void setFolderid(int newFolderid) {
    folderid = newFolderid;
  }

  /**
   * getter for prefolder
   */
  public int getPrefolder() {
    return prefolder;
  }

  /**
   * setter for prefolder
   */
  public void setPrefolder(int newPrefolder) {
    prefolder = newPrefolder;
  }

  /**
   * getter for content
   */
  public MimeMessage getContent() throws BimisException {
    // Returns the cached body. If the database has no row, getDbContent returns null, content
    // stays null, and the next call queries again.
    if (null != content) {
      return content;
    }
    content = getDbContent();
    return content;
  }

  /**
   * setter for content
   */
  public void setContent(MimeMessage newContent) {
    content = newContent;
  }

  /**
   * 置文本邮件
   * @param txt String
   */
  public void setText(String txt) throws BimisException {
    // Clears the attachment state and size before anything else, so attachments added earlier are
    // dropped from these fields.
    attachCount = 0;
    attchNames = null;
    attchMents = null;
    size = 0;
    this.plainText = txt;
    // With null text, the fields are cleared but an existing content body is left as it was.
    if (txt == null) {
      return;
    }

    if (null == content) {
      content = new MimeMessage(Session.getDefaultInstance(System.
          getProperties(), null));
    }
    try {
      // setText replaces the whole body with one gb2312 text part, so any earlier multipart body
      // is discarded.
      content.setText(txt, "gb2312");
      // Size here is the character count of the text; addAttachMent later adds each attachment's
      // size.
      size = txt.length();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.setText()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("LocalMessage.setText()", ex);
      }
    }
  }

  /**
   * 取附件MIMEContent个数
   */
  @Override
  public int getAttachCount() throws BimisException {
    // -1 means the count is unknown. It is set to 0 before parsing, so the sentinel is never seen
    // a second time.
    if (attachCount == -1) {
      attachCount = 0;
      parseMIMEContent(getContent());
    }
    return attachCount;
  }

  /**
   * 用在getContent()里
   * 取本地数据库中内容
   */
  private MimeMessage getDbContent() throws BimisException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    MimeMessage message = null;
    int rcdcnt = 0;
    InputStream is = null;

    Connection conn = ConnectionDispenser.getConnection(null, false);
    try {
      StringBuffer sql = new StringBuffer();
      sql = sql.append("select content ").
          append(" from oams_mal_loclmsg").
          append(" where userid=" + this.getUserID() + " and msgid = ?");
      ps = conn.prepareStatement(sql.toString());
      ps.setString(1, this.getMsgID());
      rs = ps.executeQuery();
      if (null == rs) {
        return null;
      }
      // A missing row gives a null body rather than an exception. The finally block still releases
      // the statement.
      if (! (rs.next())) {
        return null;
      }
      is = rs.getBinaryStream(1);
      // Helper rebuilds the MimeMessage from the stored bytes while the result set is still open.
      message = Helper.getContentPartObj(is);
      rs.close();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.getDbContent()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "取邮件信息出错!",
                                 "LocalMessage.getDbContent()",
                                 ex);
      }
    }
    finally {
      DBConnection.releaseConnection(null, ps, rs);
    }
    return message;
  }

  /**
   * 不能直接设置附件名称
   */
  @Override
  public void setAttchNames(ArrayList newAttchNames) throws BimisException {
    // Names always come from attachments through addAttachMent or parsing, so setting them
    // directly is refused with code "1001".
    throw new BimisException("1001", "不能直接设附件名称", "LocalMessage.setAttchNames()");
  }

  /**
   * 新建邮件时增加附件
   */
  @Override
  public void setAttchMents(ArrayList newAttchMents) throws BimisException {
    Attachment at = null;
    try {
      // Rebuilding from plainText first clears the attachment lists, so the list given here
      // replaces the earlier attachments instead of being added to them. When plainText is null,
      // content is left as it was and the new parts are appended to it.
      setText(plainText); //加plainText的MIMEBODYPART
      if (null == newAttchMents) {
        return;
      }
      for (int i = 0; i < newAttchMents.size(); i++) {
        // Elements before a non-Attachment item have already been added when the "1001" error is
        // thrown.
        if (! (newAttchMents.get(i) instanceof Attachment)) {
          throw new BimisException("1001", "附件类型错", "LocalMessage.setAttchMents()");
        }
        at = (Attachment) newAttchMents.get(i);
        addAttachMent(at);
      }
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.setAttchMents()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("LocalMessage.setAttchMents()", ex);
      }
    }
  }

  /**
   * 工具方法: 增加一个附件文件
   */
  public void addAttachMent(Attachment at) throws BimisException {
    try {
      MimeBodyPart mbp = new MimeBodyPart();
      mbp.setDataHandler(new DataHandler(at));
      // The MIME file name is encoded with MimeUtility.encodeText so non-ASCII names survive in
      // headers. The name list, by contrast, records at.getFileName().
      mbp.setFileName(MimeUtility.encodeText(at.getName()));
      mbp.setDisposition("attachment");

      if (null == attchNames) {
        attchNames = new ArrayList();
      }
      attchNames.add(at.getFileName());
      if (null == attchMents) {
        attchMents = new ArrayList();
      }
      attchMents.add(at);

      attachCount++;
      // The part is attached only after the lists and count are updated, so a failure in addPart
      // leaves those fields counting the attachment.
      addPart(mbp);
      size += at.getSize();
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.addAttachMent()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("0000", "增加附件出错!",
                                 "LocalMessage.addAttachMent()",
                                 ex);
      }
    }
  }

  /**
   * 工具方法: 增加一个MimeBodyPart附件
   */
  private void addPart(MimeBodyPart mbp) throws BimisException {
    try {
      // There are three cases. A multipart body gets the new part appended. A single text body is
      // first wrapped as a text part, so a body "hi" becomes multipart [text "hi", attachment].
      // With no body at all, a new message is made with a placeholder text part ahead of the
      // attachment.
      if (null != content) { //分两种情况,有附件或无附件的
        if (content.getContent() instanceof Multipart) {
          Multipart mtp = (Multipart) content.getContent();
          mtp.addBodyPart(mbp);
          // Setting the content again makes the message take up the changed multipart object.
          content.setContent(mtp);
        }
        else { //单纯一个的正文邮件
          Multipart mp = new MimeMultipart();
          MimeBodyPart bp = new MimeBodyPart();
          // The old single body is turned into text with String.valueOf and re-encoded as gb2312.
          bp.setText(String.valueOf(content.getContent()), "gb2312");
          mp.addBodyPart(bp);
          mp.addBodyPart(mbp);
          content.setContent(mp);
        }
      }
      else {
        content = new MimeMessage(Session.getDefaultInstance(System.
            getProperties(), null));
        Multipart mp = new MimeMultipart();
        MimeBodyPart bp = new MimeBodyPart();
        bp.setText("无内容", "gb2312");
        mp.addBodyPart(bp);
        mp.addBodyPart(mbp);
        content.setContent(mp);
      }
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.addPart()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("LocalMessage.addPart()", ex);
      }
    }
  }

  /**
   * 增加本地附件文件
   * @param is InputStream
   * @throws BimisException
   */
  public void addFile(InputStream is, String filename) throws BimisException {
    try {
      // Wraps the stream and name in an Attachment and goes through addAttachMent, so names, count
      // and size are updated the same way.
      Attachment at = new Attachment(filename, is);
      addAttachMent(at);
    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.addFile()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("LocalMessage.addFile()", ex);
      }
    }
  }

  /**
   * 以XML形式返回邮件信息及附件列表
   */
  @Override
  public Element toXml() throws BimisException {
    Attachment at = null;
    // Starts from the list record and adds an attachmentsnames element. Each file child carries
    // its index as ID, its size, and its name as text.
    Element rs = this.toXmlList();
    Element fd = null;

    fd = new Element("attachmentsnames");
    // May load the body from the database and parse it when the attachment list is still null.
    ArrayList ats = getAttchMents();
    for (int i = 0; (null != ats) && (i < ats.size()); i++) {
      at = (Attachment) ats.get(i);
      Element filed = new Element("file");
      filed.setAttribute("ID", i + "");
      filed.setAttribute("Size", at.getSize() + "");
      filed.setText(at.getName());
      fd.addContent(filed);
    }
    rs.addContent(fd);

    return rs;
  }

  /**
   * 以XML形式返回邮件列表单行信息
   */
  @Override
  public Element toXmlList() throws BimisException {
    Element rs = new Element("Record");
    Element fd = null;

    fd = new Element("msgid");
    fd.setText(this.getMsgID());
    rs.addContent(fd);

    fd = new Element("userid");
    fd.setText(String.valueOf(this.getUserID()).trim());
    rs.addContent(fd);

    fd = new Element("from");
    // Address fields are shown as user names converted by BimisUser, not as raw addresses.
    fd.setText(BimisUser.convertAddresstoUsersName(this.getFrom()));
    rs.addContent(fd);

    fd = new Element("to");
    fd.setText(BimisUser.convertAddresstoUsersName(this.getTo()));
    rs.addContent(fd);

    fd = new Element("cc");
    fd.setText(BimisUser.convertAddresstoUsersName(this.getCc()));
    rs.addContent(fd);

    fd = new Element("bcc");
    fd.setText(BimisUser.convertAddresstoUsersName(this.getBcc()));
    rs.addContent(fd);

    fd = new Element("replyto");
    fd.setText(BimisUser.convertAddresstoUsersName(this.getReplyto()));
    rs.addContent(fd);

    fd = new Element("subject");
    fd.setText(this.getSubject());
    rs.addContent(fd);

    fd = new Element("attach");
    // getAttachCount may trigger a database load and parse when the count is still -1.
    fd.setText(String.valueOf(this.getAttachCount()).trim());
    rs.addContent(fd);

    fd = new Element("unread");
    // unread is flag position 0 as a single character; flag below is the full flag string.
    fd.setText(String.valueOf(this.getFlags().getFlagValue(0)).trim());
    rs.addContent(fd);

    fd = new Element("flag");
    fd.setText(this.getFlags().getFlagsString());
    rs.addContent(fd);

    fd = new Element("size");
    fd.setText(String.valueOf(this.getSize()).trim());
    rs.addContent(fd);

    fd = new Element("senddt");
    fd.setText(Format.datetimeFormat(this.getDDate()));
    rs.addContent(fd);

    fd = new Element("state");
    fd.setText(String.valueOf(this.getState()));
    rs.addContent(fd);

    fd = new Element("folder");
    fd.setText(String.valueOf(this.getFolderid()));
    rs.addContent(fd);

    fd = new Element("prefolder");
    fd.setText(String.valueOf(this.getPrefolder()));
    rs.addContent(fd);

    return rs;
  }

  /**
   * Walks a MIME tree depth first. Named attachments go into attchNames and attchMents, and the
   * non-attachment text/plain content goes into plainText.
   */
  protected void parseMIMEContent(Part part) throws BimisException {
    String ct = "";
    String filename = null;
    boolean isAttch = false; //this part is att?

    try {
      ct = part.getContentType();
      // Normalizes the header through ContentType. Recursion overwrites contentType, so after a
      // walk it holds the type of the last part visited.
      ct = new ContentType(ct).toString();
      contentType = ct;
    }
    catch (Exception ex) {
      // Any failure to read or parse the type is reported as code "1001" with the type text seen
      // so far.
      throw new BimisException("1001", "BAD CONTENT-TYPE:" + ct,
                               "LocalMessage.parseMIMEContent()");
    }

    try {
      String disposition = part.getDisposition();

      // Any part with attachment disposition sets flag position 1 to '1', even when it has no file
      // name. Only parts that have a name are added to the lists.
      if (disposition != null && disposition.equals( (Part.ATTACHMENT))) {
        flags.setFlagValue(1, '1');
        isAttch = true;
        filename = part.getFileName();
        if (filename != null) {
          filename = MimeUtility.decodeText(filename);
          if (null == attchNames) {
            attchNames = new ArrayList();
          }
          attchNames.add(filename);
          if (null == attchMents) {
            attchMents = new ArrayList();
          }
          // The attachment keeps the part's input stream, which is read later through getFile or
          // toXml.
          Attachment at = new Attachment(filename, part.getInputStream());
          attchMents.add(at);
        }
      }

      if (part.isMimeType("text/plain")) {
        if (!isAttch) { //非附件
          // A later non-attachment text/plain part overwrites plainText from an earlier one.
          plainText = part.getContent().toString();
        }
      }
      else if (part.isMimeType("text/html")) { // html
        // HTML parts are not stored.
        ;
      }
      else if (part.isMimeType("multipart/*")) {
        // Each subpart is parsed recursively, so nested multiparts add their attachments in
        // document order.
        Multipart mp = (Multipart) part.getContent();
        int count = mp.getCount();
        for (int i = 0; i < count; i++) {
          parseMIMEContent(mp.getBodyPart(i));
        }
      }
      else if (part.isMimeType("message/rfc822")) { // message
        // An embedded message is parsed as part of this one, so its text and attachments are
        // merged into these fields.
        parseMIMEContent( (Part) part.getContent());
      }
      else { // unknown
        // The body of an unknown type is fetched, but nothing is stored from it.
        Object body = part.getContent();
        if (body instanceof String || body instanceof java.io.InputStream) {
          ;
        }
      }

    }
    catch (Exception ex) {
      if (ex instanceof BimisException) {
        ( (BimisException) ex).addPath("LocalMessage.parseMIMEContent()");
        throw (BimisException) ex;
      }
      else {
        throw new BimisException("LocalMessage.parseMIMEContent()", ex);
      }
    }
  }

}
