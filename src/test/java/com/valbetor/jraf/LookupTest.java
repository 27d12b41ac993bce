/*
 * Calls the lookup services directly after starting the webapp: system parameters from
 * pcmc_knp_para limited to the current user's corpcode, message texts chosen by language, and
 * configuration and implementation lookups. The current user is set with
 * Authenticator.setAuthenticator; its corpcode and language decide what the parameter and message
 * lookups return, so each test sets it first and resets it to null in finally. Rows seeded over
 * the JrafSession's JDBC connection are deleted in finally, and the session is closed there too.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.bimis.UsersConf;
import com.valbetor.jraf.exception.JrafException;
import com.valbetor.jraf.framework.factory.InstanceFactory;
import com.valbetor.jraf.security.Authenticator;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.services.LocalUser;
import com.valbetor.jraf.services.ParamMgr;
import com.valbetor.jraf.services.Parameter;
import com.valbetor.jraf.services.UserFactory;
import com.valbetor.jraf.util.ConfigDocument;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.web.HttpProcesser;

import java.sql.Statement;
import java.util.ArrayList;

import org.jdom.Element;
import org.junit.Test;

/**
 * System parameters, i18n messages and configuration lookups, called as the program calls them once the
 * webapp has started (no shipped bean makes these calls).
 */
public class LookupTest {

	@Test
	public void parametersLoadFromTheTableAndCanBeAddedAndDeleted() throws Exception {
		Webapp.start();
		// The session is opened only to get a JDBC connection for seeding rows.
		JrafSession session = JrafSessionFactory.getInstance().openSession();
		// parameters are those of the current user's corpcode
		Authenticator.setAuthenticator(new UserAuthenticator(BimisUser.getInfoforCode("demo", "DEFAULT")));
		Statement st = session.getConnection().createStatement();
		try {
			// paraam is stored as the number 2 and read back as "2.0" through FG_PARAAM.
			st.executeUpdate("insert into pcmc_knp_para(subscd, paratp, paracd, parana, paraam, corpcode)"
					+ " values ('demo', 'booktype', '1', 'Novel', 2, 'DEFAULT')");
			// This OTHER row must not show up for a DEFAULT user, neither in lookups nor in the
			// option list.
			st.executeUpdate("insert into pcmc_knp_para(subscd, paratp, paracd, parana, corpcode)"
					+ " values ('demo', 'booktype', '9', 'Other corp', 'OTHER')");
			assertEquals("Novel", ParamMgr.getParameter("demo", "booktype", "1").getParana());
			assertEquals("2.0", ParamMgr.getValueOfParam("demo", "booktype", "1", ParamMgr.FG_PARAAM));

			// A parameter added through ParamMgr is found by the very next lookup, here by its
			// FG_PARANA name.
			ParamMgr.addParameter(new Parameter("demo", "booktype", "2", "Poetry"));
			assertEquals("Poetry", ParamMgr.getValueOfParam("demo", "booktype", "2", ParamMgr.FG_PARANA));
			// One option per parameter of the type, each ending in a newline, as the contains
			// checks expect.
			String options = ParamMgr.getHTMLOptionByType("demo", "booktype");
			assertTrue(options.contains("<option value=\"1\" >Novel</option>\n"));
			assertTrue(options.contains("<option value=\"2\" >Poetry</option>\n"));
			assertFalse(options.contains("Other corp"));

			// Deleting removes the parameter from both the single lookup and the option list.
			ParamMgr.delParameter(ParamMgr.getParameter("demo", "booktype", "2"));
			assertNull(ParamMgr.getParameter("demo", "booktype", "2"));
			assertFalse(ParamMgr.getHTMLOptionByType("demo", "booktype").contains("Poetry"));

			// a user of another corporation gets his corporation's value, not the one cached for DEFAULT
			st.executeUpdate("insert into pcmc_knp_para(subscd, paratp, paracd, parana, corpcode)"
					+ " values ('demo', 'booktype', '1', 'Other novel', 'OTHER')");
			// demo's info with its corpcode changed to OTHER, so the lookup must not answer with
			// the DEFAULT value it found before.
			BimisUser other = BimisUser.getInfoforCode("demo", "DEFAULT");
			other.setCorpcode("OTHER");
			Authenticator.setAuthenticator(new UserAuthenticator(other));
			assertEquals("Other novel", ParamMgr.getParameter("demo", "booktype", "1").getParana());
		} finally {
			// Removes every demo row, including those ParamMgr added or deleted, so the table is
			// left as before the test.
			st.executeUpdate("delete from pcmc_knp_para where subscd='demo'");
			Authenticator.setAuthenticator(null);
			session.close();
		}
	}

	@Test
	public void messageCodesGetTheTextOfTheRequestsLanguage() throws Exception {
		Webapp.start();
		// No logged-in user, so the language comes from the request package.
		Authenticator.setAuthenticator(null);
		PkgUtil en = new PkgUtil(HttpProcesser.createRequestPackage("demo", "book", "count"));
		en.setReqData("i18nCode", "en-us");
		// Writes both the code and its text under Response/Error; the text is in the request's
		// en-us.
		en.addErrorMessage("JRAF000007");
		assertEquals("JRAF000007", en.getSingleNodeString("/DataPacket/Response/Error/Code"));
		assertEquals("The message code must not be empty", en.getSingleNodeString("/DataPacket/Response/Error/Msg"));

		// no language in the request: the default, zh-cn
		PkgUtil zh = new PkgUtil(HttpProcesser.createRequestPackage("demo", "book", "count"));
		zh.addHintMessage("JRAF000007");
		assertEquals("信息编码不能为空", zh.getSingleNodeString("/DataPacket/Response/Hint/Msg"));
		PkgUtil tw = new PkgUtil(HttpProcesser.createRequestPackage("demo", "book", "count"));
		tw.setReqData("i18nCode", "zh-tw");
		tw.addHintMessage("JRAF000007");
		assertEquals("信息編碼不能為空", tw.getSingleNodeString("/DataPacket/Response/Hint/Msg"));

		try {
			// An empty code is refused with JrafException JRAF000007, whose message is in the en
			// package's language.
			en.addHintMessage("");
			fail();
		} catch (JrafException e) {
			assertEquals("JRAF000007", e.getErrorCode());
			assertEquals("The message code must not be empty", e.getMessage());
		}
	}

	@Test
	public void aLoggedInUsersLanguageComesFromPcmcUser() throws Exception {
		Webapp.start();
		JrafSession session = JrafSessionFactory.getInstance().openSession();
		Statement st = session.getConnection().createStatement();
		try {
			// userid 4 with i18ncode en-us; the row is deleted in finally.
			st.executeUpdate("insert into pcmc_user(userid, usercode, username, passwd, i18ncode)"
					+ " values (4, 'english', 'English', 'english', 'en-us')");
			Authenticator.setAuthenticator(new UserAuthenticator(BimisUser.getInfoforCode("english", "DEFAULT")));
			PkgUtil en = new PkgUtil(HttpProcesser.createRequestPackage("demo", "book", "count"));
			en.addErrorMessage("JRAF000007");
			assertEquals("The message code must not be empty", en.getSingleNodeString("/DataPacket/Response/Error/Msg"));

			// demo has no language: zh-cn, whatever the request says
			Authenticator.setAuthenticator(new UserAuthenticator(BimisUser.getInfoforCode("demo", "DEFAULT")));
			PkgUtil zh = new PkgUtil(HttpProcesser.createRequestPackage("demo", "book", "count"));
			// The request asks for en-us, but a logged-in user's setting wins and demo has none,
			// so zh-cn is used.
			zh.setReqData("i18nCode", "en-us");
			zh.addErrorMessage("JRAF000007");
			assertEquals("信息编码不能为空", zh.getSingleNodeString("/DataPacket/Response/Error/Msg"));
		} finally {
			st.executeUpdate("delete from pcmc_user where userid=4");
			Authenticator.setAuthenticator(null);
			session.close();
		}
	}

	@Test
	public void shippedConfigurationIsFoundByItsLookups() throws Exception {
		Webapp.start();
		// Each value is read from the shipped configuration files.
		assertEquals("jraf", BimisConf.getAppname());
		assertEquals("DEFAULT", BimisConf.getDefaultCorpcode());
		assertEquals("local", UsersConf.getInstance().getCheck());
		assertTrue(UserFactory.getLocalUser() instanceof LocalUser);

		assertEquals("com.valbetor.jraf.demo.BookActor", ConfigDocument.getOprElement("demo", "book").getAttributeValue("bean"));
		assertEquals("true", ConfigDocument.getActionElement("demo", "book", "Delete").getAttributeValue("accredit"));
		assertNull(ConfigDocument.getActionElement("demo", "book", "nosuch"));
		// An unknown system, like an unknown action, gives null rather than an error.
		assertNull(ConfigDocument.getActionElement("nosys", "book", "count"));
		assertEquals("bookid", ConfigDocument.getTableElement("demo", "demo_book").getAttributeValue("pk"));
		assertEquals("Bigdecimal", ConfigDocument.getFieldElement("demo", "demo_book", "price").getAttributeValue("type"));
		// The global session node holds three Field children.
		assertEquals(3, ConfigDocument.getGlobalSessionNode().getChildren("Field").size());

		// implements: each mode names a class, a new instance per call; a class that does not exist is left out
		InstanceFactory.newInstance().init(new Element("implements")
				.addContent(new Element("impl").setAttribute("mode", "lookupTest").setAttribute("class", "java.util.ArrayList"))
				.addContent(new Element("impl").setAttribute("mode", "lookupTestBad").setAttribute("class", "no.such.Impl")));
		Object impl = InstanceFactory.getInstance("lookupTest");
		// Both calls give an ArrayList, but different objects, since each call makes a new
		// instance.
		assertTrue(impl instanceof ArrayList && impl != InstanceFactory.getInstance("lookupTest"));
		assertFalse(InstanceFactory.hasImplInstance("lookupTestBad"));
		assertNull(InstanceFactory.getInstance("nosuch"));
	}
}
