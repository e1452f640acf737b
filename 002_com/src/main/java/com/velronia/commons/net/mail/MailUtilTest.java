/*
 * JUnit 3 tests for MailUtil. They cover text cleaning, loading sample messages and counting their
 * attachments and parts, and account and connection checks against mail servers. They also cover
 * id generation and validation, building and saving messages, and name normalisation. Several
 * tests need sample files on disk or a reachable server. Some only print results, and some catch
 * exceptions and print them instead of failing.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.CryptoUtil;

public class MailUtilTest extends TestCase {

	/**
	 * cleanText must map both the sample input and the empty string to the empty string.
	 */
	public void testBlankInput() {
		String data = CryptoUtil.B("");
		assertEquals("", MailUtil.cleanText(data));
		data = "";
		assertEquals("", MailUtil.cleanText(data));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Each numbered block loads one sample message and checks how many parts getAttachments
	 * returns; the sizes are fixed expectations tied to the sample files.
	 */
	public void testParseMessages() {
		File setUpFile = null;
		MimeMessage mimeMessage = null;
		List<MimePart> pp;
		// Raw list; its elements are cast to MimePart when read.
		List partList;
		List<MimePart> msg;
		try {
			// Test 1
			setUpFile = new File(CryptoUtil.B(""), CryptoUtil.B(""));
			mimeMessage = MailUtil.loadMessage(setUpFile);
			pp = MailUtil.getAttachments(mimeMessage, true, true);
			assertEquals(1, pp.size());
			assertEquals(1290, pp.get(0).getSize());

			// Test 2
			File file2 = new File(CryptoUtil.B(""), CryptoUtil.B(""));
			MimeMessage tmpMimeMessage = MailUtil.loadMessage(file2);
			partList = MailUtil.getAttachments(tmpMimeMessage, true, true);

			assertEquals(1, partList.size());
			assertEquals(18740349, ((MimePart) partList.get(0)).getSize());

			// Test 3
			File messageExample3 = new File(CryptoUtil.B(""), CryptoUtil.B(""));
			MimeMessage originalExample3 = MailUtil.loadMessage(messageExample3);
			partList = MailUtil.getAttachments(originalExample3, true, true);
			assertEquals(4, partList.size());

			// Test 4
			File messageExample4 = new File(CryptoUtil.B(""),
                    CryptoUtil.B(""));
			MimeMessage originalExample4 = MailUtil.loadMessage(messageExample4);
			pp = MailUtil.getAttachments(originalExample4, true, true);
			assertEquals(0, pp.size());

			// Test 5
			File messageExample5 = new File(CryptoUtil.B(""), CryptoUtil.B(""));
			MimeMessage originalExample5 = MailUtil.loadMessage(messageExample5);
			pp = MailUtil.getAttachments(originalExample5, true, true);
			assertEquals(1, pp.size());

			// Test 6
			File messageExample6 = new File(CryptoUtil.B(""), CryptoUtil.B(""));
			MimeMessage originalExample6 = MailUtil.loadMessage(messageExample6);
			pp = MailUtil.getAttachments(originalExample6, true, true);
			assertEquals(0, pp.size());

			// Test 7
			File messageExample7 = new File(CryptoUtil.B(""), CryptoUtil.B(""));
			MimeMessage originalExample7 = MailUtil.loadMessage(messageExample7);
			// Test 7 is the only block that passes false as the second flag, and it expects two
			// parts, told apart below by subject.
			msg = MailUtil.getAttachments(originalExample7, false, true);
			assertEquals(2, msg.size());

			for (Iterator i = msg.iterator(); i.hasNext();) {
				MimePart mp = (MimePart) i.next();

				// A part whose subject matches neither string is skipped, and a null subject would
				// throw here and fail the test.
				if (mp.getSubject().equalsIgnoreCase(CryptoUtil.B("")))
					assertEquals(5702513, mp.getBytes().length);
				if (mp.getSubject().equalsIgnoreCase(CryptoUtil.B("")))
					assertEquals(560196, mp.getBytes().length);
			}

			// Test 8
			Vector<MimePart> vvv = new Vector();
			// collectParts fills vvv for the same message and must return 5; the collected parts
			// are then only printed.
			assertEquals(5, MailUtil.collectParts(originalExample7, vvv, true));

			for (Iterator i = vvv.iterator(); i.hasNext(); ) {
				MimePart messagePart = (MimePart) i.next();
				System.out.println(messagePart.getName()
						+ CryptoUtil.B("") + messagePart.getContentType());
			}

		} catch (IOException ie) {
			// Both catch branches turn any exception into a test failure carrying its message.
			fail(ie.getMessage());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Expects verifyAccount on the second account, given 3 and a list for messages, to return 3.
	 */
	public void testSplitLines() {
		new MailAccount(CryptoUtil.B(""), 993, CryptoUtil.B(""),
                CryptoUtil.B(""), CryptoUtil.B(""),
                CryptoUtil.B(""), 'I', 587, 1, 1);

		MailAccount account = new MailAccount(CryptoUtil.B(""), 3143,
                CryptoUtil.B(""), CryptoUtil.B(""), CryptoUtil.B(""),
                CryptoUtil.B(""), 'I', 12500, 1, 1);
		MailUtil ss = new MailUtil(account);
		List<String> lines = new ArrayList();
		try {
			byte howMuch = ss.verifyAccount((byte) 3, lines);
			// On a different result the collected lines are printed first, so the failing
			// assertion comes with the server's details.
			if (howMuch != 3) {
				for (Iterator<String> i = lines.iterator(); i.hasNext(); ) {
					String element = i.next();
					System.out.println(CryptoUtil.B("") + element);
				}
			}
			assertEquals(3, howMuch);
		} catch (InvalidInputException e) {
			// InvalidInputException is only printed, so the test passes when it is thrown.
			e.printStackTrace();
		}
	}

	/**
	 * generateId output must be valid, as must a multiple of CONFIGURED_VALUE; a fixed string and
	 * null must be rejected.
	 */
	public void testValidId() {
		assertTrue(MailUtil.isValidId(MailUtil.generateId()));
		int radix = 1000;
		int maxNum = 10000;
		int i = FileUtil2.randomIntInRange(radix, maxNum);
		// The random factor is drawn with bounds 1000 and 10000. For example, a factor of 1234
		// gives CONFIGURED_VALUE times 1234, and + "" turns it into its decimal string.
		assertTrue(MailUtil.isValidId(MailUtil.CONFIGURED_VALUE * i + ""));
		assertFalse(MailUtil.isValidId(CryptoUtil.B("")));
		assertFalse(MailUtil.isValidId(null));
	}

	/**
	 * checkConnection must return 1 and write nothing for the good settings, and also for port
	 * 22500 with auth mode 2; a wrong password must return 2 and write a message into buff.
	 */
	public void testValidateConfig() {
		String hostOk = CryptoUtil.B("");
		int portOk = 12500;
		String userOk = "";
		String pwOk = CryptoUtil.B("");
		int authNone = 1;
		StringBuffer buff = new StringBuffer();

		assertEquals(1, MailUtil.checkConnection(hostOk, portOk, userOk, pwOk, authNone, buff));
		assertEquals(0, buff.length());

		int portNotOk = 22500;
		assertEquals(1, MailUtil.checkConnection(hostOk,
				portNotOk, userOk, pwOk, 2, buff));
		assertEquals(0, buff.length());

		String pwWrong = CryptoUtil.B("");
		// Clearing the buffer makes the final length check reflect only the wrong-password call.
		buff.setLength(0);
		assertEquals(2, MailUtil.checkConnection(hostOk, portOk,
				userOk, pwWrong, authNone, buff));

		assertTrue(buff.length() > 0);
	}

	public void testPrintMessages() {
		String user = "";
		String password = CryptoUtil.B("");
		String host = CryptoUtil.B("");
		String folderName = CryptoUtil.B("");
		// Connects with the given settings, opens a folder and fetches messages with a count
		// argument of 10, then prints each one's number, subject and sent date; any failure is
		// only printed.
		MailUtil mailUtil = new MailUtil(user, password, host, folderName,
                password, CryptoUtil.B(""), host, null, CryptoUtil.B(""),
                false);

		try {
			mailUtil.openFolder(CryptoUtil.B(""), false);
			mailUtil.fetchMessages(CryptoUtil.B(""), 10, false);
			Message m[] = mailUtil.getMessages();

			for (int i = 0; i < m.length; i++)
				System.out.println(m[i].getMessageNumber() + CryptoUtil.B("") + m[i].getSubject()
						+ CryptoUtil.B("") + m[i].getSentDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * buildMessage must return a non-null message with one file attachment, and again with a
	 * different subject and a null attachment list; any exception fails the test.
	 */
	public void testBuildMessage() {
		try {
			String htmlBody = FileUtil2.readFileText(CryptoUtil.B(""));
			String subject = CryptoUtil.B("");
			String cc = "";
			String bc = "";
			String replyTo = "";
			String from = CryptoUtil.B("");
			String displayFrom = CryptoUtil.B("");
			boolean isHtml = true;
			boolean inlineImages = true;
			boolean generatePlainTextVersion = false;
			String text = CryptoUtil.B("");
			String to = CryptoUtil.B("");
			List attachments = new ArrayList();
			attachments.add(new File(CryptoUtil.B(""), CryptoUtil.B("")));
			assertNotNull(MailUtil.buildMessage(htmlBody, subject, cc, bc, replyTo, from,
					displayFrom, isHtml, inlineImages, generatePlainTextVersion, text, to,
					attachments));
			assertNotNull(MailUtil.buildMessage(htmlBody, CryptoUtil.B(""), cc, bc, replyTo,
					from, displayFrom, isHtml, inlineImages, generatePlainTextVersion, text,
					to, null));
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Reads three sample messages with the same attachment list, and all three saves go to the
	 * same output file.
	 */
	public void testSaveMessages() {
		File file = new File(CryptoUtil.B(""), CryptoUtil.B(""));
		List attachments = new ArrayList();
		attachments.add(file);
		File setUpFile = null;
		MimeMessage mimeMessage = null;
		File outputFileName = new File(CryptoUtil.B(""), CryptoUtil
                .B(""));
		MailUtil mailUtil = new MailUtil();
		try {
			setUpFile = new File(CryptoUtil.B(""),
                    CryptoUtil.B(""));
			mimeMessage = mailUtil.readMessage(setUpFile, attachments);
			MailUtil.saveMessage(mimeMessage, outputFileName);
			assertTrue(outputFileName.exists());

			setUpFile = new File(CryptoUtil.B(""),
                    CryptoUtil.B(""));
			mimeMessage = mailUtil.readMessage(setUpFile, attachments);
			MailUtil.saveMessage(mimeMessage, outputFileName);
			assertTrue(outputFileName.exists());

			setUpFile = new File(CryptoUtil.B(""),
                    CryptoUtil.B(""));
			mimeMessage = mailUtil.readMessage(setUpFile, attachments);
			MailUtil.saveMessage(mimeMessage, outputFileName);
			assertTrue(outputFileName.exists());
		} catch (MessagingException me) {
			fail(me.getMessage());
		} catch (IOException ie) {
			fail(ie.getMessage());
		}
	}

	public void testPrintCount() {
		MailUtil utl = new MailUtil();
		// Prints the count returned for a host and port 25; nothing is asserted.
		int count = utl.getMessageCount(CryptoUtil.B(""), 25);
		System.out.println(count);
	}

	public void testNormalizeNames() {
		boolean isEmail = false;
		// Each line compares normalizeName, with isEmail false, against an expected string.
		assertEquals(CryptoUtil.B(""), MailUtil.normalizeName(CryptoUtil.B(""), isEmail));
		assertEquals(CryptoUtil.B(""), MailUtil.normalizeName(CryptoUtil.B(""), isEmail));
		assertEquals(CryptoUtil.B(""), MailUtil.normalizeName(CryptoUtil.B(""), isEmail));
		assertEquals(CryptoUtil.B(""), MailUtil.normalizeName(CryptoUtil.B(""), isEmail));
		assertEquals(CryptoUtil.B(""), MailUtil.normalizeName(CryptoUtil.B(""), isEmail));
		assertEquals(CryptoUtil.B(""), MailUtil.normalizeName(CryptoUtil.B(""), isEmail));
	}
}
