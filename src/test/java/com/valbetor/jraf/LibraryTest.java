/*
 * Exercises library classes directly, with no HTTP request involved. Tests that touch the
 * database, file storage or the daemon timer start the webapp first; the others need only the
 * classpath. The database tests close their JrafSession and delete their rows in finally blocks,
 * so the tables start empty for the next test, and the file test resets the global authenticator
 * to null. Each assertion pins an exact output: stored file metadata, fixed-width PBC text read as
 * gb2312, BeanShell results, encoded password length, per-thread session isolation, timer
 * shutdown, XML record mapping, zip entry lists and properties read as a JNDI environment.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbetor.jraf.datapackge.PBCccrp.PBCPackage;
import com.valbetor.jraf.demo.entity.Book;
import com.valbetor.jraf.security.Authenticator;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisFile;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.BeanShell;
import com.valbetor.jraf.util.Constants;
import com.valbetor.jraf.util.ReadProperties;
import com.valbetor.jraf.util.Session;
import com.valbetor.jraf.util.SessionFactory;
import com.valbetor.jraf.util.XmlUtil;
import com.valbetor.jraf.util.encode.LTTSDes;
import com.valbetor.jraf.util.zip.UnZipUtils;
import com.valbetor.jraf.web.DaemonListener;
import com.valbetor.jraf.web.DaemonTimer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;
import org.junit.Test;

/**
 * The library calls no shipped web path makes, called as the program calls them once the webapp has started: file
 * storage, PBC data packages, BeanShell, LTTSDes, the per-thread session map, the daemon timer, XmlUtil, UnZipUtils
 * and ReadProperties.
 */
public class LibraryTest {

	/**
	 * Reads the whole stored stream and decodes it as UTF-8.
	 */
	private static String read(BimisFile bf) throws Exception {
		return new String(IOUtils.toByteArray(bf.getFileDataAsStream()), "UTF-8");
	}

	@Test
	public void fileIsStoredReadBackSharedAndRemoved() throws Exception {
		Webapp.start();
		// File storage runs as a current user, so the demo user is installed globally and cleared
		// again in finally.
		Authenticator.setAuthenticator(new UserAuthenticator(BimisUser.getInfoforCode("demo", "DEFAULT")));
		JrafSession session = JrafSessionFactory.getInstance().openSession();
		try {
			// as the upload stores it: a name and the data, the id comes with the insert
			BimisFile bf = new BimisFile(session);
			bf.setName("note.txt");
			bf.setFileData(new ByteArrayInputStream("hello 文件".getBytes("UTF-8")));
			// The insert assigns the id to bf, which is why getId is read only after addFile.
			BimisFile.addFile(bf);
			long id = bf.getId();
			assertTrue(id > 0);
			bf.close();

			BimisFile back = BimisFile.getInfo(session, id);
			// Size 12 is 6 bytes for "hello " plus 6 UTF-8 bytes for the two Chinese characters;
			// the type comes from the extension, and one add gives a use count of 1.
			assertEquals("note.txt|txt|12|1", back.getName() + "|" + back.getType() + "|" + back.getSize() + "|" + back.getUsedTime());
			assertEquals("hello 文件", read(back));
			back.close();

			// adding a stored file again shares it: a removal then only counts it down, the last one deletes it
			BimisFile.addFile(BimisFile.getInfo(session, id));
			// The second add raised the count to 2; this removal brings it back to 1 and keeps the
			// data.
			BimisFile.removeFile(session, id);
			BimisFile left = BimisFile.getInfo(session, id);
			assertEquals(1, left.getUsedTime());
			assertEquals("hello 文件", read(left));
			left.close();
			BimisFile.removeFile(session, id);
			// Once the count reaches zero the record is gone and getInfo returns null.
			assertNull(BimisFile.getInfo(session, id));
		} finally {
			Authenticator.setAuthenticator(null);
			session.close();
		}
	}

	@Test
	public void pbcPackageIsBuiltFromTheRecordsOfTheReportDate() throws Exception {
		Webapp.start();
		JrafSession session = JrafSessionFactory.getInstance().openSession();
		Statement st = session.getConnection().createStatement();
		File file = File.createTempFile("pbc", ".txt");
		try {
			// Two loans fall on the report date 2024-01-31; L003 is in February and must not
			// appear.
			st.executeUpdate("insert into ccrp_loan values ('L001', '2024-01-31', '张三', 12345.67, '20240115')");
			st.executeUpdate("insert into ccrp_loan values ('L002', '2024-01-31', 'Li Si', 500, '20240120')");
			st.executeUpdate("insert into ccrp_loan values ('L003', '2024-02-29', 'Wang Wu', 1, '20240201')");
			st.executeUpdate("insert into ccrp_loan_guar values ('L001', 'Guarantor B', '2024-01-31', 2000)");
			// Guarantor B is inserted before A, yet the expected text lists A first, so output
			// order does not follow insertion.
			st.executeUpdate("insert into ccrp_loan_guar values ('L001', 'Guarantor A', '2024-01-31', 1000)");
			Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31");

			PBCPackage pkg = new PBCPackage("1", "联系人", "010-12345678", null, null);
			pkg.loadFromDb(day);
			pkg.saveToFile(file.getPath());
			// fixed-width fields; the header counts the records and spans their settle dates, report type and
			// re-report flag default to the first code of their param node
			String header = "1  JRAF0110000002" + "20240115" + "20240120" + "联系人    010-12345678";
			// The amount 12345.67 appears rounded as 0000012346, and the loan's guarantor segments
			// follow its own record.
			String l001 = "A0115L001      张三                0000012346" + "20240115"
					+ "BGuarantor A         0000001000" + "BGuarantor B         0000002000";
			String l002 = "A0053L002      Li Si               0000000500" + "20240120";
			// Records are joined by "\n" with no trailing newline, and the file is decoded as
			// gb2312.
			assertEquals(header + "\n" + l001 + "\n" + l002, new String(Files.readAllBytes(file.toPath()), "gb2312"));

			// only the records asked for by code
			PBCPackage one = new PBCPackage("1");
			// Restricted to code L002, only one record is loaded, and its text matches the full
			// package's L002 line.
			one.loadFromDb(day, "1", null, "L002");
			assertEquals(1, one.getRecordCount());
			assertTrue(one.getPkgText().endsWith("\n" + l002));

			try {
				// A null report date is rejected before any query runs.
				one.loadFromDb(null);
				fail();
			} catch (BimisException e) {
				assertEquals("上报日期不能为空", e.getErrmsg());
			}
			try {
				new PBCPackage("9");
				fail();
			} catch (BimisException e) {
				// no such version in the configuration
			}
		} finally {
			// Cleanup runs even when an assertion fails, so the loan tables start empty for other
			// tests.
			st.executeUpdate("delete from ccrp_loan_guar");
			st.executeUpdate("delete from ccrp_loan");
			session.close();
			file.delete();
		}
	}

	@Test
	public void beanShellEvaluatesWithTheValuesAndImportsGiven() throws Exception {
		BeanShell bsh = new BeanShell();
		bsh.add("price", 9.5);
		bsh.add("count", 3);
		// 9.5 times 3 evaluates to a Double 28.5.
		assertEquals(28.5, (Double) bsh.eval("price * count"), 0);
		bsh.importClass("com.valbetor.jraf.util.StringUtil");
		// The imported class is callable unqualified; "ab" filled with spaces to length 4 comes
		// out padded on the right.
		assertEquals("ab  ", bsh.eval("StringUtil.lFillStr(\"ab\", ' ', 4)"));
		try {
			bsh.eval("price * ;");
			fail();
		} catch (bsh.EvalError e) {
			// a syntax error reaches the caller
		}
	}

	@Test
	public void lttsDesEncodesPasswordsToTwelveCharactersAndBack() throws Exception {
		String enc = LTTSDes.getPasswdStr("changeme", "secret");
		assertEquals(12, enc.length());
		assertEquals("secret", LTTSDes.decryptPass("changeme", enc));
		// A different key does not give back the original text.
		assertFalse("secret".equals(LTTSDes.decryptPass("otherkey", enc)));
		// only the first 8 characters count
		assertEquals("password", LTTSDes.decryptPass("changeme", LTTSDes.getPasswdStr("changeme", "password123")));
		// An empty password encodes to null, and a string that is not 12 characters long decodes
		// to null.
		assertNull(LTTSDes.getPasswdStr("changeme", ""));
		assertNull(LTTSDes.decryptPass("changeme", "short"));
	}

	@Test
	public void eachThreadHasItsOwnSessionMap() throws Exception {
		Session s = SessionFactory.getSession();
		s.put("k", "v");
		// The same thread always gets back the same Session object.
		assertSame(s, SessionFactory.getSession());
		final Object[] other = new Object[1];
		Thread t = new Thread(() -> other[0] = SessionFactory.getSession().get("k"));
		t.start();
		// join ensures the other thread's read is finished and visible before the check.
		t.join();
		assertNull(other[0]);
		// remove returns the value it took out.
		assertEquals("v", s.remove("k"));
		assertNull(s.get("k"));
	}

	@Test
	public void daemonTimerRunsTasksUntilTheWebappStops() throws Exception {
		Webapp.start();
		final CountDownLatch twice = new CountDownLatch(2);
		final AtomicInteger runs = new AtomicInteger();
		DaemonTimer.getInstance().schedule(new TimerTask() {
			public void run() {
				runs.incrementAndGet();
				twice.countDown();
			}
		}, 0, 10);
		// The task repeats every 10 ms; the wait succeeds once it has run twice and gives up after
		// 10 seconds.
		assertTrue(twice.await(10, TimeUnit.SECONDS));

		// at stop the container calls the listener web.xml registers: the timer ends, later schedules are ignored
		new DaemonListener().contextDestroyed(null);
		int after = runs.get();
		DaemonTimer.getInstance().schedule(new TimerTask() {
			public void run() {
				runs.incrementAndGet();
			}
		}, 0);
		Thread.sleep(100);
		// Neither the repeating task nor the newly scheduled one ran during the 100 ms, so the
		// count is unchanged.
		assertEquals(after, runs.get());
	}

	@Test
	public void xmlUtilMapsRecordsAndBeans() throws Exception {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("title", "Dune");
		row.put("sold", Timestamp.valueOf("2024-05-06 07:08:09"));
		row.put("note", null);
		Element data = XmlUtil.createDataObjectElement(Arrays.asList(row, new Object[] { "x" }));
		Element rec = (Element) data.getChildren("Record").get(0);
		// A map becomes a Record with one child per key. The timestamp is written as yyyy-MM-dd
		// HH:mm:ss and the null value as empty text.
		assertEquals("Dune|2024-05-06 07:08:09|", rec.getChildText("title") + "|" + rec.getChildText("sold") + "|" + rec.getChildText("note"));
		// A non-map element lands in a child named undefine.
		assertEquals("x", ((Element) data.getChildren("Record").get(1)).getChildText("undefine"));

		Book book = new Book();
		XmlUtil.setDatasFromXml(book, new Element("Data").addContent(new Element("bookid").setText("12"))
				.addContent(new Element("price").setText("1,234.50")).addContent(new Element("createtime").setText("20240506")));
		// Text "12" becomes the Long bookid, and "1,234.50" is parsed with its grouping comma into
		// BigDecimal 1234.50.
		assertEquals(Long.valueOf(12), book.getBookid());
		assertEquals(new BigDecimal("1234.50"), book.getPrice());
		Element xml = XmlUtil.toXmlList(book, Collections.singletonMap("price", "1,234.50"));
		// Price comes from the passed map as written, createtime from 20240506 is formatted as
		// 2024-05-06, and the unset title gives empty text.
		assertEquals("12|1,234.50|2024-05-06|", xml.getChildText("bookid") + "|" + xml.getChildText("price") + "|"
				+ xml.getChildText("createtime") + "|" + xml.getChildText("title"));
	}

	@Test
	public void unZipReadsEveryFileOfAnArchive() throws Exception {
		File zip = File.createTempFile("unzip", ".zip");
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			out.putNextEntry(new ZipEntry("dir/"));
			out.putNextEntry(new ZipEntry("dir/a.txt"));
			out.write("hello".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("b.bin"));
			out.write(new byte[5000]);
			out.close();

			UnZipUtils unzip = new UnZipUtils(zip.getPath());
			// The directory entry "dir/" is left out, and files keep their archive order.
			assertEquals(Arrays.asList("dir/a.txt", "b.bin"), unzip.fileList);
			assertEquals("hello", IOUtils.toString(unzip.getResourceStream("dir/a.txt"), "UTF-8"));
			assertEquals(5000, unzip.getResourceByte("b.bin").length);
			// An entry the archive lacks yields null rather than an exception.
			assertNull(unzip.getResourceByte("nosuch"));
			// read as a stream, an entry's size only follows its data
			assertEquals(5000, new UnZipUtils(new FileInputStream(zip)).getResourceByte("b.bin").length);
		} finally {
			zip.delete();
		}
	}

	@Test
	public void jndiPropertiesBecomeTheInitialContextEnvironment() throws Exception {
		// Every key of the properties file is copied into the table, so empty principal and
		// credential values come back as empty strings.
		Hashtable env = new ReadProperties().read(Constants.JNDI_PATH);
		assertEquals("com.sun.jndi.rmi.registry.RegistryContextFactory", env.get(Context.INITIAL_CONTEXT_FACTORY));
		assertEquals("rmi://127.0.0.1:1099", env.get(Context.PROVIDER_URL));
		assertEquals("", env.get(Context.SECURITY_PRINCIPAL));
		assertEquals("", env.get(Context.SECURITY_CREDENTIALS));
		// A missing properties file gives an empty table, not an exception.
		assertTrue(new ReadProperties().read("no/such.properties").isEmpty());
	}
}
