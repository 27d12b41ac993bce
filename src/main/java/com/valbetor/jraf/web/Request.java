/*
 * Lets callers read form fields the same way for plain and multipart posts. The constructor
 * detects multipart content, and parse fills params with field values and uploadFiles with chosen
 * files. The overridden parameter methods read params when it was filled and otherwise fall back
 * to the container.
 */
package com.valbetor.jraf.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 请求包装类。对文件上传（multipart）表单用commons-fileupload解析，
 * 普通字段通过getParameter系列方法取得，上传文件通过getUploadFiles取得；
 * 非multipart请求直接使用原请求的参数。
 */
public class Request extends HttpServletRequestWrapper {
	private boolean multipleForm = false;
	/**
	 * Stays null for non-multipart requests, and every parameter method treats that as the signal
	 * to delegate.
	 */
	private Map<String, String[]> params = null;
	/**
	 * Insertion-ordered, so field names come back in the order they first appear in the body.
	 */
	private Map<String, List<FileItem>> uploadFiles = new LinkedHashMap<String, List<FileItem>>();

	private Request(HttpServletRequest request) throws IOException {
		super(request);
		multipleForm = ServletFileUpload.isMultipartContent(request);
		if (multipleForm) {
			parse(request);
		}
	}

	/**
	 * 取得请求的包装对象，已经包装过的请求直接返回。
	 */
	public static Request getInstance(HttpServletRequest request) throws IOException {
		// Parsing reads the request body, so re-wrapping an already wrapped request would find
		// nothing left to parse.
		if (request instanceof Request) {
			return (Request) request;
		}
		return new Request(request);
	}

	private void parse(HttpServletRequest request) throws IOException {
		String encoding = request.getCharacterEncoding();
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding(encoding);
		List<FileItem> items;
		try {
			// FileUploadException is rethrown as IOException, keeping the original as its cause.
			items = upload.parseRequest(request);
		} catch (FileUploadException e) {
			throw new IOException("解析文件上传表单出错", e);
		}
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		// Parameters the container already knows, such as the query string, are copied first. For
		// a name sent in both places, they come before body values: ?a=1 with field a=2 gives [1,
		// 2], and getParameter returns 1.
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			List<String> values = new ArrayList<String>();
			Collections.addAll(values, entry.getValue());
			fields.put(entry.getKey(), values);
		}
		for (FileItem item : items) {
			String name = item.getFieldName();
			if (item.isFormField()) {
				List<String> values = fields.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					fields.put(name, values);
				}
				values.add(getString(item, encoding));
			} else if (item.getName() != null && item.getName().length() > 0) {
				List<FileItem> files = uploadFiles.get(name);
				if (files == null) {
					files = new ArrayList<FileItem>();
					uploadFiles.put(name, files);
				}
				files.add(item);
			}
		}
		params = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
			params.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
	}

	private static String getString(FileItem item, String encoding) throws UnsupportedEncodingException {
		// Without a request encoding, the item's own default decoding is used.
		if (encoding == null) {
			return item.getString();
		}
		return item.getString(encoding);
	}

	/**
	 * 是否文件上传表单。
	 */
	public boolean isMultipleForm() {
		return multipleForm;
	}

	/**
	 * 上传了文件的字段名。
	 */
	public Iterator<String> getUploadFileFields() {
		return uploadFiles.keySet().iterator();
	}

	/**
	 * 字段上传的文件（FileItem）列表，没有时返回空列表。
	 */
	public List<FileItem> getUploadFiles(String fieldName) {
		List<FileItem> files = uploadFiles.get(fieldName);
		if (files == null) {
			// A new list is returned each time, so adding to it stores nothing. When the field
			// exists, the live internal list is returned instead.
			return new ArrayList<FileItem>();
		}
		return files;
	}

	@Override
	public String getParameter(String name) {
		if (params == null) {
			return super.getParameter(name);
		}
		String[] values = params.get(name);
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		if (params == null) {
			return super.getParameterValues(name);
		}
		return params.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (params == null) {
			return super.getParameterNames();
		}
		return Collections.enumeration(params.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (params == null) {
			return super.getParameterMap();
		}
		return Collections.unmodifiableMap(params);
	}
}
