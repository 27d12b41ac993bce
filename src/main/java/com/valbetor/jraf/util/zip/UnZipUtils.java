/*
 * Unpacks every non-directory entry of a ZIP archive into memory once, at construction, keeping
 * each entry's bytes in a map keyed by entry name and the names, in stream order, in fileList.
 * Both constructors set the input stream and then call init, which reads it to the end and closes
 * it. After that, getResourceByte and getResourceStream only look names up in the map. The
 * file-name constructor first scans the archive's directory so that entries whose size the stream
 * does not report can still be read into a right-sized array.
 */
package com.valbetor.jraf.util.zip;

import com.valbetor.jraf.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class UnZipUtils {	
   /**
    * Entry name to its byte array, filled by init and read by getResourceByte.
    */
   private Map mapZipJarStreams = new HashMap();	
   /**
    * Entry name to size from the ZipFile directory; only the file-name constructor fills it, so
    * with the stream constructor it stays empty.
    */
   private Map mapSizes = new HashMap();	
   private String zipJarFileName;	
   public List fileList = new ArrayList();;	
   
   public UnZipUtils() {	
   }	

   private boolean debugOn = false;
   public UnZipUtils(String filename) throws IOException {	
      this.zipJarFileName = filename;	   	
      java.util.zip.ZipFile zf = new java.util.zip.ZipFile(filename);	
      for (java.util.Enumeration e = zf.entries(); e.hasMoreElements();) {	
         ZipEntry ze = (ZipEntry)e.nextElement();	
         // ZipFile reads sizes from the central directory, which can hold a size the streamed
         // local header lacks; the long size is narrowed to int.
         mapSizes.put(ze.getName(), Integer.valueOf((int)ze.getSize()));	
      }	
      zf.close();	
      in = new FileInputStream(filename);	   	
      init();	
   }	

   private InputStream in;	
   public UnZipUtils(InputStream in) throws IOException {	
      this.in = in;	   	
      init();	
   }	

   public byte[] getResourceByte(String filename) {	
      return (byte[])mapZipJarStreams.get(filename);	
   }	

   public InputStream getResourceStream(String filename) {	
      Log.debugLog(UnZipUtils.class.getName(),"Resource filename:" + filename);	
      // Each call wraps the cached array in a new stream, so callers can read the same entry more
      // than once.
      return new ByteArrayInputStream(getResourceByte(filename));	
   }	

   public String getZipFileName() {	
      return this.zipJarFileName;	
   }	

   public InputStream getZipJarInputStream() {	
      return this.in;	
   }	
   	
   private void init() throws IOException{	
      //使用 ZipInputStream 来处理	
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));		
      ZipEntry ze = null;		
      while( (ze = zis.getNextEntry()) != null ) {		
         if(ze.isDirectory()){	
            continue;	
         }	
         if(debugOn)Log.debugLog(UnZipUtils.class.getName(),"ze.getName()="+ze.getName()+",getSize()="+ze.getSize());		
         fileList.add(ze.getName());	
         int size = (int)ze.getSize();	
         
         // A size of -1 means the local header gave none; the directory size is tried next, and
         // with none the rest of the entry is read by IOUtils.toByteArray.
         if(size == -1 ){	
            Integer knownSize = (Integer)mapSizes.get(ze.getName());
            if(knownSize == null){
               mapZipJarStreams.put(ze.getName(), IOUtils.toByteArray(zis));
               continue;
            }
            size = knownSize.intValue();
         }	
           
         byte[] b = new byte[(int)size];	
         int rb = 0;	
         int chunk = 0;	
         // read may return fewer bytes than asked, so it loops, advancing rb; e.g. size 10 read as
         // 6 then 4. A -1 stops early and leaves the rest of b as zeros.
         while ( (size - rb) > 0) {	
            chunk = zis.read(b,rb,(int)size - rb);	
            if(chunk==-1){	
               break;	
            }	
            rb += chunk;	
         }	
         
         mapZipJarStreams.put(ze.getName(), b);
         if(debugOn)Log.debugLog(UnZipUtils.class.getName(),ze.getName()+",size="+size +",csize="+ze.getCompressedSize());	
      }	
      zis.close();	
   }	

// TEST =============================================================================	
   private void test(BufferedReader in) throws IOException{	
      if ( in == null )	
         Log.debugLog(UnZipUtils.class.getName(),"Could not find source");	
      else {	
         String s = null;	
         while ( (s = in.readLine()) != null ) {	
         	  Log.debugLog(UnZipUtils.class.getName(),s);	
         }	
      }	
   }	


   /**
    * Loads an archive and logs every entry's text line by line using the platform charset.
    */
   public static void main(String[] args) throws IOException{	
       UnZipUtils jr = new UnZipUtils( new FileInputStream("D:/aa.zip"));
       BufferedReader in ;
       for ( int i = 0; i < jr.fileList.size() ; i ++ ) {
           Log.debugLog(UnZipUtils.class.getName(),jr.fileList.toArray()[i].toString());	
           in = new BufferedReader(new InputStreamReader(
              new ByteArrayInputStream(jr.getResourceByte( 
                   jr.fileList.toArray()[i].toString()))));
           jr.test(in);
           in.close();	
       }
   }	
}
