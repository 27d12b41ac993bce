/*
 * Maps field type codes to the string convertors used when a field is rendered into package text,
 * and maps Java classes back to type codes. The convertors live in a static table filled once when
 * the class loads, and getConvertor falls back to a pass-through convertor for unknown codes.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.StringUtil;

import java.util.Hashtable;

//取存在对象转换类型
public class FieldType {


  public static abstract class TypeConvertor {
    public abstract String convert(String obj, FieldStyle style) throws
        BimisException;

    public TypeConvertor() {
    }
  }

  static class TypeInfo
  {
    final String type;
    final Class javaType;

    TypeInfo(String type, Class javaType)
    {
      this.type = type;
      this.javaType = javaType;
    }
  }

  static private Hashtable _typeConvertors = new Hashtable();

  static {
    _typeConvertors.put("N", new TypeConvertor() {
      public String convert(String obj, FieldStyle style) {
        //数值列默认填充为'0'
        if (null == obj || "".equals(obj.trim())) {
          // Blank numeric values count as zero instead of failing the parse.
          obj = "0";
        }
        int length = style.getLength();
        double dv = Double.parseDouble(obj);
        // Decimals are rounded to whole numbers, so "12.6" becomes 13, "2.5" becomes 3 and "-2.5"
        // becomes -2, and the digits are then padded with '0' to the style length.
        long lv = Math.round(dv);
        String dest = String.valueOf(lv);
        // '0'填充
        dest = StringUtil.rFillStr(dest, '0', length);
        return dest;
      }
    });
    _typeConvertors.put("AN", new TypeConvertor() {
      public String convert(String obj, FieldStyle style) {
        int length = style.getLength();
        if (null == obj) {
          obj = "";
        }
        // 空格填充
        String dest = StringUtil.lFillStr(obj, ' ', length);
        return dest;
      }
    });

    // Same rule as AN: null becomes empty, and the text is padded with spaces to the style length.
    _typeConvertors.put("ANC", new TypeConvertor() {
      public String convert(String obj, FieldStyle style) throws
          BimisException {
          int length = style.getLength();
          if (null == obj) {
            obj = "";
          }
          // 空格填充
          String dest = StringUtil.lFillStr(obj, ' ', length);
          return dest;
      }
    });
  }

  static TypeInfo[] _typeInfos = {
      new TypeInfo("N", Double.class)
      , new TypeInfo("AN", String.class)
      , new TypeInfo("ANC", Byte[].class)
  };

  public static String getType(Class javaType) {
    for (int i = 0; i < _typeInfos.length; i++) {
      // The first match in array order wins: Double maps to N, String to AN, Byte[] to ANC, and
      // anything else, such as Integer, to AN.
      if (_typeInfos[i].javaType.isAssignableFrom(javaType)) {
        return _typeInfos[i].type;
      }
    }
    return "AN";
  }


  public static TypeConvertor getConvertor(String type)
  {
    Object obj = _typeConvertors.get(type);
    if (null != obj)
      return (TypeConvertor)obj;
    // Unknown type codes get a convertor that returns the value unchanged, with no padding.
    return new TypeConvertor() {
      public String convert(String obj, FieldStyle style) {
        return obj;
      }
    };
  }


}
