/*
 * Builds a text report package from database data and writes it out as GB2312 bytes. loadFromDb
 * first runs a stored procedure for the report date. It then creates a BodyRecord for each body
 * style whose business type matches, appends the records each one loads, and finally creates the
 * HeaderRecord. getPkgText joins the header text, the package separator and the body texts, with
 * the body separator between bodies; saveToFile and writeTo encode that text. The PkgConfig built
 * from the version supplies the styles and separators, so setVersion rebuilds it.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.datapackge.DataPackage;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.util.DatetimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PBCPackage extends DataPackage
{
	/**
	 * Null until loadFromDb has run, and getPkgText dereferences it, so loadFromDb must come
	 * before any text output.
	 */
	private HeaderRecord pkgHeader;
	private java.util.List pkgBody = new java.util.ArrayList();
	private String version;
	/**
	 * Settle-date bounds are updated by setLastSettleDate and setFirstSettleDate. Both stay null
	 * until the first call with a non-null date.
	 */
	private java.util.Date lastSettleDate = null;
	private java.util.Date firstSettleDate = null;
	private String contacter = null;
	private String contacterTel = null;
	private String reportType = null;
	private String reReportFlag = null;
  /**
   * Source of every separator and record, body and section style this package uses; it is
   * recreated whenever the version changes.
   */
  private PkgConfig pkgConf = null;
  
  protected void finalize()
  {
  
  }
  
  public PBCPackage(String version)
    throws BimisException
  {
    this(version, null, null, null, null);
  }
  
  /**
   * The format configuration is loaded before any other field is set, so an unknown version fails
   * here with a BimisException. Null contact values become "" on read, and a null report type or
   * re-report flag falls back to a configured default on read.
   */
  public PBCPackage(String version, String contacter, String telno, String reportType, String reReportFlag)
    throws BimisException
  {
    pkgConf = new PkgConfig(version);
  	this.version = version;
    setContacter(contacter);
    setContacterTel(telno);
    setReportType(reportType);
    setReReportFlag(reReportFlag);
  }

  /**
   * @param filename 存放报文的文件名称
   */
  public void saveToFile(String filename)
    throws BimisException
  {
    try 
    {
      File f = new File(filename);
      // Opened in overwrite mode, so an existing file is truncated rather than appended to.
      FileOutputStream fo =  new FileOutputStream(f,false); 
      fo.write(this.getPkgText().getBytes("gb2312"));
      fo.flush();
      fo.close();
    } 
    catch (Exception ex) 
    {
      // Error pattern used throughout: a BimisException gets this method added to its path and is
      // rethrown, and any other exception is wrapped in a new BimisException.
      if (ex instanceof BimisException)
      {
        ((BimisException)ex).addPath("PBCPackage.saveToFile()");
        throw (BimisException)ex;
      }
      else
        throw new BimisException("PPBCPackage.saveToFile()",ex);
    }
  }
  
  /**
   * @param filename 从此文件名称中读取报文的 
   */
  public void readFromFile(String filename)
    throws BimisException
  {
    
  }
  
  public String getPkgText()
    throws BimisException
  {
    // Example: header text H and bodies B1 and B2 give H + separator + B1 + bodySeparator + B2.
    // With no bodies the result is H + separator, because the package separator is appended
    // unconditionally.
    StringBuffer strb = new StringBuffer();
    strb.append(pkgHeader.getPkgText());
    strb.append(pkgConf.getSeparator());
    for (int i=0; i<pkgBody.size(); i++)
    {
      BodyRecord bdyrcd = (BodyRecord)pkgBody.get(i);
      if (i>0)
      {
        strb.append(pkgConf.getBodySeparator());
      }
      strb.append(bdyrcd.getPkgText());
    }
    return strb.toString();
  }
  
  public Record getPkgHeader()
    throws BimisException
  {
    return pkgHeader;
  }
  
  public Record[] getPkgBody()
    throws BimisException
  {
    // Returns a new array, so callers can't change the body list through it.
    return (Record[])pkgBody.toArray(new Record[0]);
  }
  
  void setPkgBody(Record[] newPkgBody)
    throws BimisException
  {
    // Takes a fresh list instead of clearing the current one; a null array leaves the package with
    // an empty body.
    ArrayList ar = new ArrayList();
    if (newPkgBody == null)
    {
      pkgBody=ar;
      return;
    }
    for (int i=0; i<newPkgBody.length; i++)
    {
      ar.add(newPkgBody[i]);
    }
    pkgBody=ar;
  }
  
  public String getVersion()
  {
    return version;
  }
  
  String getContacterTel()
  {
  	// A null value is replaced by "" and stored, so later reads also return "".
  	if (contacterTel == null)
  		contacterTel = "";
  	return contacterTel;
  }
  
  String getContacter()
  {
  	if (contacter == null)
  		contacter = "";
  	return contacter;
  }
  
  java.util.Date getLastSettleDate()
  {
  	return lastSettleDate;
  }
  
  java.util.Date getFirstSettleDate()
  {
    return firstSettleDate;
  }
  
  public int getRecordCount()
  {
     return pkgBody.size();
  }
  
  String getReportType()
    throws BimisException
  {
    try
    {
      if (reportType == null)
      {
        // Lazily fills an unset report type from a configured default looked up by a fixed node
        // key, and caches the result in the field.
        reportType = CCRPParam.getNodeDefaultValue("8819");
      }
      return reportType;
    }
    catch (Exception ex)
    {
      if (ex instanceof BimisException)
      {
        ((BimisException)ex).addPath("PBCPackage.getReportType()");
        throw (BimisException)ex;
      }
      else
        throw new BimisException("PBCPackage.getReportType()",ex);
    }
  }
  
  String getReReportFlag()
    throws BimisException
  {
    try
    {
      if (reReportFlag == null)
      {
        // Same lazy default as getReportType, but for the re-report flag and with its own node
        // key.
        reReportFlag = CCRPParam.getNodeDefaultValue("8121");
      }
      return reReportFlag;
    }
    catch (Exception ex)
    {
      if (ex instanceof BimisException)
      {
        ((BimisException)ex).addPath("PBCPackage.getReReportFlag()");
        throw (BimisException)ex;
      }
      else
        throw new BimisException("PBCPackage.getReReportFlag()",ex);
    }
  }
  
  public void setVersion(String newVersion)
    throws BimisException
  {
    this.version = newVersion;
    // Rebuilds the configuration for the new version. The records already held keep the styles
    // from the previous configuration.
    pkgConf = new PkgConfig(version);
  }
  
  void setContacterTel(String contacterTel)
  {
  	this.contacterTel = contacterTel;
  }
  
  void setContacter(String contacter)
  {
  	this.contacter = contacter;
  }
  
  /**
   * Keeps a single bound. The first non-null date is taken as is; after that, a new date replaces
   * the stored one only when getDayCount(stored, new) is positive. A zero count leaves it
   * unchanged.
   */
  void setLastSettleDate(java.util.Date settleDate)
  {
  	if (lastSettleDate == null)
  	{
  		lastSettleDate = settleDate;
  	}
  	else
  	{
  		// getDayCount receives settleDate as given; a null argument is passed straight through.
  		if (DatetimeUtil.getDayCount(this.lastSettleDate,settleDate)>0)
  		{
  			lastSettleDate = settleDate;
  		}
  	}
  }
  
  /**
   * Mirror of setLastSettleDate: a new date replaces the stored one only when getDayCount(stored,
   * new) is negative.
   */
  void setFirstSettleDate(java.util.Date settleDate)
  {
  	if (firstSettleDate == null)
  	{
  		firstSettleDate = settleDate;
  	}
  	else
  	{
  		if (DatetimeUtil.getDayCount(this.firstSettleDate,settleDate)<0)
  		{
  			firstSettleDate = settleDate;
  		}
  	}
  }
  
  void setReportType(String reportType)
  {
    this.reportType=reportType;
  }
  
  void setReReportFlag(String reReportFlag)
  {
    this.reReportFlag = reReportFlag;
  }
  
  /**
   * 根据ID去定位数据库得到相关生成人行报文指标数据的SQL的方法
   */
  public void loadFromDb(java.util.Date rptDate, String busType, String busDetail, String busCode) 
	throws BimisException
  {
		// A blank filter such as "  " is treated as null, which means no filtering at that level.
		// busType is filtered here; busDetail and busCode are passed on to each BodyRecord.
		if (rptDate == null)
			throw new BimisException("1111","上报日期不能为空");
		if (busType != null && busType.trim().length() == 0)
			busType = null;
		if (busDetail != null && busDetail.trim().length() == 0)
			busDetail = null;
      if (busCode != null && busCode.trim().length() == 0)
          busCode = null;
		
    	// Runs before the body list is cleared, so if the procedure fails the previously loaded
    	// body is left as it was.
    	genPBCRptDBData(rptDate);
    	
    	// The styles come from a Hashtable, so bodies are appended in the table's iteration order,
    	// not the order in the configuration file.
    	BodyStyle[] bdyStyle = pkgConf.getBodyStyles();
    	pkgBody.clear();
    	for (int i=0; i<bdyStyle.length; i++)
    	{
    		String recdid = bdyStyle[i].getRecdid();
    		String type=bdyStyle[i].getBusType();
    		// A null busType includes every body style; otherwise only styles whose business type
    		// equals it exactly.
    		if (busType == null || type.equals(busType))
    		{
			RecordStyle rcdStyle = pkgConf.getRecordStyle(recdid);
			BodyRecord bdyrcd = new BodyRecord(this,rcdStyle);
			pkgBody.addAll(bdyrcd.loadFromDb(rptDate,type,busDetail,busCode));
    		}
    	}
    	// The header is created after the body list is complete, from the record style with id
    	// "Header".
    	RecordStyle rcdStyle = pkgConf.getRecordStyle("Header");
    	pkgHeader = new HeaderRecord(this,rcdStyle);
  }
  
  public void loadFromDb(java.util.Date rptDate, String busType, String busDetail) 
	  throws BimisException
  {
      // The convenience overloads pass null for each omitted filter, which means no filtering at
      // that level.
      this.loadFromDb(rptDate,busType,busDetail,null);
  }
  
  public void loadFromDb(java.util.Date rptDate, String busType) 
	  throws BimisException
  {
      this.loadFromDb(rptDate,busType,null,null);
  }
  
  public void loadFromDb(java.util.Date rptDate) 
      throws BimisException
  {
      this.loadFromDb(rptDate,null,null,null);
  }
  
  
  /**
   * Flushes but does not close the stream; closing it is left to the caller.
   */
  public void writeTo(java.io.OutputStream out)
  		throws BimisException
  {
  	try 
        {
      		out.write(this.getPkgText().getBytes("gb2312"));
      		out.flush();
        } 
        catch (Exception ex) 
        {
          if (ex instanceof BimisException)
          {
            ((BimisException)ex).addPath("PBCPackage.writeTo()");
            throw (BimisException)ex;
          }
          else
            throw new BimisException("PPBCPackage.writeTo()",ex);
        }
  }
  
  public void readFrom(java.io.InputStream is)
  {
  
  }
  
  /**
   * Runs the data-generation procedure for rptDate on a connection from ConnectionDispenser and
   * releases it in finally. The first result row carries a code and a message. Example: "00" or a
   * blank code (trimmed to "") counts as success, while "01" throws with the message. No row at
   * all also throws.
   */
  private void genPBCRptDBData(java.util.Date rptDate) throws BimisException
  {
     CallableStatement cs = null;
     ResultSet rs = null ;
     Connection conn = ConnectionDispenser.getConnection(null,false);
     StringBuffer sql = new StringBuffer();
     try 
     {
       // The second procedure argument is the fixed literal '0'; only the date is bound.
       sql = sql.append("{call ccrp_sc_genpbcdata(?,'0')}");
       cs = conn.prepareCall(sql.toString());
       cs.setDate(1,DatetimeUtil.changeToDBDate(rptDate));
       cs.execute();
       rs = cs.getResultSet();
       if( rs.next() )
       {
             String errcode = rs.getString(1).trim();
             String errmsg  = rs.getString(2).trim();
             rs.close();
             cs.close();
             if ( !errcode.equals("00") && errcode.length() != 0 )
             {
               throw new BimisException("0001","生成人行报文指标数据出错:"+errmsg,"PPBCPackage.genPBCRptDBData()");
             }
       }
       else
       {
           throw new BimisException("0001","生成人行报文指标数据出错!","PPBCPackage.genPBCRptDBData()");
       }
     }
     catch (Exception ex)
     {
       if (ex instanceof BimisException)
       {
         ((BimisException)ex).addPath("PBCPackage.genPBCRptDBData()");
         throw (BimisException)ex;
       }
       else
         throw new BimisException("PPBCPackage.genPBCRptDBData()",ex);
     }
     finally
     {
         ConnectionDispenser.releaseConnection(null);
     }
  }
}
