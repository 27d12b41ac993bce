/*
 * Turns one request/response XML document into a single audit row in pcmc_log. Header values come
 * from the root's SysName, OprID and Action children, the Request element's ip and time
 * attributes, and the Session userid. The Response result attribute becomes the success flag.
 * LogConfigDocument decides whether the serialized document is stored and supplies the restim
 * limit that sets the overtime flag. The insert runs through the root session's PlatformDao with
 * eleven bind values. Only failures inside the insert block are caught and logged; earlier parsing
 * steps sit outside it, so their exceptions reach the caller.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.LogConfigDocument;

import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;

public class WriteLog {

	private Log log =new Log(WriteLog.class);
	
	public WriteLog() {

	}
	/**
	* 记录日志
	*/
	public void writeLog(Document xmlDoc) {
		CommonDao commonDao=null;
		commonDao=new CommonDao(JrafSession.getCurrentRootSession().getSubSession("bimis"));
		/***************获得要备份的相关数据*************/
		
//	获取相关header节点
			Element rootElement = xmlDoc.getRootElement();
			Element reqElement = rootElement.getChild("Request");
			/*sysName*/
			String sysname = rootElement.getChildTextTrim("SysName");	
			/*opID*/
			String oprid = rootElement.getChildTextTrim("OprID");
			/*actionID*/
			String actions = rootElement.getChildTextTrim("Action");
			/*ipAddress*/
			String ipaddr = reqElement.getAttributeValue("ip");
			// A missing ip attribute becomes an empty string, so the ipaddr bind value is never
			// null.
			if(null == ipaddr) {
				ipaddr = "";
			} else {
				ipaddr = ipaddr.trim();
			}
			/*startTime*/
			String begintime = reqElement.getAttributeValue("time");
			/*auditUserID*/
			String userId = xmlDoc.getRootElement().getChild("Session").getChildTextTrim("userid");
			
			/*xmlText*/
			/*获取请求xml原文*/
			String xmldoc = new String("");
			
			// The document text is kept only when the configuration answers "0"; otherwise xmldoc
			// stays an empty string.
			if(LogConfigDocument.isWriteXml(sysname, oprid, actions).equals("0")){
				xmldoc=JDomUtil.toXML(xmlDoc, "gb2312",true);
				 // replaceAll treats the value from SqlDiff.getQMark() as a regular expression and
				 // swaps every match for “.
				 xmldoc = xmldoc.replaceAll(SqlDiff.getQMark(), "“");
			}
			/*取得请求成功标识*/
			String successful = new String("1");
			// The flag stays "1" unless the Response result attribute is exactly "0"; a missing
			// Response element throws here.
			if ("0".equals(xmlDoc.getRootElement().getChild("Response").getAttributeValue("result"))){
				successful = "0";
			}
			
			String isovtm = "1";
			//获得设置的相应时间
			long restim = getRestim(commonDao, sysname, oprid, actions);
			// begintime must match yyyy-MM-dd HH:mm:ss, and the elapsed time runs until this
			// logging call, not until the response was built.
			long bgTime = DatetimeUtil.changeToDate(begintime, "yyyy-MM-dd HH:mm:ss").getTime();
			long edTime = System.currentTimeMillis();
			//指定的相应时间不为空，并且restim(单位秒)*1000 小于 （结束时间-开始时间）进行采样
			if((restim!=0) && ((restim*1000)<(edTime - bgTime))){
				isovtm = "0";
			}
			StringBuffer sql = new StringBuffer();
			JrafSession rootSession=null ;
			try{
				rootSession = JrafSession.getCurrentRootSession();
				PlatformDao dao = rootSession.getPdao();
				// The next pcmc_log sequence value is taken before the insert and becomes logid.
				long seq=DBOprProxy.getNextSequenceNumber("pcmc_log");
				
				sql.append("insert into pcmc_log(logid, userid, begintime, endtime, sysname, oprid, actions, succtg, xmldoc, ipaddr,isovtm)")
				.append(" values(?,?,?,?,?,?,?,?,?,?,?)");
				ArrayList<Object> bvals=new ArrayList<Object>();
				// The bind values must stay in the same order as the eleven columns and
				// placeholders above.
				bvals.add(SqlTypes.getConvertor("long").convert(String.valueOf(seq),null));
				bvals.add(SqlTypes.getConvertor("long").convert(userId,null));
				bvals.add(SqlTypes.getConvertor("Timestamp").convert(begintime,null));
				bvals.add(SqlTypes.getConvertor("Timestamp").convert(DatetimeUtil.getNow("yyyy-MM-dd HH:mm:ss"),null));
				bvals.add(sysname);
				bvals.add(oprid);
				bvals.add(actions);
				bvals.add(SqlTypes.getConvertor("long").convert(successful,null));
				bvals.add(xmldoc);
				bvals.add(ipaddr);
				bvals.add(isovtm);
				dao.setSql(sql.toString());
				dao.setBindValues(bvals);
				dao.executeTransactionSql();
				
			}catch(Exception e){
				// Only the message is logged, and writeLog returns normally.
				log.logError(e.getMessage());
			}
	}
	
	
	/**
	* 获得用户id号
	* @param usercode String
	* @return String
	*/
	private String getUserID(String usercode) {
		// Looks up userid by usercode within the current user's corpcode. It returns "" when
		// RecordCount is "0" or the query fails, and it always releases the connection.
		StringBuffer sql = new StringBuffer();
		String userid = new String("");
		sql.append("select userid from pcmc_user where usercode = ?");
		sql.append(" and corpcode = ?");
		ArrayList<Object> bvals = new ArrayList<Object>();
		bvals.add(usercode);
		bvals.add(UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
		
		PlatformDao dao = new PlatformDao();
		try {	
			dao.setSql(sql.toString());
			dao.setBindValues(bvals);
			Element resElement = dao.executeQuerySql(-1, 1);
			if (!"0".equals(resElement.getChild("PageInfo").getChildTextTrim("RecordCount"))) {
				userid = resElement.getChild("Record").getChildTextTrim("userid");
			}
		} catch (Exception e) {
			log.logError(e.getMessage());
		} finally {
			dao.releaseConnection();
		}
		return userid;
	}
	
	/**
	 * 根据定义设置的交易restim(单位秒),返回其相应时间,如果返回0为不指定时间
	 * @param commonDao
	 * @param sysname
	 * @param oprid
	 * @param actions
	 * @return
	 */
	private long getRestim(CommonDao commonDao,String sysname, String oprid,String actions){
		// An attribute that is missing, empty or the literal "null" yields 0. Any other text goes
		// to Long.parseLong, which throws if the text is not numeric.
		long restim = 0;
		Element actionElement=null;
		actionElement=LogConfigDocument.getActionElement(sysname, oprid, actions);
		String restim0= actionElement.getAttributeValue("restim");
		if(restim0!=null && !restim0.equals("")&& !restim0.equals("null")){
			restim = Long.parseLong(restim0);
		}
		return restim;
	}
	
}
