/*
 * Answers XML query requests: doPost reads the base attribute of the Action element and hands the
 * document to a single-table detail, paged list, unpaged list or master-detail handler. Each
 * handler builds a select statement from the request's Data element and the table definition that
 * ConfigDocument returns for the SysName, then runs it through a fresh PlatformDao. The result
 * element is attached under Response. The Response result attribute is set to 0 on success or -2
 * when the query throws, with a Msg element added under Error, and the DAO connection is released
 * in each handler's finally block. The same request document is changed in place and returned.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/******************************************************************
 * 功能说明：处理基础信息查询
 ******************************************************************/
public class BasicQuery {	
	/**
	 * Per-instance logger for the generated SQL and error messages.
	 */
	private Log log = new Log(BasicQuery.class);
	
    /**
     * 查询操作的总入口
     * @param xmlDoc
     * @return
     */
    public Document doPost(Document xmlDoc) {
    	String action=new String();
    	// Dispatch uses the base attribute, while doMDDetail later passes the Action element's
    	// text to the config lookup; a missing Action element throws NullPointerException here.
    	action=xmlDoc.getRootElement().getChild("Action").getAttributeValue("base");
        
        if("Detail".equals(action)) // 单表查询（非列表）
        {
        	return doDetail(xmlDoc);
        }
        else if("ListAll".equals(action)) // 单表查询（列表）,列出所有记录，不分页
        {
            return doList(xmlDoc, true);
        }
        else if("List".equals(action)) // 单表查询（列表）,分页
        {
            return doList(xmlDoc, false);
        }
        else if("MDDetail".equals(action)) // 主从表查询（非列表）
        {
        	return doMDDetail(xmlDoc);
        }
        else if("MDList".equals(action)) // 主从表查询（列表）
        {
        	return doMDList(xmlDoc);
        }
        
        // An unknown or missing action returns the document as received, with the result attribute
        // left untouched.
        return xmlDoc;
    }

    /**
     * 查询一条记录，就算檫到多条记录，也只取第一条
     * @param xmlDoc
     * @return
     */
    private Document doDetail(Document xmlDoc) {
    	
    	String sql;
        PlatformDao platformDao = new PlatformDao();
        
        ArrayList bindVals = new ArrayList();		// 绑定变量参数列表
        //取得解析成sql语句所需要的数据，xml文档结构的处理放在这里，也可以固定放在buildSql中去做
        sql = buildDetailSql(xmlDoc,bindVals);
        log.logDebug("build detail sql:" + sql);
        
        Element msgElement = new Element("Msg");
        String hint;
        try{
        	platformDao.setSql(sql);
        	platformDao.setBindValues(bindVals);	// 设置绑定变量
        	// Page size -1 with page 1 is what every single-record fetch in this class passes,
        	// while doList passes 0 for its unpaged case.
        	Element dataElement = platformDao.executeQuerySql(-1 ,1);
        	xmlDoc.getRootElement().getChild("Response").addContent(dataElement);
            // Response must already carry a result attribute and an Error child; the handlers only
            // set values and add content to them.
            xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
        } catch (Exception e) {
            xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
            hint = "查询数据失败！";
            msgElement.setText(hint);
            xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
            // The finally block still runs after this return, so the connection is released on
            // both paths.
            return xmlDoc;
        } finally {
            if(platformDao != null ) platformDao.releaseConnection();
        }
        return xmlDoc;
    }
    
    /***
     * 查询一条记录
     * @param xmlDoc
     * @return
     */    
    private String buildDetailSql(Document xmlDoc, ArrayList bindVals) {
    	
    	// The table definition's children are field elements with name, type and optional pk
    	// attributes, and the table element may carry its own pk attribute.
    	String tableName = ConfigDocument.getSingleTableName(xmlDoc);
    	String sysName = xmlDoc.getRootElement().getChild("SysName").getTextTrim();
    	Element tableElement = ConfigDocument.getTableElement(sysName,tableName);
    	Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild("Data");
    	String conName, conValue, dataType;
    	
    	// A table-level pk names one column whose request value is always bound as a Long and
    	// placed last in the where clause.
    	String pkName = tableElement.getAttributeValue("pk");
    	String pkValue = dataElement.getChildTextTrim(pkName);
    	StringBuffer conditions = new StringBuffer("");
    	
    	// 增加主键和复合主键处理
    	List list = tableElement.getChildren();
        // Each field marked pk="true" adds "name=? and " and binds its converted value, keeping
        // bindVals in the same order as the placeholders; fields a (pk=true) and b give "a=? and
        // ".
        for( int i = 0; i < list.size(); i++ ){
            Element element = (Element) list.get(i);
            // datatype共有Long, String, Timestamp, Integer, Char, Bigdecimal几个类型
            dataType = element.getAttribute("type").getValue();
            conName  = element.getAttributeValue("name");
            conValue = dataElement.getChildTextTrim(conName); 
            if ("true".equals(element.getAttributeValue("pk"))) {
                conditions.append(conName).append("=? and ");
                bindVals.add(SqlTypes.getConvertor(dataType).convert(conValue, null));
            }
        }
        // Without a table-level pk the trailing "and " (4 characters) is cut, so "a=? and "
        // becomes "a=? "; this needs at least one field marked pk="true", or the delete gets a
        // negative start index.
        if (pkName == null || "".equals(pkName)) {
            conditions.delete(conditions.length() - 4, conditions.length());
        } else {
            // 增加绑定变量
        	conditions.append(pkName).append("=?");
        	// A missing or non-numeric key value throws NumberFormatException, and because
        	// doDetail calls this builder before its try block, that exception leaves doPost
        	// instead of setting result -2.
        	bindVals.add(new Long(pkValue));
        }        
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append( tableName ); 
        sql.append(" where ");
        sql.append(conditions);
        
        return sql.toString();  	
    }
    
    /***
     * 查询N条记录(提供是否需要翻页功能)
     * @param xmlDoc
     * @return
     */    
    private Document doList(Document xmlDoc, boolean all) {
    	
        PlatformDao platformDao = new PlatformDao();
        
        // 取得解析成sql语句所需要的数据，xml文档结构的处理放在这里，也可以固定放在buildListSql中去做
        String sql = buildListSql(xmlDoc, all);
        
        Element msgElement = new Element("Msg");
        
        // PageInfo and PageNo are read even for ListAll, so both must be present in every list
        // request.
        Element pageElement = xmlDoc.getRootElement().getChild("Request").getChild("PageInfo");
        // Page size 0 marks the unpaged case; PageSize 20 with PageNo 3 passes (20, 3) to the DAO.
        int pageSize = all ? 0 : Integer.parseInt(pageElement.getChild("PageSize").getText());
        int pageNo = Integer.parseInt(pageElement.getChild("PageNo").getText());

        try{
        	platformDao.setSql(sql);
        	// No bind values are set here, because buildListSql writes the condition values into
        	// the SQL text itself.
        	Element dataElement = platformDao.executeQuerySql(pageSize,pageNo);
        	xmlDoc.getRootElement().getChild("Response").addContent(dataElement);
            xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");        	
        } catch (Exception e) {
            xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
            msgElement.setText("查询数据失败！");
            xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
            return xmlDoc;
        } finally {
            if(platformDao != null ) platformDao.releaseConnection();
        }
        return xmlDoc;
    }
    
    /***
     * 查询N条记录, 增加一个参数，是否需要分页，以才在跟进是否要生成条件
     * @param xmlDoc	xml文档
     * @param All		是否做分页
     * @return
     */    
    private String buildListSql(Document xmlDoc, boolean All) {

    	// The action's table element gives the table name and an optional fields list, while the
    	// config table definition gives field types and the idx ordering.
    	Element actionTableElement = ConfigDocument.getSingleTableElement(xmlDoc);
    	String sysName = xmlDoc.getRootElement().getChild("SysName").getTextTrim();
    	String tableName = actionTableElement.getAttributeValue("name").trim();    	
        String returnFields = actionTableElement.getAttributeValue("fields");     
        
    	Element tableElement = ConfigDocument.getTableElement(sysName,tableName);
    	Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild("Data");
    	
        String orderFields = tableElement.getAttributeValue("idx");
        
    	StringBuffer conditions = new StringBuffer("");
    	String conName, conValue, dataType;
    	// Each non-empty Data child whose name matches a defined field becomes an equality
    	// condition; names that match no field are skipped.
    	List list = dataElement.getChildren();
        for( int i = 0; i < list.size(); i++ ){
            Element element = (Element) list.get(i);
            conValue = element.getText().trim();
            conName = element.getName();
            dataType = new String("");
            
            if (!"".equals(conValue)) { 
        		List list2 = tableElement.getChildren();
                // If a name matches more than one field definition, the type of the last match is
                // used.
                for( int j = 0; j < list2.size(); j++ ){
                    Element element2 = (Element) list2.get(j);
                    if (element2.getAttribute("name").getValue().equals(conName)) {
                    	// datatype共有Long, String, Timestamp, Integer, Char, Bigdecimal几个类型
                    	dataType = element2.getAttribute("type").getValue();
                    }
                }
                if ("".equals(dataType)) continue;	// 非本表字段（如sysName、PageSize）不作条件

                conditions.append(conName);
                conditions.append("=");
                // Long, String, Timestamp, Integer, Char, Bigdecimal几个类型
                if ("Timestamp".equals(dataType)) {// 时间有特殊的处理
                	// Timestamp values go through SqlDiff.getDate after their quotes are escaped.
                	conditions.append(SqlDiff.getDate(escapeQuote(conValue)));
                } else if ("String".equals(dataType)) {// 字符串加引号
                	conditions.append(SqlDiff.getQMark());	// 增加单引号
                	// escapeQuote doubles single quotes so the value stays inside the literal:
                	// O'Brien becomes 'O''Brien'.
                	conditions.append(escapeQuote(conValue));
                	conditions.append(SqlDiff.getQMark());	// 增加单引号
                } else {
                	if (conValue.length() == 0) conditions.append(SqlDiff.getNULL());	// 空值
                	else conditions.append(SqlTypes.getConvertor(dataType).convert(conValue, null));
                }
                conditions.append(" and ");
            }
        }

        StringBuffer sql = new StringBuffer("select ");
        // A non-blank fields attribute replaces the default column list "*".
        if(null != returnFields && returnFields.trim().length() > 0)
        	sql.append(returnFields);
        else
        	sql.append("*");
        sql.append(" from ");
        sql.append( tableName );        
        // Conditions are applied only for paged lists, so ListAll ignores the Data filters.
        // Removing 4 characters cuts "and " but keeps a trailing space; name=abc (String) and id=5
        // (Long) give "select * from t where name='abc' and id=5 ".
        if(All == false && conditions.length() > 0) { // 此处在拼的时候，本身就没有做绑定变量的考虑
        	conditions.delete(conditions.length() - 4, conditions.length());
	        sql.append(" where ");
	        sql.append(conditions);
        }
        
        // The idx attribute is appended verbatim as the order by clause.
        if(orderFields!=null&&!orderFields.equals(""))
        {
        	sql.append(" order by ");
        	sql.append(orderFields);
        }
        return sql.toString();  	
    }    
    
    /**
     * 查询一条记录，就算檫到多条记录，也只取第一条,包含从表
     * @param xmlDoc
     * @return
     */
    private Document doMDDetail(Document xmlDoc) {
    	
    	// OprID, the Action element text and SysName together select the action configuration,
    	// which names one Master table and any number of Detail tables.
    	String oprID = xmlDoc.getRootElement().getChild("OprID").getText();// 操作ID
    	String action = xmlDoc.getRootElement().getChild("Action").getText();// 操作
    	String sysName = xmlDoc.getRootElement().getChild("SysName").getTextTrim();
    	Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild("Data");

    	Element actionElment = ConfigDocument.getActionElement(sysName,oprID,action);
    	String mtableName = actionElment.getChild("Table").getChild("Master").getAttributeValue("name").trim();    	  	
    	Element mtableElement = ConfigDocument.getTableElement(sysName,mtableName);
    	// The master's pk column is read from the master row and also used as the filter column in
    	// every detail table, so each detail table needs a column with that name.
    	String masterPK = mtableElement.getAttributeValue("pk").trim();
    	List detailList = actionElment.getChild("Table").getChildren("Detail");    	
    	StringBuffer sql = new StringBuffer(); 
        
      	Element msgElement = new Element("Msg");
      	String hint;
        PlatformDao dao = new PlatformDao();
        try {
        	//此处只支持从一张主表，多张从表的情况。
        	String masterSql = buildMDDetailSql(sysName, mtableName, dataElement);
        	dao.setSql(masterSql);
        	// The result element carries PageInfo/RecordCount and Record children, which the code
        	// below reads.
        	Element resElement=dao.executeQuerySql(-1,1);
        	log.logDebug(resElement.getChild("PageInfo").getChildTextTrim("RecordCount"));
        	
        	if(!"0".equals(resElement.getChild("PageInfo").getChildTextTrim("RecordCount")))//如果主记录没找到，则不再往下执行
        	{
                // Only the first master Record's key value is used for the detail queries.
                String pkValue = resElement.getChild("Record").getChildTextTrim(masterPK);

                for(int i=0;i<detailList.size();i++)
                {
                	Element detailElement=(Element)detailList.get(i);
                	String dtableName=detailElement.getAttributeValue("name").trim();
                	// The buffer is reused for each detail table and cleared before each statement
                	// is built.
                	sql.setLength(0);
                	sql.append("select * from ");
                	sql.append( dtableName );
            		sql.append(" where ");
            		sql.append( masterPK );
            		sql.append(" = ");
            		// The key is appended without quotes, so key 42 gives "select * from d1 where
            		// id = 42".
            		sql.append( pkValue );
    			    // One DAO serves the master query and every detail query, and its connection
    			    // is released once in finally.
    			    dao.setSql(sql.toString());
                    Element dresElement=dao.executeQuerySql(-1,1); 
                    // Detail results are nested inside the master result element, in the order of
                    // the Detail entries in the configuration.
                    resElement.addContent(dresElement);
                }            	
        	}
        	// A master lookup that finds no rows still reports result 0 and the success hint, with
        	// no detail elements.
        	xmlDoc.getRootElement().getChild("Response").addContent(resElement);
            xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
        	hint = "查询数据成功！";
        	msgElement.setText(hint);
        	xmlDoc.getRootElement().getChild("Response").getChild("Hint").addContent(msgElement);
        } catch (Exception e) {
        	log.logError(e.getMessage());
            xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
            hint = "查询数据失败！";
            msgElement.setText(hint);
            xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
            return xmlDoc;
        } finally {
            if(dao != null ) dao.releaseConnection();
        }
        return xmlDoc;
    }

    /**
     * Builds the master where clause the same way as buildListSql, skipping Data children that are
     * empty or match no field. The where clause is always emitted, and if no condition is built,
     * the 4-character delete throws; that exception happens inside doMDDetail's try and becomes
     * result -2.
     */
    private String buildMDDetailSql(String sysName, String tableName, Element dataElement) {

    	Element tableElement = ConfigDocument.getTableElement(sysName,tableName);
    	StringBuffer conditions = new StringBuffer("");
    	String conName, conValue, dataType;
    	List list = dataElement.getChildren();
        for( int i = 0; i < list.size(); i++ ){
            Element element = (Element) list.get(i);
            conValue = element.getText().trim();
            conName = element.getName();
            dataType = new String("");	// 初始化数据类型为空
            
    		List listTable = tableElement.getChildren();
            for( int j = 0; j < listTable.size(); j++ ){
                Element elementField = (Element) listTable.get(j);
                if (elementField.getAttribute("name").getValue().equals(conName)) {
                	// datatype共有Long, String, Timestamp, Integer, Char, Bigdecimal几个类型
                	dataType = elementField.getAttribute("type").getValue();
                }
            }

            if ("".equals(dataType) || "".equals(conValue)) continue;	// 非本表字段或空值不作条件
            conditions.append(conName);
            conditions.append("=");
            // Long, String, Timestamp, Integer, Char, Bigdecimal几个类型
            if ("Timestamp".equals(dataType)) {// 时间有特殊的处理
            	conditions.append(SqlDiff.getDate(escapeQuote(conValue)));
            } else if ("String".equals(dataType)) {// 字符串加引号
            	conditions.append(SqlDiff.getQMark());	// 增加单引号
            	conditions.append(escapeQuote(conValue));
            	conditions.append(SqlDiff.getQMark());	// 增加单引号
            } else {
            	if (conValue.length() == 0) conditions.append(SqlDiff.getNULL());	// 空值
            	else conditions.append(SqlTypes.getConvertor(dataType).convert(conValue, null));
            }
            conditions.append(" and ");
        }
        
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append( tableName ); 
        conditions.delete(conditions.length() - 4, conditions.length());
        sql.append(" where ");
        sql.append(conditions);

        return sql.toString();  	
    }
    
    /**
     * Doubles each single quote so a value cannot end its SQL string literal early; the pattern
     * "'" has no special meaning in regular expressions.
     */
    private String escapeQuote(String value) {
        return value.replaceAll("'", "''");
    }
    
    /***
     * 主从表列表查询，尚未实现，返回null
     * @param xmlDoc
     * @return
     */    
    private Document doMDList(Document xmlDoc) {
        return null;
    }
}
