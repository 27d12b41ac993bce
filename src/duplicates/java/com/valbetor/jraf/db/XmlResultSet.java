/*
 * Turns a JDBC ResultSet into a JDOM "Data" element with one "Record" child per row, and inside it
 * one child per column holding the value as text. A positive pageSize selects paging: pageNo
 * counts from 1 and only that page's rows are read. Otherwise every row from the first is read.
 * The cursor is moved with absolute, first and last, so the result set must be scrollable.
 * getRecordCount leaves the cursor on the last row, but toXmlList repositions it itself, so either
 * can be called first.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.XmlAble;
import com.valbetor.jraf.util.DatetimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.jdom.Element;

import sun.misc.BASE64Encoder;

public class XmlResultSet implements XmlAble {
    ResultSet resultSet = null;
    private int pageSize = -1;
    private int pageNo = 1;

    /**
     * Defaults to pageNo 1 and pageSize -1, which reads every row.
     */
    public XmlResultSet(ResultSet resultSet) {
        this(resultSet,1,-1);
    }

    public XmlResultSet(ResultSet resultSet,int pageNo,int pageSize) {
        this.resultSet = resultSet;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }
    
    @Override
    public Element toXml() throws BimisException {
        return toXmlList();
    }

    @Override
    public Element toXmlList() throws BimisException {
        Element dataele = new Element("Data");
        try {
            resultSet.getMetaData();
            //如果是分页取
            if(pageSize>0){
                Element recordElement = null;
                // Example: pageNo 3 and pageSize 10 position at row 20, then try rows 21 to 30.
                // Any index past the end makes absolute fail and is skipped, so a last page can
                // hold fewer records.
                resultSet.absolute(pageSize*(pageNo-1));
                for (int i=  pageSize*(pageNo-1) + 1; i<=  pageSize*(pageNo-1) + pageSize; i++) {
                    if ( !resultSet.absolute(i) ) {
                        continue;
                    }
                    recordElement = getJdomRecord(resultSet);
                    dataele.addContent(recordElement);
                }
            }else{//不是分页取
                // On an empty result first() is false and an empty Data element is returned.
                if(resultSet.first()){
                    do{
                        Element recordElement = getJdomRecord(resultSet);
                        dataele.addContent(recordElement);
                    }while(resultSet.next());
                }
            }
            return dataele;
        } catch (SQLException e) {
            throw new BimisException("toXmlList()", e);
        }
    }

    /**
     * Each column value is fetched through SqlTypes.getObject by its JDBC type. Strings stay as
     * they are. Calendar and Date values become "yyyy-MM-dd HH:mm:ss". Byte arrays and streams
     * become Base64 text, and Clobs become their full text. Null becomes "", and any other type
     * uses toString.
     */
    private static Element getJdomRecord(ResultSet rs) throws SQLException {
        Element recordElement = new Element("Record");
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        String fieldName = null;
        Object fieldValue = null;
        Element fieldElement = null;
        for (int i = 0; i < columnCount; i++) {
            // JDBC column indexes start at 1, hence i + 1.
            fieldName = metaData.getColumnName(i + 1);//得到列名
            int columnType = metaData.getColumnType(i + 1);//得到列类型
            fieldValue = SqlTypes.getObject(rs,i+1, columnType);
            if(fieldValue!=null){
                if(String.class.isAssignableFrom(fieldValue.getClass())){
                }else if(Calendar.class.isAssignableFrom(fieldValue.getClass())){
                    Calendar cal = (Calendar) fieldValue;
                    fieldValue = DatetimeUtil.formatDate(cal.getTime(),"yyyy-MM-dd HH:mm:ss");
                }else if(Date.class.isAssignableFrom(fieldValue.getClass())){
                    fieldValue = DatetimeUtil.formatDate((Date)fieldValue,"yyyy-MM-dd HH:mm:ss");
                }else if(byte[].class.isAssignableFrom(fieldValue.getClass())){
                    BASE64Encoder base64en = new BASE64Encoder();
                    fieldValue = base64en.encode((byte[])fieldValue);
                }else if(InputStream.class.isAssignableFrom(fieldValue.getClass())){
                    // The stream is read in 4096-byte chunks until -1. Any read failure makes the
                    // value "", not an error.
                    try {
                        InputStream in = (InputStream)fieldValue;
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            bout.write(buf, 0, n);
                        }
                        byte[] contents = bout.toByteArray();
                        BASE64Encoder base64en = new BASE64Encoder();
                        fieldValue = base64en.encode(contents);
                        in.close();
                    } catch (Exception e) {
                        fieldValue = "";
                    }
                }else if(Clob.class.isAssignableFrom(fieldValue.getClass())){
                    try {
                        Clob clob = (Clob)fieldValue;
                        // getSubString counts from position 1 and takes the whole length, cast to
                        // int.
                        fieldValue = clob.getSubString(1, (int) clob.length());
                    } catch (Exception e) {
                        fieldValue = "";
                    }
                }
            }else{
                fieldValue = "";
            }
            // A column without a name gets a positional element name; for example, the third
            // column becomes "column3".
            if(null==fieldName||"".equals(fieldName)){
                fieldElement = new Element("column" + String.valueOf(i + 1));
            }else{
                fieldElement = new Element(fieldName);
            }
            fieldElement.setText(fieldValue.toString());
            recordElement.addContent(fieldElement);
        }
        return recordElement;
    }

    /**
     * Moves to the last row and uses its row number as the count. An empty set gives 0, and the
     * cursor stays on the last row.
     */
    public int getRecordCount() throws SQLException {
        int recordCount=0;
        if(resultSet.last()){
            recordCount = resultSet.getRow();//获取记录总数
        }
        return recordCount;
    }
}
