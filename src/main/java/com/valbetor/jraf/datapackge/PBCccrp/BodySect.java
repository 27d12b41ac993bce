/*
 * Reads the rows of one section type for a single business code and turns each row into a BodySect
 * whose fields are filled from the result columns by label. The section style supplies the select
 * SQL and the where clauses for the business type, and the report date, code and optional type are
 * bound as parameters 1 to 3. BodyRecord.loadOneRecord calls this on a template sect and adds
 * every returned sect to its record.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.SqlTypes;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 人行SynPro格式数据包</p>
 */
class BodySect extends Sect
{
    private static Log log = new Log(BodySect.class.getName());

    protected void finalize()
    {
    }

    //从数据库中读取分段数据
    public List loadFromDb(Date rptDate,String busType,
                           String busType1,String busCode) throws BimisException
    {
        // Without a code there is nothing to match, so null is returned rather than an empty list,
        // and callers must check for null.
        if (busCode == null) //busCode不能为空
          return null ;
        List dest = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = ConnectionDispenser.getConnection(null,false);
        try
        {
            //首先读取自己业务码对应的业务记录
            StringBuffer sql = new StringBuffer(); // 动态sql语句

            String selectSQL =  this.getStyle().getSelectSql(busType);

            sql.append(selectSQL);
            // A select SQL shorter than three characters counts as not configured and yields null.
            if (sql.length() < 3) //select sql语句不能为空，否则返回空
              return null ;
            sql.append(this.getStyle().getWhereSql(busType,"code"));
            if(busType1 != null)
            {
                sql.append(this.getStyle().getWhereSql(busType,"type"));
            }
            //sql语句设置条件
            ps = conn.prepareStatement(sql.toString());
            // Binding positions are fixed at 1 for the date, 2 for the code and 3 for the optional
            // type, matching the order in which the where clauses were appended.
            ps.setDate(1,DatetimeUtil.changeToDBDate(rptDate));
            ps.setString(2,busCode);
            if(busType1 != null)
            {
                ps.setString(3,busType1);
            }
            //执行sql语句，获取结果集
            rs = ps.executeQuery();
            //如果结果为空
            if (!rs.next())
              return null ;
            //循环处理所有结果记录集，增加到数据段中
            do
            {
              //建立数据段对象
              BodySect bdysect = new BodySect(this.getOwner(),this.getStyle());
              //循环加入字段数据
              ResultSetMetaData rsm = rs.getMetaData();
              // JDBC columns are 1-based, hence i + 1, and each column label must name a field of
              // the sect style.
              for (int i = 0; i < rsm.getColumnCount(); i++)
              {
                String colLab = rsm.getColumnLabel(i + 1);
		            Field fd = bdysect.getField(colLab);
                int type = rsm.getColumnType(i + 1);
                Object fval = SqlTypes.getObject(rs,i + 1,type);
                // SQL NULL becomes an empty string and strings are trimmed. Dates, including
                // java.sql.Date and Timestamp, which extend java.util.Date, go through setDate and
                // are stored as yyyyMMdd without the time. Anything else is stored via toString.
                if (null == fval)
                {
                  fd.setValue("");
                }
                else if(String.class.isAssignableFrom(fval.getClass()))
                {
                  fval = ((String)fval).trim();
                  fd.setValue(fval.toString());
                }
                else if(Date.class.isAssignableFrom(fval.getClass()))
                  fd.setDate((java.util.Date) fval);
                else
                  fd.setValue(fval.toString());
              }
              //将此行业务记录加入到数据段数组中
              dest.add(bdysect);
            }while(rs.next());
            rs.close();
            ps.close();
            conn.clearWarnings();
            return dest;
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ((BimisException) ex).addPath("BodySect.loadFromDb()");
                throw (BimisException) ex;
            }
            else
                throw new BimisException("PBodySect.loadFromDb()", ex);
        }finally{
            // Close failures are ignored so they cannot replace the returned result or the
            // exception already being thrown.
            try { if (rs != null) rs.close(); } catch (Exception e) { }
            try { if (ps != null) ps.close(); } catch (Exception e) { }
            ConnectionDispenser.releaseConnection(null);
        }
    }

    public BodySect(Record owner, SectStyle style) throws BimisException
    {
        super(owner,style);
    }
}
