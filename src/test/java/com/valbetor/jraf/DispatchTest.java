package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.handler.ActionLoger;
import com.valbetor.jraf.handler.BasicHandler;
import com.valbetor.jraf.handler.HandlerFactory;
import com.valbetor.jraf.security.Authenticator;
import com.valbetor.jraf.services.SubsysManager;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.encode.LTTSDes;
import com.valbetor.jraf.web.HttpProcesser;
import com.valbetor.jraf.web.SwitchCenter;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.Test;

/**
 * Generic data jobs, handler chains, permission check, operation log and the unknown Action, through the
 * started webapp (demo/book of WEB-INF/config/operation/demo/book.xml).
 */
public class DispatchTest {

	/** A user's handler for the stop result: stop=1 stops the chain (-0100), stop=fail makes it fail. */
	public static class Stop extends BasicHandler {
		private static final long serialVersionUID = 1L;

		public void invoke(PkgUtil msgContext, Map parameters) throws BimisException {
			try {
				if ("1".equals(msgContext.getReqDataStr("stop")))
					msgContext.setResult("-0100");
				if ("fail".equals(msgContext.getReqDataStr("stop")))
					throw new BimisException("0000", "stopped");
			} catch (org.jdom.JDOMException e) {
				throw new BimisException("Stop.invoke()", e);
			}
		}
	}

	/** Posts a transaction through the SSO entry (web.xml /sso/*) as the user with this user code (and password). */
	private static Document sso(String usercode, String... fields) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("userid", usercode, "userpwd", usercode, "sysName", "demo", "oprID", "book"));
		all.addAll(Arrays.asList(fields));
		return new SAXBuilder().build(new StringReader(Webapp.post("/sso/httpprocesserservlet", all.toArray(new String[0]))));
	}

	private static Document book(String... fields) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("sysName", "demo", "oprID", "book"));
		all.addAll(Arrays.asList(fields));
		return Webapp.transact(all.toArray(new String[0]));
	}

	private static String val(Object doc, String path) throws Exception {
		return XPath.newInstance(path).valueOf(doc);
	}

	private static String result(Document rsp) throws Exception {
		return val(rsp, "/DataPacket/Response/@result");
	}

	/** The rows of a query on a connection of its own (what another transaction would see). */
	private static List<List<String>> rows(String sql, Object... args) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Connection conn = DBConnection.getConnection()) {
			java.sql.PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	public void insertUpdateDeleteWriteCommittedRowsWithTableIds() throws Exception {
		String author = "crud" + System.nanoTime();
		Document first = sso("demo", "actions", "Insert", "title", "Dune", "author", author, "price", "9.90");
		assertEquals("0", result(first));
		long id = Long.parseLong(val(first, "/DataPacket/Response/Seq"));
		Document second = sso("demo", "actions", "Insert", "title", "Emma", "author", author);
		assertEquals(id + 1, Long.parseLong(val(second, "/DataPacket/Response/Seq")));
		// createuser from the session's userid (demo is user 1), createtime from the server
		List<List<String>> row = rows("select title, price, createuser, createtime from demo_book where bookid=?", id);
		assertEquals(Arrays.asList("Dune", "9.90", "1"), row.get(0).subList(0, 3));
		assertTrue(row.get(0).get(3) != null);

		assertEquals("0", result(book("actions", "Update", "bookid", "" + id, "title", "Dune II")));
		assertEquals("Dune II", rows("select title from demo_book where bookid=?", id).get(0).get(0));

		// title is required: the row is refused and nothing is written
		Document noTitle = sso("demo", "actions", "Insert", "author", author);
		assertEquals("-2", result(noTitle));
		assertEquals("新增数据失败！", val(noTitle, "/DataPacket/Response/Error/Msg[1]"));
		assertEquals(2, rows("select bookid from demo_book where author=?", author).size());

		assertEquals("0", result(sso("demo", "actions", "Delete", "bookid", "" + id, "bookid", "" + (id + 1))));
		assertEquals(0, rows("select bookid from demo_book where author=?", author).size());
	}

	@Test
	public void detailListAndListAllReadTheRowsPageByPage() throws Exception {
		String author = "query" + System.nanoTime();
		long id = Long.parseLong(val(sso("demo", "actions", "Insert", "title", "A", "author", author), "/DataPacket/Response/Seq"));
		sso("demo", "actions", "Insert", "title", "B", "author", author);
		sso("demo", "actions", "Insert", "title", "C", "author", author);

		assertEquals("A", val(book("actions", "Detail", "bookid", "" + id), "/DataPacket/Response/Data/Record/title"));

		// the request's own fields (sysName, PageSize ...) are no conditions; the table's fields are
		Document page = book("actions", "List", "author", author, "PageSize", "2", "PageNo", "2");
		assertEquals("0", result(page));
		assertEquals("3", val(page, "/DataPacket/Response/Data/PageInfo/RecordCount"));
		assertEquals("2", val(page, "/DataPacket/Response/Data/PageInfo/PageCount"));
		assertEquals(1, XPath.selectNodes(page, "/DataPacket/Response/Data/Record").size());
		assertEquals("C", val(page, "/DataPacket/Response/Data/Record/title"));
		// a quote in a value is part of the value
		sso("demo", "actions", "Insert", "title", "D", "author", "O'" + author);
		assertEquals("D", val(book("actions", "List", "author", "O'" + author), "/DataPacket/Response/Data/Record/title"));
		// a page past the last gives the last
		assertEquals("2", val(book("actions", "List", "author", author, "PageSize", "2", "PageNo", "9"),
				"/DataPacket/Response/Data/PageInfo/PageNo"));

		// ListAll: no conditions, every row in one page whatever PageSize says
		Document all = book("actions", "ListAll", "author", "nobody", "PageSize", "2");
		assertEquals("1", val(all, "/DataPacket/Response/Data/PageInfo/PageCount"));
		int count = Integer.parseInt(val(all, "/DataPacket/Response/Data/PageInfo/RecordCount"));
		assertTrue(count >= 3);
		assertEquals(count, XPath.selectNodes(all, "/DataPacket/Response/Data/Record").size());
	}

	@Test
	public void requestAndResponseHandlersRunAndCanStopOrFailTheChain() throws Exception {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		Logger.getLogger(ActionLoger.class).addAppender(appender);
		try {
			// Detail: the predefined handler of index.xml in its requestFlow, and the same handler as global "after"
			book("actions", "Detail", "bookid", "-1");
			assertEquals(2, out.toString().split("parameter\\[scope\\]=request", -1).length - 1);
			// List: a java: handler in its responseFlow
			book("actions", "List", "title", "nothing");
			assertTrue(out.toString().contains("parameter[scope]=response"));
		} finally {
			Logger.getLogger(ActionLoger.class).removeAppender(appender);
		}

		Element conf = new Element("handler").setAttribute("name", "dispatchTestStop")
				.setAttribute("type", "java:" + Stop.class.getName())
				.setAttribute("scope", "before").setAttribute("expression", "demo.book.count");
		HandlerFactory.getInstance().getHandler(conf);
		Document stopped = book("actions", "count", "stop", "1");
		assertEquals("0", result(stopped));
		assertEquals("", val(stopped, "/DataPacket/Response/Data/count"));
		Document failed = book("actions", "count", "stop", "fail");
		assertEquals("-1", result(failed));
		assertEquals("操作失败，交易未被处理！", val(failed, "/DataPacket/Response/Error/Msg"));
		assertTrue(val(book("actions", "count"), "/DataPacket/Response/Data/count").matches("\\d+"));
	}

	@Test
	public void accreditedActionIsRefusedWithoutLoginOrRight() throws Exception {
		Webapp.start();
		// no logged-in user on this thread: SwitchCenter is reached as the servlets reach it
		Authenticator.setAuthenticator(null);
		Document anonymous = SwitchCenter.doPost(HttpProcesser.createRequestPackage("demo", "book", "Delete"));
		assertEquals("-9", result(anonymous));
		assertEquals("删除图书为授权操作，请先登录!", val(anonymous, "/DataPacket/Response/Error/Msg"));

		Document guest = sso("guest", "actions", "Delete", "bookid", "-1");
		assertEquals("-9", result(guest));
		assertEquals("您没有[删除图书]操作的执行权限！", val(guest, "/DataPacket/Response/Error/Msg[1]"));
		assertEquals("0", result(sso("demo", "actions", "Delete", "bookid", "-1")));

		// the SSO entry takes the user only with his password, plain or LTTSDes-encoded as SubsysManager sends it
		String noPassword = Webapp.post("/sso/httpprocesserservlet", "userid", "demo", "sysName", "demo", "oprID", "book", "actions", "Delete",
				"bookid", "-1");
		assertTrue(noPassword.startsWith("{\"statusCode\":\"301\"}"));
		String encoded = Webapp.post("/sso/httpprocesserservlet", "userid", "demo", "userpwd", LTTSDes.getPasswdStr(SubsysManager.getDesKey(null), "demo"),
				"sysName", "demo", "oprID", "book", "actions", "Delete", "bookid", "-1");
		assertEquals("0", result(new SAXBuilder().build(new StringReader(encoded))));
	}

	@Test
	public void loggedActionsWritePcmcLogWithPasswordsMasked() throws Exception {
		String title = "log" + System.nanoTime();
		Document rsp = sso("demo", "actions", "Insert", "title", title, "user_jraf_password", "s3cret");
		// the reply keeps the field; the log has it masked
		assertEquals("s3cret", val(rsp, "/DataPacket/Request/Data/user_jraf_password"));
		List<List<String>> log = rows("select userid, succtg, xmldoc from pcmc_log where actions='Insert' and xmldoc like ?",
				"%" + title + "%");
		assertEquals(1, log.size());
		assertEquals(Arrays.asList("1", "0"), log.get(0).subList(0, 2));
		assertTrue(log.get(0).get(2).contains("<user_jraf_password>******</user_jraf_password>"));
		assertFalse(log.get(0).get(2).contains("s3cret"));

		// a bean action with log="true" is logged (without its xml); an action logConfig.xml leaves out is not
		int counts = rows("select logid from pcmc_log where oprid='book' and actions='count'").size();
		book("actions", "count");
		List<List<String>> countLog = rows("select xmldoc from pcmc_log where oprid='book' and actions='count' order by logid");
		assertEquals(counts + 1, countLog.size());
		assertEquals("", countLog.get(counts).get(0));
		book("actions", "ListAll");
		assertEquals(0, rows("select logid from pcmc_log where oprid='book' and actions='ListAll'").size());
	}
}
