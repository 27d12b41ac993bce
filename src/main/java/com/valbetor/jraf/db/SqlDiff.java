/*
 * Builds SQL text fragments as literals: single-quoted strings with embedded quotes doubled, the
 * null keyword, and a LIKE condition matching the value anywhere.
 */
package com.valbetor.jraf.db;

/**
 * 屏蔽SQL语言上的差异
 */
public class SqlDiff {
   public static String getQMark()
   {
     return "'";
   }
   public static String getNULL()
   {
       return "null";
   }
   public static String getSimilarCondition( String fieldName, String fieldValue )
   {
       // For example, ("name", "ab") gives name like '%ab%'.
       return new StringBuffer("").append( fieldName ).append(" like ").append(getQMark())
          .append("%").append( quoteLiteral( fieldValue ) ).append("%").append(getQMark()).toString();
   }
   private static String quoteLiteral( String value )
   {
       if ( value == null )
           return null;
       // Doubling the quote keeps the value inside the literal, so it's becomes it''s.
       return value.replace( getQMark(), getQMark() + getQMark() );
   }
   public static String getDate(String s)
   {
     // Blank or all-space input yields the null keyword instead of an empty quoted string.
     if ( s.trim().length() == 0 )
         return getNULL();

     StringBuffer result = new StringBuffer("");
     result.append( getQMark() );
     result.append( quoteLiteral( s ) );
     result.append( getQMark() );

     return result.toString();
   }
}
