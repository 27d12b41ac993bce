/*
 * Represents one mail message held on a remote server, backed by a javax.mail MimeMessage that is
 * fetched only when needed, and mirrored by a header row in the oams_mal_srvmsgs table keyed by
 * server id, uid and user id. Header fields are read from that row first through getLocalMsgInfo.
 * Only when no row exists is the server message fetched, its headers decoded in parseHeader, and
 * the result inserted with saveToLocal. Body text and attachments are parsed on demand by
 * parseContent, which walks the MIME tree through parseMIMEContent and fills the plainText,
 * attchNames and attchMents fields of MailMessage. Three boolean guards record which parsing has
 * already run, so repeated getter calls do not parse again.
 */
package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.web.Format;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.jdom.Element;

public class ServerMessage extends MailMessage{
  /**
   * Stays null until getMsg fetches it from the server by serverID and msgID, so instances built
   * from a local row can answer header getters without contacting the server.
   */
  protected MimeMessage msg = null;                //邮件的消息对象
  protected int serverID = 0;                      //所在的服务器(集)的id号
  protected MailService service = null;             //邮件服务器接口对象

  /**
   * Set to true before any work is done, and also by getLocalMsgInfo, so a failed parse is not
   * retried on the same instance.
   */
  private boolean isParseHeader = false;           //是否已经解析过邮件的头
  /**
   * Guard for mode 0, which gathers text and attachment names. The mode-1 guard below also covers
   * mode 0, because a mode-1 parse fills the same fields.
   */
  private boolean isParaseContent0 = false;        //是否解析过邮件的文本
  private boolean isParaseContent1 = false;        //是否解析过邮件内容

  @Override
  protected void finalize() {
    this.msg = null;
  }

  //根据取得的内容的层次来解析内容, 0-不需要附件， 1-需要附件
  protected void parseContent(int mode) throws BimisException {
    // Both guards are set before parsing starts, so an exception during parsing leaves them set
    // and later getters return whatever was filled in so far.
    if (mode == 0) {
      if (isParaseContent0 || isParaseContent1) return;
      isParaseContent0 = true;
    } else if (mode == 1) {
      if (isParaseContent1) return;
      isParaseContent1 = true;
      // When a mode-0 parse already ran, the names are cleared so the mode-1 walk does not add
      // each name a second time. Example: one attachment parsed in mode 0 and then in mode 1
      // leaves one name in the list, not two.
      if (isParaseContent0) attchNames = null;
    }

    // getMsg fetches the message from the server if it is not yet loaded, so this null check only
    // stops on a server that returns no message.
    if (this.getMsg() == null) return;
    this.parseMIMEContent(this.getMsg(), mode);
  }

  //0-取得主体内容而不保存附加文件的内容到本地
  //1-取得所有内容，包括附加文件的内容
  protected void parseMIMEContent(Part p, int mode) throws BimisException {
    String ct = "";
    String filename = null;
    boolean isattach = false;
    try {
      ct = p.getContentType();
      // Re-parsing the header through ContentType validates it; a malformed value throws here and
      // is reported as code 1001 with the raw text.
      ct = (new ContentType(ct)).toString();
    } catch (Exception ex) {
      throw new BimisException("1001", "BAD CONTENT-TYPE:" + ct, "ServerMessage.parseMIMEContent()");
    }

    try {
      //附加文件
      String disposition = p.getDisposition();
      // Only parts whose disposition is exactly attachment are counted; inline parts fall through
      // to the MIME type checks below.
      if (disposition != null && disposition.equals(Part.ATTACHMENT)) {
        isattach = true;
        // Flag position 1 is set as soon as any attachment part is seen, even one without a file
        // name.
        this.flags.setFlagValue(1, '1');
        if (attchNames == null) attchNames = new ArrayList();
        filename = p.getFileName();
        // An attachment part with no file name is not counted and falls through to the type
        // checks. There isattach keeps its text out of plainText, but a multipart or message body
        // is still walked.
        if (filename != null) {
          filename = MimeUtility.decodeText(filename);
          if (attchNames == null) attchNames = new ArrayList();
          attchNames.add(filename);
          // attachCount follows the list size after each add, so it equals the number of named
          // attachments found so far in this walk.
          this.attachCount = attchNames.size();
          // Only mode 1 keeps the part's stream. Mode 0 records names only, so a header or text
          // read never pulls attachment data.
          if (mode > 0) {
            if (attchMents == null) attchMents = new ArrayList();
            Attachment at = new Attachment(filename, p.getInputStream());
            attchMents.add(at);
          }
          // A named attachment is fully handled here and is never searched for nested text.
          return;
        }
      }
      //纯文本的内容
      if (p.isMimeType("text/plain")) {
        // Each text/plain part overwrites the previous one, so the last plain-text part in tree
        // order wins.
        if (! isattach) this.plainText = (String)p.getContent().toString();
      }
      //HTML文本内容不作处理
      else if (p.isMimeType("text/html")) {
      } else if (p.isMimeType("multipart/*")) {
        // Body parts are visited in order with the same mode, so nested attachments append to the
        // same lists as top-level ones.
        Multipart mp = (Multipart)p.getContent();
        int count = mp.getCount();
        for (int i = 0; i < count; i++) {
          parseMIMEContent(mp.getBodyPart(i), mode);  //递归解析
        }
      } else if (p.isMimeType("message/rfc822")) {
        // An embedded message is parsed as a part of this one, so its text and attachments merge
        // into this message's fields.
        parseMIMEContent((Part)p.getContent(), mode);
      }
    } catch (Exception ex) {
      // Errors raised deeper in the recursion get this path appended rather than being wrapped
      // again, so the path chain records each level.
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.parseMIMEContent()");
        throw (BimisException)ex;
      } else {
        throw new BimisException("ServerMessage.parseMIMEContent()", ex);
      }
    }
  }

  //解析邮件的头信息，如果本地库中已经有了则不用去服务器取了
  //如果是服务器取出的信息则保存到本地库
  protected void parseHeader() throws BimisException {
    // Like the content guards, the flag is set first, so an exception later in this method is not
    // retried on this instance.
    if (isParseHeader) return;
    isParseHeader = true;

    String[] hdrs = null;
    String hdr = null;

    TimeZone tz = TimeZone.getDefault();

    try {
      //首先看本地库中是否有这个邮件消息，如果没有再调用服务器
      ServerMessage lm = ServerMessage.getLocalMsgInfo(this.getService(), this.getServerID(), this.getMsgID(), this.getUserID());
      // The row has no sender or text columns, so sender, sDate and plainText stay unset on this
      // path.
      if (null != lm) {
        from = lm.from;
        to = lm.to;
        cc = lm.cc;
        bcc = lm.bcc;
        replyto = lm.replyto;
        subject = lm.subject;
        attachCount = lm.attachCount;
        flags = lm.flags;
        size = lm.size;
        dDate = lm.dDate;
        return;
      }

      //取得消息的头信息(发件人，抄送人，密送人等)
      //发件人，邮件头域From
      from = MimeUtility.decodeText(Helper.joinAddress(getMsg().getFrom()));
      //实际发送人，邮件头域Sender
      Address ad = getMsg().getSender();
      if (ad != null) sender = MimeUtility.decodeText(ad.toString());
      //回复地址，邮件头域Reply-To
      replyto = MimeUtility.decodeText(Helper.joinAddress(getMsg().getReplyTo()));
      //收件人，邮件头域To
      to = MimeUtility.decodeText(Helper.joinAddress(getMsg().getRecipients(Message.RecipientType.TO)));
      //抄送人，邮件头域Cc
      cc = MimeUtility.decodeText(Helper.joinAddress(getMsg().getRecipients(Message.RecipientType.CC)));
      //密送人，邮件头域Bcc
      bcc = MimeUtility.decodeText(Helper.joinAddress(getMsg().getRecipients(Message.RecipientType.BCC)));

      //发信时间与主题
      dDate = (java.util.Date)this.getMsg().getSentDate();
      sDate = "";
      if (dDate != null) {
      }
      subject = this.getMsg().getSubject();
      if (subject != null) subject = MimeUtility.decodeText(subject);
      // A missing or blank subject is stored as the placeholder "无主题" (no subject), so the stored
      // subject is never empty after this point.
      if (subject == null || subject.equals("")) subject = "无主题";

      //邮件 的大小及本地库中的状态
      size = getMsg().getSize();
      // The server flags seed the local flag string. Position 0 is then forced to '0', and
      // position 0 is what update and saveToLocal write to the unread column.
      flags = new MailFlags(getMsg().getFlags());
      flags.setFlagValue(0, '0');  //是否已经阅读过

      //X-Priority, 邮件优先级
      hdrs = getMsg().getHeader("X-Priority");
      // Position 3 takes the first character of each X-Priority value, and the last header wins;
      // for example "3 (Normal)" gives '3'.
      for (int i = 0; hdrs != null && i < hdrs.length; i++) {
        flags.setFlagValue(3, hdrs[i].charAt(0));
      }
      // Runs after X-Priority, so High ('1') or Low ('5') overrides it. Any other value leaves the
      // earlier setting.
      hdrs = getMsg().getHeader("X-MSMail-Priority");
      for (int i = 0; hdrs != null && i < hdrs.length; i++) {
        if (hdrs[i].trim().equals("High"))
          flags.setFlagValue(3, '1');
        else if (hdrs[i].trim().equals("Low"))
          flags.setFlagValue(3, '5');
      }

      //回复通知， Disposition-Notification-To, 如果有就为1
      hdrs = getMsg().getHeader("Disposition-Notification-To");
      // Any Disposition-Notification-To header, whatever its value, sets position 5.
      if (hdrs != null && hdrs.length > 0)
        flags.setFlagValue(5, '1');

      //保存一些信息到本地库，以便在以后访问时使用
      this.saveToLocal();
    } catch (UnsupportedEncodingException e) {
      // Only decoding and JavaMail failures are caught here; a BimisException from getMsg or
      // saveToLocal passes out unchanged.
      throw new BimisException("1001", "解析邮件信息出错:不支持的加密方式", "ServerMessage.parseHeader()", e);
    } catch (MessagingException ex) {
      throw new BimisException("1001", "解析邮件信息出错", "ServerMessage.parseHeader()", ex);
    }
  }

  /**
   * No header or body is loaded here; fields fill in through getInfo, setMsg or the lazy getters.
   */
  public ServerMessage(MailService mailservice, int serverid, String msgid) {
    this.serverID = serverid;
    this.msgID = msgid;
    this.service = mailservice;
  }

  /**
   * The message's folder is opened first if needed, because flagging a message requires an open
   * folder.
   */
  public static void delete(ServerMessage msg) throws BimisException {
    MimeMessage ms = null;
    ServerFolder sf = (ServerFolder)msg.getFolder();
    if (! sf.isOpen())
      if (! sf.open())
        throw new BimisException("1001", "收件箱打不开", "ServerMessage.delete()");
    ms = (MimeMessage)msg.getMsg();

    try {
      //删除邮件消息，同时删除本地库中的消息
      ms.setFlag(Flags.Flag.DELETED, true);
      ServerMessage.deleteLocalMsg(msg.getServerID(), msg.getMsgID(), msg.getUserID());
      msg.getFlags().setFlagValue(6, '1');
    } catch(Exception ex) {
      throw new BimisException("1001", "删除服务器邮件出错", "ServerMessage.delete()", ex);
    }
  }

  //ServerMessage的修改是针对本地库中的记录项的修改，而不是针对服务器中的邮件
  public static boolean update(ServerMessage msg) throws BimisException {
    // Rewrites the row matched by server id, uid and user id. The affected row count is not
    // checked, so a call that matches no row still returns true.
    MailFlags mfs = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);

    try {
      StringBuffer sql = new StringBuffer();

      sql = sql.append("update oams_mal_srvmsgs set "  );
      sql = sql.append(" userid=?, mail_from=?, mail_to=?, cc=?, bcc=?, replyto=?,");
      sql = sql.append(" subject=?,attach=?, unread=?, flag=?, size=?, senddt=?");
      sql = sql.append(" where srvrid=? and uid=? and userid=?");

      ps = conn.prepareStatement(sql.toString());
      ps.setInt(1, msg.getUserID());
      ps.setString(2, msg.getFrom());
      ps.setString(3, msg.getTo());
      ps.setString(4, msg.getCc());
      ps.setString(5, msg.getBcc());
      ps.setString(6, msg.getReplyto());
      ps.setString(7, msg.getSubject());
      ps.setInt(8, msg.getAttachCount());

      mfs = msg.getFlags();
      // The unread column receives flag position 0 as a one-character string; the flag column
      // receives the whole flag string.
      ps.setString(9, String.valueOf(mfs.getFlagValue(0)));
      ps.setString(10, mfs.getFlagsString());
      ps.setInt(11, msg.getSize());
      ps.setTimestamp(12, DatetimeUtil.getTimestamp(msg.getDDate()));

      ps.setInt(13, msg.getServerID());
      ps.setString(14, msg.getMsgID());
      ps.setInt(15, msg.getUserID());

      ps.execute();
      return true;
    } catch(Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.update()");
        throw (BimisException)ex;
      } else throw new BimisException("0000", "修改信息出错!", "ServerMessage.update()", ex);
    } finally {
      com.valbetor.jraf.db.DBConnection.releaseConnection(null, ps, rs);
    }
  }

  /**
   * Returns the stored row when one exists. Otherwise it builds a new instance and loads it from
   * the server, which also inserts the row.
   */
  public static ServerMessage getInfo(MailService mailservice, int serverid, String msgID, int userID) throws BimisException {
    try {
      ServerMessage sm = ServerMessage.getLocalMsgInfo(mailservice, serverid, msgID, userID);

      if (sm == null) {
        sm = new ServerMessage(mailservice, serverid, msgID);
        sm.loadInfoFromServer();
      }

      return sm;
    } catch(Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.getInfo()");
        throw (BimisException)ex;
      } else throw new BimisException("ServerMessage.getInfo()", ex);
    }
  }

  /**
   * parseHeader repeats the local look-up, which finds no row again, so its server path runs and
   * saveToLocal inserts the record.
   */
  private void loadInfoFromServer() throws BimisException {
    try {
      this.msg = (MimeMessage)this.getService().getServer(this.getServerID()).getMessage(this.getMsgID());
      this.parseHeader();
    } catch (Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.getInfo()");
        throw (BimisException)ex;
      } else throw new BimisException("ServerMessage.getInfo()", ex);
    }
  }

  @Override
  public InputStream getFile(int attachNo) throws BimisException {
    Attachment at = null;
    InputStream is = null;

    // A full mode-1 parse runs when no list exists yet. If none is built, meaning no named
    // attachment was found, the error is code 1000.
    if (this.attchMents == null) {
      this.parseContent(1);
      if (this.attchMents == null) throw new BimisException("1000", "取邮件信息文件出错:文件不存在!", "ServerMessage.getFile()");
    }

    try {
      at = (Attachment)this.attchMents.get(attachNo);
      return at.getInputStream();
    } catch (Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.getFile()");
        throw (BimisException)ex;
      } else throw new BimisException("0000", "取邮件信息文件出错!", "ServerMessage.getFile()", ex);
    }
  }

  @Override
  public String getPlainText() throws BimisException {
    // When the message has no text/plain part, plainText stays null, but the guard flags stop
    // parseContent from walking the tree again.
    if (this.plainText == null) this.parseContent(0);
    return this.plainText;
  }

  @Override
  public ArrayList getAttchMents() throws BimisException {
    // Asks for mode 1 because the streams are only kept in that mode; the result stays null when
    // the message has no named attachment.
    if (this.attchMents == null) this.parseContent(1);
    return this.attchMents;
  }

  @Override
  public ArrayList getAttchNames() throws BimisException {
    // Mode 0 is enough for names, so this avoids reading attachment data.
    if (this.attchNames == null) this.parseContent(0);
    return this.attchNames;
  }

  @Override
  public int getAttachCount() throws BimisException {
    // -1 marks a count not yet known. Setting 0 first means a message with no attachments reports
    // 0 and later calls skip parsing; counts read from a row are never -1.
    if (this.attachCount == -1) {
      this.attachCount = 0;
      this.parseContent(0);
    }
    return this.attachCount;
  }

  /**
   * Fetches from the server once and caches the message; later calls return the same object.
   */
  public MimeMessage getMsg() throws BimisException{
    try {
      if (this.msg == null)
        this.msg = (MimeMessage)this.getService().getServer(this.serverID).getMessage(this.msgID);
      return this.msg;
    } catch (Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.getMsg()");
        throw (BimisException)ex;
      } else throw new BimisException("ServerMessage.getMsg()", ex);
    }
  }

  /**
   * Headers are parsed only if no parse has run yet, so instances loaded from a row keep their
   * stored header values.
   */
  public void setMsg(MimeMessage newMsg) throws BimisException {
    this.msg = newMsg;
    this.parseHeader();
  }

  public void setServerID(int serverID) { this.serverID = serverID; }
  public void setService(MailService service) { this.service = service; }

  //删除本地库中的记录
  private static void deleteLocalMsg(int srvID, String msgID, int userID) throws BimisException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);

    try {
      StringBuffer sql = new StringBuffer();
      sql = sql.append("delete from oams_mal_srvmsgs where srvrid=? and  uid=? and userid=?");

      ps = conn.prepareStatement(sql.toString());
      ps.setInt(1, srvID);
      ps.setString(2, msgID.trim());
      ps.setInt(3, userID);
      ps.execute();
    } catch(Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.deleteLocalMsg()");
        throw (BimisException)ex;
      } else throw new BimisException("0000", "删除信息出错!", "ServerMessage.deleteLocalMsg()", ex);
    } finally {
      com.valbetor.jraf.db.DBConnection.releaseConnection(null, ps, rs);
    }
  }

  //根据服务器id号和msgID来取得本地库中的记录项
  private static ServerMessage getLocalMsgInfo(MailService msrv, int serverid, String msgID, int userID) throws BimisException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);

    try {
      StringBuffer sql = new StringBuffer();
      sql = sql.append("select ").append(" userid,mail_from,mail_to, cc, bcc, replyto, subject,");
      sql = sql.append(" attach, unread, flag, size, senddt");
      sql = sql.append(" from oams_mal_srvmsgs where srvrid=").append(serverid).append(" and uid = ? and userid=").append(userID);

      ps = conn.prepareStatement(sql.toString());
      ps.setString(1, msgID);
      rs = ps.executeQuery();

      if (rs == null || ! rs.next()) return null;

      ServerMessage sm = new ServerMessage(msrv, serverid, msgID);
      // If several rows match, each overwrites the fields and the last row's values remain.
      do {
        sm.setUserID(rs.getInt("userid"));
        sm.setFrom(rs.getString("mail_from"));
        sm.setTo(rs.getString("mail_to"));
        sm.setCc(rs.getString("cc"));
        sm.setBcc(rs.getString("bcc"));
        sm.setReplyto(rs.getString("replyto"));
        sm.setSubject(rs.getString("subject"));
        sm.setAttachCount(rs.getInt("attach"));
        sm.setFlags(new MailFlags(rs.getString("flag")));
        sm.setSize(rs.getInt("size"));
        sm.setDDate(rs.getTimestamp("senddt"));
      } while(rs.next());
      rs.close();

      // Marks headers as parsed so a later parseHeader call neither fetches from the server nor
      // inserts a duplicate row.
      sm.isParseHeader = true;
      return sm;
    } catch(Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.getLocalMsgInfo()");
        throw (BimisException)ex;
      } else throw new BimisException("0000", "取邮件信息出错!", "ServerMessage.getLocalMsgInfo()", ex);
    } finally {
      com.valbetor.jraf.db.DBConnection.releaseConnection(null, ps, rs);
    }
  }

  //保存邮件的纪录到本地库中
  //ServerMessage的修改是针对本地库中的记录项的修改，而不是针对服务器中的邮件
  private void saveToLocal() throws BimisException {
    MailFlags mfs = null;
    PreparedStatement ps = null;
    Connection conn = ConnectionDispenser.getConnection(null, false);

    try {
      StringBuffer sql = new StringBuffer();

      sql = sql.append("insert into oams_mal_srvmsgs(");
      sql = sql.append("srvrid,uid, userid, mail_from, mail_to, cc, bcc, replyto, subject");
      sql = sql.append(",attach, unread, flag, size,senddt)");
      sql = sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      ps = conn.prepareStatement(sql.toString());
      ps.setInt(1, this.serverID);
      ps.setString(2, this.msgID);
      // The user id comes from the service's current user, not from this.userID.
      ps.setInt(3, this.getService().getUser().getUserID());
      ps.setString(4, this.getFrom());
      ps.setString(5, this.getTo());
      ps.setString(6, this.getCc());
      ps.setString(7, this.getBcc());
      ps.setString(8, this.getReplyto());
      ps.setString(9, this.getSubject());
      ps.setInt(10, this.getAttachCount());

      mfs = this.getFlags();
      ps.setString(11, String.valueOf(mfs.getFlagValue(0)));
      ps.setString(12, mfs.getFlagsString());
      ps.setInt(13, this.getSize());
      ps.setTimestamp(14, DatetimeUtil.getTimestamp(this.getDDate()));

      ps.execute();
    } catch(Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.saveToLocal()");
        throw (BimisException)ex;
      } else throw new BimisException("0000", "新增信息出错!", "ServerMessage.saveToLocal()", ex);
    } finally {
      com.valbetor.jraf.db.DBConnection.releaseConnection(null, ps, null);
    }
  }

  public int getServerID() { return this.serverID; }
  public MailService getService() { return this.service; }

  //得到邮件消息对象所在的邮件服务器(集)的接口
  public MailServer getServer() throws BimisException {
    try {
      if (service == null) return null;
      return (MailServer)this.service.getServer(this.getServerID());
    } catch(Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.getServer()");
        throw (BimisException)ex;
      } else throw new BimisException("ServerMessage.getServer()", ex);
    }
  }

  @Override
  public Element toXml() throws BimisException {
    try {
      Element rs = toXmlList();
      Element fd = new Element("attachmentsnames");

      ArrayList ats = this.getAttchMents();
      for (int i=0; null != ats && i < ats.size(); i++) {
        Attachment at = (Attachment)(Attachment)ats.get(i);
        Element filed = new Element("file");
        // ID is the list index that getFile expects.
        filed.setAttribute("ID", i+"");
        filed.setAttribute("Size",at.getSize()+"");
        filed.setText(at.getName());
        fd.addContent(filed);
      }
      rs.addContent(fd);
      return rs;
    } catch (Exception ex) {
      if (ex instanceof BimisException) {
        ((BimisException)ex).addPath("ServerMessage.toXml()");
        throw (BimisException)ex;
      } else throw new BimisException("ServerMessage.toXml()", ex);
    }
  }

  @Override
  public Element toXmlList() throws BimisException {
    Element rs = new Element("Record");
    Element fd = null;

    fd = new Element("srvrid");
    fd.setText(this.getServerID()+"");
    rs.addContent(fd);

    fd = new Element("msgid");
    fd.setText(this.getMsgID());
    rs.addContent(fd);

    fd = new Element("userid");
    fd.setText(String.valueOf(this.getUserID()).trim());
    rs.addContent(fd);

    fd = new Element("from");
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
    fd.setText(this.getReplyto());
    rs.addContent(fd);

    fd = new Element("subject");
    fd.setText(this.getSubject());
    rs.addContent(fd);

    fd = new Element("attach");
    fd.setText(String.valueOf(this.getAttachCount()));
    rs.addContent(fd);

    fd = new Element("unread");
    // The unread element repeats flag position 0, matching the unread column.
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

    return rs;
  }

  @Override
  public int getUserID() {
    if (this.getService() != null) {
      try { this.userID = this.getService().getUser().getUserID(); } catch (Exception e) {}
    }
    return this.userID;
  }
}
