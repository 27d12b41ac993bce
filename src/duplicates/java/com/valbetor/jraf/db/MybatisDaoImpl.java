/*
 * Runs a named MyBatis statement through the supplied SqlSession and turns the returned rows into
 * a JDOM "Data" element. The element holds one child per row, followed by a "PageInfo" summary.
 * Callers set the statement id and the optional parameter object first, then call either
 * executeNameSql overload. The Element overload only reads the page settings out of a request
 * element.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.XmlAble;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.jdom.Element;

public class MybatisDaoImpl {
	private SqlSession sqlsession = null;
	private String nameSqlId = null;
	private Object bindValues = null;
	public MybatisDaoImpl(SqlSession sqlsession){
		this.sqlsession=sqlsession;
	}
	public void setNameSqlId(String nameSqlId) {
		this.nameSqlId = nameSqlId;
	}

	public void setBindValues(Object bindValues) {
		this.bindValues = bindValues;
	}
	 public SqlSession getSqlsession(){
		 return this.sqlsession;
	 }
	public Element executeNameSql(int pageSize, int pageNo){
		List<Object> resultData=null;
		RowBounds rb=null;
		// A pageSize of 0 or less means no paging. Otherwise pageNo is forced to at least 1 and
		// turned into a row offset: pageSize 10 and pageNo 3 give offset 20 and limit 10.
		if (pageSize > 0) {
			if (pageNo < 1)
				pageNo = 1;
			rb= new RowBounds((
							pageNo - 1 ) * pageSize, pageSize);
		}
		
		// With no parameter object the statement runs without row bounds, so a requested page does
		// not limit the query even though rb is still set.
		if(bindValues!=null){
			if(rb!=null)
				resultData= getSqlsession().selectList(nameSqlId, bindValues, rb);
			else
				resultData= getSqlsession().selectList(nameSqlId, bindValues);
		}else
			resultData= getSqlsession().selectList(nameSqlId);
	
		Element dataElement=new Element("Data");
		toElement(dataElement,resultData);
		// When paging, the count comes from the RowBounds object; otherwise it is the number of
		// rows actually returned, or 0 for a null list.
		Element pageElement= createPageElement(rb!=null?rb.getCount():(resultData==null?0:resultData.size()),pageSize,pageNo);
		dataElement.addContent(pageElement);
		return dataElement;
	     
	}
	 public Element executeNameSql(Element pageElement){
			// The request element must have PageSize and PageNo children whose text is an integer.
			int pageSize = Integer.parseInt(pageElement.getChild("PageSize").getText());
			int pageNo = Integer.parseInt(pageElement.getChild("PageNo").getText());
			Element dataElement = executeNameSql( pageSize,  pageNo);
			return dataElement;					
		}
		

	/**
	 * XmlAble rows supply their own element. HashMap rows become a Record with one lower-cased
	 * child per key. Any other object becomes a Record with one child per field declared on its
	 * own class, with inherited fields left out and null values written as empty text. Conversion
	 * errors are printed and the row or field is skipped.
	 */
	private void toElement(Element dataElement, List<Object> resultData) {
	Element oneRecordElement = null;
	for (int i = 0; resultData != null && i < resultData.size(); i++)
		{          	
			Object oneRecord = resultData.get(i);
			if (oneRecord instanceof XmlAble) {
				try {
					dataElement.addContent(((XmlAble) oneRecord).toXml());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (oneRecord instanceof HashMap) {
				oneRecordElement = new Element("Record");
				Iterator<String> it = ((HashMap) oneRecord).keySet().iterator();
				String key = null;
				while (it.hasNext()) {
					key = it.next();
					String value = ((HashMap) oneRecord).get(key).toString();
					Element filedElement = new Element(key.toLowerCase());
					filedElement.setText(value);
					oneRecordElement.addContent(filedElement);
				}
				dataElement.addContent(oneRecordElement);
			}else {				
			oneRecordElement = new Element("Record");
			Class cls = oneRecord.getClass();
			Field[] fields = cls.getDeclaredFields();
			AccessibleObject.setAccessible(fields, true);
			for (int j = 0; j < fields.length; j++) {
				try {
					String key = fields[j].getName();
					String value = fields[j].get(oneRecord)==null?"":fields[j].get(oneRecord).toString();
					Element filedElement = new Element(key);
					filedElement.setText(value);
					oneRecordElement.addContent(filedElement);
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			dataElement.addContent(oneRecordElement);
			}
		}
	}
	
	/**
	 * Page count is the ceiling of recordCount/pageSize, so 25 records at size 10 give 3 pages; a
	 * non-positive pageSize counts as one page. pageNo is then capped at pageCount, so zero
	 * records at a positive size end with pageNo 0.
	 */
	private Element createPageElement(int recordCount, int pageSize, int pageNo) {
		Element pageElement = new Element("PageInfo");
		pageElement.addContent(new Element("RecordCount"));
		pageElement.addContent(new Element("PageCount"));
		pageElement.addContent(new Element("PageSize"));
		pageElement.addContent(new Element("PageNo"));

		if (pageNo < 1)
			pageNo = 1;
		int pageCount = 0;
		if (pageSize > 0)
			pageCount = (recordCount + pageSize - 1) / pageSize;
		else
			pageCount = 1;
		if (pageNo > pageCount)
			pageNo = pageCount;

		// 填充XML元素的数值部分
		pageElement.getChild("RecordCount").setText(
				String.valueOf(recordCount));
		pageElement.getChild("PageCount").setText(
				String.valueOf(pageCount));
		pageElement.getChild("PageSize").setText(
				String.valueOf(pageSize));
		pageElement.getChild("PageNo").setText(String.valueOf(pageNo));
		return pageElement;

		}

}
