/*
 * Records one row in the pcmc_log table for each handled request document, built from the root,
 * Request, Session and Response elements. For a "login" action the user id is looked up by
 * usercode through getUserID. For any other action the user fields come from the Session element.
 * A row is written only when a non-empty user id was found. The whole document text is stored only
 * when ConfigDocument.isLogXml() is on. Insert failures are printed and never thrown, so logging
 * cannot break the caller.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.JDomUtil;

import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;

public class WriteLog {
    public void writeLog(Document xmlDoc) {
        //取请求相关元素
        Element rootElement = xmlDoc.getRootElement();
        Element reqElement = rootElement.getChild("Request");
        //从请求元素中取交易标志等信息
        String sysname = rootElement.getChildTextTrim("SysName");
        String oprid = rootElement.getChildTextTrim("OprID");
        String actions = rootElement.getChildTextTrim("Action");
        String ipaddr = reqElement.getAttributeValue("ip");
        // A missing ip attribute is stored as an empty string, and a present one is trimmed.
        if (null == ipaddr) {
            ipaddr = "";
        } else {
            ipaddr = ipaddr.trim();
        }
        // Kept as raw text and converted to a Timestamp when bound; the end time is the moment of
        // logging.
        String begintime = reqElement.getAttributeValue("time");
        String userid = new String();
        String usercd = "";
        String userna = "";
        String deptcd = "";
        String deptna = "";
        //如果是Login操作,则从Data元素中取用户标志信息,并根据用户标志查询数据库得到用户的userid以用于记录日志
        if ("login".equals(actions)) {
            String usercode = reqElement.getChild("Data").getChildTextTrim("usercode");
            userid = getUserID(usercode);
            usercd = usercode;
            userna = reqElement.getChild("Data").getChildTextTrim("username");
        } else {
            userid = xmlDoc.getRootElement().getChild("Session").getChildTextTrim("userid");
            usercd = xmlDoc.getRootElement().getChild("Session").getChildTextTrim("usercode");
            userna = xmlDoc.getRootElement().getChild("Session").getChildTextTrim("username");
            deptcd = xmlDoc.getRootElement().getChild("Session").getChildTextTrim("deptcode");
            deptna = xmlDoc.getRootElement().getChild("Session").getChildTextTrim("deptname");
        }
        // An empty id, from a usercode with no matching user or a failed lookup, means nothing is
        // logged.
        if (null != userid && userid.length() != 0) {
            String xmldoc = new String("");
            if(ConfigDocument.isLogXml()){
	            xmldoc = JDomUtil.toXML(xmlDoc, "gb2312", true);
	            // replaceAll treats the SqlDiff.getQMark() value as a regular expression and puts
	            // the full-width quote “ in place of each match before the text is bound.
	            xmldoc = xmldoc.replaceAll(SqlDiff.getQMark(),"“");
            }
            String successful = new String("0");// 1表成功
            // Response result "0" gives SUCCTG 1; any other value, including a missing attribute,
            // keeps 0.
            if ("0".equals(xmlDoc.getRootElement().getChild("Response").getAttributeValue("result"))) {
                successful = "1";
            }
            StringBuffer sql = new StringBuffer();
            JrafSession rootSession = null;
            try {
                rootSession = JrafSession.getCurrentRootSession();
                PlatformDao dao = rootSession.getPdao();
                //取下一个序列
                long seq = DBOprProxy.getNextSequenceNumber("pcmc_log");
                
                sql.append("insert into pcmc_log(logid,userid,usercd,userna,deptcd,deptna,");
                sql.append("begintime,endtime,sysname,oprid,actions,SUCCTG,xmldoc,ipaddr)");
                sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                // The order must match the fourteen placeholders and the column list above, from
                // logid through ipaddr.
                ArrayList<Object> bvals=new ArrayList<Object>();
                bvals.add(SqlTypes.getConvertor("long").convert(String.valueOf(seq),null));
                bvals.add(SqlTypes.getConvertor("long").convert(userid,null));
                bvals.add(usercd);
                bvals.add(userna);
                bvals.add(deptcd);
                bvals.add(deptna);
                
                bvals.add(SqlTypes.getConvertor("Timestamp").convert(begintime,null));
                // The current time is formatted and then converted back to a Timestamp to give
                // endtime.
                bvals.add(SqlTypes.getConvertor("Timestamp").convert(DatetimeUtil.getNow("yyyy-MM-dd HH:mm:ss"),null));
                
                bvals.add(sysname);
                bvals.add(oprid);
                bvals.add(actions);
                bvals.add(SqlTypes.getConvertor("long").convert(successful,null));
                bvals.add(xmldoc);
                bvals.add(ipaddr);
                
                dao.setSql(sql.toString());
                dao.setBindValues(bvals);
                dao.executeTransactionSql();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Queries pcmc_user for the given usercode and returns the userid of the first Record. It
     * returns "" when PageInfo/RecordCount is "0" or the query throws. The connection is released
     * in finally on both paths.
     */
    private String getUserID(String usercode) {
        StringBuffer sql = new StringBuffer();
        String userid = new String("");
        sql.append("select userid from pcmc_user where usercode = ?");
        PlatformDao dao = new PlatformDao();
        try {
            ArrayList<Object> bvals = new ArrayList<Object>();
            bvals.add(usercode);
            dao.setSql(sql.toString());
            dao.setBindValues(bvals);
            Element resElement = dao.executeQuerySql(-1, 1);
            if (!"0".equals(resElement.getChild("PageInfo").getChildTextTrim("RecordCount"))) {
                userid = resElement.getChild("Record").getChildTextTrim("userid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dao.releaseConnection();
        }
        return userid;
    }

}
