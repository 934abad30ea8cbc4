/*
 * Tests the static TGlobalOperationWaiter. Before a waiter exists, Start throws and texts are only
 * logged through the preloader. Once a class is set, the first Start creates the waiter, calls its
 * Init once and keeps the instance across Stop and later Starts. A factory, when set, supplies the
 * waiter instead and its failure reaches the caller of Start. TestWaiter records every call it
 * receives for the assertions.
 */
package com.elrovan.Application;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.TestApp;
import com.elrovan.Utils.CancellationToken;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TGlobalOperationWaiterTest
{
	/**
	 * Records calls only; mInits counts how often the holder initialised this instance.
	 */
	public static class TestWaiter implements IOperationWaiter
	{
		int mInits;
		boolean mStarted;
		String mMessage;
		String mTitle;

		public void Init() { mInits++; }
		public boolean IsStarted() { return mStarted; }
		public void Start(CancellationToken cToken) { mStarted = true; }
		public void Stop() { mStarted = false; }
		public void SetMessage(String message) { mMessage = message; }
		public void SetTitle(String title) { mTitle = title; }
	}

	@BeforeAll
	static void init() throws Exception
	{
		TestApp.Init();
	}

	@BeforeEach
	void forgetWaiter()
	{
		// The holder's three static fields outlive a test, so each test starts with none of them
		// set.
		TGlobalOperationWaiter.mOperatinWaiter = null;
		TGlobalOperationWaiter.mOperatinWaiterClass = null;
		TGlobalOperationWaiter.mOperationWaiterFactory = null;
	}

	@Test
	void waiterClassIsCreatedOnceAndTextGoesToPreloaderBeforeIt() throws Exception
	{
		// With neither a class nor a factory set, there is nothing to start.
		assertThrows(Exception.class, TGlobalOperationWaiter::Start);
		// nanoTime makes the marker unique, so log lines from earlier runs can't satisfy the
		// check.
		final String marker = "loading " + System.nanoTime();
		TGlobalOperationWaiter.SetMessage(marker);
		TGlobalOperationWaiter.SetTitle(marker);
		final String log = TestApp.ReadLog();
		assertTrue(log.contains("Preloader message [" + marker + "]") && log.contains("Preloader title [" + marker + "]"));

		TGlobalOperationWaiter.SetOperatinWaiterClass(TestWaiter.class);
		TGlobalOperationWaiter.Start();
		final TestWaiter waiter = (TestWaiter)TGlobalOperationWaiter.mOperatinWaiter;
		assertTrue(TGlobalOperationWaiter.IsStarted());
		// A second Start while the waiter runs throws.
		assertThrows(Exception.class, TGlobalOperationWaiter::Start);
		TGlobalOperationWaiter.Stop();
		assertFalse(TGlobalOperationWaiter.IsStarted());
		TGlobalOperationWaiter.Start(new CancellationToken());
		assertSame(waiter, TGlobalOperationWaiter.mOperatinWaiter);
		// The instance made by the first Start is reused, so Init ran only once.
		assertEquals(1, waiter.mInits);
		TGlobalOperationWaiter.SetMessage("saving");
		TGlobalOperationWaiter.SetTitle("Export");
		assertEquals("saving", waiter.mMessage);
		assertEquals("Export", waiter.mTitle);
	}

	@Test
	void factoryBuildsTheWaiterAndItsFailureReachesStart() throws Exception
	{
		final TestWaiter built = new TestWaiter();
		TGlobalOperationWaiter.SetOperatinWaiterClass(TestWaiter.class);
		TGlobalOperationWaiter.SetOperationWaiterFactory(() -> built);
		// The factory wins over the class also set: the exact instance it returns is started and
		// initialised once.
		TGlobalOperationWaiter.Start();
		assertSame(built, TGlobalOperationWaiter.mOperatinWaiter);
		assertTrue(built.mStarted);
		assertEquals(1, built.mInits);

		forgetWaiter();
		TGlobalOperationWaiter.SetOperationWaiterFactory(() -> {
			throw new IOException("no display");
		});
		// The factory's IOException comes out of Start with its own type.
		assertThrows(IOException.class, TGlobalOperationWaiter::Start);
	}
}
