/*
 * Tests the DAO layer two ways: by posting actions of the demo/dao bean through Webapp.transact
 * and reading the XML reply, and by calling CommonDao on a JrafSession opened directly. The
 * helpers dao, val, titles and page build the request and pull result codes, record titles and
 * paging counts out of the reply. Database rows persist across tests, so assertions count only
 * rows of the test's own author. Every directly opened session is closed in a finally block.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.demo.entity.Book;
import com.valbetor.jraf.id.SeqBlockGenerator;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Hibernate;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.id.IdentifierGenerationException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

/**
 * The DAO layer, through the example bean demo/dao (WEB-INF/config/operation/demo/dao.xml) of the started
 * webapp, and through a JrafSession opened as the program opens it for the calls no shipped bean makes. Each test works
 * on the books of its own author.
 */
public class DaoTest {

	/** Posts the action of demo/dao with form fields (name, value ...). */
	private static Document dao(String action, String... fields) throws Exception {
		// The routing fields come first, then the caller's fields as alternating names and values;
		// dao("namedAdd", "title", "N1") posts eight strings.
		List<String> all = new ArrayList<String>(Arrays.asList("sysName", "demo", "oprID", "dao", "actions", action));
		all.addAll(Arrays.asList(fields));
		return Webapp.transact(all.toArray(new String[0]));
	}

	private static String val(Document doc, String path) throws Exception {
		return XPath.newInstance(path.startsWith("/") ? path : "/DataPacket/Response/" + path).valueOf(doc);
	}

	/**
	 * Joins the title of every Record in document order with commas, giving "" when there are
	 * none.
	 */
	private static String titles(Document doc) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object t : XPath.selectNodes(doc, "/DataPacket/Response/Data/Record/title"))
			b.append(b.length() > 0 ? "," : "").append(((Element) t).getText());
		return b.toString();
	}

	private static String page(Document doc) throws Exception {
		// Gives "RecordCount/PageCount": three rows at PageSize 2 give "3/2", and no rows give
		// "0/0".
		return val(doc, "Data/PageInfo/RecordCount") + "/" + val(doc, "Data/PageInfo/PageCount");
	}

	private static JrafSession open() throws Exception {
		// Starts the webapp first so the session factory is configured; the caller must close the
		// returned session.
		Webapp.start();
		return JrafSessionFactory.getInstance().openSession();
	}

	/** A procedure's parameter bean: the author in, the books out. */
	private static class ByAuthor {
		String author;
		List<?> books;
	}

	private static Book book(String title, String author) {
		Book b = new Book();
		b.setTitle(title);
		b.setAuthor(author);
		return b;
	}

	@Test
	public void namedMyBatisSqlInsertsPagesUpdatesCallsAndDeletes() throws Exception {
		for (String t : new String[] { "N1", "N2", "N3" })
			assertEquals("0", val(dao("namedAdd", "title", t, "author", "g-named", "price", "10"), "@result"));
		// the page plug-in counts all rows and fetches only the page asked for
		Document p2 = dao("namedQuery", "author", "g-named", "PageSize", "2", "PageNo", "2");
		assertEquals("N3", titles(p2));
		assertEquals("3/2", page(p2));
		Document p1 = dao("namedList", "author", "g-named", "PageSize", "2", "PageNo", "1");
		assertEquals("N1,N2", titles(p1));
		assertEquals("3/2", page(p1));
		// "Data/rows" is the number of rows changed, here all three books of the author.
		assertEquals("3", val(dao("namedPrice", "author", "g-named", "price", "7.5"), "Data/rows"));
		Document proc = dao("namedProc", "author", "g-named");
		assertEquals("N1,N2,N3", titles(proc));
		// The price 7.5 set above comes back with two decimals.
		assertEquals("7.50", val(proc, "Data/Record[3]/price"));
		// a bean as the parameter gets the rows in its field of the result's name
		JrafSession s = open();
		try {
			ByAuthor byAuthor = new ByAuthor();
			byAuthor.author = "g-named";
			new CommonDao(s).executeSpecialStoredProcedureNamedSql("demo.book.procByAuthor", byAuthor, "books", Book.class);
			assertEquals("N3", ((Book) byAuthor.books.get(2)).getTitle());
		} finally {
			s.close();
		}
		// a book without its title is refused by the table and not added
		assertEquals("-1", val(dao("namedAdd", "author", "g-named"), "@result"));
		// All three books are removed, so the next query returns an empty page.
		assertEquals("3", val(dao("namedRemove", "author", "g-named"), "Data/rows"));
		assertEquals("0/0", page(dao("namedQuery", "author", "g-named")));
	}

	@Test
	public void hibernateSavesUpdatesFindsPagesAndDeletes() throws Exception {
		Document added = dao("hbnAdd", "title", "H1", "author", "g-hbn", "price", "1.5", "createuser", "7", "createtime", "2024-05-06");
		assertEquals("H1|1.5|7|2024-05-06", val(added, "Data/Record/title") + "|" + val(added, "Data/Record/price") + "|"
				+ val(added, "Data/Record/createuser") + "|" + val(added, "Data/Record/createtime"));
		// The generated id from the saved record drives the later edit, detail and remove calls.
		long id = Long.parseLong(val(added, "Data/Record/bookid"));
		dao("hbnAdd", "title", "H2", "author", "g-hbn");
		dao("hbnAdd", "title", "H3", "author", "g-hbn");
		assertEquals("0", val(dao("hbnEdit", "bookid", String.valueOf(id), "title", "H1x", "author", "g-hbn"), "@result"));
		Document detail = dao("hbnDetail", "bookid", String.valueOf(id));
		assertEquals("H1x", titles(detail));
		// The edit posted no createuser, and the detail shows the field empty afterwards.
		assertEquals("", val(detail, "Data/Record/createuser"));
		Document hql = dao("hbnHql", "author", "g-hbn", "PageSize", "2", "PageNo", "2");
		assertEquals("H3", titles(hql));
		assertEquals("3/2", page(hql));
		Document criteria = dao("hbnCriteria", "author", "g-hbn", "PageSize", "2", "PageNo", "1");
		assertEquals("H1x,H2", titles(criteria));
		assertEquals("3/2", page(criteria));
		assertEquals("0", val(dao("hbnRemove", "bookid", String.valueOf(id)), "@result"));
		Document gone = dao("hbnDetail", "bookid", String.valueOf(id));
		assertEquals("-2", val(gone, "@result"));
		assertEquals("图书不存在！", val(gone, "Error/Msg[1]"));
		// updating a book that is not there fails at the commit and is rolled back
		assertEquals("-1", val(dao("hbnEdit", "bookid", String.valueOf(id), "title", "H9", "author", "g-hbn"), "@result"));
		// Only H2 and H3 remain, so the failed edit added no row.
		assertEquals("2/1", page(dao("hbnHql", "author", "g-hbn")));
	}

	@Test
	public void hibernateCallsOnAnOpenedSession() throws Exception {
		JrafSession root = open();
		try {
			CommonDao dao = new CommonDao(root);
			root.beginTransaction();
			Book b = book("S1", "g-direct");
			dao.saveOrUpdate(b);
			dao.save(book("S2", "g-direct"));
			root.commitTransaction();
			dao.clear();
			Book edit = book("S1x", "g-direct");
			edit.setBookid(b.getBookid());
			edit.setPrice(new BigDecimal("3"));
			root.beginTransaction();
			Book merged = (Book) dao.merge(edit);
			dao.saveOrUpdate(book("S3", "g-direct"));
			root.commitTransaction();
			assertTrue(merged != edit && dao.findById(Book.class, b.getBookid()) == merged);
			dao.clear();

			Book example = new Book();
			example.setAuthor("g-direct");
			// The example sets only the author, so all three books match.
			assertEquals(3, dao.queryByExampleForList(Book.class, example).size());
			// Adding price 3.00 narrows the match to S1x; queryByExample returns an element whose
			// Record children hold the rows.
			example.setPrice(new BigDecimal("3.00"));
			assertEquals("S1x", ((Element) XPath.selectSingleNode(dao.queryByExample(Book.class, example), "Record/title")).getText());
			List<?> named = dao.findByNamedQuery("Book.byAuthor", "g-direct");
			assertEquals("S1x", ((Book) named.get(0)).getTitle());
			assertEquals(3, named.size());
			// Ordering by bookid descending puts S3, the last saved, first.
			List<?> nativeSql = dao.queryBySQLQueryForList("select * from demo_book where author = 'g-direct' order by bookid desc", Book.class);
			assertEquals("S3", ((Book) nativeSql.get(0)).getTitle());
			// Only the title column is selected and aliased, so only title is set on the mapped
			// Book.
			List<?> alias = dao.queryBySQLQueryForListByAlias("select title as title from demo_book where author = 'g-direct' and price = 3", Book.class);
			assertEquals("S1x", ((Book) alias.get(0)).getTitle());
		} finally {
			// Rolls back any transaction an assertion left open before the session is closed.
			root.rollbackIfExist();
			root.close();
		}
	}

	@Test
	public void jdbcBatchCommitsOrRollsBackAndRecordsFollowTheTableFile() throws Exception {
		assertEquals("2", val(dao("jdbcBatch", "author", "g-jdbc", "title", "J1", "title", "J2"), "Data/rows"));
		char[] tooLong = new char[201];
		Arrays.fill(tooLong, 'x');
		// The 201-character title is refused, the batch returns -3, and J3 is not kept either: the
		// query below still finds only two rows.
		assertEquals("-3", val(dao("jdbcBatch", "author", "g-jdbc", "title", "J3", "title", new String(tooLong)), "@result"));
		Document q = dao("jdbcQuery", "author", "g-jdbc", "PageSize", "1", "PageNo", "2");
		assertEquals("J2", titles(q));
		assertEquals("2/2", page(q));
		// The metadata lists the fields in the column order bookid, title, price.
		assertEquals("bookid,title,price", val(q, "/DataPacket/Response/Data/Metadata/Fields/Field[1]/@fieldname") + ","
				+ val(q, "Data/Metadata/Fields/Field[2]/@fieldname") + "," + val(q, "Data/Metadata/Fields/Field[3]/@fieldname"));

		String id = val(dao("recordAdd", "title", "R1", "author", "g-rec", "price", "5.5"), "Data/bookid");
		assertEquals("0", val(dao("recordEdit", "bookid", id, "price", "6"), "@result"));
		Document r = dao("jdbcQuery", "author", "g-rec");
		// The edit posted only the price, so the title R1 is kept and the price reads 6.00.
		assertEquals(id + "|R1|6.00", val(r, "Data/Record/bookid") + "|" + titles(r) + "|" + val(r, "Data/Record/price"));
	}

	@Test
	public void rootSessionSharesOneConnectionInATransactionAndIsClosedAfterTheRequest() throws Exception {
		Map<String, String> author = Collections.singletonMap("author", "g-session");
		JrafSession root = open();
		try {
			// The opened session is the thread's current root session, is returned for the
			// subsystem name "bimis", and no session comes back for an unknown name.
			assertSame(root, JrafSession.getCurrentRootSession());
			assertSame(root, root.getSubSession("bimis"));
			assertNull(root.getSubSession("nosuch"));
			CommonDao dao = new CommonDao(root);
			root.beginTransaction();
			dao.save(book("T1", "g-session"));
			// Flushing sends the Hibernate insert to the shared connection so the MyBatis query
			// below can see it before any commit.
			dao.flushSession();
			// MyBatis sees the flushed Hibernate write on the same connection before the commit, and not after the rollback
			assertEquals(1, dao.queryByNamedSqlForList("demo.book.byAuthor", author).size());
			root.rollbackTransaction();
			assertEquals(0, dao.queryByNamedSqlForList("demo.book.byAuthor", author).size());
			root.beginTransaction();
			dao.save(book("T2", "g-session"));
			root.commitTransaction();
		} finally {
			root.close();
		}
		assertNull(JrafSession.getCurrentRootSession());
		assertEquals("T2", titles(dao("namedQuery", "author", "g-session")));
		assertEquals(0, ProxoolFacade.getSnapshot("valbetor.database").getActiveConnectionCount());
	}

	@Test
	public void idGeneratorsTakeTheIdsFromSeqBlock() throws Exception {
		// Reads seq_block's current idx; the next Hibernate insert takes exactly that id and
		// advances idx by one.
		long next = seq("demo_book");
		assertEquals(String.valueOf(next), val(dao("hbnAdd", "title", "G1", "author", "g-id"), "Data/Record/bookid"));
		assertEquals(next + 1, seq("demo_book"));
		// A generator configured here takes the next value and advances idx again, even with a
		// null session.
		assertEquals(next + 1, ((Number) seqBlock("demo_book").generate(null, null)).longValue());
		assertEquals(next + 2, seq("demo_book"));
		try {
			// A name with no seq_block row raises IdentifierGenerationException naming the
			// sequence.
			seqBlock("g-nosuch").generate(null, null);
			fail("a sequence that seq_block does not hold");
		} catch (IdentifierGenerationException e) {
			assertTrue(e.getMessage().contains("g-nosuch"));
		}
	}

	private static SeqBlockGenerator seqBlock(String name) {
		Properties p = new Properties();
		p.setProperty(SeqBlockGenerator.SEQNAME, name);
		SeqBlockGenerator g = new SeqBlockGenerator();
		// Configures the generator directly for Long ids with the SQL Server dialect, as Hibernate
		// would from a mapping.
		g.configure(Hibernate.LONG, p, new SQLServerDialect());
		return g;
	}

	private static long seq(String name) throws Exception {
		JrafSession s = open();
		try {
			// Assumes the row exists; rs.next() is not checked before the value is read.
			ResultSet rs = s.getConnection().createStatement().executeQuery("select idx from seq_block where name = '" + name + "'");
			rs.next();
			return rs.getLong(1);
		} finally {
			s.close();
		}
	}
}
