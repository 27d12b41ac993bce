/*
 * Reads a whole zip archive into memory at construction, from a file path or an open stream. init
 * walks the entries in archive order, skips directories, records each name in fileList and stores
 * its bytes in a map keyed by entry name; the lookup methods then serve those copies without
 * touching the archive again. Because init closes the zip stream, the stream kept in the field has
 * already been read through and closed once construction returns.
 */
package com.valbetor.jraf.util.zip;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

/**
 * 读取zip格式压缩文件的工具类
 */
public class UnZipUtils {
    /**
     * Entry name to its full uncompressed bytes; a repeated entry name keeps the bytes of the last
     * such entry, while fileList lists the name twice.
     */
    private Map mapZipJarStreams;
    private Map mapSizes;
    public List fileList;

    /**
     * 构造
     */
    public UnZipUtils() {
	mapZipJarStreams = new HashMap();
	mapSizes = new HashMap();
	fileList = new ArrayList();
    }

    private String zipJarFileName;

    private InputStream in;

    private boolean debugOn = false;

    /**
     * 根据名字构造（压缩文件的绝对路径）
     * 
     * @param zipJarFileName
     * @throws IOException
     */
    public UnZipUtils(String zipJarFileName) throws IOException {
	this();
	this.zipJarFileName = zipJarFileName;
	in = new FileInputStream(zipJarFileName);
	init();

    }

    /**
     * 根据inputstream 构造
     * 
     * @param in
     * @throws IOException
     */
    public UnZipUtils(InputStream in) throws IOException {
	this();
	this.in = in;
	init();
    }

    /**
     * 根据压缩包内的条目名获取字节数组
     * 
     * @param name
     * @return
     */
    public byte[] getResourceByte(String name) {
	// Returns null for a name that is absent or belonged to a directory entry.
	return (byte[]) mapZipJarStreams.get(name);
    }

    /**
     * 根据压缩包内的条目名获取inputstream
     * 
     * @param name
     * @return
     */
    public InputStream getResourceStream(String name) {
	System.out.println("Resource filename:" + name);
	// Wraps the cached bytes, so each call gets a fresh stream starting at position zero; an
	// unknown name passes null and ByteArrayInputStream then throws NullPointerException.
	return new ByteArrayInputStream(getResourceByte(name));

    }

    /**
     * 获取压缩文件路径
     * 
     * @return
     */
    public String getZipFileName() {
	return zipJarFileName;
    }

    /**
     * 获取压缩文件的inputstream
     * 
     * @return
     */
    public InputStream getZipJarInputStream() {
	return in;
    }

    private void init() throws IOException {
	ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
	ZipEntry ze = null;

	while ((ze = zis.getNextEntry()) != null) {
	    if (ze.isDirectory()) {
		continue;
	    }

	    if (debugOn) {
		System.out.println("ze.getName()=" + ze.getName() + ","
			+ "getSize()=" + ze.getSize());
	    }

	    fileList.add(ze.getName());
	    // The declared size is cast to int; ZipEntry reports -1 when the size is not known before
	    // the entry data is read.
	    int size = (int) ze.getSize();
	    // -1 means unknown size.
	    byte[] b;
	    int rb = 0;
	    if (size == -1) {
		b = readAll(zis);
		size = b.length;
		// Marking the buffer as full makes the copy loop below skip, since readAll already
		// consumed the entry.
		rb = size;
	    } else {
		b = new byte[(int) size];
	    }
	    int chunk = 0;
	    while (((int) size - rb) > 0) {
		chunk = zis.read(b, rb, (int) size - rb);
		// ZipInputStream returns -1 at the end of the current entry, so an entry shorter than
		// declared leaves the tail of b zeroed instead of looping forever.
		if (chunk == -1) {
		    break;
		}
		rb += chunk;
	    }

	    mapZipJarStreams.put(ze.getName(), b);
	    if (debugOn) {
		System.out.println(ze.getName() + ",size=" + size + ",csize="
			+ ze.getCompressedSize());
	    }
	}
	zis.close();
    }

    /**
     * Drains the stream in 4096-byte reads; on a ZipInputStream this stops at the end of the
     * current entry, not of the archive.
     */
    private static byte[] readAll(InputStream is) throws IOException {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	byte[] buf = new byte[4096];
	int n;
	while ((n = is.read(buf)) != -1) {
	    bos.write(buf, 0, n);
	}
	return bos.toByteArray();
    }

    private void test(BufferedReader in) throws IOException {
	if (in == null) {
	    System.out.println("Could not find source");
	} else {
	    String s = null;
	    while ((s = in.readLine()) != null)
		System.out.println(s);
	}
    }

    public static void main(String args[]) throws IOException {
	UnZipUtils jr = new UnZipUtils(new FileInputStream("D:/aa.zip"));

	for (int i = 0; i < (jr.fileList).size(); i++) {
	    System.out.println((jr.fileList.toArray())[i].toString());

	    BufferedReader in = new BufferedReader(new InputStreamReader(
		    new ByteArrayInputStream(jr.getResourceByte((jr.fileList
			    .toArray())[i].toString()))));
	    jr.test(in);
	    System.out.println("---------------------------------");

	    in.close();
	}

    }

}
