/*
 * Sends a server file to the response as a download. initialize must be called first to supply the
 * servlet context and response. The optional setters shape the Content-Disposition header, and
 * downloadFile resolves the path, picks the type and name, then copies the bytes.
 */
package com.valbetor.jraf.web;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * 文件下载工具：把服务器上的文件作为附件写到应答中，文件名按浏览器类型编码。
 */
public class SmartUpload {
	private ServletContext application;
	private HttpServletResponse response;
	private String contentDisposition;
	private String browseType;

	public void initialize(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		this.application = application;
		this.response = response;
	}

	/**
	 * 设置Content-Disposition，为null时使用"attachment;"。
	 */
	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	/**
	 * 设置浏览器类型（User-Agent），用于决定下载文件名的编码方式。
	 */
	public void setBrowseType(String browseType) {
		this.browseType = browseType;
	}

	/**
	 * 下载文件。
	 * @param sourceFilePathName 文件路径（绝对路径或web应用内路径）
	 * @param contentType 内容类型，为null时按文件名取
	 * @param destFileName 下载时的文件名，为空时用源文件名
	 */
	public void downloadFile(String sourceFilePathName, String contentType, String destFileName) throws IOException {
		File file = new File(sourceFilePathName);
		// A path that is not a file as given is retried against the web application, so
		// "/files/a.pdf" can refer to a file under the webapp root.
		if (!file.isFile() && application.getRealPath(sourceFilePathName) != null) {
			file = new File(application.getRealPath(sourceFilePathName));
		}
		if (!file.isFile()) {
			throw new FileNotFoundException("文件不存在：" + sourceFilePathName);
		}
		if (destFileName == null || destFileName.length() == 0) {
			destFileName = file.getName();
		}
		if (contentType == null) {
			// The type is looked up from the destination name, so a renamed download gets the type
			// of its new extension.
			contentType = application.getMimeType(destFileName);
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
		}
		response.setContentType(contentType);
		response.setHeader("Content-Length", String.valueOf(file.length()));
		response.setHeader("Content-Disposition",
				(contentDisposition == null ? "attachment;" : contentDisposition) + " filename=\"" + encodeFileName(destFileName) + "\"");
		FileUtils.copyFile(file, response.getOutputStream());
	}

	// IE/Edge用URL编码，其他浏览器用UTF-8字节按ISO-8859-1传送
	private String encodeFileName(String fileName) throws IOException {
		if (browseType != null && (browseType.indexOf("MSIE") >= 0 || browseType.indexOf("Trident") >= 0 || browseType.indexOf("Edge") >= 0)) {
			// URLEncoder turns spaces into '+', and the replace turns those into %20, so "a b.txt"
			// becomes "a%20b.txt".
			return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		}
		// Reinterprets the UTF-8 bytes as ISO-8859-1 chars, so each byte passes through the header
		// unchanged. A null browseType also takes this branch.
		return new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
	}
}
