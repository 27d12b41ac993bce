/*
 * Turns an XML request document into SQL writes. doPost reads the base attribute of the Action
 * element and routes the document to insert, update, delete or master-detail insert; any other
 * value returns the document unchanged. Each SQL builder looks up the table definition through
 * ConfigDocument by SysName and table name and walks its field elements. For each column it
 * appends one "?" placeholder and pushes the converted value into a bind list owned by the caller,
 * in the same order. Handlers run the SQL through a new PlatformDao and then write result "0" with
 * a Msg under Response/Hint, or "-2" with a Msg under Response/Error on any exception. The
 * connection is released in finally.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class BasicOperation {
	/**
	 * Only the exception message is logged here, not the stack trace.
	 */
	private Log log = new Log(BasicOperation.class);
	
	/**
	 * Dispatch compares the base attribute case-sensitively, so "insert" in lower case falls
	 * through and the document comes back without any database work.
	 */
	public Document doPost(Document xmlDoc){
		String action=new String();
		action=xmlDoc.getRootElement().getChild("Action").getAttributeValue("base");
		if("Insert".equals(action)){
			return doInsert(xmlDoc);
		}
		else if("Update".equals(action)){
			return doUpdate(xmlDoc);
		}
		else if("Delete".equals(action)){
			return doDelete(xmlDoc);
		}
		else if("MDInsert".equals(action)){
			return doMDInsert(xmlDoc);
		}else{
			return xmlDoc;
		}
	}
	/**
	 * A key is drawn only when the table definition has a non-empty pk attribute. Otherwise seq
	 * stays -1, no key column is inserted, and -1 is still reported in Seq. Example: pk="id" and a
	 * next sequence of 57 bind 57 first and add <Seq>57</Seq> to Response.
	 */
	private Document doInsert(Document xmlDoc) {
		PlatformDao platformDao = new PlatformDao();
		String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");		
		String tableName=ConfigDocument.getSingleTableName(xmlDoc);;
		Element tableElement=ConfigDocument.getTableElement(sysName,tableName);
		String pkName=tableElement.getAttributeValue("pk");
		Element msgElement = new Element("Msg");
		try {
			long seq=-1;
			if(pkName!=null&&!"".equals(pkName)){
				seq=DBOprProxy.getNextSequenceNumber(tableName);
			}			
			
			ArrayList bindVals = new ArrayList();			
			String sql = buildInsertSql(xmlDoc,tableName,seq,bindVals);
			platformDao.setSql(sql);
			platformDao.setBindValues(bindVals);
			platformDao.executeTransactionSql();
			// Response must already carry a result attribute, because getAttribute is followed by
			// setValue with no null check.
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
			Element seqElement=new Element("Seq");
			seqElement.setText(String.valueOf(seq));
			xmlDoc.getRootElement().getChild("Response").addContent(seqElement);
			msgElement.setText("新增数据成功！");
			xmlDoc.getRootElement().getChild("Response").getChild("Hint").addContent(msgElement);
		}
		catch(Exception e){
			log.logError(e.getMessage());
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
			msgElement.setText("新增数据失败！");
			xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
			// Returning from the catch still runs finally, so the connection is released on both
			// paths.
			return xmlDoc;
		}
		finally{
			platformDao.releaseConnection();
		}
		return xmlDoc;
	}
	/**
	 * Columns follow the table definition's order after an optional leading key. createuser binds
	 * the Session userid and createtime binds the server clock, so client values for those fields
	 * are ignored. Every other field is read trimmed from Request/Data and converted by its
	 * declared type, so an absent element converts null.
	 */
	private String buildInsertSql(Document xmlDoc,String tableName,long seq,ArrayList bindVals){
		String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");
		Element tableElement=ConfigDocument.getTableElement(sysName,tableName);
		Element dataElement=xmlDoc.getRootElement().getChild("Request").getChild("Data");
		StringBuffer fields = new StringBuffer();
		StringBuffer values = new StringBuffer();
		//如果设定了主键，则新增操作默认会提供主键值
		if(seq>0){
			String pkName=tableElement.getAttributeValue("pk");
			fields=new StringBuffer(pkName).append(",");
			values=new StringBuffer("?,");
			bindVals.add(new Long(seq));
		}
	   	List list=tableElement.getChildren(); 
		for(int i = 0; i < list.size(); i++){
			Element element = (Element)list.get(i);
			String type = element.getAttribute("type").getValue();
			String fieldName = element.getAttribute("name").getValue();
			// Skips the key field when it was already placed first, so the column is not listed
			// twice.
			if(seq>0&&fieldName.equals(tableElement.getAttributeValue("pk"))) continue;
			if("createuser".equals(fieldName)){
				//新增不在客户端设置createuser值，直接从服务器Session获取
				fields.append(fieldName).append(",");
				values.append("?,");
				// A missing or non-numeric userid makes new Integer throw NumberFormatException,
				// which doInsert reports as result -2.
				bindVals.add(new Integer(xmlDoc.getRootElement().getChild("Session").getChildTextTrim("userid")));
			}
			else if("createtime".equals(fieldName)){
				//新增不在客户端设置createtime值，直接从服务器取系统时间
				fields.append(fieldName).append(",");
				values.append("?,");
				bindVals.add(new java.sql.Timestamp(System.currentTimeMillis()));
			}
			else{
				String fieldValue=dataElement.getChildTextTrim(fieldName);
				fields.append(fieldName).append(",");
				values.append("?,");
				bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
			}
		}
		// Cutting the trailing commas assumes at least one column was added. Example: key id plus
		// fields name and createtime give insert into T(id,name,createtime) values(?,?,?) with
		// binds [57, name, now].
		fields=fields.deleteCharAt(fields.length()-1);
		values=values.deleteCharAt(values.length()-1);
		StringBuffer sql = new StringBuffer("insert into ");
		sql.append(tableName).append("(").append(fields).append(")").append(" values(").append(values).append(")");
		return sql.toString();
	}
	/**
	 * Unlike delete and master-detail insert, this path calls no beginTransaction. The SQL is
	 * built before the try, so an exception while building skips the -2 response and reaches the
	 * caller.
	 */
	private Document doUpdate(Document xmlDoc) {
		PlatformDao platformDao = new PlatformDao();
		ArrayList bindVals = new ArrayList();
		String sql = buildUpdateSql(xmlDoc,bindVals);
		Element msgElement = new Element("Msg");
		try {
			platformDao.setSql(sql);
			platformDao.setBindValues(bindVals);
			platformDao.executeTransactionSql();
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
			msgElement.setText("更新数据成功！");
			xmlDoc.getRootElement().getChild("Response").getChild("Hint").addContent(msgElement);
		}
		catch(Exception e){
			log.logError(e.getMessage());
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
			msgElement.setText("更新数据失败！");
			xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
			return xmlDoc;
		}
		finally{
			platformDao.releaseConnection();
		}
		return xmlDoc;
	}
	/**
	 * Set-clause values are bound in field order, and key values are appended last so they line up
	 * with the where placeholders. Fields flagged pk="true" go to the where clause, and modifyuser
	 * and modifytime come from the Session and the server clock. Any other field is set only when
	 * Data holds an element for it, so omitted fields keep their stored values.
	 */
	private String buildUpdateSql(Document xmlDoc,ArrayList bindVals){
		String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");		
		String tableName = ConfigDocument.getSingleTableName(xmlDoc);;
		Element tableElement=ConfigDocument.getTableElement(sysName,tableName);
		Element dataElement=xmlDoc.getRootElement().getChild("Request").getChild("Data");
		StringBuffer values = new StringBuffer("");
		StringBuffer conditions = new StringBuffer("");
		//bindVals中值要按照values的顺序进行添加
		ArrayList conditionsVals = new ArrayList();
		String pkName=tableElement.getAttributeValue("pk");
		String pkValue=dataElement.getChildTextTrim(pkName);
		String pkType=null;
		
		List list=tableElement.getChildren();
		for(int i = 0; i < list.size(); i++){
			Element element = (Element)list.get(i);
			String type = element.getAttribute("type").getValue();
			String fieldName = element.getAttributeValue("name");
			String fieldValue = dataElement.getChildTextTrim(fieldName);
			// Records the declared type of the field named by the table's pk attribute, so the key
			// value can be converted at the end.
			if(fieldName!=null&&fieldName.equals(pkName)){
				pkType=type;
			}
			if("true".equals(element.getAttributeValue("pk"))){
				//该字段为主键
				conditions.append(fieldName).append("=? and ");
				conditionsVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
			}
			else if("modifyuser".equals(fieldName)){
				//直接从服务器Session获取修改用户
				values.append(fieldName).append("=?,");
				bindVals.add(new Integer(xmlDoc.getRootElement().getChild("Session").getChildTextTrim("userid")));
			}
			else if("modifytime".equals(fieldName)){
				//直接从服务器取系统时间作为修改时间
				values.append(fieldName).append("=?,");
				bindVals.add(new java.sql.Timestamp(System.currentTimeMillis()));
			}
			else if(null != fieldValue){
				values.append(fieldName).append("=?,");
				bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
			}
		}
		// Needs at least one set column; with an empty buffer, deleteCharAt(-1) throws.
		values=values.deleteCharAt(values.length()-1);		
		// With a pk attribute, the key is matched by pkName=? and bound with that field's type, or
		// as the raw string if no field has that name. Example: fields id (int) and name, with
		// Data id 12 and name x, give update T set id=?,name=? where id=? binding [12, x, 12].
		if(pkName!=null&&!"".equals(pkName)){
			conditions.append(pkName).append("=?");
			bindVals.add(pkType!=null ? SqlTypes.getConvertor(pkType).convert(pkValue, null) : pkValue);
		}
		else{
			// Removing the last four characters strips "and " from the trailing " and ", leaving a
			// trailing space. If no field is flagged pk="true", the buffer is empty and the delete
			// throws.
			conditions.delete(conditions.length()-4,conditions.length());
			for(int i=0;i<conditionsVals.size();i++){
				bindVals.add(conditionsVals.get(i));
			}
		}
		StringBuffer sql = new StringBuffer("update ");
		sql.append(tableName).append(" set ").append(values).append(" where ").append(conditions);
		return sql.toString();
	}

	/**
	 * Everything runs in one transaction. With a pk attribute, one delete ... in (...) covers
	 * every key element in Data. Otherwise one delete per record matches all pk="true" fields. The
	 * commit comes after the Hint message is added, and any exception rolls back.
	 */
	private Document doDelete(Document xmlDoc) {
		PlatformDao platformDao = new PlatformDao();
		StringBuffer sql = null;
		Element msgElement = new Element("Msg");
		try{
			platformDao.beginTransaction();
			String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");		
			String tableName = ConfigDocument.getSingleTableName(xmlDoc);;
			Element tableElement=ConfigDocument.getTableElement(sysName,tableName);
			Element dataElement=xmlDoc.getRootElement().getChild("Request").getChild("Data");
			String pkName=tableElement.getAttributeValue("pk");
			if(pkName!=null&&pkName.length()>=1){
				ArrayList pkBindVals = new ArrayList();
				sql=new StringBuffer(buildDeleteSql(xmlDoc,pkBindVals));
				platformDao.setSql(sql.toString());
				platformDao.setBindValues(pkBindVals);
				platformDao.executeTransactionSql();
				xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
				msgElement.setText("删除数据成功！");
			}
			else{
				// When Data has no children, nothing is deleted but result is still set to 0.
				if(dataElement.getChildren()!=null&&dataElement.getChildren().size()>0){
					int delnum=0;
					//主键值对存储结构
					Hashtable pkfieldValues = new Hashtable();
					//主键名字对存储结构
					ArrayList pkfieldNames = new ArrayList();
					//主键类型对存储结构
					ArrayList pkfieldTypes = new ArrayList();
					
					List fieldList=tableElement.getChildren();
					for(int i=0;i<fieldList.size();i++){
						Element field=(Element)fieldList.get(i);
						if("true".equals(field.getAttributeValue("pk"))){
							List fieldValues=dataElement.getChildren(field.getAttributeValue("name"));
							// The record count comes from the first flagged field's value count.
							// Every other flagged field needs at least that many Data elements, or
							// get(i) throws and the whole batch rolls back. Example: keys a and b
							// with <a>1</a><b>x</b><a>2</a><b>y</b> run two deletes, binding [1,x]
							// and then [2,y].
							if(delnum==0){
								delnum=fieldValues.size();
							}
							pkfieldValues.put(field.getAttributeValue("name"),fieldValues);
							pkfieldNames.add(field.getAttributeValue("name"));
							pkfieldTypes.add(field.getAttributeValue("type"));
						}
					}
					
					for(int i=0;i<delnum;i++){
						StringBuffer conditions = new StringBuffer();
						ArrayList bindVals = new ArrayList();
						for(int j=0;j<pkfieldNames.size();j++){
							String fieldName=(String)pkfieldNames.get(j);
							String fieldType=(String)pkfieldTypes.get(j);
							// Uses the untrimmed text, unlike the other paths, which trim.
							String fieldValue=((Element)((List)pkfieldValues.get(fieldName)).get(i)).getText();
							bindVals.add(SqlTypes.getConvertor(fieldType).convert(fieldValue, null));
							conditions.append(pkfieldNames.get(j)).append("=? and ");
						}
						// delnum stays 0 when no field is flagged, so this line is never reached
						// with an empty buffer.
						conditions.delete(conditions.length()-4,conditions.length());
						sql = new StringBuffer("delete ");
						sql.append(tableElement.getAttributeValue("name").trim()).append(" where ").append(conditions);
						platformDao.setSql(sql.toString());
						platformDao.setBindValues(bindVals);
						platformDao.executeTransactionSql();
					}
				}
				xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
				msgElement.setText("删除数据成功！");
			}
			xmlDoc.getRootElement().getChild("Response").getChild("Hint").addContent(msgElement);
			platformDao.commitTransaction();
		}
		catch(Exception e){
			platformDao.rollBack();
			log.logError(e.getMessage());
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
			msgElement.setText("删除数据失败！");
			xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
			return xmlDoc;
		}
		finally{
			platformDao.releaseConnection();
		}
		return xmlDoc;
	}
	/**
	 * Binds one placeholder per Data element named after the pk. Each value is converted by the pk
	 * field's type, or left as the trimmed string when no field with that name is defined.
	 */
	private String buildDeleteSql(Document xmlDoc,ArrayList bindVals){
		String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");				
		String tableName = ConfigDocument.getSingleTableName(xmlDoc);;
		Element tableElement=ConfigDocument.getTableElement(sysName,tableName);
		Element dataElement=xmlDoc.getRootElement().getChild("Request").getChild("Data");
		// doDelete calls this only after checking that pk is non-empty, because getAttribute would
		// return null otherwise.
		String pkName=tableElement.getAttribute("pk").getValue();//必须存在主键
		//取主键字段类型，用于绑定主键值
		String pkType=null;
		List fieldList=tableElement.getChildren();
		for(int i=0;i<fieldList.size();i++){
			Element field=(Element)fieldList.get(i);
			if(pkName.equals(field.getAttributeValue("name"))){
				pkType=field.getAttributeValue("type");
			}
		}
		List pkValueList=dataElement.getChildren(pkName);//data下可能存在多个指定的主键
		StringBuffer pkValue= new StringBuffer("(");
		for(int i=0;i<pkValueList.size();i++){
			String value=((Element)pkValueList.get(i)).getTextTrim();
			pkValue.append("?");
			pkValue.append(",");
			bindVals.add(pkType!=null ? SqlTypes.getConvertor(pkType).convert(value, null) : value);
		}
		// The literal -1 closes the list so it is never empty. Example: ids 3 and 8 give delete T
		// where id in (?,?,-1) with binds [3, 8], and no ids give in (-1).
		pkValue.append("-1").append(")");
		StringBuffer conditions = new StringBuffer("");
		conditions.append(pkName);
		conditions.append(" in ");
		conditions.append(pkValue);
		StringBuffer sql = new StringBuffer("delete ");
		sql.append(tableName).append(" where ").append(conditions);
		return sql.toString();
	}
	/**
	 * Inserts one master row and then, for each Detail under the action's Table element, one row
	 * per record, all inside a single transaction that rolls back on any failure. The action
	 * config is found by SysName, OprID and the text of the Action element, not its base
	 * attribute. Each detail row draws its own sequence number and puts the master key in every
	 * fk="true" field.
	 */
	private Document doMDInsert(Document xmlDoc){
		String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");
		String oprID = xmlDoc.getRootElement().getChild("OprID").getText();
		String action = xmlDoc.getRootElement().getChild("Action").getText();
		Element actionElment = ConfigDocument.getActionElement(sysName,oprID,action);
		String mtableName = actionElment.getChild("Table").getChild("Master").getAttributeValue("name").trim();
		List detailList = actionElment.getChild("Table").getChildren("Detail");
		//insert语句
		String sql = new String();
		Element msgElement = new Element("Msg");
		PlatformDao dao = new PlatformDao();
		
		try {
			
			dao.beginTransaction();//启动事务
			long masterSeq = DBOprProxy.getNextSequenceNumber(mtableName);
			
			ArrayList bindVals = new ArrayList();
			/*
			 * insert 主表语句
			 */
			
			sql = this.buildMasterInsertSql(mtableName, masterSeq, xmlDoc,bindVals);
			dao.setSql(sql);
			dao.setBindValues(bindVals);
			dao.executeTransactionSql();
			for(int i=0; i<detailList.size(); i++){
				Element dataElement = xmlDoc.getRootElement().getChild("Request").getChild("Data");
				String dtableName = ((Element)detailList.get(i)).getAttributeValue("name").trim();
				Element dtableElement=ConfigDocument.getTableElement(sysName,dtableName);
				List mylist = dtableElement.getChildren("Field");
				String fieldName1 = new String("");
				//以第一个非fk字段为参照字段获取记录条数   
				for(int n=0; n<mylist.size(); n++){
					Element fElement = (Element)mylist.get(n);
					if(!"true".equals(fElement.getAttributeValue("fk"))){
						fieldName1 = fElement.getAttributeValue("name").trim(); 
						break;
					}				
				}
				int recordCount = dataElement.getChildren(fieldName1).size();//取得记录集条数
				/*insert 从表数据*/
				for(int j = 0; j < recordCount; j++ ){
					long detailSeq = DBOprProxy.getNextSequenceNumber(dtableName);
					// The list is reused, so it is cleared before each detail row so that each
					// statement gets only its own values.
					bindVals.clear();
					sql = this.buildDetailInsertSql(masterSeq,detailSeq,dataElement,dtableElement,j, bindVals);
					dao.setSql(sql);
					dao.setBindValues(bindVals);
					dao.executeTransactionSql();
				}
				
				
			}
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("0");
			msgElement.setText("新增数据成功！");
			xmlDoc.getRootElement().getChild("Response").getChild("Hint").addContent(msgElement);
			// The commit runs last, after all master and detail statements and the response
			// message.
			dao.commitTransaction();//提交事务
		}
		catch(Exception e){
			log.logError(e.getMessage());
			dao.rollBack();//回退事务
			xmlDoc.getRootElement().getChild("Response").getAttribute("result").setValue("-2");
			msgElement.setText("新增数据失败！");
			xmlDoc.getRootElement().getChild("Response").getChild("Error").addContent(msgElement);
			return xmlDoc;
		}
		finally{
			dao.releaseConnection();//释放连接
		}
		return xmlDoc;
	}
	
	/**
	 * Builds the idx-th detail row: the new detail key first, then each Field except the pk, in
	 * order. A field flagged fk takes the master key, and any other field takes the idx-th
	 * same-named Data element, trimmed. Each such field needs more than idx elements, or get(idx)
	 * throws and the whole insert rolls back. Example: fields did (pk), mid (fk) and qty, with
	 * masterSeq 10, detailSeq 21 and the second qty being 5, bind [21, 10, 5].
	 */
	private String buildDetailInsertSql(long masterSeq,long detailSeq,Element dataElement, Element tableElement,int idx,ArrayList bindVals){
		//取主键
		String pkName=tableElement.getAttribute("pk").getValue();
		//把pk加到sql语句中
		StringBuffer fields=new StringBuffer(pkName).append(",");
		//把pk的值加到value中
		StringBuffer values=new StringBuffer("?,");
		bindVals.add(new Long(detailSeq));
		
		List list=tableElement.getChildren("Field"); 
		for(int i = 0; i < list.size(); i++){
			Element element = (Element)list.get(i);
			String type = element.getAttribute("type").getValue();
			String fieldName = element.getAttribute("name").getValue();
			//忽略pk，pk在最前面
			if(!pkName.equals(fieldName)){
				String fieldValue=null;
				//判断是否是与主表的关联字段
				if("true".equals(element.getAttributeValue("fk"))){
					//是与主表的关联字段,该字段是主表主键，取主表的主键值
					fieldValue=String.valueOf(masterSeq);
				}
				else{
					fieldValue=((Element)dataElement.getChildren(fieldName).get(idx)).getTextTrim();
				}
				fields.append(fieldName).append(",");
				values.append("?,");
				bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
			}
		}
		fields=fields.deleteCharAt(fields.length()-1);
		values=values.deleteCharAt(values.length()-1);
		StringBuffer sql = new StringBuffer("insert ");
		sql.append(tableElement.getAttributeValue("name").trim()).append("(").append(fields).append(")").append(" values(").append(values).append(")");
		return sql.toString();
	}
	
	/**
	 * Follows the same column rules as buildInsertSql, except that the pk attribute is required
	 * and the key always comes first. It reads every child of the table element, while the detail
	 * builder reads only Field elements.
	 */
	private String buildMasterInsertSql(String tableName,long seq,Document xmlDoc,ArrayList bindVals) {
		String sysName = xmlDoc.getRootElement().getChildTextTrim("SysName");
		//取数据库表定义
		Element tableElement=ConfigDocument.getTableElement(sysName,tableName);
		//取DATA数据节点
		Element dataElement=xmlDoc.getRootElement().getChild("Request").getChild("Data");
		//取主键
		String pkName=tableElement.getAttribute("pk").getValue();
		StringBuffer fields;
		StringBuffer values;
		
		//pk先写入
		fields=new StringBuffer(pkName).append(",");
		values=new StringBuffer("?,");
		bindVals.add(new Long(seq));
		
	   	List list=tableElement.getChildren(); 
		for(int i = 0; i < list.size(); i++){
			Element element = (Element)list.get(i);
			String type = element.getAttribute("type").getValue();
			String fieldName = element.getAttribute("name").getValue();
			//忽略pk，pk在最前面
			if(!pkName.equals(fieldName)){
				if("createuser".equals(fieldName)){
					//不在客户端设置createuser值，直接从服务器Session获取
					fields.append(fieldName).append(",");
					values.append("?,");
					bindVals.add(new Integer(xmlDoc.getRootElement().getChild("Session").getChildTextTrim("userid")));
				}
				else if("createtime".equals(fieldName)){
					//如果为增加操作，则不在客户端设置createtime值，直接从服务器取系统时间
					fields.append(fieldName).append(",");
					values.append("?,");
					bindVals.add(new java.sql.Timestamp(System.currentTimeMillis()));
				}
				else{
					String fieldValue=dataElement.getChildTextTrim(fieldName);
					fields.append(fieldName).append(",");
					values.append("?,");
					bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
				}
			}
		}
		fields=fields.deleteCharAt(fields.length()-1);
		values=values.deleteCharAt(values.length()-1);
		StringBuffer sql = new StringBuffer("insert ");
		sql.append(tableName).append("(").append(fields).append(")").append(" values(").append(values).append(")");
		return sql.toString();
	}

}
