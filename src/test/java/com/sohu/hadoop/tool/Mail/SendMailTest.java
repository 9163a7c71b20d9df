/*
 * Sends report mail through SendMail and ToolKits to a GreenMail SMTP server on local port 25 and
 * checks what arrives. It also covers the second delivery path, which writes the message as a file
 * into a spool folder for a named group. table fills mail_report in the test database and
 * describes it as a TableToMailConfigure. mailConf points the sender at the local server with the
 * user that GreenMail was given.
 */
package com.sohu.hadoop.tool.Mail;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sohu.hadoop.tool.MailConfigure;
import com.sohu.hadoop.tool.TableToMailConfigure;
import com.sohu.hadoop.tool.TestDb;
import com.sohu.hadoop.tool.ToolKits;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendMailTest {

	private GreenMail smtp;

	@Before
	public void setUp() {
		// The server starts before each test and stops after it, so received messages never carry
		// over between tests.
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		// The user GreenMail accepts matches the sender, user name and password set in mailConf.
		smtp.setUser("reports@example.com", "reporter", "secret");
		smtp.start();
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	static MailConfigure mailConf() {
		MailConfigure m = new MailConfigure();
		m.setSmtp("127.0.0.1");
		m.setFromMail("reports@example.com");
		m.setUsername("reporter");
		m.setPassword("secret");
		return m;
	}

	static TableToMailConfigure table() throws Exception {
		TestDb.exec("drop table if exists mail_report", "create table mail_report (title varchar(100), pv int)",
				"insert into mail_report values ('web', 3), ('video', 1)");
		TableToMailConfigure t = new TableToMailConfigure("[pv]", "mail_report", TestDb.conf());
		t.addShowColumn("title", "Product");
		t.addShowColumn("pv", "PV");
		t.setWhereExpression("order by pv desc");
		return t;
	}

	@Test
	public void htmlMailToTwoAddresses() throws Exception {
		// Each address receives its own copy, and the body is sent unchanged as text/html.
		SendMail.sendMail(new String[] { "a@example.com", "b@example.com" }, "Daily report", "<b>42</b>", mailConf());
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("Daily report", got[0].getSubject());
		assertEquals("reports@example.com", got[0].getFrom()[0].toString());
		assertTrue(got[0].getContentType().startsWith("text/html"));
		assertEquals("<b>42</b>", GreenMailUtil.getBody(got[0]));
	}

	@Test
	public void tableMail() throws Exception {
		ToolKits.sendMailFromTable(new String[] { "a@example.com" }, "Tables", mailConf(), table());
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		// Line endings are turned into \n so that the checks match how the table HTML is built.
		String body = ((String) smtp.getReceivedMessages()[0].getContent()).replace("\r\n", "\n");
		assertTrue(body, body.startsWith("<html><head>"));
		assertTrue(body, body.contains("[pv]<table"));
		// Rows are numbered from 1 before the shown columns and follow the where expression's
		// order, so web with pv 3 comes first.
		assertTrue(body, body.contains("<td>1</td><td>web</td>\n<td>3</td>"));
		assertTrue(body, body.endsWith("</table></body></html>"));
	}

	@Test
	public void malformedAddressSendsNothing() throws Exception {
		// One malformed address stops the whole send, so even the valid recipient gets nothing.
		SendMail.sendMail(new String[] { "a@example.com", "not an address@" }, "x", "y", mailConf());
		assertFalse(smtp.waitForIncomingEmail(1000, 1));
	}

	@Test
	public void mdsDelivery() throws Exception {
		File spool = new File(System.getenv("SOGOU_MDS_SPOOL"), "ops_report");
		// The spool is emptied first, so the single file found afterwards is this message.
		if (spool.exists())
			for (File f : spool.listFiles())
				f.delete();
		String[] before = new File(".").list();
		assertTrue(SendMail.sendMail("ops_report", "\u62a5\u8868 body"));
		File[] spooled = spool.listFiles();
		assertEquals(1, spooled.length);
		// The text is spooled as GBK bytes, and no copy of the file is left in the working folder.
		assertArrayEquals("\u62a5\u8868 body".getBytes("GBK"), Files.readAllBytes(spooled[0].toPath()));
		assertFalse(new File(spooled[0].getName()).exists());
		spooled[0].delete();

		assertTrue(ToolKits.sendMailFromTable("ops_report", table()));
		assertTrue(new String(Files.readAllBytes(spool.listFiles()[0].toPath()), "GBK").contains("<td>web</td>"));

		// A group name containing a space is refused, and the working folder gains no file.
		assertFalse(SendMail.sendMail("two words", "body"));
		assertEquals(before.length, new File(".").list().length);
	}
}
