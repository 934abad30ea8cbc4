/*
 * Tests TEmailReporter against a local GreenMail SMTP server. Setup starts the server on a free
 * port with a support account and points the context's application properties at it. The tests
 * read messages back with parts: the body text, then each zip attachment's entry names. One test
 * checks a built report's headers, text and attachments, and that a cancelled token yields null;
 * the other sends a simple and a background message and waits for them to arrive.
 */
package com.elrovan.Utils;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.Application.TApplicationContext;
import com.elrovan.TestApp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TEmailReporterTest
{
	static GreenMail mGreenMail;

	@BeforeAll
	static void init() throws Exception
	{
		final TApplicationContext context = TestApp.Init();
		// Takes a free port, read back by the smtpPort property below.
		mGreenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mGreenMail.start();
		mGreenMail.setUser("support@localhost", "support", "secret");
		context.GetApplicationProperties().setProperty("smtpIP", "127.0.0.1");
		context.GetApplicationProperties().setProperty("smtpPort", String.valueOf(mGreenMail.getSmtp().getPort()));
		context.GetApplicationProperties().setProperty("smtpUser", "support");
		context.GetApplicationProperties().setProperty("smtpPassword", "secret");
		context.GetApplicationProperties().setProperty("fromEmail", "app@localhost");
		context.GetApplicationProperties().setProperty("supportEmail", "support@localhost");
		context.GetApplicationProperties().setProperty("version", "3.1");
	}

	@AfterAll
	static void stop()
	{
		mGreenMail.stop();
	}

	/**
	 * The body text under "", and each zip attachment's entry names under its file name.
	 */
	static Map<String, List<String>> parts(Message message) throws Exception
	{
		final Map<String, List<String>> parts = new TreeMap<>();
		final Multipart multipart = (Multipart)message.getContent();
		for (int i = 0; i < multipart.getCount(); i++)
		{
			final BodyPart part = multipart.getBodyPart(i);
			final List<String> names = new ArrayList<>();
			// A part with no file name is taken as the body text.
			if (part.getFileName() == null)
			{
				names.add(part.getContent().toString());
				parts.put("", names);
				continue;
			}
			try (ZipInputStream zip = new ZipInputStream(part.getInputStream()))
			{
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
					names.add(entry.getName());
			}
			parts.put(part.getFileName(), names);
		}
		return parts;
	}

	@Test
	void reportMessageCarriesTextLogsConfigsAndAdditionalFiles() throws Exception
	{
		final Path baseFolder = TFileUtils.CreateTempFolder();
		final Path note = TFileUtils.GetTempFilePath("note", ".txt");
		// An extra config file is written so it must show up as extraConfigs/x.xml in
		// userConfigs.zip.
		Files.createDirectories(Paths.get("resources/extraConfigs"));
		Files.writeString(Paths.get("resources/extraConfigs/x.xml"), "<configuration/>");
		final Message message = TEmailReporter.BuildReportMessage("Crash", baseFolder, "internal trace", "user@localhost",
				"it broke", true, true, List.of(note, Paths.get("/missing/file.txt")), null);

		// The subject gets the application name in brackets.
		assertEquals("Crash [" + TestApp.APP_NAME + "]", message.getSubject());
		assertEquals("app@localhost", message.getFrom()[0].toString());
		assertEquals("support@localhost", message.getAllRecipients()[0].toString());
		final Map<String, List<String>> parts = parts(message);
		final String text = parts.get("").get(0);
		for (String line : new String[] { "AppName: " + TestApp.APP_NAME, "Version: 3.1", "AppTitle: " + TestApp.APP_NAME,
				"User email: user@localhost", "User details: it broke", "Details: internal trace" })
			assertTrue(text.contains(line), line);
		// With both flags true the message carries logs.zip with the application log and
		// userConfigs.zip with the collected configs.
		assertTrue(parts.get("logs.zip").contains(TestApp.APP_NAME + ".log"), parts.toString());
		assertTrue(parts.get("userConfigs.zip").containsAll(List.of("systemProperties.txt", "extraConfigs/x.xml")), parts.toString());
		assertEquals(List.of(note.getFileName().toString()), parts.get("additionals.zip"));

		final CancellationToken token = new CancellationToken();
		token.cancel();
		// An already cancelled token makes the build return null instead of a message.
		assertNull(TEmailReporter.BuildReportMessage("Crash", baseFolder, "", "", "", true, true, token));
		TFileUtils.RemovePath(baseFolder);
		TFileUtils.RemovePath(Paths.get("resources"));
	}

	@Test
	void simpleAndBackgroundMessagesReachTheServer() throws Exception
	{
		// The server is shared across tests, so counts start from the messages it already holds.
		final int before = mGreenMail.getReceivedMessages().length;
		TEmailReporter.SendSimpleReportMessage("subject", "details");
		assertTrue(mGreenMail.waitForIncomingEmail(10000, before + 1));
		final Message simple = mGreenMail.getReceivedMessages()[before];
		assertEquals("subject [" + TestApp.APP_NAME + "]", simple.getSubject());
		// The simple report carries the text, logs and configs, but no additionals.zip.
		assertEquals(List.of("", "logs.zip", "userConfigs.zip"), new ArrayList<>(parts(simple).keySet()));

		TEmailReporter.BackgroundSendMessage(TEmailReporter.BuildReportMessage(null, TFileUtils.CreateTempFolder(),
				"", "", "", false, false, null));
		assertTrue(mGreenMail.waitForIncomingEmail(10000, before + 2));
		// A null subject becomes "Report message from" plus the bracketed application name.
		assertEquals("Report message from [" + TestApp.APP_NAME + "]", mGreenMail.getReceivedMessages()[before + 1].getSubject());
	}
}
