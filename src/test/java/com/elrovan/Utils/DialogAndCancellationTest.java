/*
 * Tests TDialogHelper and CancellationToken. Without a helper, dialogs return defaults and
 * messages are dropped; with one, each call is forwarded. A token fires its listeners once per
 * cancel even when one throws, is re-armed by reset, and its cancel is seen by a thread polling
 * isCancelled.
 */
package com.elrovan.Utils;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DialogAndCancellationTest
{
	@Test
	void dialogsGiveDefaultsWithoutHelperAndForwardWithOne()
	{
		TDialogHelper.SetDialogHelper(null);
		// No helper: yes/no gives 0, the question returns the default index passed, and the
		// message is dropped.
		assertEquals(0, TDialogHelper.ShowYesNoDialog("Save?"));
		assertEquals(2, TDialogHelper.ShowQuestionDialog("Pick", new String[] { "a", "b", "c" }, 2));
		TDialogHelper.ShowMessage("dropped");

		final List<String> calls = new ArrayList<>();
		// The proxy records method name, first and last argument, and answers 5 for any
		// int-returning method.
		TDialogHelper.SetDialogHelper((IDialogHelper)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDialogHelper.class }, (proxy, method, args) -> {
					calls.add(method.getName() + " " + args[0] + " " + args[args.length - 1]);
					return (method.getReturnType() == int.class) ? 5 : null;
				}));
		try
		{
			assertEquals(5, TDialogHelper.ShowOkCancelDialog("Go?"));
			TDialogHelper.ShowDetailedError("failed", "details");
			// ShowOkCancelDialog reaches the helper with 0 as its last argument.
			assertEquals(List.of("ShowOkCancelDialog Go? 0", "ShowDetailedError failed details"), calls);
		}
		finally
		{
			// Resets the static helper even when an assertion fails.
			TDialogHelper.SetDialogHelper(null);
		}
	}

	@Test
	void cancellationTokenFiresListenersOncePerCancel() throws Exception
	{
		final List<String> fired = new ArrayList<>();
		// The constructor's listener throws, yet "b" still fires after it.
		final CancellationToken token = new CancellationToken(() -> {
			fired.add("a");
			throw new IllegalStateException("listener failed");
		});
		token.addListener(() -> fired.add("b"));
		final ICancelListener removed = () -> fired.add("removed");
		token.addListener(removed);
		token.removeListener(removed);

		token.cancel();
		// A second cancel fires nothing until reset.
		token.cancel();
		assertTrue(token.isCancelled());
		assertEquals(List.of("a", "b"), fired);
		token.reset();
		assertFalse(token.isCancelled());
		token.cancel();
		assertEquals(List.of("a", "b", "a", "b"), fired);

		token.reset();
		// Busy-polls with no sleep; daemon so it can't keep the JVM alive if it never sees the
		// cancel.
		final Thread worker = new Thread(() -> {
			while (!token.isCancelled())
			{
			}
		});
		worker.setDaemon(true);
		worker.start();
		Thread.sleep(500);
		token.cancel();
		worker.join(5000);
		assertFalse(worker.isAlive(), "a polling worker never saw the cancel");
	}
}
