/*
 * Tests TErrorReportHelper's static entry points. Without a helper, errors go to the log prefixed
 * by the calling class, method and line from outside the helper. With a helper set, each call is
 * forwarded, and the details text is built from the message and the exception's message and stack
 * trace. The helper is removed after each test, so the static setting never leaks.
 */
package com.elrovan.Error;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.TestApp;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TErrorReportHelperTest
{
	/**
	 * Records forwarded calls in order, so each assertion checks one call by its index.
	 */
	final List<String> mShown = new ArrayList<>();

	@BeforeAll
	static void init() throws Exception
	{
		TestApp.Init();
	}

	@AfterEach
	void removeHelper()
	{
		TErrorReportHelper.SetShowErrorHelper(null);
	}

	@Test
	void withoutHelperErrorsAreLoggedWithTheOutsideCaller() throws Exception
	{
		final String marker = "lonely " + System.nanoTime();
		// Line of this statement: ShowError runs on line + 1 and ShowInternalAppError on line + 2,
		// and the log must name those lines.
		final int line = new Throwable().getStackTrace()[0].getLineNumber();
		TErrorReportHelper.ShowError(marker);
		TErrorReportHelper.ShowInternalAppError(marker, new IllegalStateException("boom"));
		final String log = TestApp.ReadLog();
		// The logged class name keeps only the last package segment and the class name.
		assertTrue(log.contains("Error.TErrorReportHelperTest::withoutHelperErrorsAreLoggedWithTheOutsideCaller [" + (line + 1) + "] - " + marker));
		assertTrue(log.contains("Internal app error Error.TErrorReportHelperTest::withoutHelperErrorsAreLoggedWithTheOutsideCaller [" + (line + 2) + "] - " + marker));
	}

	@Test
	void helperGetsMessageNewlineAndExceptionDetails()
	{
		TErrorReportHelper.SetShowErrorHelper(new IShowErrorHelper()
		{
			public void ShowError(String message) { mShown.add("error " + message); }
			public void ShowDetailedError(String message, String details) { mShown.add("detailed " + message + "|" + details); }
			public void ShowApplicationError(String message, String details, String label, List<Path> files)
			{
				mShown.add("application " + message + "|" + details + "|" + label + "|" + files);
			}
			public void ShowInternalAppError(String details, String label, List<Path> files) { mShown.add("internal " + details); }
			public void ShowFatalApplicationError(String details, String label, List<Path> files) { mShown.add("fatal " + details); }
		});
		final Exception ex = new IllegalStateException("boom");
		TErrorReportHelper.ShowError("plain");
		TErrorReportHelper.ShowDetailedError("short", "long");
		// Arguments are message, label, files and exception; the helper receives the message a
		// second time at the start of the details.
		TErrorReportHelper.ShowApplicationError("failed", "logs", List.of(Paths.get("a.log")), ex);
		TErrorReportHelper.ShowInternalAppError(ex);
		TErrorReportHelper.ShowFatalApplicationError("only message");
		TErrorReportHelper.ShowApplicationError(null, null, null, null);

		assertEquals("error plain", mShown.get(0));
		assertEquals("detailed short|long", mShown.get(1));
		// Details join the message, the exception's message and its stack trace with newlines.
		assertTrue(mShown.get(2).startsWith("application failed|failed\nboom\njava.lang.IllegalStateException: boom"));
		assertTrue(mShown.get(2).endsWith("|logs|[a.log]"));
		// Without a message, details start with the exception's message followed by its stack
		// trace.
		assertTrue(mShown.get(3).startsWith("internal boom\njava.lang.IllegalStateException: boom\n\tat "));
		assertEquals("fatal only message", mShown.get(4));
		// All-null input gives an empty details text while message, label and files stay null.
		assertEquals("application null||null|null", mShown.get(5));
	}
}
