package com.valbetor.jraf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.Test;

/**
 * The web jobs through the started webapp: transaction to HTML page, JSON and XML (web.processer.*), file upload into
 * the file storage (web.HttpProcesser, services.BimisFile), download (DownloadProcesserServlet) and PDF save
 * (PdfServlet), with the example actions of WEB-INF/config/operation/demo/web.xml and funcpub/pdf.xml.
 */
public class WebTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	/** Sends a body (none: GET) to a path of the started webapp; the connection holds the reply. */
	private static HttpURLConnection send(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + Webapp.port() + path).openConnection();
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws Exception {
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			return buf.toByteArray();
		}
	}

	private static String val(Object doc, String path) throws Exception {
		return XPath.newInstance(path).valueOf(doc);
	}

	/** Adds a book as the user demo (SSO entry) and returns its title. */
	private static String addBook(String author) throws Exception {
		String title = "Web" + System.nanoTime();
		Webapp.post("/sso/httpprocesserservlet", "userid", "demo", "userpwd", "demo", "sysName", "demo", "oprID", "book", "actions", "Insert", "title", title,
				"author", author, "price", "1");
		return title;
	}

	/** Uploads one file as a multipart form to demo/web/upload through the SSO entry and returns the reply. */
	private static Document upload(String fileName, byte[] data) throws Exception {
		String b = "----web" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] f : new String[][] { { "sysName", "demo" }, { "oprID", "web" }, { "actions", "upload" } })
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection conn = send("/sso/httpprocesserservlet?userid=demo&userpwd=demo", "multipart/form-data; boundary=" + b, body.toByteArray());
		return new SAXBuilder().build(new java.io.ByteArrayInputStream(read(conn)));
	}

	@Test
	public void htmlProcesserForwardsToTheFlowPageOrTheSoPage() throws Exception {
		String title = addBook("html");
		String page = Webapp.post("/htmlprocesserservlet", "sysName", "demo", "oprID", "web", "actions", "books");
		assertTrue(page.contains("<td>" + title + "</td>"));
		page = new String(read(send("/demo/books.so?sysName=demo&oprID=web&actions=books", null, null)), "UTF-8");
		assertTrue(page.contains("<td>" + title + "</td>"));
		// no <Flow> and no forward: the reply goes to error.jsp with the framework's hint
		page = Webapp.post("/htmlprocesserservlet", "sysName", "demo", "oprID", "book", "actions", "count");
		assertTrue(page.contains("交易处理结果：0，未定义结果显示面页！"));
	}

	@Test
	public void httpProcesserServletForwardsByFlowOrForwardButNotIntoWebInf() throws Exception {
		String title = addBook("flow");
		assertTrue(Webapp.post("/httpprocesserservlet", "sysName", "demo", "oprID", "web", "actions", "books").contains("<td>" + title + "</td>"));
		String page = Webapp.post("/httpprocesserservlet", "sysName", "demo", "oprID", "web", "actions", "books", "forward", "/WEB-INF/web.xml");
		assertTrue(page.contains("<td>" + title + "</td>"));
		assertFalse(page.contains("web-app"));
		page = Webapp.post("/httpprocesserservlet", "sysName", "demo", "oprID", "book", "actions", "count", "forward", "/demo/books.jsp");
		assertTrue(page.contains("<table>"));
	}

	@Test
	public void jsonProcesserSendsTheJsonOfTheReply() throws Exception {
		String author = "json" + System.nanoTime();
		String title = addBook(author);
		String json = Webapp.post("/jsonprocesserservlet", "sysName", "demo", "oprID", "web", "actions", "json", "author", author);
		assertTrue(json, json.startsWith("[{") && json.contains("\"title\":\"" + title + "\""));
	}

	@Test
	public void xmlProcesserSendsTheReplyDataPacket() throws Exception {
		byte[] form = "sysName=demo&oprID=book&actions=count".getBytes("UTF-8");
		Document rsp = new SAXBuilder().build(send("/xmlprocesserservlet", FORM, form).getInputStream());
		assertEquals("0", val(rsp, "/DataPacket/Response/@result"));
		assertTrue(val(rsp, "/DataPacket/Response/Data/count").matches("\\d+"));
		// a transaction no operation file defines answers the system error -9999
		rsp = new SAXBuilder().build(send("/xmlprocesserservlet", FORM, "sysName=demo&oprID=nosuch&actions=x".getBytes("UTF-8")).getInputStream());
		assertEquals("-9999", val(rsp, "/DataPacket/Response/@result"));
		assertTrue(val(rsp, "/DataPacket/Response/Error").contains("以上参数对应的交易配置文件尚未定义或参数有误！"));
	}

	@Test
	public void uploadStoresTheFileAndDownloadSendsItBack() throws Exception {
		byte[] data = ("stored " + System.nanoTime()).getBytes("UTF-8");
		Document rsp = upload("note.txt", data);
		String fileid = val(rsp, "/DataPacket/Request/Data/doc/@fileid");
		assertEquals(fileid, val(rsp, "/DataPacket/Response/Data/Record/fileid"));
		assertEquals("note.txt", val(rsp, "/DataPacket/Response/Data/Record/frealname"));
		HttpURLConnection conn = send("/downloadprocesserservlet", FORM, ("sysName=demo&oprID=web&actions=download&fileid=" + fileid).getBytes("UTF-8"));
		assertArrayEquals(data, read(conn));
		assertEquals("attachment; filename=\"note.txt\"", conn.getHeaderField("Content-Disposition"));
		// a file the storage does not hold: the action's error goes to error.jsp
		String page = new String(read(send("/downloadprocesserservlet", FORM, "sysName=demo&oprID=web&actions=download&fileid=0".getBytes("UTF-8"))), "UTF-8");
		assertTrue(page.contains("文件不存在！"));

		// uploads at the same time each get their own file id
		List<Future<Document>> uploads = new ArrayList<Future<Document>>();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int i = 0; i < 8; i++)
			uploads.add(pool.submit(() -> upload("same.txt", data)));
		Set<String> ids = new HashSet<String>();
		for (Future<Document> f : uploads)
			ids.add(val(f.get(), "/DataPacket/Response/Data/Record/fileid"));
		pool.shutdown();
		assertEquals(8, ids.size());
		assertFalse(ids.contains(""));
	}

	@Test
	public void uploadRefusesOtherTypesAndFilesOverMaxsize() throws Exception {
		// the refused file ends the request with an error reply instead of running the action without it
		for (Document rsp : new Document[] { upload("run.exe", new byte[10]), upload("big.txt", new byte[1048577]) }) {
			assertEquals("-10", val(rsp, "/DataPacket/Response/@result"));
			assertEquals("", val(rsp, "/DataPacket/Response/Data/Record/fileid"));
		}
	}

	@Test
	public void pdfServletSavesThePostedPdfInTheTempFolder() throws Exception {
		byte[] pdf = ("%PDF-1.4 " + System.nanoTime()).getBytes("UTF-8");
		String page = new String(read(send("/pdfservlet", "application/pdf", pdf)), "UTF-8");
		Matcher m = Pattern.compile("PDF已保存：(\\d+\\.pdf)").matcher(page);
		assertTrue(page, m.find());
		assertTrue(Arrays.equals(pdf, Files.readAllBytes(new File("target/tmp", m.group(1)).toPath())));
		// no PDF in the request: the action fails and the servlet forwards to the error page
		assertTrue(new String(read(send("/pdfservlet", null, null)), "UTF-8").contains("PDF保存失败"));
	}
}
