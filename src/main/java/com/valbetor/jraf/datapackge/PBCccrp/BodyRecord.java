/*
 * Loads body records of the credit-report package from the database in two stages. loadFromDb
 * first runs the record style's select SQL to collect the business codes for a report date,
 * optionally narrowed by a code list and a detail type. Then, for each code, loadOneRecord builds
 * a fresh BodyRecord and fills it with every sect the record style lists, each sect loading its
 * own rows through BodySect.loadFromDb. Records whose package text comes back null are logged and
 * dropped.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 人行SynPro格式数据包</p>
 */
class BodyRecord extends Record
{
    protected void finalize()
    {
    }

    //从数据库中生成数据包
    public List loadFromDb(Date rptDate, String busType, String busDetail, String busCode) throws BimisException
    {
        List records  = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = ConnectionDispenser.getConnection(null,false);
        try
        {
            //首先读取主键业务码
            StringBuffer sql = new StringBuffer(); // 动态sql语句

            String selectSQL =  this.getStyle().getSelectSql();
            // No select SQL configured means no records: the empty list is returned without
            // running a query, and finally still releases the connection.
            if (selectSQL == null)
                return records;
            sql.append(selectSQL);
            // The clauses are appended in the same order as the parameters are bound below: the
            // report date first, then one placeholder per code, then the detail type.
            if(busCode != null)
            {
                sql.append(this.getStyle().getWhereSql("code"));
                // For busCode "A, B,C" this appends "(?,?,?) ", and the loop below binds "A", "B"
                // and "C".
                sql.append(splitString(busCode)).append(" ");
            }
            if (busDetail != null)
            {
                sql.append(this.getStyle().getWhereSql("type"));
            }
            //sql语句设置条件
            ps = conn.prepareStatement(sql.toString());
            // Parameter 1 is the report date, so the style's select SQL must open its conditions
            // with the date placeholder.
            ps.setDate(1,DatetimeUtil.changeToDBDate(rptDate));
            int index = 2;
            //绑定业务码参数
            if (busCode != null)
            {
                // Splitting here must match splitString exactly, or the placeholder count and the
                // bound values would disagree.
                String[] codeList = busCode.split(",");
                for (int i = 0; i < codeList.length; i++)
                {
                    ps.setString(index, codeList[i].trim());
                    index++;
                }
            }
            if (busDetail != null)
            {
             ps.setString(index,busDetail);
             index++;
            }
            //执行sql语句，拿到所有主键业务码结果集
            rs = ps.executeQuery();
            List codes = new ArrayList();
            while (rs.next())
            {
                codes.add(rs.getString("code"));
            }
            // All codes are collected first, so this result set is closed before loadOneRecord
            // issues its own queries for each code.
            rs.close();
            //根据主键业务码,读取子记录并加入数据段
            for (int i = 0; i < codes.size(); i++ )
            {
                BodyRecord br = this.loadOneRecord(rptDate, busType, busDetail, (String)codes.get(i));
                // A record without package text is only written to the debug log with its code and
                // is left out of the result.
                if (br.getPkgText() == null)
                    Log.debugLog(getClass().getName(), "+++++++++++="+(String)codes.get(i));
                else
                    records.add(br);
            }
            return records;
        }
        catch (Exception ex)
        {
            // A BimisException keeps its identity and gains this method on its path; any other
            // failure is wrapped in a new one.
            if (ex instanceof BimisException)
            {
                ((BimisException) ex).addPath("BodyRecord.loadFromDb()");
                throw (BimisException) ex;
            }
            throw new BimisException("PBodyRecord.loadFromDb()", ex);
        }
        finally
        {
            ConnectionDispenser.releaseConnection(null);
        }
    }


    //从数据库装载单个业务记录

    private BodyRecord loadOneRecord(Date rptDate, String busType, String busType1, String busCode) throws BimisException
    {
        try
        {
            // The new record shares this record's owner package and style, so this instance serves
            // only as a template.
            BodyRecord bdyrcd = new BodyRecord(this.getOwner(), this.getStyle());
            //按照配置文件装载数据段依次载入数据
            PkgConfig pkgconf = this.getStyle().getConf();
	    String[] sectsID = this.getStyle().getSects();
            for (int i = 0; i < sectsID.length; i++ )
            {
                SectStyle ss = pkgconf.getSectStyle(sectsID[i]);
                BodySect sect = new BodySect(bdyrcd, ss);
                // May return null (no code, no SQL or no rows), which the loop condition tolerates
                // by adding nothing for that sect.
                List lsects = sect.loadFromDb(rptDate, busType, busType1, busCode);
                for (int j = 0; lsects != null && j < lsects.size(); j++)
                {
                    // Each returned row becomes one sect of the record, ordered first by sect ID
                    // and then by row.
                    bdyrcd.addSect( (Sect)lsects.get(j));
                }
            }
            return bdyrcd;
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException) ex).addPath("BodyRecord.loadOneRecord()");
                throw (BimisException) ex;
            }
            throw new BimisException("PBodyRecord.loadOneRecord()", ex);
        }
    }

    //构造函数
    public BodyRecord(PBCPackage owner, RecordStyle style) throws BimisException
    {
        super(owner,style);
    }

    //按逗号拆分业务码，生成对应个数的参数占位符列表
    private String splitString (String src)
    {
      // Returns null for null input; loadFromDb calls this only with a non-null code list.
      if (src == null)
        return null ;
      String slist[] = src.split(",");
      StringBuffer sql = new StringBuffer();
      sql.append("(");
      for (int i = 0; i < slist.length; i++)
      {
        if (i > 0)
          sql.append(",");
        sql.append("?");
      }
      sql.append(")");
      return sql.toString();
    }
}
