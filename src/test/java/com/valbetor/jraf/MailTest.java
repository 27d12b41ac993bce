/*
 * Tests the mail client end to end against an embedded GreenMail server that serves SMTP and POP3
 * on loopback ports. Class setup starts GreenMail with two mailboxes and starts the webapp. It
 * then writes GreenMail's real ports into the mail configuration and reloads it, so MailService
 * and MailStore connect to GreenMail. Each test logs in as demo and takes that user's MailStore.
 * After each test the background sync threads are joined, then the local mail tables are emptied
 * and GreenMail's mailboxes purged, so every test starts with no folders or messages.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.bimis.MailConf;
import com.valbetor.jraf.mailclient.LocalFolder;
import com.valbetor.jraf.mailclient.LocalMessage;
import com.valbetor.jraf.mailclient.MailFlags;
import com.valbetor.jraf.mailclient.MailFolder;
import com.valbetor.jraf.mailclient.MailMessage;
import com.valbetor.jraf.mailclient.MailService;
import com.valbetor.jraf.mailclient.MailStore;
import com.valbetor.jraf.mailclient.ServerFolder;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;

import java.sql.Statement;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail client (mailclient.*): send by SMTP, sync the inbox from POP3, read, local folders and drafts,
 * move/copy/delete and flags, called as the program calls them after the start, against GreenMail on 127.0.0.1.
 */
public class MailTest {

	/**
	 * Shared by all tests: it is started once before the class and stopped once after it.
	 */
	private static GreenMail mail;
	private JrafSession session;
	private BimisUser demo;
	private MailStore store;

	@BeforeClass
	public static void startMailServer() throws Exception {
		// dynamicPort replaces the 0 ports with free ones, so the actual ports are read back later
		// through getSmtp() and getPop3().
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
				new ServerSetup(0, "127.0.0.1", "pop3") }));
		mail.start();
		// demo's mailbox password equals his login password, which lets the store opened at login
		// reach the mailbox directly.
		mail.setUser("demo@localhost", "demo", "demo");
		// guest's mailbox password is not his jraf password
		mail.setUser("guest@localhost", "guest", "other");
		// The configuration is edited only after the webapp has started, and MailConf is reloaded
		// once both ports are set so it reads GreenMail's values.
		Webapp.start();
		// config.xml /config/MailService names the servers; point them at GreenMail's ports
		BimisConf.getElement("/config/MailService/smtpserver/port").setText("" + mail.getSmtp().getPort());
		BimisConf.getElement("/config/MailService/MailServer/pop3server/port").setText("" + mail.getPop3().getPort());
		MailConf.getInstance().reload();
	}

	@AfterClass
	public static void stopMailServer() {
		mail.stop();
	}

	@Before
	public void login() throws Exception {
		// The session's connection runs the table cleanup after the test, and cleanUp closes the
		// session.
		session = JrafSessionFactory.getInstance().openSession();
		// as a login does: the user's plain password opens the mailbox
		demo = BimisUser.getAndVerifyPassword("demo", "demo", "DEFAULT");
		store = MailStore.getInstance(demo);
	}

	@After
	public void cleanUp() throws Exception {
		// Sync threads are joined first so none writes rows after the tables have been emptied.
		joinSync();
		Statement st = session.getConnection().createStatement();
		// Message rows are deleted before folder rows, so no message is left referring to a
		// removed folder.
		st.executeUpdate("delete from oams_mal_loclmsg");
		st.executeUpdate("delete from oams_mal_srvmsgs");
		st.executeUpdate("delete from oams_mal_folder");
		session.close();
		// Purging keeps a message from one test out of the next test's POP3 inbox.
		mail.purgeEmailFromAllMailboxes();
	}

	/** Waits for the inbox's background sync (ServerFolder starts a MailSyncDaemon thread per user). */
	private static void joinSync() throws Exception {
		// Each matching thread gets at most 20 seconds, so a stuck sync slows the run but does not
		// hang it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("jraf_mail-Processor:"))
				t.join(20000);
	}

	/** The inbox's messages once synced with the POP3 server. */
	private MailMessage[] inbox(MailFolder inbox) throws Exception {
		// The first read starts a sync and its result is discarded. The second read, made after
		// the join, sees the synced state, and the second join waits for any sync that read
		// started. A null result becomes an empty array so callers can use length.
		inbox.getMessages();
		joinSync();
		MailMessage[] msgs = inbox.getMessages();
		joinSync();
		return msgs == null ? new MailMessage[0] : msgs;
	}

	private static LocalMessage compose(String to, String subject, String text) throws Exception {
		LocalMessage m = new LocalMessage();
		// Each message gets its own MailFlags object, which the flags test later sets PRI on.
		m.setFlags(new MailFlags());
		m.setTo(to);
		m.setSubject(subject);
		m.setText(text);
		return m;
	}

	@Test
	public void sendGoesOutBySmtpFromTheUsersAddress() throws Exception {
		MailService.getInstance(demo).sendMsg(compose("guest@localhost", "Hello", "Hi guest"));
		// Waits up to 5 seconds for one message to reach GreenMail.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage got = mail.getReceivedMessages()[0];
		assertEquals("Hello", got.getSubject());
		// compose sets no sender, so the From address comes from the sending user.
		assertEquals("demo@localhost", got.getFrom()[0].toString());
		assertEquals("Hi guest", GreenMailUtil.getBody(got).trim());
	}

	@Test
	public void inboxSyncsFromPop3AndReads() throws Exception {
		// The argument order is to, from, subject, body: guest sends to demo.
		GreenMailUtil.sendTextEmail("demo@localhost", "guest@localhost", "News", "Read me", mail.getSmtp().getServerSetup());
		MailFolder inbox = store.getFolder(MailFolder.SysFolderType.INBOX);
		MailMessage[] msgs = inbox(inbox);
		assertEquals(1, msgs.length);
		assertEquals("News", msgs[0].getSubject());
		assertEquals("guest@localhost", msgs[0].getFrom());
		// The synced message has not been read yet, so it counts as new.
		assertEquals(1, inbox.getNewMessageCount());
		MailMessage read = store.getMessage(inbox, msgs[0].getMsgID());
		assertEquals("Read me", read.getPlainText().trim());
		// a range of the server's messages is read by their POP3 UIDs
		inbox.open();
		assertEquals("News", inbox.getMessages(1, 1)[0].getSubject());
		inbox.close();

		// a message gone from the server is gone from the inbox at the next sync
		mail.purgeEmailFromAllMailboxes();
		assertEquals(0, inbox(inbox).length);
	}

	@Test
	public void draftsAreSavedReadAndSent() throws Exception {
		MailFolder drafts = store.getFolder(MailFolder.SysFolderType.DRAFT);
		assertTrue(drafts instanceof LocalFolder);
		drafts.addMessage(compose("guest@localhost", "Plan", "Draft text"));
		MailMessage[] saved = drafts.getMessages();
		assertEquals(1, saved.length);
		assertEquals("Plan", saved[0].getSubject());
		LocalMessage draft = (LocalMessage) drafts.getMessage(saved[0].getMsgID());
		assertEquals("Draft text", draft.getPlainText().trim());
		draft.setText("Edited text");
		// The draft is read back from the folder so the check hits the stored text rather than the
		// object in memory.
		LocalMessage.updateContent(draft);
		draft = (LocalMessage) drafts.getMessage(saved[0].getMsgID());
		assertEquals("Edited text", draft.getPlainText().trim());

		MailService.getInstance(demo).sendMsg(draft);
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Plan", mail.getReceivedMessages()[0].getSubject());
		assertEquals("Edited text", GreenMailUtil.getBody(mail.getReceivedMessages()[0]).trim());
	}

	@Test
	public void twoUsersKeepTheirOwnInboxesAndDrafts() throws Exception {
		BimisUser guest = BimisUser.getAndVerifyPassword("guest", "guest", "DEFAULT");
		// guest's mailbox password ("other") differs from his login password, so it is set before
		// his store is opened.
		guest.setPlainPassword("other");
		MailStore guests = MailStore.getInstance(guest);
		// each mailbox's first message has POP3 UID 1
		GreenMailUtil.sendTextEmail("demo@localhost", "guest@localhost", "ForDemo", "a", mail.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("guest@localhost", "demo@localhost", "ForGuest", "b", mail.getSmtp().getServerSetup());
		assertEquals("ForDemo", inbox(store.getFolder(MailFolder.SysFolderType.INBOX))[0].getSubject());
		MailMessage[] got = inbox(guests.getFolder(MailFolder.SysFolderType.INBOX));
		assertEquals(1, got.length);
		assertEquals("ForGuest", got[0].getSubject());

		// both drafts are msgid 1; editing demo's leaves guest's alone
		store.getFolder(MailFolder.SysFolderType.DRAFT).addMessage(compose("guest@localhost", "D", "demo's"));
		guests.getFolder(MailFolder.SysFolderType.DRAFT).addMessage(compose("demo@localhost", "G", "guest's"));
		// Both users' first drafts have message ID "1", so any lookup not scoped by user would
		// return the wrong draft.
		LocalMessage draft = (LocalMessage) store.getFolder(MailFolder.SysFolderType.DRAFT).getMessage("1");
		draft.setText("edited");
		LocalMessage.updateContent(draft);
		assertEquals("guest's", guests.getFolder(MailFolder.SysFolderType.DRAFT).getMessage("1").getPlainText().trim());
	}

	@Test
	public void userFoldersAreCreatedRenamedAndDeleted() throws Exception {
		store.getFolder(MailFolder.SysFolderType.USER).createSubFolder("Projects");
		store.reFreshFolders();
		MailFolder[] all = store.listFolders();
		// The test expects the new folder last in a list of six, with ID 11, and refers to it by
		// that ID below.
		assertEquals(6, all.length);
		MailFolder projects = all[5];
		assertEquals("Projects", projects.getFolderName());
		assertEquals(11, projects.getFolderID());
		LocalFolder.update(11, "Work", demo);
		assertEquals("Work", LocalFolder.getInfo(demo, 11).getFolderName());

		// a folder holding messages stays
		store.getFolder(11).addMessage(compose("guest@localhost", "Kept", "x"));
		// Deleting a folder that still holds a message must throw errno 1000.
		try {
			LocalFolder.deleteFolder(11, demo);
			fail();
		} catch (BimisException e) {
			assertEquals("1000", e.getErrno());
		}
		// Once the folder is emptied, the same delete succeeds.
		LocalFolder.delAllMessage(11, demo.getUserID());
		LocalFolder.deleteFolder(11, demo);
		assertEquals(0, LocalFolder.getInfo(demo, 4).listSubscribed().length);
		try {
			LocalFolder.getInfo(demo, 11);
			fail();
		} catch (BimisException e) {
			assertEquals("1000", e.getErrno());
		}
		store.reFreshFolders();
		// After the refresh the store no longer knows folder 11 and returns null.
		assertNull(store.getFolder(11));
	}

	@Test
	public void messagesAreMovedCopiedAndDeleted() throws Exception {
		MailFolder drafts = store.getFolder(MailFolder.SysFolderType.DRAFT);
		drafts.addMessage(compose("guest@localhost", "M", "x"));
		String id = drafts.getMessages()[0].getMsgID();
		// A copy leaves the source untouched; the move that follows empties it.
		assertTrue(store.copyMsg(1, 2, id));
		assertEquals(1, drafts.getMessages().length);
		assertEquals(1, store.getFolder(2).getMessages().length);
		assertTrue(store.moveMsg(1, 3, id));
		// An emptied local folder returns null here, not an empty array.
		assertNull(LocalFolder.getInfo(demo, 1).getMessages());
		assertEquals("M", store.getFolder(3).getMessages()[0].getSubject());
		// Moving to a folder ID that does not exist returns false instead of throwing.
		assertFalse(store.moveMsg(3, 99, store.getFolder(3).getMessages()[0].getMsgID()));

		// from the inbox: the local copy keeps the content, the server drops the message when the inbox closes
		GreenMailUtil.sendTextEmail("demo@localhost", "guest@localhost", "In", "Inbox text", mail.getSmtp().getServerSetup());
		ServerFolder inbox = (ServerFolder) store.getFolder(MailFolder.SysFolderType.INBOX);
		String uid = inbox(inbox)[0].getMsgID();
		// The server copy is removed only when the inbox closes, which the received count then
		// confirms.
		inbox.open();
		inbox.moveMessageTo(store.getFolder(3), uid);
		inbox.close();
		assertEquals(0, mail.getReceivedMessages().length);
		MailMessage[] trash = store.getFolder(3).getMessages();
		assertEquals(2, trash.length);
		// The order of the two trash messages is not fixed, so the message is picked by subject.
		MailMessage in = "In".equals(trash[0].getSubject()) ? trash[0] : trash[1];
		assertEquals("Inbox text", store.getFolder(3).getMessage(in.getMsgID()).getPlainText().trim());

		LocalMessage.delete(in.getMsgID(), demo.getUserID());
		assertEquals("M", store.getFolder(3).getMessages()[0].getSubject());
	}

	@Test
	public void flagsAreKeptAndTheUnreadCounted() throws Exception {
		// a high priority message keeps its priority through SMTP and POP3
		LocalMessage m = compose("demo@localhost", "Urgent", "now");
		// '1' marks the message as high priority, and the test checks that the flag survives SMTP
		// and POP3.
		m.getFlags().setFlagValue(MailFlags.MailFlag.PRI, '1');
		MailService.getInstance(demo).sendMsg(m);
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		ServerFolder inbox = (ServerFolder) store.getFolder(MailFolder.SysFolderType.INBOX);
		MailMessage got = inbox(inbox)[0];
		assertEquals('1', got.getFlags().getFlagValue(MailFlags.MailFlag.PRI));
		inbox.open();
		// Setting flags on the server folder needs it open.
		inbox.setFlags(new String[] { got.getMsgID() }, MailFlags.MailFlag.READED, '1');
		assertEquals('1', inbox.getMessage(got.getMsgID()).getFlags().getFlagValue(MailFlags.MailFlag.READED));
		inbox.close();

		LocalFolder drafts = LocalFolder.getInfo(demo, MailFolder.SysFolderType.DRAFT);
		drafts.addMessage(compose("guest@localhost", "A", "a"));
		drafts.addMessage(compose("guest@localhost", "B", "b"));
		// Both drafts start unread, so folder 1 counts 2; marking message "1" read leaves 1.
		assertEquals(2, LocalFolder.getInfo(demo, 1).getNewMessageCount());
		drafts.setFlags(new String[] { "1" }, MailFlags.MailFlag.READED, '1');
		assertEquals(1, LocalFolder.getInfo(demo, 1).getNewMessageCount());
	}

	@Test
	public void sendAndConnectErrors() throws Exception {
		MailService service = MailService.getInstance(demo);
		try {
			// A null recipient is refused with errno 1000.
			service.sendMsg(compose(null, "No one", "x"));
			fail();
		} catch (BimisException e) {
			assertEquals("1000", e.getErrno());
		}
		StringBuilder big = new StringBuilder();
		// The text grows in 10-character steps until it is longer than the maximum; with a maximum
		// of 25 it stops at 30 characters.
		while (big.length() <= MailConf.getInstance().getMaxMessageSize())
			big.append("0123456789");
		try {
			service.sendMsg(compose("guest@localhost", "Big", big.toString()));
			fail();
		} catch (BimisException e) {
			assertEquals("1000", e.getErrno());
		}
		// Neither refused message reached GreenMail.
		assertEquals(0, mail.getReceivedMessages().length);

		BimisUser guest = BimisUser.getAndVerifyPassword("guest", "guest", "DEFAULT");
		try {
			// Without setPlainPassword, guest's login password does not open his mailbox, so
			// connect fails with errno 0005.
			MailService.getInstance(guest).connect();
			fail();
		} catch (BimisException e) {
			assertEquals("0005", e.getErrno());
		}
	}
}
