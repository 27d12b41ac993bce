/*
 * Answers XML query requests by building SELECT statements from the table definitions
 * ConfigDocument supplies, running them through PlatformDao and appending the rows to the same
 * document's Response element. doPost picks a handler from the Action element's base attribute.
 * Each handler builds its SQL, runs it, and sets the Response result attribute to "0", or to "-2"
 * with a message under Error when an exception occurs. Each handler releases the DAO connection in
 * a finally block. The detail builder uses bind values, while the list and master-detail builders
 * inline escaped or number-checked values.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.util.ConfigDocument;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class BasicQuery {

  /**
   * Dispatch reads the base attribute of Action, not its text; an unrecognised or missing action
   * returns the request document unchanged.
   */
  public Document doPost(Document xmlDoc) {
    String action = new String();
    action = xmlDoc.getRootElement().getChild("Action").getAttributeValue(
        "base");
    if ("Detail".equals(action)) {
      return doDetail(xmlDoc);
    } else if ("ListAll".equals(action)) {
      return doList(xmlDoc, true);
    }else if ("List".equals(action)) {
      return doList(xmlDoc, false);
    } else if ("MDDetail".equals(action)) {
      return doMDDetail(xmlDoc);
    } else if ("MDList".equals(action)) {
      return doMDList(xmlDoc);
    } else {
      return xmlDoc;
    }

  }

  /***************************************************************************
   * 根据单个表的主键取记录。
   */

  private Document doDetail(Document xmlDoc) {
    PlatformDao platformDao = new PlatformDao();
    ArrayList bindVals = new ArrayList();
    // The SQL is built before the try block, so a failure there, such as a non-numeric key given
    // to new Long, is thrown out of doPost instead of becoming result -2.
    String sql = buildDetailSql(xmlDoc, bindVals);
    System.out.println("build detail sql:" + sql);
    Element msgElement = new Element("Msg");
    try {
      platformDao.setSql(sql);
      platformDao.setBindValues(bindVals);
      Element dataElement = platformDao.executeQuerySql(-1, 1);
      xmlDoc.getRootElement().getChild("Response").addContent(dataElement);
      xmlDoc.getRootElement().getChild("Response").getAttribute("result")
          .setValue("0");
    } catch (Exception e) {
      // The Response element must already have a result attribute and an Error child, because
      // getAttribute and getChild return null instead of creating them.
      xmlDoc.getRootElement().getChild("Response").getAttribute("result")
          .setValue("-2");
      msgElement.setText("查询数据失败！");
      xmlDoc.getRootElement().getChild("Response").getChild("Error")
          .addContent(msgElement);
      return xmlDoc;
    } finally {
      platformDao.releaseConnection();
    }
    return xmlDoc;
  }

  /***************************************************************************
   * 根据单个表的主键构造一个select语句。
   */

  private String buildDetailSql(Document xmlDoc, ArrayList bindVals) {
    String tableName = ConfigDocument.getSingleTableName(xmlDoc);
    String sysName = xmlDoc.getRootElement().getChild("SysName").getTextTrim();
    Element tableElement = ConfigDocument.getTableElement(sysName, tableName);
    Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild(
        "Data");
    String pkName = tableElement.getAttributeValue("pk");
    String pkValue = dataElement.getChildTextTrim(pkName);
    StringBuffer conditions = new StringBuffer("");
    java.util.List list = tableElement.getChildren(); // 所有字段

    // Each field marked pk="true" adds one "name=? and " clause and one bind value converted by
    // SqlTypes for its type, so the bind list follows the order of the ? marks.
    for (int i = 0; i < list.size(); i++) {
      Element element = (Element) list.get(i);
      String type = element.getAttribute("type").getValue();
      String fieldName = element.getAttributeValue("name");
      String fieldValue = dataElement.getChildTextTrim(fieldName);
      if ("true".equals(element.getAttributeValue("pk"))) {
        conditions.append(fieldName).append("=? and ");
        bindVals
            .add(SqlTypes.getConvertor(type).convert(fieldValue, null));
      }
    }
    // With a table pk attribute such as pk="id" and Data id 7, the clause ends "id=?" and 7 is
    // bound as a Long. Without it, the trailing "and " is cut, so one pk field named code gives
    // "code=? ". One of the two must be present for the delete to have text to cut.
    if (pkName != null && !"".equals(pkName)) {
      conditions.append(pkName).append("=?");
      bindVals.add(new Long(pkValue));
    } else {
      conditions.delete(conditions.length() - 4, conditions.length());
    }

    StringBuffer sql = new StringBuffer("select * from ");
    sql.append(tableName);
    sql.append(" where ");
    sql.append(conditions);
    return sql.toString();
  }

  /***************************************************************************
   * 根据请求查询单个表的记录。
   */

  private Document doList(Document xmlDoc, boolean all) {
    PlatformDao platformDao = new PlatformDao();
    String sql = buildListSql(xmlDoc, all);
    Element msgElement = new Element("Msg");
    Element pageElement = xmlDoc.getRootElement().getChild("Request")
        .getChild("PageInfo");
    // Page size and number are parsed outside the try block, so a missing PageInfo or non-numeric
    // value escapes as an exception; no bind values are set because buildListSql inlines every
    // value.
    int pageSize = Integer.parseInt(pageElement.getChild("PageSize").getText());
    int pageNo = Integer.parseInt(pageElement.getChild("PageNo").getText());

    try {
      platformDao.setSql(sql);
      Element dataElement = platformDao.executeQuerySql(pageSize, pageNo);
      xmlDoc.getRootElement().getChild("Response").addContent(dataElement);
      xmlDoc.getRootElement().getChild("Response").getAttribute("result")
          .setValue("0");
    } catch (Exception e) {
      xmlDoc.getRootElement().getChild("Response").getAttribute("result")
          .setValue("-2");
      msgElement.setText("查询数据失败！");
      xmlDoc.getRootElement().getChild("Response").getChild("Error")
          .addContent(msgElement);
      return xmlDoc;
    } finally {
      platformDao.releaseConnection();
    }

    return xmlDoc;
  }

  /***************************************************************************
   * 根据用户请求构造一个select语句。
   */

  private String buildListSql(Document xmlDoc, boolean all) {
    // The action's table entry supplies the table name and an optional fields list, and the table
    // definition supplies column types and the idx columns used for order by.
    Element actionTableElement = ConfigDocument.getSingleTableElement(xmlDoc);
    String sysName = xmlDoc.getRootElement().getChild("SysName").getTextTrim();
    String tableName = actionTableElement.getAttributeValue("name").trim();
    String returnFields = actionTableElement.getAttributeValue("fields");
    Element tableElement = ConfigDocument.getTableElement(sysName, tableName);
    Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild(
        "Data");
    String orderFields = tableElement.getAttributeValue("idx");
    StringBuffer conditions = new StringBuffer("");

    java.util.List fieldList = tableElement.getChildren();

    for (int i = 0; i < fieldList.size(); i++) {
      Element fieldElement = (Element) fieldList.get(i);
      String fieldName = fieldElement.getAttributeValue("name");
      String type = fieldElement.getAttributeValue("type");
      String fieldValue = dataElement.getChildTextTrim(fieldName);
      // Only fields with non-empty text in Data become conditions; absent or empty fields leave
      // the query unrestricted on that column.
      if (null == fieldValue || "".equals(fieldValue)) {
        continue;
      }
      conditions.append(fieldName);
      conditions.append("=");
      // Timestamp values go through SqlDiff.getDate, String values are escaped and wrapped in the
      // quote mark, and other types must parse as a BigDecimal or numericText throws.
      if ("Timestamp".equals(type)) {
        conditions.append(SqlDiff.getDate(escapeText(fieldValue)));
      } else if ("String".equals(type)) {
        conditions.append(SqlDiff.getQMark());
        conditions.append(escapeText(fieldValue));
        conditions.append(SqlDiff.getQMark());
      } else {
        if (fieldValue.length() == 0)
          fieldValue = SqlDiff.getNULL();
        else
          fieldValue = numericText(fieldValue);
        conditions.append(fieldValue);
      }
      conditions.append(" and ");

    }

    StringBuffer sql = new StringBuffer("select ");
    if (null != returnFields && returnFields.trim().length() > 0)
      sql.append(returnFields);
    else
      sql.append("*");
    sql.append(" from ");
    sql.append(tableName);

    // ListAll ignores every condition. Otherwise "and " is cut from the end; with a single-quote
    // mark, Data name Ann and age 3 give "where name='Ann' and age=3 ".
    if (!all && conditions.length() > 0) {
      conditions.delete(conditions.length() - 4, conditions.length());
      sql.append(" where ");
      sql.append(conditions);
    }

    if (orderFields != null && !orderFields.equals("")) {
      sql.append(" order by ");
      sql.append(orderFields);
    }
    return sql.toString();
  }

  /***************************************************************************
   * 根据主表的主键取主表和从表的记录。
   */

  private Document doMDDetail(Document xmlDoc) {
    // The action is read here from the Action element's text. Together with OprID and SysName, it
    // selects a configuration whose Table element names one Master table and any number of Detail
    // tables.
    String oprID = xmlDoc.getRootElement().getChild("OprID").getText();
    String action = xmlDoc.getRootElement().getChild("Action").getText();
    String sysName = xmlDoc.getRootElement().getChild("SysName").getTextTrim();
    Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild(
        "Data");

    Element actionElment = ConfigDocument.getActionElement(sysName, oprID,
        action);
    String mtableName = actionElment.getChild("Table").getChild("Master")
        .getAttributeValue("name").trim();
    Element mtableElement = ConfigDocument.getTableElement(sysName, mtableName);
    // The master pk name is reused as the join column, so each detail table must have a column of
    // that name.
    String masterPK = mtableElement.getAttributeValue("pk").trim();

    List detailList = actionElment.getChild("Table").getChildren("Detail");
    StringBuffer sql = new StringBuffer();
    Element msgElement = new Element("Msg");
    PlatformDao dao = new PlatformDao();

    try {
      // Building the master SQL inside try turns an unmatched Data element or a bad number into
      // result -2 rather than an exception.
      String masterSql = buildMDDetailSql(sysName, mtableName, dataElement);
      dao.setSql(masterSql);
      Element resElement = dao.executeQuerySql(-1, 1);

      System.out.println(resElement.getChild("PageInfo").getChildTextTrim(
          "RecordCount"));

      // Details are queried only when the master query found records, and the key comes from the
      // first Record child only.
      if (!"0".equals(resElement.getChild("PageInfo").getChildTextTrim(
          "RecordCount"))) {

        String pkValue = resElement.getChild("Record")
            .getChildTextTrim(masterPK);

        for (int i = 0; i < detailList.size(); i++) {
          Element detailElement = (Element) detailList.get(i);
          String dtableName = detailElement.getAttributeValue("name").trim();
          // The buffer is reset on each pass. For masterPK id, value 12 and table orders, it holds
          // "select * from orders where id = 12", with the value added unquoted and unescaped.
          sql.setLength(0);
          sql.append("select * from ");
          sql.append(dtableName);
          sql.append(" where ");
          sql.append(masterPK);
          sql.append(" = ");
          sql.append(pkValue);
          dao.setSql(sql.toString());
          Element dresElement = dao.executeQuerySql(-1, 1);
          resElement.addContent(dresElement);
        }
      }

      xmlDoc.getRootElement().getChild("Response").addContent(resElement);
      xmlDoc.getRootElement().getChild("Response").getAttribute("result")
          .setValue("0");
      msgElement.setText("查询数据成功！");
      xmlDoc.getRootElement().getChild("Response").getChild("Hint")
          .addContent(msgElement);

    } catch (Exception e) {
      e.printStackTrace();
      xmlDoc.getRootElement().getChild("Response").getAttribute("result")
          .setValue("-2");
      msgElement.setText("查询数据失败！");
      xmlDoc.getRootElement().getChild("Response").getChild("Error")
          .addContent(msgElement);
      return xmlDoc;
    }

    finally {
      dao.releaseConnection();
    }

    return xmlDoc;
  }

  /***************************************************************************
   * 根据主表的主键构造一个select语句。（包含主表）
   */

  private String buildMDDetailSql(String sysName, String tableName,
      Element dataElement) {
    Element tableElement = ConfigDocument.getTableElement(sysName, tableName);

    StringBuffer conditions = new StringBuffer("");

    // Conditions come from the children of Data. Each child's name is looked up among the table
    // fields to find its type, the last match wins, and unmatched names are skipped.
    java.util.List list = dataElement.getChildren();

    for (int i = 0; i < list.size(); i++) {
      Element element = (Element) list.get(i);
      String fieldValue = element.getText().trim();
      String fieldName = element.getName();
      String type = new String("");
      java.util.List fieldList = tableElement.getChildren();
      for (int j = 0; j < fieldList.size(); j++) {
        Element fieldElement = (Element) fieldList.get(j);
        if (fieldElement.getAttribute("name").getValue().equals(fieldName)) {
          type = fieldElement.getAttribute("type").getValue();
        }
      }
      if ("".equals(type)) {
        continue;
      }
      conditions.append(fieldName);
      conditions.append("=");
      if ("Timestamp".equals(type)) {
        conditions.append(SqlDiff.getDate(escapeText(fieldValue)));
      } else if ("String".equals(type)) {
        conditions.append(SqlDiff.getQMark());
        conditions.append(escapeText(fieldValue));
        conditions.append(SqlDiff.getQMark());
      } else {
        // Unlike buildListSql, empty values are kept, so an empty non-string, non-timestamp field
        // becomes SqlDiff.getNULL() after "=".
        if (fieldValue.length() == 0)
          fieldValue = SqlDiff.getNULL();
        else
          fieldValue = numericText(fieldValue);
        conditions.append(fieldValue);
      }
      conditions.append(" and ");
    }

    StringBuffer sql = new StringBuffer("select * from ");
    sql.append(tableName);
    // The trailing "and " is always cut, so at least one Data child must match a table field.
    conditions.delete(conditions.length() - 4, conditions.length());
    sql.append(" where ");
    sql.append(conditions);
    return sql.toString();
  }

  private Document doMDList(Document xmlDoc) {

    return null;
  }

  /**
   * Doubles every occurrence of the SqlDiff quote mark, scanning left to right without overlap;
   * with a single-quote mark, O'Neil becomes O''Neil. A null or empty mark returns the value
   * unchanged.
   */
  private static String escapeText(String value) {
    String q = SqlDiff.getQMark();
    if (q == null || q.length() == 0)
      return value;
    StringBuffer buf = new StringBuffer();
    int from = 0;
    int at;
    while ((at = value.indexOf(q, from)) >= 0) {
      buf.append(value.substring(from, at)).append(q).append(q);
      from = at + q.length();
    }
    buf.append(value.substring(from));
    return buf.toString();
  }

  /**
   * Only validates: the BigDecimal constructor throws NumberFormatException for non-decimal text.
   * The original text is returned, so 1.50 stays 1.50.
   */
  private static String numericText(String value) {
    new java.math.BigDecimal(value);
    return value;
  }

}
