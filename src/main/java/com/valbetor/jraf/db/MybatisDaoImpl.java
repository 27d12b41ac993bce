/*
 * Runs a MyBatis mapped statement, chosen by id, with an optional parameter object and optional
 * paging, and turns the returned rows into a JDOM "Data" element. executeNameSql builds a
 * RowBoundsExt window when paging is on. toElement converts each row according to its runtime
 * kind. createPageElement then appends a "PageInfo" child. The statement id and parameter object
 * are fields, so they carry over between calls on one instance.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.XmlAble;
import com.valbetor.jraf.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.jdom.Element;

public class MybatisDaoImpl {

	private Log log = new Log(MybatisDaoImpl.class);
	
	private SqlSession sqlsession = null;
	
	/**
	 * Id of the mapped statement passed to every selectList call; set it before executeNameSql
	 * runs.
	 */
	private String nameSqlId = null;
	
	private Object bindValues = null;
	
	public MybatisDaoImpl(SqlSession sqlsession) {
		this.sqlsession = sqlsession;
	}
	
	public void setNameSqlId(String nameSqlId) {
		this.nameSqlId = nameSqlId;
	}
	
	public void setBindValues(Object bindValues) {
		this.bindValues = bindValues;
	}
	
	public SqlSession getSqlsession() {
		return sqlsession;
	}
	
	@SuppressWarnings("unchecked")
	public Element executeNameSql(int pageSize, int pageNo){
		List<Object> resultData = null;
		RowBoundsExt rb = null;
		// A pageSize of zero or less turns paging off, so rb stays null and no PageInfo is added.
		// Otherwise pageSize 10 and pageNo 3 give offset 20 and limit 10.
		if(pageSize > 0){
			if(pageNo < 1){
				pageNo = 1;
			}
			rb = new RowBoundsExt((pageNo - 1) * pageSize, pageSize);
		}
		if(bindValues != null){
			if(rb != null){
				resultData = this.getSqlsession().selectList(nameSqlId, bindValues, rb);
			}else{
				resultData = this.getSqlsession().selectList(nameSqlId, bindValues); 	
			}
		}else{
			if(rb != null){
				// A bare Object is passed because the selectList overload that takes row bounds
				// also requires a parameter argument.
				resultData = this.getSqlsession().selectList(nameSqlId, new Object(), rb);
			}else{
				resultData = this.getSqlsession().selectList(nameSqlId);
			}
		}
		//把结果集转换为elment
		Element dataElement = new Element("Data");
		toElement(dataElement, resultData);
		// The record count is the RowBoundsExt count field, which stays 0 unless something sets it
		// during the query.
		if(rb != null){
			//继续处理分页信息
			Element pageElement = createPageElement(rb.getCount(),pageSize,pageNo,resultData.size());
			dataElement.addContent(pageElement);	
		}
		return dataElement;
	}
	
	public Element executeNameSql(Element pageElement){
		// A missing PageSize or PageNo child raises a NullPointerException, and non-numeric text
		// raises a NumberFormatException.
		int pageSize = Integer.parseInt(pageElement.getChild("PageSize").getText());
		int pageNo = Integer.parseInt(pageElement.getChild("PageNo").getText());
		return executeNameSql(pageSize, pageNo);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked", "null" })
	private void toElement(Element dataElement,List<Object> resultData){
		Element oneRecordElement = null;
		for (int i = 0; i < resultData.size() && resultData != null; i++) {
			Object oneRecord = (Object)resultData.get(i);
			// XmlAble records build their own element; an exception from toXml is logged and that
			// record is left out.
			if(oneRecord instanceof XmlAble){
				try {
					dataElement.addContent(((XmlAble)oneRecord).toXml());
				} catch (Exception ex) {
					log.logError(ex.getMessage());
				}
			}else if(oneRecord instanceof HashMap){
				// Each map becomes a Record with one child per key, named by the key, and null
				// values become empty text. Child order follows HashMap iteration, which is not
				// fixed.
				oneRecordElement = new Element("Record");
				Iterator<String> it = ((HashMap)oneRecord).keySet().iterator();
				String key = null;
				while(it.hasNext()){
			    	key = (String)it.next();
			    	String value = ((HashMap)oneRecord).get(key) == null ? "" : ((HashMap)oneRecord).get(key).toString();
			    	Element filedElement = new Element(key);
			    	filedElement.setText(value);
			    	oneRecordElement.addContent(filedElement);
					}
				dataElement.addContent(oneRecordElement);
			}else{
				//对象有可能是实体类,需要取它的属性生成Element
				oneRecordElement = new Element("Record");
				// getDeclaredFields covers only fields declared on the record's own class, not
				// inherited ones, and it includes static fields.
				Class cls = oneRecord.getClass();
				Field[] fields = cls.getDeclaredFields();
				Field.setAccessible(fields,true);   //具备了读写私有属性的能力
				for (int j = 0; j < fields.length; j++) {
					try {
					String key = fields[j].getName();
					String value = fields[j].get(oneRecord) == null ? "" : fields[j].get(oneRecord).toString();
					Element filedElement = new Element(key);
					filedElement.setText(value);
					oneRecordElement.addContent(filedElement);
					} catch(Exception ex) {
						log.logError(ex.getMessage());
					}
					}
				dataElement.addContent(oneRecordElement);
			}
		}
	}
	
	/**
	 * 创建分页元素
	 * @param recordCount 记录总数，负数时用结果集大小代替
	 * @param pageSize 每页记录数，所有记录：负数 或 0
	 * @param pageNo 查询页号 
	 */
	private Element createPageElement(int recordCount, int pageSize, int pageNo, int resultSize){
		Element pageElement = new Element("PageInfo");
		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));
		if (pageNo < 1) {
			pageNo = 1;
		}
		int pageCount = 0;
		if (pageSize > 0) {
			// Ceiling division: 23 records with pageSize 10 give (23 + 9) / 10 = 3 pages.
			pageCount = (recordCount + pageSize -1) / pageSize;
		} else {
			pageCount = 1;
		}
		// Only a non-negative count clamps pageNo, so a requested page 5 of 3 is reported as page
		// 3.
		if(recordCount < 0){
			recordCount = resultSize;
		}else if (pageNo > pageCount) {
			pageNo = pageCount;
		}
		pageElement.getChild("RecordCount").setText(String.valueOf(recordCount));
		pageElement.getChild("PageCount").setText(String.valueOf(pageCount));
		pageElement.getChild("PageSize").setText(String.valueOf(pageSize));
		pageElement.getChild("PageNo").setText(String.valueOf(pageNo));
		return pageElement;
	}
}
