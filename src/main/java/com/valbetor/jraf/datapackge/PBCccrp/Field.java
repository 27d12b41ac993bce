/*
 * Holds one field of a section as a string value together with its FieldStyle. The constructor
 * seeds the value from the style's default and then from a named function. That function draws on
 * the parameter config, the section style, the package config or the owning package, reached
 * through the sect, record and package chain. Setters store strings, formatting dates as yyyyMMdd
 * and times as yyyyMMddHHmmss, and getPkgText renders the value through the FieldType convertor
 * for the style's type.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.Log;

import java.util.Date;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 人行SynPro格式数据包</p>
 */
class Field
{
    //字段对应的数据段对象
    private Sect owner;
    //字段的值
    private String value;
    //字段的格式对象
    private FieldStyle style;

    protected void finalize()
    {
    }

    //获取字段ID，以下方法同此方法
    public String getID()
    {
        return style.getID();
    }

    //构建一个字段对象，需提供字段的格式对象style和字段对应的数据段对象owner
    public Field(Sect owner, FieldStyle style)
    {
        this.style = style;
        this.owner = owner;
        try
        {
          //如果有缺省值
          if (style.getValue() != null &&style.getValue().trim().length() > 0)
            this.setValue(style.getValue());
          //如果有处理函数
          if (style.getFunc() != null && style.getFunc().trim().length() > 0)
          {
            // Functions match by exact name, and an unrecognised name leaves the default or null.
            // setSettleDate and getRecordLength fall through here and are handled in setValue and
            // getValue instead.
            String func = style.getFunc();
            //如果是根据底层编码提取值的函数
            if (func.equals("getCodeDefault"))
            {
              // Looks up the parameter node whose code equals this field's ID and takes its first
              // Field code, or an empty string when it has none.
              String v = CCRPParam.getNodeDefaultValue(
                  style.getID());
              this.setValue(v);
            }
            else
            {
              if (func.equals("getSectType"))
              {
                SectStyle sst = owner.getStyle();
                this.setValue(sst.getType());
              }
              else
              {
                if (func.equals("getPkgVersion"))
                {
                  this.setValue(style.getConf().getVersion());
                }
                else
                {
                  if (func.equals("getPrgVersion"))
                  {
                    this.setValue("1.0");
                  }
                  else
                  {
                    if (func.equals("getNowTime"))
                    {
                      this.setTime(DatetimeUtil.getNow());
                    }
                    else
                    {
                      //返回包中自有字段
                      if (func.equals("getReReport"))
                      {
                        // Calling getOwner three times walks from the field to its sect, then its
                        // record, then its package, so the package must already hold these values
                        // when the field is built.
                        this.setValue(this.getOwner().getOwner().getOwner().
                                      getReReportFlag());
                      }
                      else
                      {
                        if (func.equals("getReportType"))
                        {
                          this.setValue(this.getOwner().getOwner().getOwner().
                                        getReportType());
                        }
                        else
                        {
                          if (func.equals("getRecordCount"))
                          {
                            this.setValue(String.valueOf(this.getOwner().
                                getOwner().getOwner().getRecordCount()));

                          }
                          else
                          {
                            if (func.equals("getFirstSettleDate"))
                            {
                              this.setDate(this.getOwner().getOwner().
                                           getOwner().
                                           getFirstSettleDate());
                            }
                            else
                              if (func.equals("getLastSettleDate"))
                              {
                                this.setDate(this.getOwner().getOwner().
                                             getOwner().getLastSettleDate());
                              }
                              else
                                if (func.equals("getContacter"))
                                {
                                  this.setValue(this.getOwner().getOwner().
                                      getOwner().getContacter());
                                }
                                else
                                  if (func.equals("getContactTel"))
                                  {
                                    this.setValue(this.getOwner().getOwner().
                                        getOwner().getContacterTel());
                                  }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        catch (Exception ex)
        {
          // A function error never fails construction: the exception is only logged, and the field
          // keeps whatever value was set before it.
          Log log = new Log(this.getClass().getName());
          log.logError(ex);
        }
    }

    public String getType()
    {
        return style.getType();
    }

    public Sect getOwner()
    {
        return owner;
    }

    public String getValue() throws BimisException
    {
        // The record length is recomputed from the owning record's size on every read, so it
        // reflects sects added after construction.
        if (null != style.getFunc() &&
            style.getFunc().equals("getRecordLength"))
        {
            this.setInt(this.owner.getOwner().getSize());
        }
        return value;
    }

    public int getSize()
    {
        return style.getLength();
    }

    public void setValue(String newValue) throws BimisException
    {
        // The raw value is stored before any function runs, so it is kept even if the date parsing
        // below throws.
        this.value = newValue;

        //如果是需要逻辑处理
        String func = style.getFunc();
        if ((func != null) && (func.length() > 0))
        {
            //设置最早的清算日期
            if (func.equals("setSettleDate"))
            {
                // The value is parsed as yyyyMMdd, and the same date is handed to both package
                // setters.
                Date dv = DatetimeUtil.changeToDate(newValue, "yyyyMMdd");
                PBCPackage pkg = this.owner.getOwner().getOwner();
                pkg.setFirstSettleDate(dv);
                pkg.setLastSettleDate(dv);
            }
        }

    }

    public String getPkgText() throws BimisException
    {
        try
        {
            //根据字段类型取转换器
            FieldType.TypeConvertor tc = FieldType.getConvertor(style.getType());
            // Goes through getValue rather than the field directly, so derived values such as the
            // record length are current.
            String dest = tc.convert(getValue(), this.style);
            return dest;
        }
        catch (Exception ex)
        {
            if (ex instanceof BimisException)
            {
                ( (BimisException) ex).addPath("Field.getPkgText()");
                throw (BimisException) ex;
            }
            // Other failures are wrapped with this field's ID in the message.
            throw new BimisException("0000",
                                     "取报文字段" + getID() + "出错",
                                     "Field.getPkgText()", ex);
        }
    }

    public void setPkgText(String formatedValue) throws BimisException
    {}

    public int getInt() throws BimisException
    {
        // A null or non-numeric value throws NumberFormatException, which is not wrapped in
        // BimisException.
        return Integer.parseInt(getValue());
    }

    public void setInt(int value) throws BimisException
    {
        this.setValue(String.valueOf(value));
    }

    public Date getDate() throws BimisException
    {
        // Only the first eight characters are parsed, so a value stored by setTime still reads
        // back as its date.
        return DatetimeUtil.changeToDate(getValue().substring(0, 8), "yyyyMMdd");
    }

    public void setDate(Date value) throws BimisException
    {
        this.setValue(DatetimeUtil.formatDate(value, "yyyyMMdd"));
    }

    public void setTime(Date value) throws BimisException
    {
        this.setValue(DatetimeUtil.formatDate(value, "yyyyMMddHHmmss"));
    }

    public double getDouble() throws BimisException
    {
        return Double.parseDouble(getValue());
    }

    public void setDouble(double value) throws BimisException
    {
        // Unlike the other setters this writes the field directly, so no setValue function runs;
        // for example, 12.0 is stored as "12.0".
        this.value = String.valueOf(value);
    }
}
