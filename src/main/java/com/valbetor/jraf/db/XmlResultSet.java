/*
 * Renders a JDBC ResultSet as a JDOM Data element holding one Record per row, with one child per
 * column. Through the two constructors, it renders either the whole set or a single page.
 * getJdomRecord turns column values into text: dates are formatted, binary data is Base64-encoded,
 * Clobs are read out, and nulls become empty. The cursor calls absolute, first and last need a
 * scrollable result set.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.XmlAble;
import com.valbetor.jraf.util.DatetimeUtil;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class XmlResultSet implements XmlAble {
  /**
   * toXmlList and getRecordCount both move this cursor; toXmlList repositions it itself, so call
   * order does not change its output.
   */
  ResultSet resultSet = null;

  /**
   * Any value of zero or less means every row is rendered.
   */
  private int pageSize = -1;

  /**
   * Page numbers are one-based.
   */
  private int pageNo = 1;

  public XmlResultSet(ResultSet resultSet) {
    this(resultSet, 1, -1);
  }

  public XmlResultSet(ResultSet resultSet, int pageNo, int pageSize) {
    this.resultSet = resultSet;
    this.pageNo = pageNo;
    this.pageSize = pageSize;
  }

  @Override
  public Element toXml() throws BimisException {
    return toXmlList();
  }

  /**
   * 两个ResultSet转换都使用此方法
   * 
   * @return Element
   * @throws BimisException
   */
  @Override
  public Element toXmlList() throws BimisException {
    Element dataele = new Element("Data");
    try {

      resultSet.getMetaData();
      if (pageSize > 0) {
        // Page 3 of size 10 reads rows 21 to 30; absolute returns false past the last row, so a
        // short final page just yields fewer Records.
        resultSet.absolute(pageSize * (pageNo - 1));
        // 开始和结束游标
        for (int i = pageSize * (pageNo - 1) + 1; i <= pageSize * (pageNo - 1) + pageSize; i++) {
          if (resultSet.absolute(i)) {
            Element recordElement = getJdomRecord(resultSet);
            dataele.addContent(recordElement);
          }
        }
      } else {
        // An empty result set makes first return false, leaving Data with no children.
        if (resultSet.first()) {
          do {
            Element recordElement = getJdomRecord(resultSet);
            dataele.addContent(recordElement);
          } while (resultSet.next());
        }
      }

    } catch (java.sql.SQLException e) {
      throw new BimisException("toXmlList()",e);
    }
    return dataele;
  }

  private static Element getJdomRecord(ResultSet rs) throws SQLException {
    Element recordElement = new Element("Record");
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    String fieldName = null;
    Object fieldValue = null;

    Element fieldElement = null;

    for (int i = 0; i < columnCount; i++) {
      fieldName = metaData.getColumnName(i + 1);
      int columnType = metaData.getColumnType(i + 1);
      fieldValue = SqlTypes.getObject(rs, i + 1, columnType);
      if (fieldValue != null) {
        if (!(String.class.isAssignableFrom(fieldValue.getClass()))) {
          // Calendar is tested before Date, and both become yyyy-MM-dd HH:mm:ss text.
          if (Calendar.class.isAssignableFrom(fieldValue.getClass())) {
            Calendar cal = (Calendar) fieldValue;
            fieldValue = DatetimeUtil.formatDate(cal.getTime(),"yyyy-MM-dd HH:mm:ss");
          } else if (Date.class.isAssignableFrom(fieldValue.getClass())) {
        	  fieldValue =  DatetimeUtil.formatDate((Date)fieldValue,"yyyy-MM-dd HH:mm:ss");
          } else if (byte[].class.isAssignableFrom(fieldValue.getClass())) {
            //使用BASE64 编码
            fieldValue = new String(Base64.encodeBase64((byte[])(byte[])fieldValue));
          } else if (InputStream.class.isAssignableFrom(fieldValue.getClass())) {
            try {
              InputStream in = (InputStream) fieldValue;
              // The stream is read fully, Base64-encoded and closed; any read failure leaves empty
              // text.
              byte[] contents = IOUtils.toByteArray(in);
              fieldValue = new String(Base64.encodeBase64(contents));
              in.close();
            } catch (Exception e) {
              fieldValue = "";
            }
          } else if (Clob.class.isAssignableFrom(fieldValue.getClass())) {
            try {
              Clob clob = (Clob) fieldValue;
              // The whole Clob is read from position 1, with its length cast to int.
              fieldValue = clob.getSubString(1, (int) clob.length());
            } catch (Exception e) {
              fieldValue = "";
            }

          }
        }
      } else {
        fieldValue = "";
      }

      if (null != fieldName && !"".equals(fieldName)) {
        fieldElement = new Element(fieldName);
      } else {
        // A blank column name falls back to a positional name, such as column3 for the third
        // column.
        fieldElement = new Element("column" + (i + 1));
      }
      // Values of other types, such as numbers, are written with toString.
      fieldElement.setText(fieldValue.toString());
      recordElement.addContent(fieldElement);
    }

    return recordElement;
  }

  public int getRecordCount() throws SQLException {
    int recordCount = 0;
    // This leaves the cursor on the last row and returns 0 when the set is empty.
    if (resultSet.last()) {
      recordCount = resultSet.getRow();
    }
    return recordCount;
  }

}
