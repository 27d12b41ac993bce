/*
 * Static helpers for the mail client that sit between messages and their storage form.
 * encodeAddress MIME-encodes display names in gb2312 for headers, and joinAddress flattens
 * addresses back into one comma-separated header string. A message goes to storage through
 * getContentStoreObj as an in-memory RFC822 byte stream, and getContentPartObj parses such a
 * stream back into a message. escape produces URL parameter text in the style of JavaScript
 * escape().
 */
package com.valbetor.jraf.mailclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 邮件客户端的辅助方法：地址编码/拼接、邮件内容与数据库存储流的互相转换等。
 */
public class Helper {

  /** 邮件地址中姓名部分的编码字符集，与邮件正文一致 */
  private static final String CHARSET = "gb2312";

  private Helper() {
  }

  /**
   * 把逗号分隔的地址列表(如 "张三" &lt;zs@host&gt;,ls@host)解析为地址数组，
   * 地址中的姓名按 MIME 规则编码，可直接用于邮件头。
   */
  public static InternetAddress[] encodeAddress(String addresslist)
      throws AddressException, UnsupportedEncodingException {
    // Strict parsing is off (false), so the list is read leniently. An address without a display
    // name keeps a null personal part and is left unchanged below.
    InternetAddress[] ads = InternetAddress.parse(addresslist, false);
    for (int i = 0; i < ads.length; i++) {
      String personal = ads[i].getPersonal();
      if (personal != null) {
        ads[i].setPersonal(personal, CHARSET);
      }
    }
    return ads;
  }

  /**
   * 把地址数组拼成逗号分隔的字符串(保持邮件头中的编码形式)，
   * 地址为空时返回空串。
   */
  public static String joinAddress(Address[] ads) {
    StringBuffer sb = new StringBuffer();
    if (ads == null) {
      return "";
    }
    for (int i = 0; i < ads.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(ads[i].toString());
    }
    return sb.toString();
  }

  /**
   * 把邮件内容转为可存入数据库的输入流(RFC822 格式)，邮件为空时返回 null。
   * 不属于邮件夹的邮件(本地新建或从库中取出后修改的)先保存修改，使存入的是修改后的内容；
   * 服务器邮件夹中的邮件只读，按原样存入。
   */
  public static InputStream getContentStoreObj(MimeMessage msg)
      throws IOException, MessagingException {
    if (msg == null) {
      return null;
    }
    if (msg.getFolder() == null) {
      msg.saveChanges();
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The whole message is buffered in memory, so the returned stream can be read independently of
    // the message object.
    msg.writeTo(bos);
    return new ByteArrayInputStream(bos.toByteArray());
  }

  /**
   * 从数据库取出的内容流(RFC822 格式)还原邮件，内容为空时返回 null
   */
  public static MimeMessage getContentPartObj(InputStream is)
      throws MessagingException {
    if (is == null) {
      return null;
    }
    // A new session with empty properties is enough here, because it is only used to parse the
    // stream.
    Session session = Session.getInstance(new Properties());
    return new MimeMessage(session, is);
  }

  /**
   * 按 JavaScript escape() 的规则编码字符串，用于 URL 参数：
   * 字母数字及 *@-_+./ 不变，其余 ASCII/Latin-1 字符为 %XX，其他字符为 %uXXXX。
   */
  public static String escape(String src) {
    // The capacity src.length()*3 covers the %XX case; %uXXXX characters take six chars and the
    // buffer grows. A null src throws NullPointerException.
    StringBuffer sb = new StringBuffer(src.length() * 3);
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || "*@-_+./".indexOf(c) >= 0) {
        sb.append(c);
      } else if (c < 256) {
        sb.append('%');
        // Pads to two hex digits, so a tab (9) becomes %09 and a space (32) becomes %20.
        if (c < 16) {
          sb.append('0');
        }
        sb.append(Integer.toHexString(c).toUpperCase());
      } else {
        sb.append("%u");
        String hex = Integer.toHexString(c).toUpperCase();
        // Left-pads to four digits: char 0x4E2D gives %u4E2D, and 0x100 gives hex "100", padded to
        // %u0100.
        for (int j = hex.length(); j < 4; j++) {
          sb.append('0');
        }
        sb.append(hex);
      }
    }
    return sb.toString();
  }
}
