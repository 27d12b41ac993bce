/*
 * Turns an XML record into a single-row insert or update that uses bind placeholders. The SQL is
 * guided by a table definition looked up from the record's "sysName" and "name" attributes. Each
 * column of that definition supplies a name and a type, and the record's child with the same name
 * supplies the value, converted through SqlTypes. Both public methods build the SQL and its bind
 * list and hand them to a fresh PlatformDao to run as a transaction. The connection is released
 * whether or not execution fails.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class OROperation {
    
    private Log log = new Log(OROperation.class);
    
    /**插入一条记录到指定名称的表
     * name，插入表的名称；
     * 子元素：表数据*/
    public long insertOneRecord(Element dataElement) throws Exception {
        // -1 means no sequence key; buildInsertOneRecordSql checks for this value to decide
        // whether to add a key column first.
        long seq = -1;
        
        PlatformDao platformDao = new PlatformDao();
        String tableName = dataElement.getAttributeValue("name");
        String sysName = dataElement.getAttributeValue("sysName");
        Element tableElement = ConfigDocument.getTableElement(sysName,tableName);
        String pkName = tableElement.getAttributeValue("pk");
        try {
            // A table definition with a "pk" attribute takes its key from the sequence for this
            // table name, and that number is also what the method returns.
            if(null != pkName) {                
            	seq = DBOprProxy.getNextSequenceNumber(tableName);
            }
            ArrayList bindVals = new ArrayList();
            String sql = buildInsertOneRecordSql(dataElement, tableElement, seq, bindVals);
            platformDao.setSql(sql);   //生成的含绑定变量的SQL
            platformDao.setBindValues(bindVals);    //绑定变量的值       
            platformDao.executeTransactionSql();
        } catch(Exception e) {
            // The error is logged and rethrown unchanged, so the caller still gets the original
            // exception.
            log.logError(e.getMessage());
            throw e;
        } finally {
            platformDao.releaseConnection();
        }  
        return seq;
    }
    
    /**
     * 构造插入一条记录的SQL语句
     * @param dataElement 记录根节点
     * @param tableElement 表结构元素
     * @return
     */
    private String buildInsertOneRecordSql(Element dataElement, Element tableElement, long seq, ArrayList bindVals) {
        String tableName = dataElement.getAttributeValue("name");        
        String pkName = "";
        Element element;
        StringBuffer fields = new StringBuffer();
        StringBuffer values = new StringBuffer();
        // For table t with key id and columns a and b, the result is "insert into t(id,a,b)
        // values(?,?,?)". bindVals then holds the sequence number, a and b, in placeholder order.
        if(seq != -1) {
            pkName = tableElement.getAttributeValue("pk");
            fields.append(pkName).append(",");
            //值设置为问号防止自动加上引号
            values = new StringBuffer("?,");
            bindVals.add(new Long(seq));
        }
        List list = tableElement.getChildren();
        for(int i=0; i<list.size(); i++) {
            element = (Element)list.get(i);
            Attribute attr = element.getAttribute("type");
            String type = attr.getValue();
            String fieldName = element.getAttribute("name").getValue();
            // getChildTextTrim returns null when the record has no such child. Every defined
            // column is therefore inserted, and an absent one gets whatever the converter makes of
            // null.
            String fieldValue = dataElement.getChildTextTrim(fieldName);
            fields.append(fieldName).append(",");
            //值设置为问号防止自动加上引号
            values.append("?,");
            bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
        }
        // Each loop leaves a trailing comma, which is removed here from both lists.
        fields = fields.deleteCharAt(fields.length()-1);
        values = values.deleteCharAt(values.length()-1);
        StringBuffer sql = new StringBuffer("insert into ");
        sql.append(tableName).append("(").append(fields).append(")")
               .append(" values(").append(values).append(")");
        return sql.toString();
    }
    
    /**
     * 更新一条记录到指定名字的表
     * name，需要修改的表的名字
     * 子元素，变更的属性及主键值
     */
    public void updateOneRecord(Element dataElement) throws Exception {
        PlatformDao platformDao = new PlatformDao();
        ArrayList bindVals = new ArrayList();
        //生成更新SQL
        String sql = buildUpdateOneRecordSql(dataElement, bindVals);         
        // The SQL is built above, outside this try, so an error while building it does not pass
        // through the logging below.
        try {
            platformDao.setSql(sql);   //生成的含绑定变量的SQL
            platformDao.setBindValues(bindVals);  //绑定变量的值
            platformDao.executeTransactionSql();
        } catch(Exception e) {
            log.logError(e.getMessage());
            throw e;
        } finally {
            platformDao.releaseConnection();
        }    
        
    }
    
    /**
     * 生成更新一条记录的SQL语句
     */
    private String buildUpdateOneRecordSql(Element dataElement, ArrayList bindVals) {
        String sysName = dataElement.getAttributeValue("sysName");
        String tableName = dataElement.getAttributeValue("name");
        Element tableElement = ConfigDocument.getTableElement(sysName,tableName);
        Element element;
        StringBuffer values = new StringBuffer();
        StringBuffer conditions = new StringBuffer();
        
        List list = tableElement.getChildren();        
        ArrayList pkList = new ArrayList();
        String[] pkInfo = new String[3];
        String type = new String();
        String fieldName = new String();
        String fieldValue = new String();
        
        for(int i=0; i<list.size(); i++) {
            element = (Element)list.get(i);        
            Attribute attr = element.getAttribute("type");
            type = attr.getValue();
            fieldName = element.getAttribute("name").getValue();
            fieldValue = dataElement.getChildTextTrim(fieldName);
            // Columns marked pk="true" go to the where clause as name, type and value triples.
            // Other columns absent from the record are skipped, so only the fields supplied are
            // changed.
            if("true".equals(element.getAttributeValue("pk"))) {
                pkInfo = new String[3];
                pkInfo[0] = fieldName;
                pkInfo[1] = type;
                pkInfo[2] = fieldValue;
                pkList.add(pkInfo);
            } else {
                if(null == fieldValue) {
                    continue;
                }
                values.append(fieldName).append("=?,");
                bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
            }
        }
        // A "pk" attribute on the table replaces the per-column keys: the where clause then uses
        // only that column, bound as a long.
        String seqName = tableElement.getAttributeValue("pk");
        if(null != seqName) {
            pkList.clear();
            pkInfo[0] = seqName;
            pkInfo[1] = "long";
            pkInfo[2] = dataElement.getChildTextTrim(seqName);
            pkList.add(pkInfo);
        }
        for(int i=0; i<pkList.size(); i++) {
            pkInfo = (String[])pkList.get(i);
            fieldName = pkInfo[0];
            type = pkInfo[1];
            fieldValue = pkInfo[2];
            conditions.append(fieldName).append("=? and ");
            // Set values are bound before key values, matching the placeholder order in the final
            // SQL. For example, key id and data with id 7 and name x but no age give "update t set
            // name=? where id=? " with bindVals x, then 7.
            bindVals.add(SqlTypes.getConvertor(type).convert(fieldValue, null));
        }
        values = values.deleteCharAt(values.length()-1);
        // Removes the "and " after the last condition, leaving one trailing space.
        conditions.delete(conditions.length()-4, conditions.length());
        StringBuffer sql = new StringBuffer("update ");
        sql.append(tableName).append(" set ").append(values)
               .append(" where ").append(conditions);
        return sql.toString();
    }
}
